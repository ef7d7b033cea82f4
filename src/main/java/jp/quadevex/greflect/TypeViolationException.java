package jp.quadevex.greflect;

import java.text.MessageFormat;

/**
 * 型変数の制約に違反したため処理を続行できないことを表す例外である。<br>
 * メッセージは{@link MessageFormat}の書式とその引数から生成される。
 */
public class TypeViolationException extends Exception {

	/**
	 * 例外を生成する。
	 * @param pattern メッセージの書式
	 * @param args 書式の引数
	 */
	public TypeViolationException(String pattern, Object... args){
		// MessageFormat treats single quotes as escapes, so a literal apostrophe in a pattern must
		// be doubled.
		super(MessageFormat.format(pattern, args));
	}

	/**
	 * 原因を指定して例外を生成する。
	 * @param cause 原因
	 * @param pattern メッセージの書式
	 * @param args 書式の引数
	 */
	public TypeViolationException(Throwable cause, String pattern, Object... args){
		super(MessageFormat.format(pattern, args), cause);
	}
}
