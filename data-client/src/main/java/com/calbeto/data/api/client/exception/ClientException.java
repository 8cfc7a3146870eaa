/*
 * Unchecked client-side failure. Each constructor passes 0 as the final superclass argument.
 */
package com.calbeto.data.api.client.exception;

import com.calbeto.module.exception.RuntimeServiceException;

public class ClientException extends RuntimeServiceException {
    public ClientException(String message) {
        super(message, 0);
    }

    public ClientException(String message, Throwable cause) {
        super(message, cause, 0);
    }

    public ClientException(Throwable cause) {
        super(cause, 0);
    }
}
