package jp.quadevex.greflect.impl;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;

import jp.quadevex.greflect.TypeViolationException;

/**
 * Visitor over the kinds of {@link Type}; visit(Type) hands a type to the method for its kind.
 *
 * @param <R> the result of a visit
 */
public abstract class TypeVisitor<R> {

    /**
     * Hands the type to the visit method of its kind; any other kind goes to visitUnsupportedType.
     */
    public R visit(Type type) throws TypeViolationException {
        if (type instanceof Class<?>) {
            // The cast selects the Class overload at compile time. Without it, this call would
            // resolve to visit(Type) again and recurse without end.
            return visit((Class<?>) type);
        } else if (type instanceof TypeVariable<?>) {
            return visit((TypeVariable<?>) type);
        } else if (type instanceof ParameterizedType) {
            return visit((ParameterizedType) type);
        } else if (type instanceof WildcardType) {
            return visit((WildcardType) type);
        } else if (type instanceof GenericArrayType) {
            return visit((GenericArrayType) type);
        }
        // Any Type implementation outside these five kinds reaches here. The subclass decides
        // whether to throw or return a result.
        return visitUnsupportedType(type);
    }

    public abstract R visit(Class<?> type) throws TypeViolationException;

    public abstract R visit(TypeVariable<?> type) throws TypeViolationException;

    public abstract R visit(ParameterizedType type) throws TypeViolationException;

    public abstract R visit(WildcardType type) throws TypeViolationException;

    public abstract R visit(GenericArrayType type) throws TypeViolationException;

    public abstract R visitUnsupportedType(Type type) throws TypeViolationException;
}
