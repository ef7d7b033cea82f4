/*
 * Joins two TypeVarScopes into one read-only scope in which the first scope's binding wins where
 * both bind a variable. Emptiness and the variable set come from both scopes on each call and are
 * not cached.
 */
package jp.quadevex.greflect.impl;

import java.lang.reflect.GenericDeclaration;
import java.lang.reflect.TypeVariable;
import java.util.HashSet;
import java.util.Set;

/**
 * Immutable scope joining two scopes: a variable is looked up in the first, then in the second.
 */
public class BranchedTypeVarScope implements TypeVarScope {
    private final TypeVarScope first;
    private final TypeVarScope second;

    public BranchedTypeVarScope(TypeVarScope first, TypeVarScope second) {
        this.first = first;
        this.second = second;
    }

    public GenericTypeRef resolveTypeVariable(
            TypeVariable<? extends GenericDeclaration> key) {
        // A null result means that first does not bind key, so the lookup falls through to second.
        // Any binding in second for the same variable is shadowed.
        GenericTypeRef ref = first.resolveTypeVariable(key);
        if (ref != null) {
            return ref;
        }
        return second.resolveTypeVariable(key);
    }

    public boolean isEmpty() {
        return first.isEmpty() && second.isEmpty();
    }

    public Set<TypeVariable<? extends GenericDeclaration>> getTypeVariableSet() {
        // Built fresh on each call, so callers may change the returned set. A variable bound by
        // both scopes appears once.
        Set<TypeVariable<? extends GenericDeclaration>> s
                = new HashSet<TypeVariable<? extends GenericDeclaration>>();
        s.addAll(first.getTypeVariableSet());
        s.addAll(second.getTypeVariableSet());
        return s;
    }

    @Override
    public String toString() {
        return "{" + first + "," + second + "}";
    }
}
