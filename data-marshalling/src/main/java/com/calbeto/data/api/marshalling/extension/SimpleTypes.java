package com.calbeto.data.api.marshalling.extension;

import com.calbeto.data.api.objects.type.DateOnly;
import com.calbeto.data.api.objects.type.Duration;
import com.calbeto.data.api.objects.type.Image;
import com.calbeto.data.api.objects.type.Link;
import com.calbeto.data.api.objects.type.Time;

import java.math.BigDecimal;
import java.net.URI;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Type name and class mapping for the simple types bundled with the API
 *
 */
public class SimpleTypes {

    /**
     * Keys are lower case. Lookups lowercase the input before searching.
     */
    private static Map<String, Class> typesByShortName;

    static {
        typesByShortName = new HashMap<String, Class>();

        typesByShortName.put("boolean", Boolean.class);
        typesByShortName.put("byte", Byte.class);
        typesByShortName.put("short", Short.class);
        typesByShortName.put("integer", Integer.class);
        typesByShortName.put("long", Long.class);
        typesByShortName.put("float", Float.class);
        typesByShortName.put("double", Double.class);
        typesByShortName.put("decimal", BigDecimal.class);
        typesByShortName.put("string", String.class);
        typesByShortName.put("datetime", Date.class);
        typesByShortName.put("date", DateOnly.class);
        typesByShortName.put("time", Time.class);
        typesByShortName.put("duration", Duration.class);
        typesByShortName.put("uri", URI.class);
        typesByShortName.put("link", Link.class);
        typesByShortName.put("image", Image.class);
    }

    /**
     * Gets the type class for a simple type name or a structure class.  The passed in type name can
     * match either a defined short name or a full class name.  This method also converts all
     * short type names to lower case before attempting to find the type for that name.
     */
    public static Class getTypeForName(String typeName) {
        // Short names match regardless of case, so "Integer" gives Integer.class. Other names are
        // loaded with their case unchanged. A name like "int" matches neither and ends as
        // IllegalArgumentException. A null name throws NullPointerException.
        Class type = typesByShortName.get(typeName.toLowerCase());

        if (type == null) {
            try {
                type = Class.forName(typeName);
            } catch (ClassNotFoundException badType) {
                throw new IllegalArgumentException(String.format("No type found for short name %s", typeName));
            }
        }

        return type;
    }
}
