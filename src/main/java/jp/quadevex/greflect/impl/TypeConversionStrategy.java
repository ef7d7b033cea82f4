package jp.quadevex.greflect.impl;

import java.lang.reflect.Type;

import jp.quadevex.greflect.TypeViolationException;

/**
 * 型変換戦略を表すインターフェイスです。
 */
public interface TypeConversionStrategy {

  /**
   * 指定された型変数を現在の型解決スコープにしたがって実際の型に変換します。
   *
   * @param type 型
   * @param scope 型解決スコープ
   * @return 変換後の型
   */
  public Type resolveTypeVariable(Type type, TypeVarScope scope);

  /**
   * 指定された型{@link Type}に対応する型の消去を返します。
   *
   * @param type 型
   * @param scope 型解決スコープ
   * @return 消去された型
   * @throws TypeViolationException 型の不整合のため処理を続行できない場合
   */
  public Class<?> getRawClassOf(Type type, TypeVarScope scope)
      throws TypeViolationException;

  /**
   * 値の型{@code provider}から{@code receiver}に代入可能かどうかを返します。
   *
   * @param provider 値の提供元の型
   * @param receiver 値の受け取り先変数の型
   * @return 代入可能な場合はtrue
   */
  public boolean isAssignableFromTo(Class<?> provider, Class<?> receiver);

  /**
   * 値の型{@code providerPtn}から{@code receiverPtn}に代入可能かどうかを調べます。
   *
   * @param providerPtn 値の提供元の型
   * @param providerScope 値の提供元の型解決スコープ
   * @param receiverPtn 値の受け取り先変数の型
   * @param receiverScope 値の受け取り先変数の型解決スコープ
   * @return 代入可能な場合はtrue
   * @throws TypeViolationException 配列の次元が異なるなど、
   *     型が根本的に不整合の場合
   */
  public boolean isAssignableFromTo(
      Type providerPtn, TypeVarScope providerScope,
      Type receiverPtn, TypeVarScope receiverScope)
      throws TypeViolationException;

  /**
   * {@code providerPtn}が{@code receiverPtn}に代入可能となるような型変数の代入を調べ、
   * 結果をスコープとして返します。
   *
   * @param providerPtn 値の提供元の型
   * @param providerScope 値の提供元の型解決スコープ
   * @param receiverPtn 値の受け取り先変数の型
   * @param receiverScope 値の受け取り先変数の型解決スコープ
   * @return 型変数の代入を表すスコープ
   * @throws TypeViolationException 配列の次元が異なるなど、
   *     型が根本的に不整合の場合
   */
  public TypeVarScope getUnresolvedTypeVarsFromTo(
      Type providerPtn, TypeVarScope providerScope,
      Type receiverPtn, TypeVarScope receiverScope)
      throws TypeViolationException;

  /**
   * {@code parameter}が示す型をJavaの型表記で表し、その結果を返します。
   * {@link Class}ではない場合、実際の型変数に変換されます。
   *
   * @param parameter 対処の型
   * @param scope 型変数スコープ
   * @param simple 単純型表記を行う場合はtrue。そうでない場合はfalse
   * @return 型の一般的な表記
   */
  public String getTypeDescriptionFor(
      Type parameter, TypeVarScope scope, boolean simple);

  /**
   * {@link #getTypeDescriptionFor(Type, TypeVarScope, boolean)}と同等の処理であり、
   * その結果を{@code buffer}に追記します。
   *
   * @param buffer 追記対象のバッファ
   * @param parameter 対象の型
   * @param scope 型変数スコープ
   * @param simple 単純型表記を行う場合はtrue。そうでない場合はfalse
   */
  public void writeTypeDescriptionTo(
      StringBuilder buffer, Type parameter, TypeVarScope scope, boolean simple);

  /**
   * {@code type}の型のシグネチャ表現を評価し、結果を返します。
   *
   * @param type シグネチャ表現の型を取得したい型
   * @param scope 型変数スコープ
   * @return 型のシグネチャ表現。型がクラスの場合、{@link Class#getName()}そのもの
   */
  public String getTypeSignatureTo(Type type, TypeVarScope scope)
      throws TypeViolationException;
}
