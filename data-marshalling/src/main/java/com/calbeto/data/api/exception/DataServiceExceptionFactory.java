package com.calbeto.data.api.exception;

import com.calbeto.data.api.marshalling.ErrorEntry;
import com.calbeto.module.exception.AuthenticationException;
import com.calbeto.module.exception.AuthorizationException;
import com.calbeto.module.exception.BadParameterException;
import com.calbeto.module.exception.NotImplementedException;
import com.calbeto.module.exception.RuntimeServiceException;
import com.calbeto.module.exception.ServiceUnavailableException;

/**
 * Turns an error entry sent by the server into the exception that matches its response code.
 * The entry's description becomes the message.
 */
public class DataServiceExceptionFactory {

    /**
     * Response code used when the error entry carries none.
     */
    private static final int DEFAULT_RESPONSE_CODE = 500;

    private DataServiceExceptionFactory() {
    }

    /**
     * @param errorEntry the error entry read from the response.
     * @param responseCode the response code; null stands for 500.
     * @return the exception to throw, never null.
     */
    public static RuntimeServiceException createServerException(ErrorEntry errorEntry, Integer responseCode) {
        int code = (responseCode == null) ? DEFAULT_RESPONSE_CODE : responseCode;
        String message = errorEntry.getDescription();
        switch (code) {
        case 400:
            return new BadParameterException(message);
        case 401:
            return new AuthenticationException(message);
        case 403:
            return new AuthorizationException(message);
        case 404:
            return new ObjectNotFoundException(message);
        case 501:
            return new NotImplementedException(message);
        case 503:
            return new ServiceUnavailableException(message);
        default:
            return new RuntimeServiceException(message, code);
        }
    }
}
