/*
 * Derives bindings from a single generic type rather than a class hierarchy. For each
 * parameterized type met while walking the type and its arguments, the raw class's type parameters
 * are bound to the actual arguments. Type variables inside the type are looked up in the given
 * scope, and the type they resolve to is walked too, under a BranchedTypeVarScope built from the
 * reference's own scope and the given one. A type parameter met twice is marked ambiguous and
 * resolves to nothing. makeMergedScope pairs the result with the original scope in a
 * BranchedTypeVarScope.
 */
package jp.quadevex.greflect.impl;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.GenericDeclaration;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.HashMap;
import java.util.Set;

import jp.quadevex.greflect.TypeViolationException;

public class ExtractingTypeVarScope implements TypeVarScope {
    private final TypeVarMap typeVarMap;

    static class TypeVarMap extends HashMap<TypeVariable<? extends GenericDeclaration>, GenericTypeRef> {
    }

    public static TypeVarScope makeMergedScope(
        Type type, TypeVarScope scope) throws TypeViolationException {
        TypeVarScope r = new ExtractingTypeVarScope(type, scope);
        return new BranchedTypeVarScope(r, scope);
    }

    /**
     * Constructor of ExtractingTypeVarScope
     * 
     * @param type the base type including type parameter.
     * @param scope the current scope for type parameter
     * @throws TypeViolationException when the type is not supported.
     */
    public ExtractingTypeVarScope(
        Type type, TypeVarScope scope)
            throws TypeViolationException {
        if (null == type) {
            throw new NullPointerException("cls");
        }

        TypeVarMap map = new TypeVarMap();
        collectTypeVarsStage1(map, type, scope);

        this.typeVarMap = map;
    }

    private static void collectTypeVarsStage1(
        TypeVarMap map, Type type, TypeVarScope scope)
            throws TypeViolationException {
        // A raw class carries no type arguments, so nothing is bound.
        if (type instanceof Class<?>) {
            // do nothing (class do not have implicit type parameters)
        } else if (type instanceof ParameterizedType) {
            ParameterizedType t = (ParameterizedType) type;
            Type rtr = t.getRawType();
            Type[] ptps = t.getActualTypeArguments();

            if (!(rtr instanceof Class<?>)) {
                throw new TypeViolationException(
                    "The raw class ''{0}'' of the parameterized type is not a class. "
                    + "Report it as a bug.",
                    type);
            }

            Class<?> rt = (Class<?>) rtr;
            TypeVariable<?>[] tvs = rt.getTypeParameters();

            if (tvs.length != ptps.length) {
                throw new TypeViolationException(
                    "The number of types ''{0}'' "
                    + "is not match with the number of type parameters of ''{1}'' "
                    + "Revise the specifications.",
                    ptps.length, rt.getName());
            }

            // Arguments are bound from last to first, and each is walked right after its binding.
            // For Map<String, List<Integer>>, V is bound to List<Integer>, walking it binds List's
            // E to Integer, then K is bound to String.
            for (int i=tvs.length; --i>=0;) {
                TypeVariable<?> tv = tvs[i];
                GenericTypeRef typeRef = map.get(tv);
                if (null == typeRef) {
                    typeRef = new SimpleGenericTypeRef(ptps[i]);
                    map.put(tv, typeRef);
                } else {
                    // draw the rule of Java Generics Specification
                    typeRef = new SimpleGenericTypeRef(null);
                    // A second sighting of the same variable replaces its binding with a null-type
                    // ref, whatever either argument was, so Map<List<String>, List<Integer>>
                    // leaves List's E ambiguous. Any later sighting finds that ref and stores
                    // another null-type ref.
                    map.put(tv, typeRef);
                }
                collectTypeVarsStage1(map, ptps[i], scope);
            }
        } else if (type instanceof TypeVariable<?>) {
            // A type variable adds nothing by itself; if the scope binds it, the bound type is
            // walked, so parameterized types hidden behind the variable still contribute bindings.
            // An unbound variable adds nothing.
            GenericTypeRef ref = scope.resolveTypeVariable(
                    (TypeVariable<? extends GenericDeclaration>) type);
            if (null != ref) {
                collectTypeVarsStage1(
                        map,
                        ref.getType(),
                        new BranchedTypeVarScope(ref.getScope(), scope));
            }
        } else if ((type instanceof WildcardType)
                || (type instanceof GenericArrayType)){
            // do nothing
        } else {
            throw new TypeViolationException(
                    "The type ''{0}'' is not supported. Report it as a bug.", type);
        }
    }

    /**
     * Callers cannot tell an ambiguous variable from an absent one, since both come back as null.
     */
    public GenericTypeRef resolveTypeVariable(
            TypeVariable<? extends GenericDeclaration> key) {
        GenericTypeRef ref = this.typeVarMap.get(key);
        // no decleration is equals no use (bondaged type variable)
        if ((null == ref) || (null == ref.getType())) {
            return null;
        }
        return ref;
    }

    /**
     * Ambiguous entries count here, so a scope holding only those is not empty, though it resolves
     * nothing.
     */
    public boolean isEmpty() {
        return typeVarMap.isEmpty();
    }

    /**
     * Includes ambiguous variables; this is the map's key view.
     */
    public Set<TypeVariable<? extends GenericDeclaration>> getTypeVariableSet() {
        return typeVarMap.keySet();
    }

    /**
     * Prints bindings in map order, with method variables prefixed by the method name. An
     * ambiguous binding prints as E=null through SimpleGenericTypeRef.toString.
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        boolean first = true;
        buf.append("{");
        for (TypeVariable<? extends GenericDeclaration> key : typeVarMap.keySet()) {
            if (first) {
                first = false;
            } else {
                buf.append(',');
            }

            GenericDeclaration gd = key.getGenericDeclaration();
            if (gd instanceof Class<?>) {
                // class-declared variables are shown by name only
            } else if (gd instanceof Method) {
                buf.append(((Method) gd).getName());
                buf.append(':');
            } else {
                buf.append(gd.toString());
                buf.append(':');
            }

            buf.append(key.getName());
            buf.append('=');
            GenericTypeRef tr = typeVarMap.get(key);
            if (tr != null) {
                buf.append(typeVarMap.get(key));
            } else {
                // this doesn't meat trouble.
                buf.append('?');
            }
        }
        buf.append('}');
        return buf.toString();
    }
}
