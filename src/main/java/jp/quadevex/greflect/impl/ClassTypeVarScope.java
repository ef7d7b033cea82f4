/*
 * Collects, for a class, the actual type arguments given to the type parameters of every generic
 * supertype it reaches, walking the superclass chain and the interfaces depth first. Stage1 visits
 * a class's generic superclass, then its interfaces. Stage2 binds a parameterized supertype's
 * arguments to its raw class's type parameters and continues from that raw class; for a raw
 * supertype it only continues. The class's own type parameters are not bound, and bound values may
 * be type variables of intermediate classes, left unresolved. The map is filled once in the
 * constructor and only read afterwards.
 */
package jp.quadevex.greflect.impl;

import java.lang.reflect.GenericDeclaration;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.HashMap;
import java.util.Set;

import jp.quadevex.greflect.TypeViolationException;

public class ClassTypeVarScope implements TypeVarScope {
    private final Class<?> rawClass;
    private final TypeVarMap typeVarMap;

    static class TypeVarMap extends HashMap<TypeVariable<? extends GenericDeclaration>, GenericTypeRef> {
    }

    /**
     * Returns the type scope including
     * all type information specified by the super classes and interfaces.
     */
    public static TypeVarScope getTypeScopeWithEnclosings(Class<?> cls)
            throws TypeViolationException {
        return new ClassTypeVarScope(cls);
    }
 
    public ClassTypeVarScope(Class<?> cls)
            throws TypeViolationException {
        if (null == cls) {
            throw new NullPointerException("cls");
        }

        rawClass = cls;

        TypeVarMap map = new TypeVarMap();
        collectTypeVarsStage1(map, cls);

        this.typeVarMap = map;
    }

    private static <T> void collectTypeVarsStage1(
        TypeVarMap map, Class<T> cls)
            throws TypeViolationException {
        // getGenericSuperclass yields null for interfaces and Object, so for those only interfaces
        // are walked.
        Type t = cls.getGenericSuperclass();
        if (t != null) {
            collectTypeVarsStage2(map, t);
        }
        for (Type iface : cls.getGenericInterfaces()) {
            collectTypeVarsStage2(map, iface);
        }
    }

    private static void collectTypeVarsStage2(
        TypeVarMap map, Type type)
            throws TypeViolationException {
        // A raw supertype binds nothing itself, but its own supertypes are still walked.
        if (type instanceof Class<?>) {
            Class<?> t = (Class<?>) type;
            collectTypeVarsStage1(map, t);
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

            // Only the first binding found for a variable is kept, so a supertype reached again
            // along another path changes nothing. For class Foo extends ArrayList<String>,
            // ArrayList's E is bound to String, then walking ArrayList binds AbstractList's E to
            // ArrayList's E, a TypeVariable left for callers to resolve.
            for (int i=tvs.length; --i>=0;) {
                TypeVariable<?> tv = tvs[i];
                GenericTypeRef typeRef = map.get(tv);
                if (null == typeRef) {
                    typeRef = new SimpleGenericTypeRef(ptps[i]);
                    map.put(tv, typeRef);
                }
            }

            // Recursing into the raw class gathers bindings further up the hierarchy.
            collectTypeVarsStage1(map, rt);
        } else {
            throw new TypeViolationException(
                    "The type ''{0}'' is not supported. Report it as a bug.", type);
        }
    }

    public Class<?> getRawType() {
        return rawClass;
    }

    /**
     * Returns null for any variable no supertype binds, including the class's own type parameters.
     */
    public GenericTypeRef resolveTypeVariable(
            TypeVariable<? extends GenericDeclaration> key) {
        return this.typeVarMap.get(key);
    }

    public boolean isEmpty() {
        return typeVarMap.isEmpty();
    }

    /**
     * This is the map's own key view, not a copy.
     */
    public Set<TypeVariable<? extends GenericDeclaration>> getTypeVariableSet() {
        return typeVarMap.keySet();
    }

    /**
     * Prints the simple class name and each binding in map order. A variable is prefixed with its
     * declaring class or method name unless it belongs to the raw class, for example
     * Foo{ArrayList:E=class java.lang.String,...}.
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append(getRawType().getSimpleName());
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
                if (!gd.equals(getRawType())) {
                    buf.append(((Class<?>) gd).getSimpleName());
                    buf.append(':');
                }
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
