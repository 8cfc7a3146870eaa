// Stand-in for the outside module's exception, which can't be had here.
package com.calbeto.module.exception;

/**
 * Bad credentials or no identity: response code 401.
 */
public class AuthenticationException extends RuntimeServiceException {
    private static final long serialVersionUID = 1L;

    public AuthenticationException(String message) {
        super(message, 401);
    }

    public AuthenticationException(String message, Throwable cause) {
        super(message, cause, 401);
    }
}
