/*
 * Immutable pair of a Type and the TypeVarScope it belongs to; the one-argument form uses
 * TypeVarScope.NULL. A null type is accepted, and ExtractingTypeVarScope uses one to mark
 * ambiguity.
 */
package jp.quadevex.greflect.impl;

import java.lang.reflect.Type;

public class SimpleGenericTypeRef implements GenericTypeRef {
    private final Type type;
    private final TypeVarScope scope;

    public SimpleGenericTypeRef(Type type, TypeVarScope scope) {
        this.type = type;
        this.scope = scope;
    }

    public SimpleGenericTypeRef(Type type) {
        this(type, TypeVarScope.NULL);
    }

    public Type getType() {
        return type;
    }

    public TypeVarScope getScope() {
        return this.scope;
    }

    /**
     * Shows only the type, or "null" when the type is null.
     */
    @Override
    public String toString() {
        return String.valueOf(type);
    }

}
