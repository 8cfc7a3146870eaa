// Stand-in for the outside module's exception, which can't be had here.
package com.calbeto.module.exception;

/**
 * The caller may not do this: response code 403.
 */
public class AuthorizationException extends RuntimeServiceException {
    private static final long serialVersionUID = 1L;

    public AuthorizationException(String message) {
        super(message, 403);
    }
}
