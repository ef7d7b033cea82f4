/*
 * Scope holding exactly one binding and no outer scope. It answers for its own type variable and
 * returns null for every other key, null included. Unlike ChainedTypeVarScope it ends a lookup
 * instead of delegating, and both constructor arguments must be non-null.
 */
package jp.quadevex.greflect.impl;

import java.lang.reflect.GenericDeclaration;
import java.lang.reflect.Method;
import java.lang.reflect.TypeVariable;
import java.util.HashSet;
import java.util.Set;

public class SingleTypeVarScope implements TypeVarScope {
    private final TypeVariable<? extends GenericDeclaration> typeVar;
    private final GenericTypeRef fixedType;

    public SingleTypeVarScope(TypeVariable<? extends GenericDeclaration> tvar, GenericTypeRef fixed) {
        if (tvar == null) {
            throw new IllegalArgumentException("tvar");
        }
        if (fixed == null) {
            throw new IllegalArgumentException("fixed");
        }

        this.typeVar = tvar;
        this.fixedType = fixed;
    }

    public GenericTypeRef resolveTypeVariable(
            TypeVariable<? extends GenericDeclaration> key) {
        if ((key != null) && key.equals(typeVar)) {
            return fixedType;
        }

        return null;
    }

    public boolean isEmpty() {
        return false;
    }

    /**
     * Builds a new one-element set on each call.
     */
    public Set<TypeVariable<? extends GenericDeclaration>> getTypeVariableSet() {
        Set<TypeVariable<? extends GenericDeclaration>> s
                = new HashSet<TypeVariable<? extends GenericDeclaration>>();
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
        // Names the declaring class or method first, for example {List:E=class java.lang.String}.
        return  "{" + name + ":" + typeVar.getName() + "=" + fixedType + "}";
    }

}
