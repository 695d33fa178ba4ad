package com.dynatrace.tools.android;

/**
 * Unchecked, so it can leave task actions and the transform, which only declare IOException.
 */
public class InstrumentationException extends RuntimeException {

    public InstrumentationException(String message) {
        super(message);
    }

    /**
     * Keeps the cause so the underlying failure shows in the stack trace.
     */
    public InstrumentationException(String message, Throwable cause) {
        super(message, cause);
    }
}
