// Stand-in for the outside module's exception, which can't be had here.
package com.calbeto.module.exception;

/**
 * The service does not implement this: response code 501.
 */
public class NotImplementedException extends RuntimeServiceException {
    private static final long serialVersionUID = 1L;

    public NotImplementedException(String message) {
        super(message, 501);
    }
}
