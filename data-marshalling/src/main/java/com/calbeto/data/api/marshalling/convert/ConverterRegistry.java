/*
 * Maps each payload form (ATOM, RSS, JSON) to a registry of per-type converters, and uses them to
 * turn values into strings and back. getInstance picks a registry from a static map that is filled
 * once at class load, and each subclass holds its own static type-to-converter map. Type lookups
 * fall back to an EnumConverter for enum types, including constants with bodies, and throw for
 * anything else. The three registries differ only in Date and Duration: ATOM writes dates with an
 * XSD string converter, RSS with an RFC 822 one, and JSON uses its own date and duration
 * converters.
 */
package com.calbeto.data.api.marshalling.convert;

import com.calbeto.data.api.marshalling.PayloadForm;
import com.calbeto.data.api.objects.type.DateOnly;
import com.calbeto.data.api.objects.type.Duration;
import com.calbeto.data.api.objects.type.Time;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.net.URI;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implemented by classes that converter objects to and from other representations
 * (currently only string). Converters can be registered to handle objects by type.
 */
public abstract class ConverterRegistry {

    /**
     * This map is written only in the static block below, so after class initialisation it is only
     * read.
     */
    private static Map<PayloadForm, ConverterRegistry> converterRegistryMap = new HashMap<>();

    static {
        // Constructing each subclass here initialises that subclass and fills its static converter
        // map before any getInstance call can return it.
        converterRegistryMap.put(PayloadForm.ATOM, new AtomConverterRegistry());
        converterRegistryMap.put(PayloadForm.RSS, new RSSConverterRegistry());
        converterRegistryMap.put(PayloadForm.JSON, new JsonConverterRegistry());
    }

    /**
     * Each subclass returns its own static map, so all instances of one subclass share the same
     * converter objects.
     */
    protected abstract Map<Class, Converter> getConverterMap();

    /**
     * An unknown or null form gives IllegalArgumentException instead of a null registry.
     */
    public static ConverterRegistry getInstance(PayloadForm form) {
        ConverterRegistry converterRegistry = converterRegistryMap.get(form);
        if (converterRegistry == null) {
            throw new IllegalArgumentException("No converter for payload form: " + form);
        }
        return converterRegistry;
    }

    /**
     * ATOM is the default, so callers that give no form get XSD-style date strings.
     */
    public static ConverterRegistry getDefaultInstance() {
        return getInstance(PayloadForm.ATOM);
    }

    /**
     * Get a converter for the give type.
     *
     * @param type
     * @return
     */
    public Converter getConverter(Class type) {
        // The lookup matches the exact class only. A subclass of a registered type, such as
        // java.sql.Timestamp for Date, finds nothing and falls through to the enum checks.
        Converter converter = getConverterMap().get(type);
        if (converter == null) {
            if (type.isEnum()) {
                // A new EnumConverter is built on every call, because enum converters are never
                // put into the map.
                return new EnumConverter(type);
            }
            // An enum constant with its own body has a subclass of its enum as its class.
            if (type.getSuperclass() != null && type.getSuperclass().isEnum()) {
                return new EnumConverter(type.getSuperclass());
            }
            // This is also reached for array classes and for any unregistered class, such as
            // Object.
            throw new IllegalArgumentException("No converter for type: " + type);
        }
        return converter;
    }

    /**
     * @param value
     * @return The serialized value.
     */
    public String convertToString(Object value) {
        // Uses the runtime class, so a null value throws NullPointerException and primitives
        // arrive boxed. An enum constant with its own body gets its enum's converter.
        Converter converter = getConverter(value.getClass());
        return converter.convertToString(value);
    }

    /**
     * Convert the given serialized value to the given type.
     *
     * @param type
     * @param value The serialized value.
     * @return Object of given type
     */
    public Object convertFromString(Class type, String value) {
        // An unregistered type throws IllegalArgumentException from getConverter before any
        // parsing happens. Parse errors come from the chosen converter.
        Converter converter = getConverter(type);
        return converter.convertFromString(value);
    }

    /**
     * Convert the given serialized value to the given type.
     * @param type To convert value to
     * @param value The serialized value
     * @return The value as the given type
     */
    public Object convertFromString(Class type, String[] value) {
        // Either the array type or its element type is accepted, so int[].class and int.class both
        // resolve to the int converter and give an int[] result.
        if (type.isArray()) {
            type = type.getComponentType();
        }
        Converter converter = getConverter(type);
        // For a primitive element type this creates a primitive array, and Array.set unboxes each
        // parsed value. If a converter returns null for a primitive element, Array.set throws
        // IllegalArgumentException.
        Object array = Array.newInstance(type, value.length);
        // Elements are converted in order, and the first failure aborts the whole call. An empty
        // input gives an empty array of the element type.
        for (int i=0; i<value.length; i++) {
            Array.set(array, i, converter.convertFromString(value[i]));
        }
        return array;
    }

    /**
     * Separate instances cover the boxed and primitive form of each number type and boolean.
     * BigDecimal, String, Date, DateOnly, Time, Duration and URI are registered as well.
     */
    private static class AtomConverterRegistry extends ConverterRegistry {
        /**
         * ConcurrentHashMap rejects null keys, so getConverter(null) throws NullPointerException
         * here and in the other two registries.
         */
        private static Map<Class, Converter> convertersByType = new ConcurrentHashMap<>();

        static {
            convertersByType.put(Boolean.class, new BooleanConverter());
            convertersByType.put(boolean.class, new BooleanConverter());
            convertersByType.put(Byte.class, new ByteConverter());
            convertersByType.put(byte.class, new ByteConverter());
            convertersByType.put(Short.class, new ShortConverter());
            convertersByType.put(short.class, new ShortConverter());
            convertersByType.put(Integer.class, new IntegerConverter());
            convertersByType.put(int.class, new IntegerConverter());
            convertersByType.put(Long.class, new LongConverter());
            convertersByType.put(long.class, new LongConverter());
            convertersByType.put(Float.class, new FloatConverter());
            convertersByType.put(float.class, new FloatConverter());
            convertersByType.put(Double.class, new DoubleConverter());
            convertersByType.put(double.class, new DoubleConverter());
            convertersByType.put(BigDecimal.class, new DecimalConverter());
            convertersByType.put(String.class, new StringConverter());
            // Dates are written by DateTimeToXSDStringConverter but parsed by
            // DateTimeFromStringConverter, the same reader RSS uses.
            convertersByType.put(Date.class, new ComposedConverter(new DateTimeToXSDStringConverter(), new DateTimeFromStringConverter()));
            convertersByType.put(DateOnly.class, new DateOnlyConverter());
            convertersByType.put(Time.class, new TimeConverter());
            // Duration output is the value's own string form, and DurationFromStringConverter
            // parses it back.
            convertersByType.put(Duration.class, new ComposedConverter(new DefaultToStringConverter(), new DurationFromStringConverter()));
            convertersByType.put(URI.class, new URIConverter());
        }

        protected Map<Class, Converter> getConverterMap() {
            return convertersByType;
        }
    }

    private static class RSSConverterRegistry extends ConverterRegistry {
        private static Map<Class, Converter> convertersByType = new ConcurrentHashMap<>();

        static {
            convertersByType.put(Boolean.class, new BooleanConverter());
            convertersByType.put(boolean.class, new BooleanConverter());
            convertersByType.put(Byte.class, new ByteConverter());
            convertersByType.put(byte.class, new ByteConverter());
            convertersByType.put(Short.class, new ShortConverter());
            convertersByType.put(short.class, new ShortConverter());
            convertersByType.put(Integer.class, new IntegerConverter());
            convertersByType.put(int.class, new IntegerConverter());
            convertersByType.put(Long.class, new LongConverter());
            convertersByType.put(long.class, new LongConverter());
            convertersByType.put(Float.class, new FloatConverter());
            convertersByType.put(float.class, new FloatConverter());
            convertersByType.put(Double.class, new DoubleConverter());
            convertersByType.put(double.class, new DoubleConverter());
            convertersByType.put(BigDecimal.class, new DecimalConverter());
            convertersByType.put(String.class, new StringConverter());
            // The only difference from ATOM is here: dates are written in RFC 822 form, while
            // parsing uses the same reader.
            convertersByType.put(Date.class, new ComposedConverter(new DateTimeToRFC822StringConverter(), new DateTimeFromStringConverter()));
            convertersByType.put(DateOnly.class, new DateOnlyConverter());
            convertersByType.put(Time.class, new TimeConverter());
            convertersByType.put(Duration.class, new ComposedConverter(new DefaultToStringConverter(), new DurationFromStringConverter()));
            convertersByType.put(URI.class, new URIConverter());
        }

        protected Map<Class, Converter> getConverterMap() {
            return convertersByType;
        }
    }

    private static class JsonConverterRegistry extends ConverterRegistry {
        private static Map<Class, Converter> convertersByType = new ConcurrentHashMap<>();

        static {
            convertersByType.put(Boolean.class, new BooleanConverter());
            convertersByType.put(boolean.class, new BooleanConverter());
            convertersByType.put(Byte.class, new ByteConverter());
            convertersByType.put(byte.class, new ByteConverter());
            convertersByType.put(Short.class, new ShortConverter());
            convertersByType.put(short.class, new ShortConverter());
            convertersByType.put(Integer.class, new IntegerConverter());
            convertersByType.put(int.class, new IntegerConverter());
            convertersByType.put(Long.class, new LongConverter());
            convertersByType.put(long.class, new LongConverter());
            convertersByType.put(Float.class, new FloatConverter());
            convertersByType.put(float.class, new FloatConverter());
            convertersByType.put(Double.class, new DoubleConverter());
            convertersByType.put(double.class, new DoubleConverter());
            convertersByType.put(BigDecimal.class, new DecimalConverter());
            convertersByType.put(String.class, new StringConverter());
            // JSON replaces the composed Date and Duration converters with JsonDateConverter and
            // JsonDurationConverter, and every other entry matches ATOM and RSS.
            convertersByType.put(Date.class, new JsonDateConverter());
            convertersByType.put(DateOnly.class, new DateOnlyConverter());
            convertersByType.put(Time.class, new TimeConverter());
            convertersByType.put(Duration.class, new JsonDurationConverter());
            convertersByType.put(URI.class, new URIConverter());
        }

        protected Map<Class, Converter> getConverterMap() {
            return convertersByType;
        }
    }

}
