package com.calbeto.data.api.marshalling.json.stream;

import java.io.IOException;
import java.util.Map;

/**
 * Write-side API for the element kinds JsonStreamReader reports: object and array starts and ends,
 * string, numeric, boolean and null values, each optionally named and namespaced.
 */
public interface JsonStreamWriter {

    /**
     * The writer-side counterpart of the reader flag with the same name. Unlike the reader, it has
     * no getter.
     */
    void setAllowControlCharacters(boolean allowControlCharacters);
    
    /**
     * Keys are prefixes and values are namespaces, the same shape the reader builds from an
     * "$xmlns" entry. This is the only method here declared to throw JsonFormatException.
     */
    void writeNamespaces(Map<String, String> namespaces) throws IOException, JsonFormatException;

    /**
     * Writes the start of an object.
     *
     * @param namespace Namespace of the object.
     * @param name Name of the object.
     * @throws IOException
     */
    void startObject(String namespace, String name) throws IOException;

    /**
     * Writes the start of an object.
     *
     * @param name Name of the object.
     * @throws IOException
     */
    void startObject(String name) throws IOException;

    /**
     * Writes the start of an anonymous object.
     *
     * @throws IOException
     */
    void startObject() throws IOException;

    /**
     * Writes the end of an object.
     *
     * @throws IOException
     */
    void endObject() throws IOException;

    /**
     * Writes the start of an array.
     * @param namespace Namespace of the array.
     * @param name Name of the array.
     * @throws IOException
     */
    void startArray(String namespace, String name) throws IOException;
    
    /**
     * Writes the start of an array.
     * 
     * @param name Name of the array.
     * @throws IOException
     */
    void startArray(String name) throws IOException;
    
    /**
     * Writes the start of an anonymous array.
     * @throws IOException
     */
    void startArray() throws IOException;
    
    /**
     * Writes the end of an array.
     *
     * @throws IOException
     */
    void endArray() throws IOException;
    
    /**
     * Writes a name value pair.
     *
     * @param namespace The value namespace.
     * @param name The value name.
     * @param data The value data.
     * @throws IOException
     */
    void writeNameValue(String namespace, String name, String data) throws IOException;

    /**
     * Writes a name value pair.
     * 
     * @param name The value name.
     * @param data The value data.
     * @throws IOException
     */
    void writeNameValue(String name, String data) throws IOException;

    /**
     * Writes a name value pair.
     *
     * @param namespace The value namespace.
     * @param name The value name.
     * @param data The value data.
     * @throws IOException
     */
    void writeNameValue(String namespace, String name, Number data) throws IOException;
    
    /**
     * Writes a name value pair.
     * 
     * @param name The value name.
     * @param data The value data.
     * @throws IOException
     */
    void writeNameValue(String name, Number data) throws IOException;
    
    /**
     * Writes a name value pair.
     *
     * @param namespace The value namespace.
     * @param name The value name.
     * @param data The value data.
     * @throws IOException
     */
    void writeNameValue(String namespace, String name, Boolean data) throws IOException;
    
    /**
     * Writes a name value pair.
     * 
     * @param name The value name.
     * @param data The value data.
     * @throws IOException
     */
    void writeNameValue(String name, Boolean data) throws IOException;

    /**
     * Writes an unnamed string value.
     *
     * @param data Data to write.
     * @throws IOException
     */
    void writeValue(String data) throws IOException;
    
    /**
     * Writes an unnamed numeric value.
     *
     * @param data Data to write.
     * @throws IOException
     */
    void writeValue(Number data) throws IOException;
    
    /**
     * Writes an unnamed boolean value.
     *
     * @param data Data to write.
     * @throws IOException
     */
    void writeValue(Boolean data) throws IOException;
    
    /**
     * Writes a null array value.
     * 
     * @throws IOException
     */
    void writeNull() throws IOException;
    
    /**
     * Resets this writer back to its initial state.
     */
    void reset();
}
