/*
 * Translates between Java classes and prefixed XML Schema type names through two static lookup
 * tables filled once when the class loads. One table maps classes to names such as xsd:integer or
 * pl:duration, and the other maps those names back to classes. Both lookups return null for
 * anything not registered, and the shown code never modifies the maps after loading.
 */
package com.calbeto.data.api.marshalling.type;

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

public class XsiTypes {
    /**
     * Both boxed and primitive classes are keys, so int.class and Integer.class both give
     * xsd:integer.
     */
    private static Map<Class, String> xsiTypeMap = new HashMap<Class, String>();
    /**
     * Holds only boxed classes, so a primitive sent through getTypeForClass and then
     * getClassForType comes back as its wrapper, e.g. int.class becomes Integer.class.
     */
    private static Map<String, Class> javaTypeMap = new HashMap<String, Class>();
    static {
        xsiTypeMap.put(Boolean.class, "xsd:boolean");
        xsiTypeMap.put(Boolean.TYPE, "xsd:boolean");
        xsiTypeMap.put(Byte.class, "xsd:byte");
        xsiTypeMap.put(Byte.TYPE, "xsd:byte");
        xsiTypeMap.put(Short.class, "xsd:short");
        xsiTypeMap.put(Short.TYPE, "xsd:short");
        xsiTypeMap.put(Integer.class, "xsd:integer");
        xsiTypeMap.put(Integer.TYPE, "xsd:integer");
        xsiTypeMap.put(Long.class, "xsd:long");
        xsiTypeMap.put(Long.TYPE, "xsd:long");
        xsiTypeMap.put(Double.class, "xsd:double");
        xsiTypeMap.put(Double.TYPE, "xsd:double");
        xsiTypeMap.put(Float.class, "xsd:float");
        xsiTypeMap.put(Float.TYPE, "xsd:float");
        xsiTypeMap.put(BigDecimal.class, "xsd:decimal");
        xsiTypeMap.put(String.class, "xsd:string");
        xsiTypeMap.put(Date.class, "xsd:dateTime");
        xsiTypeMap.put(DateOnly.class, "xsd:date");
        xsiTypeMap.put(Time.class, "xsd:time");
        xsiTypeMap.put(Duration.class, "pl:duration");
        xsiTypeMap.put(URI.class, "xsd:anyURI");
        xsiTypeMap.put(Link.class, "pl:linkType");
        xsiTypeMap.put(Image.class, "pl:imageType");
    }

    static {
        javaTypeMap.put("xsd:boolean", Boolean.class);
        javaTypeMap.put("xsd:byte", Byte.class);
        javaTypeMap.put("xsd:short", Short.class);
        javaTypeMap.put("xsd:integer", Integer.class);
        javaTypeMap.put("xsd:long", Long.class);
        javaTypeMap.put("xsd:float", Float.class);
        javaTypeMap.put("xsd:double", Double.class);
        javaTypeMap.put("xsd:decimal", BigDecimal.class);
        javaTypeMap.put("xsd:string", String.class);
        javaTypeMap.put("xsd:dateTime", Date.class);
        javaTypeMap.put("xsd:date", DateOnly.class);
        javaTypeMap.put("xsd:time", Time.class);
        javaTypeMap.put("pl:duration", Duration.class);
        javaTypeMap.put("xsd:anyURI", URI.class);
        javaTypeMap.put("pl:linkType", Link.class);
        javaTypeMap.put("pl:imageType", Image.class);
    }

    /**
     * Matches the exact string, so the prefix must be included: integer without xsd: returns null.
     */
    public static Class getClassForType(String type) {
        return javaTypeMap.get(type);
    }

    /**
     * Class keys compare by identity, so a subclass of a listed class, such as a subclass of Date,
     * returns null rather than its parent's name.
     */
    public static String getTypeForClass(Class type) {
        return xsiTypeMap.get(type);
    }
}
