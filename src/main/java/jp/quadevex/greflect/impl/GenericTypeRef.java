package jp.quadevex.greflect.impl;

import java.lang.reflect.Type;

import jp.quadevex.greflect.TypeViolationException;

/**
 * All GenericTypeRef specifes context for the TypeVariable of returning Type. 
 */
public interface GenericTypeRef {
    /**
     * The type fixed for a variable; it may be null.
     */
    public Type getType();
    /**
     * The scope in which type variables inside getType are to be resolved.
     */
    public TypeVarScope getScope() throws TypeViolationException;
}
