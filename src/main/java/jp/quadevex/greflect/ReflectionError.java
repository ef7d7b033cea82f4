package jp.quadevex.greflect;

/**
 * 事前の検査で排除されているはずの失敗が{@link Reflection}で起きたことを表すエラーである。
 */
public class ReflectionError extends Error {

	/**
	 * エラーを生成する。
	 * @param cause 原因
	 * @param message メッセージ
	 */
	public ReflectionError(Throwable cause, String message){
		// The cause comes first here, but Throwable's own constructor takes the message first.
		super(message, cause);
	}
}
