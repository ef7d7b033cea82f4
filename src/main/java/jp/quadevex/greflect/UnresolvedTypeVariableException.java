package jp.quadevex.greflect;

/**
 * 型変数を解決できないことを表す例外である。
 */
public class UnresolvedTypeVariableException extends TypeViolationException {

	/**
	 * 例外を生成する。
	 * @param pattern メッセージの書式
	 * @param args 書式の引数
	 */
	public UnresolvedTypeVariableException(String pattern, Object... args){
		// The same MessageFormat pattern rules apply, and no cause can be given.
		super(pattern, args);
	}
}
