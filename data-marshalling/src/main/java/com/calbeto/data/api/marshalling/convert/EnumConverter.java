/*
 * Converts between constants of one enum class and their names, marshalled as JSON strings. The
 * constructor uses validateValues to make sure every name in validValues and the unknown name is a
 * constant, so bad configuration fails at construction. Both directions pass names through
 * checkValidValues, which maps any name outside a non-empty validValues set to unknown, or to an
 * empty string when there is none.
 */
package com.calbeto.data.api.marshalling.convert;

import java.util.Set;

import org.apache.log4j.Logger;

@SuppressWarnings("unchecked")
public class EnumConverter extends AbstractConverter<String, Enum> {

    private static final Logger logger = Logger.getLogger(EnumConverter.class);
    private final Class<? extends Enum> clazz;
    private final String unknown;
    private Set<String> validValues;

    public EnumConverter(Class<? extends Enum> clazz)
    {
        this(clazz, null, null);
    }

    /**
     * validValues and unknown may each be null; a null or empty set lets every constant name
     * through.
     */
    public EnumConverter(Class<? extends Enum> clazz, Set<String> validValues, String unknown)
    {
        if (clazz == null)
        {
            throw new NullPointerException();
        }
        // will throw an exception if the set is not valid
        validateValues(clazz, validValues, unknown);

        this.clazz = clazz;
        this.unknown = unknown;
        this.validValues = validValues;
    }

    @Override
    public MarshalledForm getMarshalledForm() {
        return MarshalledForm.String;
    }

    @Override
    public String convertToMarshalledJsonForm(Enum value) {
        return convertToString(value);
    }

    @Override
    public String convertToString(Enum value) {
        // isInstance is false for null, so a null value throws IllegalArgumentException here
        // rather than NullPointerException.
        if (!clazz.isInstance(value))
        {
            throw new IllegalArgumentException(String.format("Object to convert must be an instance of %s", clazz.getName()));
        }
        // With validValues {A} and no unknown, constant B is written as an empty string; with
        // unknown U it is written as "U".
        return checkValidValues(value.name());
    }

    @Override
    public Enum convertFromMarshalledJsonForm(String value) {
        return convertFromString(value);
    }

    @Override
    public Enum convertFromString(String value) {
        // Null passes through as null, before any set check.
        if (value == null)
        {
            return null;
        }

        // A name outside validValues is read as unknown, or as null when no unknown is set.
        value = checkValidValues(value);

        try
        {
            // Lookup is exact and case-sensitive; the empty string from checkValidValues always
            // fails here and lands in the catch.
            return Enum.valueOf(clazz, value);
        }
        catch (IllegalArgumentException e)
        {
            // The logged value is the name after checkValidValues mapping, so it may be the
            // unknown name or empty rather than the caller's text.
            logger.info(String.format("Could not find enum value: %s for enum: %s.", value, clazz.getName()));
            if (unknown != null)
            {
                logger.info(String.format("Returning unknown value: %s.", value));
                // unknown was checked by validateValues at construction, so this lookup does not
                // throw.
                return Enum.valueOf(clazz, unknown);
            }
        }
        return null;
    }

    /*
        Ensures that the valid values and unknown value are in the enum.
     */
    private void validateValues(Class<? extends Enum> clazz, Set<String> values, String unknown)
    {
        // Enum.valueOf throws IllegalArgumentException for any name that is not a constant of
        // clazz, which aborts construction.
        if (values != null)
        {
            for (String validValue : values)
            {
                Enum.valueOf(clazz, validValue);
            }
        }
        if (unknown != null)
        {
            Enum.valueOf(clazz, unknown);
        }
    }

    private String checkValidValues(String value)
    {
        // Example: validValues {A, B}, unknown U; "C" becomes "U", while "A" is returned
        // unchanged.
        if (validValues != null && validValues.size() > 0 && !validValues.contains(value))
        {
            value = (unknown == null) ? "" : unknown;
        }
        return value;
    }

}
