// Stand-in for the outside module's exception base class, which can't be had here.
package com.calbeto.module.exception;

/**
 * Unchecked service exception that carries an HTTP-like response code.
 */
public class RuntimeServiceException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final int responseCode;

    public RuntimeServiceException(String message, int responseCode) {
        super(message);
        this.responseCode = responseCode;
    }

    public RuntimeServiceException(String message, Throwable cause, int responseCode) {
        super(message, cause);
        this.responseCode = responseCode;
    }

    public RuntimeServiceException(Throwable cause, int responseCode) {
        super(cause);
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
