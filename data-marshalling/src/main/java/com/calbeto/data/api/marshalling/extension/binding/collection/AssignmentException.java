package com.calbeto.data.api.marshalling.extension.binding.collection;

/**
 * Thrown when a value assigner cannot store a replacement value in its owner.
 */
public class AssignmentException extends Exception {

    public AssignmentException(String message) {
        super(message);
    }

    public AssignmentException(String message, Throwable cause) {
        super(message, cause);
    }
}
