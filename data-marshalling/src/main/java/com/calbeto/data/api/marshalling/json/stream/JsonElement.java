/*
 * One token from the JSON reader: its kind and its member name, plus an optional prefix that the
 * unmarshaller resolves to a namespace and checks for null.
 */
package com.calbeto.data.api.marshalling.json.stream;

public class JsonElement {
    public static enum Type {
        ObjectStart, ObjectEnd,
        ArrayStart, ArrayEnd,
        StringValue,
        NumericValue,
        BooleanValue,
        NullValue
    }

    public final Type type;
    public final String prefix;
    public final String name;

    public JsonElement(Type type, String prefix, String name) {
        this.type = type;
        this.prefix = prefix;
        this.name = name;
    }
}
