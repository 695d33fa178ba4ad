/*
 * Checked exception that carries only a message, so callers must declare or catch it.
 */
package com.dynatrace.android.instrumentation;

public class UnknownLambdaTagException extends Exception {

    public UnknownLambdaTagException(String message) {
        super(message);
    }
}
