package com.jaldelor.hookt.async;

/**
 * Defines a function that takes an {@code Input} and returns an {@code Output} value and may throw
 * {@link Exception} types.
 * 
 */
public interface Func<Input, Output> {
    /**
     * Transforms {@code input} into another value.
     * 
     * @param input An instance of {@code Input}.
     * @return An instance of {@code Output}.
     * @throws Exception Thrown by the implementation.
     */
    Output apply(Input input) throws Exception;
}
