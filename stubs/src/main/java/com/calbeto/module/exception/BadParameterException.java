// Stand-in for the outside module's exception, which can't be had here.
package com.calbeto.module.exception;

/**
 * A parameter of the request is not valid: response code 400.
 */
public class BadParameterException extends RuntimeServiceException {
    private static final long serialVersionUID = 1L;

    public BadParameterException(String message) {
        super(message, 400);
    }

    public BadParameterException(String message, Throwable cause) {
        super(message, cause, 400);
    }
}
