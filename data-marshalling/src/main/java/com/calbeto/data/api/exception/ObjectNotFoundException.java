package com.calbeto.data.api.exception;

import com.calbeto.module.exception.RuntimeServiceException;

/**
 * Unchecked; the requested object does not exist (HTTP 404).
 */
public class ObjectNotFoundException extends RuntimeServiceException {

    private static final int RESPONSE_CODE = 404;

    public ObjectNotFoundException(String message) {
        super(message, RESPONSE_CODE);
    }
}
