package com.calbeto.data.api.marshalling.json.stream;

/**
 * Checked exception for malformed JSON found while reading, and for structures the writer
 * cannot produce, such as a second "$xmlns" entry in one object.
 */
public class JsonFormatException extends Exception {

    public JsonFormatException(String message) {
        super(message);
    }
}
