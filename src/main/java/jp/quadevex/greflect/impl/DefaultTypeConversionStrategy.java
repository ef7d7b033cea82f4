/*
 * Decides whether a value of one reflective Type may be assigned to a slot of another, and renders
 * types both as readable text and as JVM-style generic signatures. Type variables are looked up
 * through a TypeVarScope. The core is getUnresolvedTypeVarsFromTo: it splits both sides into raw
 * class, array component or type arguments, matches type arguments of the same class exactly
 * through getUnresolvedTypeVarsMatchedForAssignment, and walks the source's supertypes through
 * getUnresolvedTypeVarsStage2 when the classes differ. Its result is null for no match, or a scope
 * holding bindings for destination type variables declared by methods; the boolean
 * isAssignableFromTo accepts only results with no such bindings. Primitive and wrapper conversions
 * go through primMap and the nested Prim table.
 */
package jp.quadevex.greflect.impl;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.GenericDeclaration;
import java.lang.reflect.GenericSignatureFormatError;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import jp.quadevex.greflect.TypeViolationException;
import jp.quadevex.greflect.UnresolvedTypeVariableException;

public class DefaultTypeConversionStrategy implements TypeConversionStrategy {

    /**
     * Shared zero-length fallback used when getTypeParameters fails on a malformed generic
     * signature, so the matching then treats that class as not generic.
     */
    private static Type[] EMPTY_TYPES = new Type[0];

    /**
     * Same fallback for callers that need a TypeVariable array, such as the generic check in
     * getUnresolvedTypeVarsMatchedForAssignment and writeTypeDescriptionTo.
     */
    private static TypeVariable<?>[] EMPTY_TYPE_VARIABLES = new TypeVariable[0];

    final boolean simpleTypeDescription = true;

    /**
     * Process-wide global logger; each INFO trace below is guarded by isLoggable, so its message
     * string is built only when INFO is enabled.
     */
    Logger log = Logger.global;

    /**
     * Maps each of the nine primitive classes (void included) and their nine wrappers to a Prim
     * constant; any other class misses, and getPrim turns that miss into Prim.NONE.
     */
    final Map<Class<?>, Prim> primMap;

    public DefaultTypeConversionStrategy() {
        // Sets the level on the shared global logger, which affects every user of it; at WARNING
        // the INFO traces in this class stay off unless the level is lowered later.
        log.setLevel(Level.WARNING);
        Map<Class<?>, Prim> map = new HashMap<Class<?>, Prim>(32);
        map.put(boolean.class, Prim.BOOLEAN_P);
        map.put(byte.class, Prim.BYTE_P);
        map.put(char.class, Prim.CHAR_P);
        map.put(short.class, Prim.SHORT_P);
        map.put(int.class, Prim.INT_P);
        map.put(long.class, Prim.LONG_P);
        map.put(float.class, Prim.FLOAT_P);
        map.put(double.class, Prim.DOUBLE_P);
        map.put(void.class, Prim.VOID_P);

        map.put(Boolean.class, Prim.BOOLEAN_W);
        map.put(Byte.class, Prim.BYTE_W);
        map.put(Character.class, Prim.CHAR_W);
        map.put(Short.class, Prim.SHORT_W);
        map.put(Integer.class, Prim.INT_W);
        map.put(Long.class, Prim.LONG_W);
        map.put(Float.class, Prim.FLOAT_W);
        map.put(Double.class, Prim.DOUBLE_W);
        map.put(Void.class, Prim.VOID_W);
        // Wrapped unmodifiable, so the lookup table cannot be changed through primMap after
        // construction.
        primMap = Collections.unmodifiableMap(map);
    }

    /**
     * Like resolveTypeVariable, but for the source side of a match, which must be concrete: a
     * variable with no binding in scope throws UnresolvedTypeVariableException naming the
     * declaring element and the variable.
     */
    private Type resolveAndCheckTypeVariable(Type type,
                                                TypeVarScope scope)
            throws TypeViolationException {
        Type t = resolveTypeVariable(type,scope);
        if( t instanceof TypeVariable) {
            TypeVariable tv = (TypeVariable) t;
            String tname = tv.getGenericDeclaration()+":"+tv.getName();
            throw new UnresolvedTypeVariableException("The type variable ''{0}'' cannot be resolved in the scope ''{1}''. Use ungeneric tecnique.",tname,scope);
        }
        return t;
    }

    /**
     * {@inheritDoc}
     */
    public
    Type resolveTypeVariable( Type type,  TypeVarScope scope) {
        // Follows bindings until it reaches a non-variable or an unbound variable: if T maps to U
        // and U maps to String, the result is String, while an unbound T comes back as T itself.
        // Every step looks up in the same scope. A non-variable type passes through unchanged even
        // with a null scope, but a variable with a null scope throws NullPointerException.
        if ( type instanceof TypeVariable ){
            TypeVariable<? extends GenericDeclaration> tv = (TypeVariable)type;
            if(scope!=null) {
                GenericTypeRef gtr = scope.resolveTypeVariable(tv);
                if(gtr==null) {
                    return type;
                }
                Type ft = gtr.getType();
                return resolveTypeVariable(ft, scope);
            }
            throw new NullPointerException("scope");
        }
        return type;
    }

    /**
     * {@inheritDoc}
     */
    public Class<?> getRawClassOf(Type type,TypeVarScope scope)
            throws TypeViolationException {
        // Resolves variables first, so a variable bound to List<String> yields List.class; an
        // unbound variable, a wildcard or a generic array falls to the final throw, whose message
        // prints the original type together with its bindings.
        Type t = resolveTypeVariable(type,scope);
        if(t instanceof Class<?>) {
            return (Class<?>)t;
        }
        if(t instanceof ParameterizedType) {
            Type rt = ((ParameterizedType)t).getRawType();
            if(rt instanceof Class<?>) {
                return (Class<?>)rt;
            }
            throw new TypeViolationException("The raw of type variable ''{0}'' must be a Class to find the method to invoke. Revise the type variable."
                                            , getTypeDescriptionFor(type, scope, false));
        }
        throw new TypeViolationException("The type variable ''{0}'' must be a Class or a parameterized Class but ''{1}''. Revise the type variable."
                                        , getTypeDescriptionFor(type, scope, false), t==null?t:t.getClass().getName());
    }

    /**
     * Class-only check that applies boxing and widening to primitives: when either side is
     * primitive the Prim table decides, so int to long, Integer to long and int to Integer are
     * true, while int to Long and int to Object are false. Otherwise Class.isAssignableFrom
     * decides, so Integer to Long is false.
     */
    public boolean isAssignableFromTo(Class<?> from,Class<?> to) {
        if(from.isPrimitive() ||
                to.isPrimitive()) {
            Prim sp = getPrim(from);
            Prim dp = getPrim(to);
            return dp.isAssignableFrom(sp);
        }
        return to.isAssignableFrom(from);
    }

    /**
     * {@inheritDoc}
     */
    public boolean isAssignableFromTo(Type stype,TypeVarScope sscope
                                    ,Type dtype,TypeVarScope dscope)
            throws TypeViolationException {
        // A null result means no match, an empty one means a match with nothing bound, and a
        // non-empty one means method type variables in the destination were bound, which this
        // boolean form refuses by throwing.
        TypeVarScope tv = getUnresolvedTypeVarsFromTo(stype, sscope, dtype, dscope);
        if(tv==null) return false;
        if(tv.isEmpty()) return true;
        throw new UnresolvedTypeVariableException("The type variable ''{0}'' cannot be resolved in the scope ''{1}''. Use ungeneric tecnique.",null,dscope);
    }

    /**
     * Returns null when stype cannot go into dtype, a scope whose isEmpty() is true when it can
     * with nothing bound, or a scope binding each method-declared type variable met in dtype to
     * the matching source type with sscope. The source is resolved strictly, while the destination
     * may stay an unbound variable.
     */
    public TypeVarScope getUnresolvedTypeVarsFromTo(Type stype,TypeVarScope sscope
                                                ,Type dtype,TypeVarScope dscope)
            throws TypeViolationException {
        if(log!=null && log.isLoggable(Level.INFO)) {
            String mes = "isAssignable:"+ stype + " in "+ sscope + " -> "+ dtype +" in "+ dscope;
            log.log(Level.INFO,mes);
        }
        // Null types are rejected before resolution; a scope may be null only when its type is not
        // a type variable.
        if(stype==null) throw new NullPointerException("stype");
        if(dtype==null) throw new NullPointerException("dtype");
        stype = resolveAndCheckTypeVariable(stype,sscope);
        dtype = resolveTypeVariable(dtype,dscope);
        Type[] sps = null;
        Type[] dps = null;
        Class<?> src = null;
        Class<?> drc = null;
        Type sarray = null;
        Type darray = null;
        // Splits the destination into raw class drc with type arguments dps, or into an array
        // component darray. A plain Class contributes its declared type parameters, so List.class
        // gives [E] and is matched like List<E>.
        if(dtype instanceof Class<?>) {
            drc = (Class<?>)dtype;
            if(drc.isArray()) {
                darray = drc.getComponentType();
            }
            else {
                try {
                    dps = drc.getTypeParameters();
                }
                catch (GenericSignatureFormatError ex) {
                    // fall back to no type parameters if the signature is malformed
                    dps = EMPTY_TYPES;
                }
            }
        }
        else if(dtype instanceof ParameterizedType) {
            ParameterizedType dt = (ParameterizedType)dtype;
            Type r = dt.getRawType();
            if(r instanceof Class<?>) {
                drc = (Class<?>)r;
                dps = dt.getActualTypeArguments();
            }
            else {
                throw new TypeViolationException("The raw type of parameterized type ''{0}'' is not a Class. Revise the type variable.",dtype);
            }
        }
        else {
            if( dtype instanceof TypeVariable) {
                // check the type variable declared in Method.
                TypeVariable<? extends GenericDeclaration> tv = (TypeVariable)dtype;
                // Only a variable declared by a method can be bound here, and the whole source
                // type with its scope becomes its binding. A class-level variable that reaches
                // this point was not bound in dscope, so it throws.
                if( tv.getGenericDeclaration() instanceof Method) {
                    //assignable to type variable
                    return new SingleTypeVarScope(tv,new SimpleGenericTypeRef(stype, sscope));
                }
                throw new UnresolvedTypeVariableException("The type variable ''{0}'' cannot be resolved in the scope ''{1}''. Use ungeneric tecnique.",tv,dscope);
            }
            else if(dtype instanceof GenericArrayType) {
                GenericArrayType dt = (GenericArrayType) dtype;
                // A destination such as T[] keeps its generic component for the array match below.
                darray = dt.getGenericComponentType();
            }
            else {
                // A wildcard destination at the top level lands here and is refused.
                throw new TypeViolationException("The type ''{0}'' is not supported. Report as a bug",dtype);
            }
        }

        // Same split for the source. A source cannot still be a variable at this point, since it
        // was resolved strictly, and a wildcard source is refused below.
        if(stype instanceof Class<?>) {
            src = (Class<?>)stype;
            if(src.isArray()) {
                sarray = src.getComponentType();
            }
            else {
                try{
                    sps = src.getTypeParameters();
                }
                catch (GenericSignatureFormatError ex) {
                    // fall back to no type parameters if the signature is malformed
                    sps = EMPTY_TYPES;
                }
            }
        }
        else if(stype instanceof ParameterizedType) {
            ParameterizedType st = (ParameterizedType)stype;
            Type r = st.getRawType();
            if(r instanceof Class<?>) {
                src = (Class<?>)r;
                sps = st.getActualTypeArguments();
            }
            else {
                throw new TypeViolationException("The raw type of parameterized type ''{0}'' is not a Class. Revise the type variable.",stype);
            }
        }
        else if(stype instanceof GenericArrayType) {
            GenericArrayType st = (GenericArrayType)stype;
            sarray = st.getGenericComponentType();
            sps = EMPTY_TYPES;
        }
        else {
            throw new TypeViolationException("The type ''{0}'' is not supported. Report as a bug",stype);
        }

        // An array destination accepts only array sources, and the match recurses on the component
        // types. For example, String[] to T[] binds T to String. Primitive components must be the
        // same class, since int[] is no long[] and Integer[] is no int[].
        if(darray!=null) {
            if(sarray!=null) {
                if((sarray instanceof Class<?> && ((Class<?>)sarray).isPrimitive()) ||
                        (darray instanceof Class<?> && ((Class<?>)darray).isPrimitive())) {
                    return sarray.equals(darray)? TypeVarScope.NULL:null;
                }
                // Reference components recurse through this method, so String[] into Object[]
                // matches by the component's own rules.
                return getUnresolvedTypeVarsFromTo(sarray, sscope, darray, dscope);
            }
            // A non-array source never fits an array destination.
            return null;
        }

        // Past the array case, drc and dps are set, because every destination branch that leaves
        // them null has either returned or thrown.
        assert dps!=null;
        assert drc!=null;

        if(sarray!=null) {
            // An array source fits only an Object destination here; any other class gives null.
            return drc.equals(Object.class)? TypeVarScope.NULL:null;
        }

        assert sps!=null;
        assert src!=null;

        if(dps.length==0 && sps.length==0) {
            // both are not parameterized Class
            if(src.isPrimitive() ||
                    drc.isPrimitive()) {
                // When either side is primitive Prim decides; for example short into Integer is
                // rejected, because Integer accepts only int and Integer.
                Prim sp = getPrim(src);
                Prim dp = getPrim(drc);
                if(log!=null && log.isLoggable(Level.INFO)) {
                    log.log(Level.INFO,"getPrim():"+ sp + " -> "+ dp);
                }
                return dp.isAssignableFrom(sp)?TypeVarScope.NULL:null;
            }
            // Both are non-generic reference classes, so the ordinary subtype rule applies:
            // Integer into Number is a match.
            return drc.isAssignableFrom(src)?TypeVarScope.NULL:null;
        }

        // Same raw class on both sides, as in List<String> into List<T>: the arguments are matched
        // one by one and must agree exactly, not by subtype.
        if(drc.equals(src)) {
            if(dps.length==sps.length) {
                TypeVarScope tvs = TypeVarScope.NULL;
                // Walks from the last argument to the first. For Map<String,Integer> into Map<K,V>
                // with K and V declared by a method, V binds to Integer first, the empty start is
                // replaced by that binding, and K's binding is then joined with it in a
                // BranchedTypeVarScope. One null result keeps the whole result null, though later
                // arguments are still matched and can still throw.
                for (int i = sps.length-1; i >=0; i--) {
                    TypeVarScope tv = getUnresolvedTypeVarsMatchedForAssignment(sps[i], sscope, dps[i], dscope);
                    if(tvs==null) {
                        // once unmatched, the result stays unmatched
                        continue;
                    }
                    if(tvs.isEmpty() ||
                            tv==null) {
                        tvs = tv;
                        continue;
                    }
                    // combine the type variables collected so far with the new ones
                    tvs = new BranchedTypeVarScope(tvs, tv);
                }
                return tvs;
            }
            throw new TypeViolationException("The parameter length of ''{0}'' and ''{1}'' is unmatch. Report as a bug.",src,drc);
        }

        // Different raw classes: the source's supertypes are searched for one assignable to the
        // destination.
        return getUnresolvedTypeVarsStage2(stype, sscope, dtype, dscope);
    }

    /**
     * Searches the source's generic superclass and then its interfaces for one assignable to
     * dtype, checking each with the boolean isAssignableFromTo, which resolves it and recurses
     * further up the hierarchy. It therefore returns only an empty result or null; a check that
     * would bind a method type variable throws instead of passing its bindings back.
     */
    private
    TypeVarScope getUnresolvedTypeVarsStage2(Type stype,
                                          TypeVarScope sscope,
                                          Type dtype,
                                          TypeVarScope dscope)
            throws TypeViolationException {
        if(log!=null && log.isLoggable(Level.INFO)) {
            log.log(Level.INFO, "isAssignableStage2:" + stype + " in "+ sscope + " -> "+ dtype + " in "+ dscope);
        }
        if(stype==null) throw new NullPointerException("stype");
        if(dtype==null) throw new NullPointerException("dtype");
        // Every class reaches Object, so an Object destination is accepted without any walk.
        if(Object.class.equals(dtype)) {
            return TypeVarScope.NULL;
        }
        if(stype instanceof Class<?>) {
            Class<?> c = (Class<?>)stype;
            Type st = c.getGenericSuperclass();
            if(st!=null) {
                // Object access returns null
                if(isAssignableFromTo(st, sscope, dtype, dscope)) {
                    return TypeVarScope.NULL;
                }
            }
            // Interfaces also have a null generic superclass, so for them only their
            // super-interfaces are searched.
            Type [] ifs = c.getGenericInterfaces();
            for (int i = 0 ; i < ifs.length; ++ i) {
                if(isAssignableFromTo(ifs[i], sscope, dtype, dscope)) {
                    return TypeVarScope.NULL;
                }
            }
            // No supertype fits, so there is no match.
            return null;
        }
        if(stype instanceof ParameterizedType) {
            ParameterizedType pt = (ParameterizedType)stype;
            Type st = pt.getRawType();
            if(st instanceof Class<?>) {
                Type[] ps = pt.getActualTypeArguments();
                Class<?> sc = (Class<?>)st;
                // The raw class is walked in place of the parameterized source, with a scope built
                // by ChainedTypeVarScope.chain from sscope, the raw class and these arguments, so
                // that its generic supertypes are checked in that scope.
                TypeVarScope cscp = ChainedTypeVarScope.chain(sscope,sc,ps);
                return getUnresolvedTypeVarsStage2(sc,cscp, dtype, dscope);
            }
            else {
                throw new TypeViolationException("The raw type of parameterized type ''{0}'' is not a Class. Revise the type variable.",st);
            }
        }
        // Wildcard and type-variable sources are refused rather than answered.
        if(stype instanceof WildcardType) {
            throw new TypeViolationException("The wildcard type ''{0}'' is unsupported now. Revise the type variable.",stype);
        }
        if(stype instanceof TypeVariable) {
            throw new TypeViolationException("The type variable ''{0}'' cannot be the target for substitution. Revise the type variable.",stype);
        }
        throw new TypeViolationException("The type ''{0}'' is unsupported now. Revise the type variable.",stype);
    }
    
    /**
     * Matches one type argument against another exactly, as Java generics require: List<String>
     * into List<Object> gives null, because String and Object are different classes. A wildcard
     * destination that is unbounded or bounded only by Object accepts any source, a
     * method-declared variable binds to the source, and generic arrays match on their components.
     */
    private
    TypeVarScope getUnresolvedTypeVarsMatchedForAssignment(Type stype,
                                                        TypeVarScope sscope,
                                                        Type dtype,
                                                        TypeVarScope dscope)
            throws TypeViolationException {
        if(log!=null && log.isLoggable(Level.INFO)) {
            log.log(Level.INFO, "isMatchedForAssignment:" + stype + " in "+ sscope + " -> "+ dtype + " in "+ dscope);
        }

        if(stype==null) throw new NullPointerException("stype");
        if(dtype==null) throw new NullPointerException("dtype");
        stype = resolveAndCheckTypeVariable(stype,sscope);
        dtype = resolveTypeVariable(dtype,dscope);
        // A raw generic class used as a type argument, such as List in Map<String,List>, cannot be
        // matched and throws; a raw generic source class throws too.
        if(dtype instanceof Class<?>) {
            Class<?> dc = (Class)dtype;
            TypeVariable<?>[] tvs = null;
            try {
                tvs = dc.getTypeParameters();
            }
            catch (GenericSignatureFormatError ex) {
                // fall back to no type parameters if the signature is malformed
                tvs = EMPTY_TYPE_VARIABLES;
            }
            if(tvs.length>0) {
                throw new TypeViolationException("The ''{0}'' have type variables. Use ungeneric tecnique.",dtype);
            }
            if(stype instanceof Class<?>) {
                Class<?> st = (Class)stype;
                try {
                    if(st.getTypeParameters().length>0) {
                        throw new TypeViolationException("The ''{0}'' have type variables. Use ungeneric tecnique.",stype);
                    }
                }
                catch (GenericSignatureFormatError ex) {
                    // a malformed signature is treated as having no type parameters
                }
                // Non-generic classes match only when identical, so Integer against Number gives
                // null here; a non-Class source against a Class destination also gives null.
                return dc.equals(st)?TypeVarScope.NULL:null;
            }
            return null;
        }
        if(dtype instanceof ParameterizedType) {
            ParameterizedType dt = (ParameterizedType)dtype;
            if(stype instanceof ParameterizedType) {
                ParameterizedType st = (ParameterizedType)stype;
                Type sr = st.getRawType();
                Type dr = dt.getRawType();
                if(!(sr instanceof Class<?>)) {
                    throw new TypeViolationException("The raw type of parameterized type ''{0}'' is not a Class. Revise the type variable.",st);
                }
                if(!(dr instanceof Class<?>)) {
                    throw new TypeViolationException("The raw type of parameterized type ''{0}'' is not a Class. Revise the type variable.",dt);
                }
                // Different raw classes never match as arguments, even when one extends the other.
                if(sr.equals(dr)) {
                    Type[] sas = st.getActualTypeArguments();
                    Type[] das = dt.getActualTypeArguments();
                    if(sas.length == das.length) {
                        TypeVarScope tvs = TypeVarScope.NULL;
                        // Same combining as in getUnresolvedTypeVarsFromTo: last argument first,
                        // bindings joined, and one null making the whole result null.
                        for (int i = sas.length-1; i >=0; i--) {
                            TypeVarScope tv = getUnresolvedTypeVarsMatchedForAssignment(sas[i], sscope, das[i], dscope);
                            if(tvs==null) {
                                // once unmatched, the result stays unmatched
                                continue;
                            }
                            if(tvs.isEmpty() ||
                                                tv==null) {
                                tvs = tv;
                                continue;
                            }
                            // combine the type variables collected so far with the new ones
                            tvs = new BranchedTypeVarScope(tvs, tv);
                        }
                        return tvs;
                    }
                    throw new TypeViolationException("The parameter length of ''{0}'' and ''{1}'' is unmatch. Report as a bug.",sr,dr);
                }
                return null;
            }
            return null;
        }
        if(dtype instanceof WildcardType) {
            //anything is assignable to wild card
            //checking bounds
            WildcardType dt = (WildcardType) dtype;
            // Only ? and ? extends Object are accepted; ? super X and ? extends Number throw
            // rather than answer.
            Type[] lbs = dt.getLowerBounds();
            if(lbs!=null && lbs.length!=0) {
                throw new TypeViolationException("The type ''{0}'' with lower bounds is unsupported. Revise the type variable.",dtype);
            }
            Type[] ubs = dt.getUpperBounds();
            if(ubs!=null && ubs.length==1 && !Object.class.equals(ubs[0])) {
                throw new TypeViolationException("The type ''{0}'' with upper bounds is unsupported. Revise the type variable."
                                                , dtype);
            }
            return TypeVarScope.NULL;
        }
        if( dtype instanceof TypeVariable) {
            //assignable to type variable declared in Method
            TypeVariable<? extends GenericDeclaration> tv = (TypeVariable)dtype;
            if( tv.getGenericDeclaration() instanceof  Method ) {
                return new SingleTypeVarScope(tv,new SimpleGenericTypeRef(stype, sscope));
            }
            throw new UnresolvedTypeVariableException("The type variable ''{0}'' cannot be resolved in the scope ''{1}''. Use ungeneric tecnique."
                                                    , tv, dscope);
        }
        if( dtype instanceof GenericArrayType) {
            GenericArrayType dt = (GenericArrayType) dtype;
            // An array class source such as String[] against T[] recurses on the components, which
            // binds T to String when T is declared by a method.
            if(stype instanceof Class<?>) {
                Class<?> st = (Class<?>)stype;
                if(st.isArray()) {
                    return getUnresolvedTypeVarsMatchedForAssignment(st.getComponentType(),sscope,dt.getGenericComponentType(),dscope);
                }
                return null;
            }
            else if(stype instanceof GenericArrayType) {
                GenericArrayType st = (GenericArrayType)stype;
                return getUnresolvedTypeVarsMatchedForAssignment(st.getGenericComponentType(),sscope,dt.getGenericComponentType(),dscope);
            }
            return null;
        }
        // Any other destination type is refused.
        throw new TypeViolationException("The type ''{0}'' is unsupported. Report as a bug",dtype);
    }

    /**
     * {@inheritDoc}
     */
    public String getTypeDescriptionFor(Type type,TypeVarScope scope,boolean ignoreTypeName){
        StringBuilder buf = new StringBuilder();
        // Delegates to writeTypeDescriptionTo with a fresh buffer, so the same scope and
        // ignoreTypeName rules apply.
        writeTypeDescriptionTo(buf,type,scope, ignoreTypeName);
        return buf.toString();
    }

    /**
     * {@inheritDoc}
     */
    public
    void writeTypeDescriptionTo(StringBuilder buf,
                                   Type type,
                                   TypeVarScope scope,
                                   boolean ignoreTypeName) {
        // Appends a readable form of the type, writing each type variable together with its
        // binding from scope. For Map.class in a scope binding K to String but not V, the output
        // is Map<K=String,V=Map:V>; with ignoreTypeName set it becomes Map<K=String,V=V>. A
        // generic class or a type variable needs a non-null scope, because resolveTypeVariable
        // throws NullPointerException otherwise.
        if(buf==null) throw new IllegalArgumentException("buf");
        if(type==null) {
            buf.append("null");
            return;
        }
        if(type instanceof Class<?>) {
            Class<?> dc = (Class<?>)type;
            // Simple names drop the package, so two classes with the same simple name print the
            // same.
            buf.append(dc.getSimpleName());
            TypeVariable<?>[] tvs = null;
            try {
                tvs = dc.getTypeParameters();
            }
            catch (GenericSignatureFormatError ex) {
                // fall back to no type parameters if the signature is malformed
                tvs = EMPTY_TYPE_VARIABLES;
            }
            if(tvs.length > 0) {
                buf.append('<');
                for (int i = 0;i < tvs.length; i++) {
                    if(i>0) {
                        buf.append(',');
                    }
                    TypeVariable<?> tv = tvs[i];
                    buf.append(tv.getName()).append('=');
                    Type t = resolveTypeVariable(tv,scope);
                    if( t instanceof TypeVariable) {
                        TypeVariable<?> rt = (TypeVariable<?>) t;
                        writeTypeVariableTo(buf, rt, ignoreTypeName);
                    }
                    else {
                        writeTypeDescriptionTo(buf,t,scope, ignoreTypeName);
                    }
                }
                buf.append('>');
            }
            return;
        }
        // A variable prints as Owner:T= followed by its resolved value, where Owner is the
        // declaring class's simple name or the declaring method's name; with ignoreTypeName set,
        // only the value is written.
        if(type instanceof TypeVariable ) {
            TypeVariable<?> dt = (TypeVariable<?>) type;
            if(! ignoreTypeName) {
                GenericDeclaration gd = dt.getGenericDeclaration();
                if(gd instanceof Class<?>) {
                    buf.append(((Class<?>)gd).getSimpleName());
                } else if (gd instanceof Method) {
                    buf.append(((Method)gd).getName());
                }
                else {
                    buf.append(gd.toString());
                }
                buf.append(':');
                buf.append(dt.getName());
                buf.append('=');
            }
            Type t = resolveTypeVariable(type,scope);
            if( t instanceof TypeVariable) {
                TypeVariable<?> rt = (TypeVariable<?>) t;
                writeTypeVariableTo(buf, rt, ignoreTypeName);
            }
            else {
                writeTypeDescriptionTo(buf,t,scope , ignoreTypeName);
            }
            return;
        }
        if(type instanceof ParameterizedType) {
            ParameterizedType dt = (ParameterizedType)type;
            Type dr = dt.getRawType();
            if(dr instanceof Class<?>) {
                buf.append(((Class<?>)dr).getSimpleName());
            }
            else {
                buf.append(dr.toString());
            }
            buf.append('<');
            // Arguments are written recursively without a name= prefix, unlike the declared
            // parameters of a bare class above.
            Type[] das = dt.getActualTypeArguments();
            for (int i = 0; i < das.length; i++) {
                if(i>0) {
                    buf.append(',');
                }
                Type t = das[i];
                writeTypeDescriptionTo(buf,t,scope, ignoreTypeName);
            }
            buf.append('>');
            return;
        }
        if( type instanceof WildcardType ) {
            // Written with the wildcard's own toString, so its bounds are not shortened to simple
            // names as other types are.
            buf.append(type.toString());
            return;
        }

        // Generic arrays, and any other Type implementation, throw UnsupportedOperationException.
        if( type instanceof GenericArrayType ) {
            throw new UnsupportedOperationException();
        }
        throw new UnsupportedOperationException();
    }

    /**
     * Writes an unresolved variable as Owner:T, or just T when ignoreTypeName is set, using the
     * same owner rule as the TypeVariable branch of writeTypeDescriptionTo.
     */
    private void writeTypeVariableTo(StringBuilder buf,
			TypeVariable<?> rt, boolean ignoreTypeName) {
        if(! ignoreTypeName) {
            GenericDeclaration gd = rt.getGenericDeclaration();
            if(gd instanceof Class<?>) {
                buf.append(((Class<?>)gd).getSimpleName());
            } else if (gd instanceof Method) {
                buf.append(((Method)gd).getName());
            }
            else {
                buf.append(gd.toString());
            }
            buf.append(':');
        }
        buf.append(rt.getName());
	}

	/**
	 * Each constant stands for a primitive or a wrapper class and answers whether a source kind
	 * may be assigned to it: primitive destinations follow widening and unboxing, while wrapper
	 * destinations accept only their own primitive and wrapper. NONE stands for every other class;
	 * it accepts nothing and no set contains it, so a primitive never meets a reference class
	 * through this table.
	 */
	enum Prim
    {
        NONE
        {
            @Override boolean isAssignableFrom(Prim p) {return false;}
        },
        BOOLEAN_P
        {
            @Override boolean isAssignableFrom(Prim p) {return boolean_p.contains(p);}
        },
        BOOLEAN_W
        {
            @Override boolean isAssignableFrom(Prim p) {return boolean_w.contains(p);}
        },
        BYTE_P
        {
            @Override boolean isAssignableFrom(Prim p) {return byte_p.contains(p);}
        },
        BYTE_W
        {
            @Override boolean isAssignableFrom(Prim p) {return byte_w.contains(p);}
        },
        CHAR_P
        {
            @Override boolean isAssignableFrom(Prim p) {return char_p.contains(p);}
        },
        CHAR_W
        {
            @Override boolean isAssignableFrom(Prim p) {return char_w.contains(p);}
        },
        SHORT_P
        {
            @Override boolean isAssignableFrom(Prim p) {return short_p.contains(p);}
        },
        SHORT_W
        {
            @Override boolean isAssignableFrom(Prim p) {return short_w.contains(p);}
        },
        INT_P
        {
            @Override boolean isAssignableFrom(Prim p) {return int_p.contains(p);}
        },
        INT_W
        {
            @Override boolean isAssignableFrom(Prim p) {return int_w.contains(p);}
        },
        LONG_P
        {
            @Override boolean isAssignableFrom(Prim p) {return long_p.contains(p);}
        },
        LONG_W
        {
            @Override boolean isAssignableFrom(Prim p) {return long_w.contains(p);}
        },
        FLOAT_P
        {
            @Override boolean isAssignableFrom(Prim p) {return float_p.contains(p);}
        },
        FLOAT_W
        {
            @Override boolean isAssignableFrom(Prim p) {return float_w.contains(p);}
        },
        DOUBLE_P
        {
            @Override boolean isAssignableFrom(Prim p) {return double_p.contains(p);}
        },
        DOUBLE_W
        {
            @Override boolean isAssignableFrom(Prim p) {return double_w.contains(p);}
        },
        /**
         * void accepts nothing, not even void, while Void accepts only Void.
         */
        VOID_P
        {
            @Override boolean isAssignableFrom(Prim p) {return false;}
        },
        VOID_W
        {
            @Override boolean isAssignableFrom(Prim p) {
                return p==this;
            }
        };


        abstract boolean isAssignableFrom(Prim p);

        /**
         * Each set lists the source kinds its destination accepts; they are filled in the static
         * block once all constants exist.
         */
        static final EnumSet<Prim> boolean_p;
        static final EnumSet<Prim> boolean_w;
        static final EnumSet<Prim> byte_p;
        static final EnumSet<Prim> byte_w;
        static final EnumSet<Prim> char_p;
        static final EnumSet<Prim> char_w;
        static final EnumSet<Prim> short_p;
        static final EnumSet<Prim> short_w;
        static final EnumSet<Prim> int_p;
        static final EnumSet<Prim> int_w;
        static final EnumSet<Prim> long_p;
        static final EnumSet<Prim> long_w;
        static final EnumSet<Prim> float_p;
        static final EnumSet<Prim> float_w;
        static final EnumSet<Prim> double_p;
        static final EnumSet<Prim> double_w;

        static {
            // Each wrapper destination takes only its own primitive and wrapper, so Long takes
            // long and Long but not int. The boolean, byte and char primitive destinations share
            // the very same set instances as their wrappers.
            boolean_w = EnumSet.of(Prim.BOOLEAN_P, Prim.BOOLEAN_W);
            boolean_p = boolean_w;
            byte_w = EnumSet.of(Prim.BYTE_P, Prim.BYTE_W);
            char_w = EnumSet.of(Prim.CHAR_P, Prim.CHAR_W);
            short_w = EnumSet.of(Prim.SHORT_P, Prim.SHORT_W);
            int_w = EnumSet.of(Prim.INT_P, Prim.INT_W);
            long_w = EnumSet.of(Prim.LONG_P, Prim.LONG_W);
            float_w = EnumSet.of(Prim.FLOAT_P, Prim.FLOAT_W);
            double_w = EnumSet.of(Prim.DOUBLE_P, Prim.DOUBLE_W);

            byte_p = byte_w;
            char_p = char_w;

            // copyOf keeps the wrapper sets unchanged while the primitive sets grow: short adds
            // byte, int adds short and char, long adds int, float adds long and double adds float,
            // each step carrying the wrappers of the smaller kinds. So Byte into double is true,
            // while char into short and short into char are both false.
            short_p  = EnumSet.copyOf(short_w);
            short_p.addAll(byte_p);

            int_p = EnumSet.copyOf(int_w);
            int_p.addAll(short_p);
            int_p.addAll(char_p);

            long_p = EnumSet.copyOf(long_w);
            long_p.addAll(int_p);

            float_p = EnumSet.copyOf(float_w);
            float_p.addAll(long_p);

            double_p = EnumSet.copyOf(double_w);
            double_p.addAll(float_p);

        }
    }

    private Prim getPrim(Class<?> c) {
        // Unmapped classes give NONE, whose isAssignableFrom is always false.
        Prim p = primMap.get(c);
        return p != null ? p : Prim.NONE;
    }

    /**
     * {@inheritDoc}
     */
    public String getTypeSignatureTo(Type type,TypeVarScope scope)
            throws TypeViolationException {
        // Builds a JVM-style generic signature of type, resolving each type variable through
        // scope: List<T> with T bound to String gives Ljava/util/List<Ljava/lang/String;>;. A
        // primitive class on its own, a wildcard or an unbound variable throws
        // TypeViolationException.
        final StringBuilder body = new StringBuilder();

        final TypeVisitor<Integer> v = new TypeVisitor<Integer>()
        {
            private void writeClassnameTo(StringBuilder b,String name) {
                // Copies a binary class name with each dot turned into a slash; the '$' of a
                // nested class is kept, so java.util.Map$Entry becomes java/util/Map$Entry.
                int n = name.length();
                for (int i = 0; i < n; i++) {
                    char c = name.charAt(i);
                    if(c == '.') {
                        b.append('/');
                    }
                    else {
                        b.append(c);
                    }
                }
            }

            @Override
            public Integer visit(Class type) throws TypeViolationException {
                // A primitive class has no L...; form, so it is refused here, while a primitive
                // array such as int[] goes through the array branch as [I.
                if(type.isPrimitive()) {
                    return visitUnsupportedType(type);
                }
                // An array class's name is already in descriptor form, as in [Ljava.lang.String;.
                if(type.isArray()) {
                    writeClassnameTo(body,type.getName());
                    return null;
                }
                body.append('L');
                writeClassnameTo(body,type.getName());
                body.append(';');
                return null;
            }

            @Override
            public Integer visit(TypeVariable<?> type) throws TypeViolationException {
                // The captured scope must be non-null; the bound type is then written in place of
                // the variable, with any further variables looked up in the same scope.
                GenericTypeRef gtr = scope.resolveTypeVariable(type);
                if(gtr==null) throw new TypeViolationException("The instanciation fails because type variable ''{0}'' is not resolved. Revise the specitication.",type);
                return visit(gtr.getType());
            }

            @Override
            public Integer visit(ParameterizedType type) throws TypeViolationException {
                Type rt = type.getRawType();
                Type[] ps = type.getActualTypeArguments();
                if(rt instanceof Class) {
                    body.append('L');
                    writeClassnameTo(body,((Class)rt).getName());
                    body.append('<');
                    // Arguments are written back to back with no separator, each ending in its own
                    // ';'.
                    for (int i = 0; i < ps.length; ++i) {
                        visit(ps[i]);
                    }
                    body.append('>');
                    body.append(';');
                    return null;
                }
                return visitUnsupportedType(type);
            }

            @Override
            public Integer visit(WildcardType type) throws TypeViolationException {
                throw new TypeViolationException("The instanciation of type ''{0}'' is not supported. Revise the specitication.",type);
            }

            @Override
            public Integer visit(GenericArrayType type) throws TypeViolationException {
                // T[] writes '[' and then its component, so with T bound to String the result is
                // [Ljava/lang/String;.
                body.append('[');
                return visit(type.getGenericComponentType());
            }

            @Override
            public Integer visitUnsupportedType(Type type) throws TypeViolationException {
                throw new TypeViolationException("The instanciation of type ''{0}'' is not supported. Report it as a bug.",type);
            }
        };

        // The visitor appends to body as it goes; the overrides shown either return null or throw,
        // so body alone carries the result.
        v.visit(type);
        return body.toString();
    }
}
