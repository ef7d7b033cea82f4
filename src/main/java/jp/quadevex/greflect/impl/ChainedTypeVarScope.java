/*
 * A linked list of type variable bindings: each node fixes one TypeVariable and defers every other
 * lookup to the scope it wraps, so a newer node for the same variable hides older ones. chain
 * builds such a list from a class's type parameters and matching argument types. Each node's set
 * and string views combine its own binding with those of the wrapped scope.
 */
package jp.quadevex.greflect.impl;

import java.lang.reflect.GenericDeclaration;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.HashSet;
import java.util.Set;

import jp.quadevex.greflect.TypeViolationException;

public class ChainedTypeVarScope implements TypeVarScope {
    private final TypeVarScope scope;
    private final TypeVariable<? extends GenericDeclaration> typeVar;
    private final GenericTypeRef fixedType;

    public ChainedTypeVarScope(TypeVarScope scope,
              TypeVariable<? extends GenericDeclaration> tvar,
              GenericTypeRef fixed) {
        if (tvar == null) {
            throw new IllegalArgumentException("tvar");
        }
        if (fixed == null) {
            throw new IllegalArgumentException("fixed");
        }

        this.scope = scope;
        this.typeVar = tvar;
        this.fixedType = fixed;
    }

    /**
     * Wraps each raw Type in a SimpleGenericTypeRef with the default scope, keeping positions.
     */
    private static GenericTypeRef[] createGenericTypeRefArray(Type... arg) {
        GenericTypeRef[] r = new GenericTypeRef[arg.length];
        for (int i=arg.length; --i>=0;) {
            r[i] = new SimpleGenericTypeRef(arg[i]);
        }
        return r;
    }

    public static <T> TypeVarScope chain(
        TypeVarScope scope,
        Class<T> cls,
        Type[] types) throws TypeViolationException {
        return chain(scope, cls, createGenericTypeRefArray(types));
    }

    public static <T> TypeVarScope chain(
        TypeVarScope scope,
        Class<T> cls,
        GenericTypeRef[] types) throws TypeViolationException {
        TypeVariable<? extends GenericDeclaration>[] tvs = cls.getTypeParameters();

        // Arguments are matched to type parameters by position, so the two counts must agree
        // exactly.
        if (tvs.length != types.length) {
            throw new TypeViolationException(
                    "The number of type variable is not match. "
                    + "Revise the specification.");
        }

        // Each parameter becomes a new node on top of the previous result, so the last parameter
        // is checked first. chain(base, Map.class, {String, Integer}) yields V=Integer wrapping
        // K=String wrapping base.
        for (int i=0; i<tvs.length; ++i) {
            scope = new ChainedTypeVarScope(scope, tvs[i], types[i]);
        }

        return scope;
    }

    public GenericTypeRef resolveTypeVariable(
            TypeVariable<? extends GenericDeclaration> key) {
        // A null key or any other variable is passed on to the wrapped scope unchanged.
        if ((key != null) && key.equals(typeVar)) {
            return fixedType;
        }

        return scope.resolveTypeVariable(key);
    }

    public boolean isEmpty() {
        return false;
    }

    /**
     * Builds a fresh set on each call: the wrapped scope's variables plus this node's.
     */
    public Set<TypeVariable<? extends GenericDeclaration>> getTypeVariableSet() {
        Set<TypeVariable<? extends GenericDeclaration>> s
                = new HashSet<TypeVariable<? extends GenericDeclaration>>();
        s.addAll(scope.getTypeVariableSet());
        s.add(typeVar);
        return s;
    }

    @Override
    public String toString() {
        GenericDeclaration gd = typeVar.getGenericDeclaration();
        String name;
        if (gd instanceof Class<?>) {
            name = ((Class<?>) gd).getSimpleName();
        } else if (gd instanceof Method) {
            name = ((Method) gd).getName();
        } else {
            name = gd.toString();
        }
        // For the chain example this gives {Map:V=class java.lang.Integer,...}, with the wrapped
        // scope printed last inside the braces.
        return  "{" + name + ":" + typeVar.getName() + "=" + fixedType + "," + scope + "}";
    }
}
