package com.calbeto.data.api.marshalling;

/**
 * Checked exception for every marshalling and unmarshalling failure. Stream, format, extension
 * definition and reflection errors are wrapped in it with their cause kept.
 */
public class MarshallingException extends Exception {

    public MarshallingException(String message) {
        super(message);
    }

    public MarshallingException(String message, Throwable cause) {
        super(message, cause);
    }

    public MarshallingException(Throwable cause) {
        super(cause);
    }
}
