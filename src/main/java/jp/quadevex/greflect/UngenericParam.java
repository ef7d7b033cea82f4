/*
 * A Param whose type is its value's runtime class, so findMethod and findConstructor select
 * overloads on the actual object.
 */
package jp.quadevex.greflect;

import java.lang.reflect.Type;

import jp.quadevex.greflect.impl.ClassTypeVarScope;
import jp.quadevex.greflect.impl.TypeVarScope;

/**
 * 値の実行時クラスを型として扱うパラメタである。<br>
 */
public final class UngenericParam extends Param <Object> {

	/**
	 * 値の実行時クラスを型とするパラメタを生成する
	 * @param value パラメータ値
	 * @throws NullPointerException valueがnullの場合
	 */
	public UngenericParam(Object value) throws NullPointerException{
		super(value);
		// The check comes after super(value) because that call must be first; a null value is
		// still rejected before the object can be used.
		if( value == null ) throw new NullPointerException();
	}

	/*
	 * 現在のparamが保持している値の型を取得。
	 */
	@Override
	Type getType() throws TypeViolationException{
		// Runtime classes carry no type arguments: an ArrayList<String> value yields
		// ArrayList.class.
		return this.value.getClass();
	}

	/*
	 * 現在のparamが保持している値の型変数スコープを取得。
	 */
	@Override
	TypeVarScope getTypeVarScope() throws TypeViolationException{
		// The scope matches the runtime class returned by getType().
		return ClassTypeVarScope.getTypeScopeWithEnclosings(this.value.getClass());
	}
}
