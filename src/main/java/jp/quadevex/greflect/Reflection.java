/*
 * Checks generic type constraints before reflective construction, invocation and casting, so
 * callers get results typed by their subclass's type argument. Instantiator, Invoker and Caster
 * are inner classes that callers subclass anonymously, which fixes T. Each constructor resolves
 * the target's type variables into a scope through the shared strategy, checks arguments and the
 * result type against T, and throws TypeViolationException on mismatch. Only then does it capture
 * argument values. The later call stores its result into the private returnValue field through the
 * Field handles fetched in the Reflection constructor, and reads it back as T.
 */
package jp.quadevex.greflect;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericDeclaration;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

import jp.quadevex.greflect.impl.BranchedTypeVarScope;
import jp.quadevex.greflect.impl.BytecodeGeneratorClassLoader;
import jp.quadevex.greflect.impl.ChainedTypeVarScope;
import jp.quadevex.greflect.impl.ClassTypeVarScope;
import jp.quadevex.greflect.impl.DefaultTypeConversionStrategy;
import jp.quadevex.greflect.impl.TypeConversionStrategy;
import jp.quadevex.greflect.impl.TypeVarScope;

/**
 * リフレクション処理を提供するためのクラスである。<br>
 * <br>
 * 型変数の制約を検査したうえで、インスタンスの生成、メソッドの呼び出し、
 * およびキャストを行い、結果を型変数で指定した型のまま受け取れるようにする。
 */
public class Reflection {

	/**
	 * Does every assignability check, type-variable resolution, description and raw-class lookup
	 * for all three wrappers and the public helpers.
	 */
	TypeConversionStrategy strategy = new DefaultTypeConversionStrategy();
	//このインスタンスが所有している空間
	BytecodeGeneratorClassLoader classLoader = new BytecodeGeneratorClassLoader(Instantiator.class.getClassLoader());

	/**
	 * このクラスのクラスローダを用いてインスタンスを生成する。
	 */
	public Reflection(){
		// Uses the class loader that loaded Reflection as the parent of the generating loader.
		this(Reflection.class.getClassLoader());
	}

	/**
	 * リフレクションが生成した動的アセンブリを読み込むクラスローダを指定する。
	 * @param loader クラスローダ
	 */
	public Reflection(ClassLoader loader){
		//戻り値を設定するreturnValueフィールドを取得する。
		Field fi = null, fv = null, fc = null;
		// The three wrappers receive their results through these handles, so a lookup failure here
		// is turned into an ExceptionInInitializerError.
		try {
			fi = Invoker.class.getDeclaredField("returnValue");
			fv = Instantiator.class.getDeclaredField("returnValue");
			fc = Caster.class.getDeclaredField("returnValue");
		} catch (Exception ex) {
			throw new ExceptionInInitializerError(ex);
		} finally {
			// Assigning in finally makes the final fields definitely assigned on every path,
			// including when the catch block throws.
			this.invokerReturnValueField = fi;
			this.instantiatorReturnValueField = fv;
			this.casterReturnValueField = fc;
		}
		// Replaces the loader made by the field initializer with one whose parent is the given
		// loader.
		classLoader = new BytecodeGeneratorClassLoader(loader);
	}

	/**
	 * Setting through these Field handles writes into a field of type T without a cast on T in the
	 * code.
	 */
	private final Field invokerReturnValueField;
	private final Field instantiatorReturnValueField;
	private final Field casterReturnValueField;

	/**
	 * インスタンスを生成した結果を受け取るためのラッパーインスタンスである。
	 * @param <T>
	 */
	public abstract class Instantiator <T> {

		//コンストラクタ引数
		private final Object[] constructorArgs;
		//実行されるコンストラクタ。
		private final Constructor<?> constructor;
		//生成されたインスタンス
		private T returnValue;

		/**
		 * インスタンスを生成するためのラッパーを生成する。
		 * @param instype 生成対象のパラメタ型
		 * @param args 引数
		 * @throws SecurityException
		 * @throws ClassNotFoundException
		 * @throws TypeViolationException
		 * @throws IllegalArgumentException argsの数がコンストラクタの引数の数と異なる場合
		 * @throws NoSuchMethodException
		 * @throws IllegalAccessException
		 */
		public Instantiator(Param<?> instype, Param<?>... args) throws SecurityException,
			ClassNotFoundException, TypeViolationException, IllegalArgumentException,
			NoSuchMethodException, IllegalAccessException{
			// Picks the public constructor of the raw class of instype that best matches the
			// argument types, then delegates to the explicit-constructor form.
			this(instype, findConstructor(instype.getType(), instype.getTypeVarScope(), args), args);
		}

		/**
		 * インスタンスを生成するためのラッパーを生成する。
		 * @param instype 生成対象のパラメタ型
		 * @param cst コンストラクタ
		 * @param args 引数
		 * @throws SecurityException
		 * @throws ClassNotFoundException
		 * @throws TypeViolationException
		 * @throws IllegalArgumentException argsの数がコンストラクタの引数の数と異なる場合
		 * @throws IllegalAccessException
		 */
		public Instantiator(Param<?> instype, Constructor<?> cst, Param<?>... args) throws SecurityException,
		ClassNotFoundException, TypeViolationException, IllegalArgumentException, IllegalAccessException{

			Type type = instype.getType();
			TypeVarScope iscope = instype.getTypeVarScope();

			Class<?> cclass = cst.getDeclaringClass();
			// Resolves type variables of the requested type through its scope, so a type that
			// reaches a ParameterizedType through T is checked like a concrete one.
			type = strategy.resolveTypeVariable(type, iscope);

			//変数を引き継ぐ
			TypeVarScope cscope;
			if( type instanceof ParameterizedType ){
				ParameterizedType pt = (ParameterizedType)type;
				// A parameterized type is accepted only when its raw class is exactly the
				// constructor's declaring class, because its arguments are bound to that class's
				// type variables below.
				if( !cclass.equals(pt.getRawType()) ){
					String src = strategy.getTypeDescriptionFor(type, iscope, true);
					throw new TypeViolationException
						("The specified type ''{0}'' is not declaring the constructor ''{1}''. Revise the specification.",
							src, cst);
				}
				Type[] tps = pt.getActualTypeArguments();
				// Binds the declaring class's type parameters to the actual arguments. For
				// example, with ArrayList<String> and ArrayList(Collection<? extends E>), E
				// resolves to String when the parameters are checked.
				cscope = ChainedTypeVarScope.chain(iscope, cclass, tps);
			} else {
				cscope = iscope;
			}

			//生成されるインスタンスが設定先の型に代入可能か
			Type t = Instantiator.class.getTypeParameters()[0];
			// getClass() is the caller's subclass, so this scope holds the concrete argument given
			// for Instantiator's T.
			TypeVarScope s = ClassTypeVarScope.getTypeScopeWithEnclosings(getClass());
			// Checks that an instance of the declaring class, under cscope, fits the subclass's T;
			// otherwise the later reflective set could not be read back as T.
			if( !strategy.isAssignableFromTo(cclass, cscope, t, s) ){
				String src = strategy.getTypeDescriptionFor(t, s, true);
				String dst = strategy.getTypeDescriptionFor(cclass, cscope, true);
				throw new TypeViolationException
					("The specified type ''{0}'' is not suitable to set the created object of ''{1}''. Revise the specification.",
						src, dst);
			}

			//指定の型がコンストラクタの宣言クラスに代入可能か
			if( !strategy.isAssignableFromTo(type, iscope, cclass, cscope) ){
				String src = strategy.getTypeDescriptionFor(type, iscope, true);
				throw new TypeViolationException
					("The specified type ''{0}'' is not declaring the constructor ''{1}''. Revise the specification.",
						src, cst);
			}

			//引数の型が対応するパラメータに代入できるか。
			Type[] iprmtps = cst.getGenericParameterTypes();
			// Counts must match exactly; varargs constructors count their array parameter as one
			// argument.
			if( iprmtps.length != args.length ){
				throw new IllegalArgumentException
					("The specified parameter has '" + args.length + "' parameters though the constructor has '" +
						iprmtps.length + "' parameters. Revise the specification.");
			}

			// Each argument's declared type must be assignable to the generic parameter type as
			// resolved in cscope. The error reports the index of the first failing parameter,
			// counting from the end.
			for( int i = args.length; --i >= 0; ){
				Type itype = iprmtps[i];

				Type atype = args[i].getType();
				TypeVarScope ascope = args[i].getTypeVarScope();

				if( !strategy.isAssignableFromTo(atype, ascope, itype, cscope) ){
					String src = strategy.getTypeDescriptionFor(atype, ascope, true);
					String dst = strategy.getTypeDescriptionFor(itype, cscope, true);
					throw new TypeViolationException
						("The specified type ''{0}'' is not applicable for the param{1} type ''{2}'' of the constructor {3}. Revise the specification.",
							src, i, dst, cst);
				}
			}

			//クラスをロードして定義する
			String gsig = strategy.getTypeSignatureTo(type, iscope);
			// The constructor returned here, not cst, is what instantiate() calls.
			Constructor<?> icst = classLoader.generateClassAndGetConstructorFor(cst, gsig);
			Object[] values = new Object[args.length];
			// Values are captured now, so changes to a Param's value after construction are not
			// seen by instantiate().
			for( int i = args.length; --i >= 0; ){
				values[i] = args[i].getValue();
			}

			//インスタンスを保持して終了
			this.constructor = icst;
			this.constructorArgs = values;
		}

		/**
		 * インスタンスを生成することが行われる。<br>
		 * <br>
		 * コンストラクタ内部でスローされたExceptionがあった場合、{@link InvocationTargetException}
		 * としてスローされる。<br>
		 * @throws InvocationTargetException
		 */
		public T instantiate() throws InvocationTargetException{
			try{
				// Exceptions thrown by the constructor come out as InvocationTargetException.
				// Storing through the Field handle assigns the result to the typed field read on
				// the next line.
				Object r = this.constructor.newInstance(this.constructorArgs);
				instantiatorReturnValueField.set(this, r);
				return returnValue;
			} catch (InstantiationException ex){
				throw new ReflectionError(ex, "InstantiationException has not prechecked. Report as a bug.");
			} catch (IllegalAccessException ex){
				throw new ReflectionError(ex, "IllegalAccessException has not prechecked. Report as a bug.");
			}
		}
	}

	/**
	 * オブジェクトを型変数で指定した型として受け取るための
	 * ハンドラオブジェクトである。<br>
	 * <br>
	 * 受け取る型をこのクラスの型変数で指定して継承する。<br>
	 *
	 */
	public abstract class Caster <T> {

		private T returnValue;

		/**
		 * このインスタンスでリフレクションして受け取ったオブジェクトを保持可能かを判定する。
		 * @param instance キャスト対象のインスタンス
		 * @throws TypeViolationException
		 * @throws NullPointerException 設定が無い場合
		 */
		public Caster(Object instance) throws TypeViolationException, NullPointerException{
			// A null instance has no runtime class to check, so it is rejected before any type
			// analysis.
			if( instance == null ){
				throw new NullPointerException("The instance is null. Revise specification.");
			}
			Type itype = instance.getClass();
			// Uses only the runtime class, so the instance's own type arguments are unknown to the
			// check.
			TypeVarScope iscope = ClassTypeVarScope.getTypeScopeWithEnclosings(instance.getClass());

			Type rtype = Caster.class.getTypeParameters()[0];
			// Resolves Caster's T through the caller's subclass, which is where the target type is
			// given.
			TypeVarScope rscope = ClassTypeVarScope.getTypeScopeWithEnclosings(getClass());

			if( !strategy.isAssignableFromTo(itype, iscope, rtype, rscope) ){
				String dst = strategy.getTypeDescriptionFor(rtype, rscope, true);
				throw new TypeViolationException("The instance cannot cast to ''{0}''. Revise specification.", dst);
			}
			try {
				// Stores the instance only after the check passes, so cast() returns a value
				// already verified against T.
				casterReturnValueField.set(this, instance);
			} catch (IllegalAccessException ex) {
				throw new ReflectionError(ex, "IllegalAccessException should not be thrown. Report as a bug.");
			}
		}

		/**
		 * キャストされたインスタンスを取得する。
		 * @return キャストされたインスタンス
		 */
		public T cast(){
			// Reads the field set in the constructor; it is never null because null instances are
			// rejected.
			return returnValue;
		}
	}

	/**
	 * インスタンスをリフレクションで呼び出すクラスである。<br>
	 * <br>
	 * リフレクションで呼び出すとき、その呼び出し結果を知るためのものである。<br>
	 * <strong>このクラスを継承しない限り、戻り値を取得することはできない。</strong><br>
	 * 継承する場合、戻り値の型をこのクラスの型変数で設定しなければならない。<br>
	 * <br>
	 * 既定のコンストラクタがないため、継承時は必ず super(Param, String, Param... ) or
	 * super(Param, Method, Param...) を呼び出す必要がある。<br>
	 * <br>
	 *
	 * @param <T> 戻り値の型
	 */
	public abstract class Invoker <T> {

		//実行対象のパラメータが属するインスタンス
		private final Object instance;

		//呼び出し対象
		private final Method method;

		//メソッドに与える引数
		private final Object[] methodArgs;

		/**
		 * 呼び出し後にこのフィールドへリフレクションで戻り値が代入される。
		 */
		private T returnValue;

		/**
		 * 対象のメソッドを処理するためのインスタンスを生成する。
		 * @param instance メソッドを所有するインスタンス
		 * @param methodName 呼び出すメソッド名
		 * @param args 引数
		 * @throws TypeViolationException
		 * @throws NoSuchMethodException 対応する呼び出し方が定義されていない場合
		 * @throws SecurityException
		 * @throws IllegalAccessException 対象を呼び出せないアクセス修飾子の場合　
		 */
		public Invoker(Param<?> instance, String methodName, Param<?>... args)
			throws TypeViolationException, NoSuchMethodException, SecurityException, IllegalAccessException{
			// Looks up the method among the public methods of the instance's raw class, using each
			// argument's raw class.
			this(instance, findMethod(instance, methodName, args), args);
		}

		/**
		 * 対象のメソッドを処理するためのインスタンスを生成する。
		 * @param instance メソッドを所有するインスタンス
		 * @param method 呼び出すメソッド
		 * @param args 引数
		 * @throws TypeViolationException
		 * @throws IllegalArgumentException argsの数がメソッドの引数の数と異なる場合
		 * @throws IllegalAccessException 対象を呼び出せないアクセス修飾子の場合　
		 */
		public Invoker(Param<?> instance, Method method, Param<?>... args)
			throws TypeViolationException, IllegalArgumentException, IllegalAccessException{
			// Only the value is kept; it is ignored by Method.invoke when the method is static.
			this.instance = instance.getValue();
			this.method = method;

			//引数が反映先の型に一致するか。
			Type[] iprmtps = method.getGenericParameterTypes();

			// As with constructors, the count must equal the declared parameter count.
			if( iprmtps.length != args.length ){
				throw new IllegalArgumentException
					("The specified parameter has '" + args.length + "' parameters though the method has '" +
						iprmtps.length + "' parameters. Revise the specification.");
			}

			//インスタンスの型変数スコープ
			TypeVarScope iscope = instance.getTypeVarScope();
			Class<?> cclass = method.getDeclaringClass();

			//変数を設定したインスタンス型
			Type type = strategy.resolveTypeVariable(instance.getType(), iscope);

			TypeVarScope cscope;
			// Static methods get no class type-variable binding, so the owner must be given as a
			// plain Class.
			if( Modifier.isStatic(method.getModifiers()) ){
				if( !(type instanceof Class<?>) ){
					throw new IllegalAccessException
						("The class that declare the static method must be specified without type variables. Revise the specification.");
				}
				//staticの場合、型変数はサポートされない。
				cscope = iscope;
			} else if( type instanceof ParameterizedType ){
				ParameterizedType pt = (ParameterizedType)type;
				// Only a parameterized type whose raw class is the method's own declaring class is
				// accepted; a method inherited from a superclass fails here.
				if( !cclass.equals(pt.getRawType()) ){
					String src = strategy.getTypeDescriptionFor(type, iscope, true);
					throw new TypeViolationException
						("The specified type ''{0}'' is not declaring the method ''{1}''. Revise the specification.",
							src, method);
				}
				Type[] tps = pt.getActualTypeArguments();
				cscope = ChainedTypeVarScope.chain(iscope, cclass, tps);
			} else {
				cscope = iscope;
			}
			// Starts from the class scope and grows with bindings inferred for the method's own
			// type parameters.
			TypeVarScope irscope = cscope;

			for( int i = iprmtps.length; --i >= 0; ){
				Type itype = iprmtps[i];

				Type atype = args[i].getType();
				TypeVarScope ascope = args[i].getTypeVarScope();

				// A null result means the argument is not applicable. A non-empty result holds
				// type variables bound by matching. For example, <E> E first(List<E>) with a
				// List<String> argument binds E to String.
				TypeVarScope tv = strategy.getUnresolvedTypeVarsFromTo(atype, ascope, itype, cscope);
				if( tv == null ){
					String src = strategy.getTypeDescriptionFor(atype, ascope, true);
					String dst = strategy.getTypeDescriptionFor(itype, cscope, true);
					throw new TypeViolationException
						("The specified type ''{0}'' is not applicable for the param{1} type ''{2}'' of the method {3}. Revise the specification.",
							src, i, dst, method);
				}
				//適用条件に必要な型変数を追加する。
				//本メソッドのスコープに含まれず解決もされない型変数の存在を許さない。
				if( !tv.isEmpty() ){
					// Every inferred variable must belong to this method's own declaration; a
					// variable from anywhere else is rejected rather than bound.
					for( TypeVariable<? extends GenericDeclaration> t : tv.getTypeVariableSet() ){
						if( method.equals(t.getGenericDeclaration()) ){
							continue;
						}
						throw new UnresolvedTypeVariableException
							("The specified type variable ''{0}'' is not declared in method ''{1}''. Report as a bug.",
								t, method);
					}
					// Branching keeps each argument's inferred bindings available when the return
					// type is checked below.
					irscope = new BranchedTypeVarScope(irscope, tv);
				}
			}

			//戻り値をパラメータの型に対して代入可能か判定する。
			TypeVarScope rscope = ClassTypeVarScope.getTypeScopeWithEnclosings(getClass());

			Type rtype = getType();
			Type irtype = method.getGenericReturnType();
			// Void methods skip the return check; invoke() then stores null, since Method.invoke
			// returns null for them.
			if( void.class.equals(irtype) ||
				strategy.isAssignableFromTo(irtype, irscope, rtype, rscope) ){
				// Argument values are captured only after every check has passed.
				Object[] values = new Object[iprmtps.length];
				for( int i = iprmtps.length; --i >= 0; ){
					values[i] = args[i].getValue();
				}
				methodArgs = values;
			} else {
				String src = strategy.getTypeDescriptionFor(irtype, cscope, true);
				String dst = strategy.getTypeDescriptionFor(rtype, rscope, true);
				throw new TypeViolationException
					("The specified type ''{0}'' is not applicable for the return type ''{1}'' of the method {2}. Revise the type.",
						dst, src, method);
			}

		}

		/**
		 * リフレクションを処理する。<br>
		 * <br>
		 * 呼び出し先メソッドで発生した例外は{@link InvocationTargetException}でラッピングされて
		 * Throwされる。<br>
		 * 戻り値はreturnValueフィールドに設定され、返却される。
		 * @throws InvocationTargetException
		 */
		public T invoke() throws InvocationTargetException{
			try{
				// Exceptions from the target method arrive as InvocationTargetException, and the
				// result is read back through the typed field.
				Object r = this.method.invoke(instance, methodArgs);
				invokerReturnValueField.set(this, r);
				return returnValue;
			} catch (IllegalAccessException ex){
				throw new ReflectionError(ex, "IllegalAccessException has not prechecked. Report as a bug.");
			}
		}

		/**
		 * Typeを取得する。<br>
		 * 既定では自身に与えられている型変数の型を返す。
		 * @return Type 型
		 */
		Type getType() throws TypeViolationException{
			// Invoker's own T, resolved against the subclass scope, is the type the return value
			// is checked against.
			return Invoker.class.getTypeParameters()[0];
		}
	}

	/**
	 * 型適用条件を判定する。
	 * @param from 代入する型を所有するパラメタ
	 * @param to 代入先の型を所有するパラメタ
	 * @return 代入可能なら true
	 * @throws TypeViolationException
	 */
	public boolean isAssignableFromTo(Param<?> from, Param<?> to) throws TypeViolationException{
		// Compares two parameters' types, each resolved in its own scope.
		return strategy.isAssignableFromTo(from.getType(), from.getTypeVarScope(), to.getType(), to.getTypeVarScope());
	}

	/**
	 * 指定されたパラメタの型を記述するための文字列を返す。
	 *
	 * @param param 調べたい型を所有するパラメタ
	 * @return 型を記述する文字列
	 * @throws TypeViolationException
	 */
	public String getTypeDescriptionFor(Param<?> param) throws TypeViolationException{
		return strategy.getTypeDescriptionFor(param.getType(), param.getTypeVarScope(), true);
	}

	private Method findMethod(Param<?> instance, String methodName, Param<?>... args)
		throws TypeViolationException, NoSuchMethodException, SecurityException{

		// Methods are found on the raw class, so type arguments do not take part in overload
		// selection.
		Class<?> cls = strategy.getRawClassOf(instance.getType(), instance.getTypeVarScope());

		Method[] ms = cls.getMethods();
		Class<?>[][] msp = new Class[ms.length][];
		for( int i = ms.length; --i >= 0; ){
			// Methods with other names keep a null entry, which findMostSpecificT skips.
			if( !ms[i].getName().equals(methodName) ) continue;
			msp[i] = ms[i].getParameterTypes();
		}
		return findMostSpecificT(cls, methodName, args, ms, msp);
	}

	private Constructor findConstructor(Type type, TypeVarScope scope, Param<?>[] args)
		throws TypeViolationException, NoSuchMethodException, SecurityException{

		// Only public constructors are candidates. "<init>" is used only in the not-found message.
		Class<?> rc = strategy.getRawClassOf(type, scope);

		Constructor[] ms = rc.getConstructors();
		Class<?>[][] msp = new Class[ms.length][];
		for( int i = ms.length; --i >= 0; ){
			msp[i] = ms[i].getParameterTypes();
		}
		return findMostSpecificT(rc, "<init>", args, ms, msp);
	}

	/*
	 * 指定のパラメータに対して最も一致性が強いメソッドまたはコンストラクタを返す。
	 */
	private <T> T findMostSpecificT(Class iclass, String methodName, Param<?>[] args,
		T[] ms, Class<?>[][] msp)
	throws TypeViolationException, NoSuchMethodException, SecurityException{

		Class<?>[] clss = new Class<?>[args.length];
		for( int i = args.length; --i >= 0; ){

			Type atype = args[i].getType();
			// The scope comes from the Param subclass's own class, not from getTypeVarScope().
			TypeVarScope ascope = ClassTypeVarScope.getTypeScopeWithEnclosings(args[i].getClass());

			clss[i] = strategy.getRawClassOf(atype, ascope);
		}

		T msm = null;
		Class<?>[] mpts = null;
		for( int i = ms.length; --i >= 0; ){

			T m = ms[i];
			Class<?>[] pts = msp[i];

			// Null marks a method whose name did not match.
			if( pts == null ) continue;

			if( !isAssignable(pts, clss) ){
				continue;
			}

			//より強い一致性を検出
			if( msm == null || isAssignable(mpts, pts) ){
				msm = m;
				mpts = pts;
			} else if( !isAssignable(pts, mpts) ){
				throw new TypeViolationException
					("The methods/constructors ''{0}'' and ''{1}'' is matched. Fix the signature to invoke.",
						msm, m);
			}
		}
		if( msm != null ){//最も一致性が強いmが得られた
			return msm;
		}
		//発見できなかった
		StringBuilder mes = new StringBuilder();
		mes.append("There is no suitable method to ");
		mes.append(iclass).append(" ").append(methodName).append("(");
		for( int i = 0; i < clss.length; i++ ){
			if( i > 0 ) mes.append(", ");
			// Lists the argument raw classes so the message shows the signature that was searched
			// for.
			mes.append(clss[i].getName());
		}
		mes.append(").");
		throw new NoSuchMethodException(mes.toString());
	}

	//fromのタイプがすべてtoに適用可能かを判定
	private boolean isAssignable(Class<?>[] to, Class<?>[] from){

		// Arrays of different lengths never match, so arity is enforced before any type check.
		if( to.length != from.length ) return false;

		for( int i = to.length; --i >= 0; ){
			// Uses the strategy's raw-class overload, comparing positions from the last to the
			// first.
			if( !strategy.isAssignableFromTo(from[i], to[i]) ){
				return false;
			}
		}
		return true;
	}
}
