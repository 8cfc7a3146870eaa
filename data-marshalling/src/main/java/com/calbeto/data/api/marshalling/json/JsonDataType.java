/*
 * Maps the type names used in JSON payloads to Java classes and back. Both maps are built once,
 * from every DataType value plus five extra numeric names; lookups of unknown keys return null.
 */
package com.calbeto.data.api.marshalling.json;

import com.calbeto.data.field.api.data.objects.DataType;

import java.util.HashMap;
import java.util.Map;

public class JsonDataType {

    private static final Map<String, Class> marshalledFormLookup = new HashMap<String, Class>();
    private static final Map<Class, String> classLookup = new HashMap<Class, String>();

    static {
        for (DataType dataType : DataType.values()) {
            marshalledFormLookup.put(dataType.getMarshalledForm(), dataType.getClassType());
        }

        // Added after the DataType entries, so any of these names already defined there is
        // overwritten.
        marshalledFormLookup.put("int32", Integer.class);
        marshalledFormLookup.put("short", Short.class);
        marshalledFormLookup.put("byte", Byte.class);
        marshalledFormLookup.put("float", Float.class);
        marshalledFormLookup.put("double", Double.class);
        // The reverse map is derived from the forward map; if two names share a class, which name
        // is kept depends on HashMap iteration order.
        for (String marshalledForm : marshalledFormLookup.keySet()) {
            classLookup.put(marshalledFormLookup.get(marshalledForm), marshalledForm);
        }
    }

    public static Class getClassType(String marshalledForm) {
        return marshalledFormLookup.get(marshalledForm);
    }

    public static String getMarshalledForm(Class classType) {
        return classLookup.get(classType);
    }

}
