/*
 * Unchecked exception whose four constructors each forward to the matching RuntimeException
 * constructor, so callers need not declare it.
 */
package com.valnetra.gi_agent.exceptions;

public class AppExceptionRuntime extends RuntimeException {
    public AppExceptionRuntime() {
        super();
    }

    public AppExceptionRuntime(String message) {
        super(message);
    }

    public AppExceptionRuntime(Throwable cause) {
        super(cause);
    }

    public AppExceptionRuntime(String message, Throwable cause) {
        super(message, cause);
    }

}
