package com.calbeto.data.api.exception;

import com.calbeto.module.exception.RuntimeServiceException;

/**
 * Unchecked; the server answered with an error status that has no body to explain it. The
 * response code is that status.
 */
public class UnknownServerException extends RuntimeServiceException {

    public UnknownServerException(int statusCode) {
        super(String.format("The server returned status code %d.", statusCode), statusCode);
    }
}
