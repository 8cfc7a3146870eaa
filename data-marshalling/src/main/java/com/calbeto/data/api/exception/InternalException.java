package com.calbeto.data.api.exception;

import com.calbeto.module.exception.RuntimeServiceException;

/**
 * Unchecked, generic internal failure (HTTP 500). ErrorEntry wraps every exception that carries
 * no response code of its own in it.
 */
public class InternalException extends RuntimeServiceException {

    private static final int RESPONSE_CODE = 500;

    public InternalException(String message) {
        super(message, RESPONSE_CODE);
    }

    public InternalException(Throwable cause) {
        super(cause, RESPONSE_CODE);
    }
}
