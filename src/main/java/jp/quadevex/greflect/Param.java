package jp.quadevex.greflect;

import java.lang.reflect.Type;

import jp.quadevex.greflect.impl.ClassTypeVarScope;
import jp.quadevex.greflect.impl.TypeVarScope;

/**
 * リフレクション処理対象のパラメタを表すためのクラスである。<br>
 * パラメタ（引数）となる対象は何らかの方法で値を保持可能なことが要件である。<br>
 * それらを複合的に処理できるようにするため、対象としてこのクラスを継承することが要求される。<br>
 * <br>
 * このクラスは、後述の{@link Reflection}を用いて操作する。
 * @param <T> パラメタの型
 */
public abstract class Param<T> {

	//パラメータ値
	T value;

	/**
	 * Valueにnullを設定する。
	 */
	public Param(){
		this(null);
	}

	/**
	 * インスタンスを生成する。
	 * @param value パラメータ値
	 */
	public Param(T value){
		this.value = value;
	}

	/**
	 * パラメータ値を取得する。
	 * @return パラメータ値
	 */
	public T getValue(){
		return value;
	}

	/**
	 * Typeを取得する。<br>
	 * 既定では自身に与えられている型変数の型を返す。
	 * @return Type 型
	 */
	Type getType() throws TypeViolationException{
		// Returns the type variable T declared by Param itself, not a concrete argument; the scope
		// from getTypeVarScope is what lets the strategy resolve it for the subclass.
		return Param.class.getTypeParameters()[0];
	}

	/**
	 * 自身のクラスと外部クラスの型変数スコープを返す。
	 * @return 型変数スコープ
	 */
	TypeVarScope getTypeVarScope() throws TypeViolationException{
		// Uses the runtime class, so an anonymous subclass such as new Param<List<String>>(){}
		// supplies the binding for T.
		return ClassTypeVarScope.getTypeScopeWithEnclosings(getClass());
	}
}
