// Stand-in for the outside module's exception, which can't be had here.
package com.calbeto.module.exception;

/**
 * The service can not be reached now: response code 503.
 */
public class ServiceUnavailableException extends RuntimeServiceException {
    private static final long serialVersionUID = 1L;

    public ServiceUnavailableException(String message) {
        super(message, 503);
    }
}
