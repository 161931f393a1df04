/*
 * Single-method function type whose apply may throw any checked Exception.
 */
package com.valnetra.gi_agent.utils;

@FunctionalInterface
public interface ThrowableExceptionFunction<I, O> {

    O apply(I t) throws Exception;
}
