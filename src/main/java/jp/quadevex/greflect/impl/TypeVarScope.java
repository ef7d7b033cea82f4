package jp.quadevex.greflect.impl;

import java.lang.reflect.GenericDeclaration;
import java.lang.reflect.TypeVariable;
import java.util.Collections;
import java.util.Set;

/**
 * Scope that binds type variables to the types fixed for them.
 */
public interface TypeVarScope {
    /**
     * The empty scope: it binds no variable.
     */
    public static final TypeVarScope NULL = new TypeVarScope() {
        // This returns null rather than throwing, so a branched lookup falls through to the other
        // scope.
        public GenericTypeRef resolveTypeVariable(
                TypeVariable<? extends GenericDeclaration> key) {
            return null;
        }

        public boolean isEmpty() {
            return true;
        }

        public Set<TypeVariable<? extends GenericDeclaration>> getTypeVariableSet() {
            // The set is immutable, so callers must not add to it.
            return Collections.emptySet();
        }

        @Override
        public String toString() {
            return "{}";
        }
    };

    /**
     * Returns the type fixed for key, or null where this scope does not bind it.
     */
    public GenericTypeRef resolveTypeVariable(
            TypeVariable<? extends GenericDeclaration> key);

    /**
     * True when this scope binds no variable.
     */
    public boolean isEmpty();

    /**
     * The variables this scope binds.
     */
    public Set<TypeVariable<? extends GenericDeclaration>> getTypeVariableSet();
}
