package com.calbeto.data.api.exception;

import com.calbeto.module.exception.RuntimeServiceException;

/**
 * Unchecked; signals that a feed failed after part of it was already streamed with the given
 * response code. The failure itself has been written into the feed as an error entry.
 */
public class MidStreamException extends RuntimeServiceException {

    public MidStreamException(Throwable cause, int responseCode) {
        super(cause, responseCode);
    }
}
