/*
 * Names the value types a field can hold, pairing each with a marshalled string and a Java class.
 * Two static maps built from the constants give reverse lookups by string and by class, and a
 * fixed set marks which types are persisted as numbers. Enum constants are created before these
 * static fields, so the initializer loops see every constant.
 */
package com.calbeto.data.field.api.data.objects;

import com.calbeto.data.api.objects.type.DateOnly;
import com.calbeto.data.api.objects.type.Duration;
import com.calbeto.data.api.objects.type.Image;
import com.calbeto.data.api.objects.type.Link;
import com.calbeto.data.api.objects.type.Time;

import java.math.BigDecimal;
import java.net.URI;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public enum DataType {
    /**
     * In class literals such as Boolean.class the name resolves to the Java type, not the enum
     * constant of the same name; note that the Integer constant's class is Long.
     */
    Boolean("boolean", Boolean.class),
    Integer("integer", Long.class),
    Decimal("decimal", BigDecimal.class),
    DateTime("dateTime", Date.class),
    Date("date", DateOnly.class),
    Time("time", Time.class),
    Duration("duration", Duration.class),
    String("string", String.class),
    URI("URI", URI.class),
    Link("link", Link.class),
    Image("image", Image.class),
    Unknown("unknown", null);

    private static final Set<DataType> numericValueTypes = new HashSet<DataType>(Arrays.asList(
        Boolean,
        Integer,
        Decimal,
        DateTime,
        Date,
        Time,
        Duration
    ));

    private static final java.util.Map<String, DataType> marshalledFormLookup = new HashMap<String, DataType>();
    static {
        for(DataType dataType : DataType.values()) {
            marshalledFormLookup.put(dataType.getMarshalledForm(), dataType);
        }
    }

    private static final java.util.Map<Class, DataType> classTypeLookup = new HashMap<Class, DataType>();
    static {
        for(DataType dataType : DataType.values()) {
            // Unknown has a null class, so the map gains a null key and getByClassType(null)
            // returns Unknown.
            classTypeLookup.put(dataType.getClassType(), dataType);
        }
        // Extra keys let narrower Java numbers resolve too: getByClassType(Short.class) gives
        // Integer and Double.class gives Decimal, though neither is a constant's own class.
        classTypeLookup.put(Byte.class, DataType.Integer);
        classTypeLookup.put(Short.class, DataType.Integer);
        classTypeLookup.put(Integer.class, DataType.Integer);
        classTypeLookup.put(Float.class, DataType.Decimal);
        classTypeLookup.put(Double.class, DataType.Decimal);

    }

    /**
     * Exact, case-sensitive match on forms such as "dateTime" or "URI"; any other string gives
     * null.
     */
    public static DataType getByMarshalledForm(String marshalledForm) {
        return marshalledFormLookup.get(marshalledForm);
    }

    public static DataType getByClassType(Class classType) {
        return classTypeLookup.get(classType);
    }

    private final String marshalledForm;
    private final Class classType;

    private DataType(String marshalledForm, Class classType) {
        this.marshalledForm = marshalledForm;
        this.classType = classType;
    }

    public String getMarshalledForm() {
        return marshalledForm;
    }

    public Class getClassType() {
        return classType;
    }


    /**
     * Indicates whether a value of this type is persisted using a numeric format.
     * @return true if the type is persisted as a number
     */
    public boolean isIntegerPersisted() {
        return DataType.numericValueTypes.contains(this);
    }
}
