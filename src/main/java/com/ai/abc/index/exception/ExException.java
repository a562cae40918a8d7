/*
 * Unchecked exception that only forwards its message and cause to RuntimeException, so callers
 * need not declare it.
 */
package com.ai.abc.index.exception;

public class ExException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ExException() {
        super();
    }

    public ExException(String message) {
        super(message);
    }

    public ExException(Throwable cause) {
        super(cause);
    }

    public ExException(String message, Throwable cause) {
        super(message, cause);
    }

}
