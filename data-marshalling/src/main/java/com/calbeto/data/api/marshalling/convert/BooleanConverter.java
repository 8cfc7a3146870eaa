/*
 * Converts Booleans both ways. The JSON form passes through unchanged, and strings are matched
 * case-insensitively against true/yes/1 or false/no/0.
 */
package com.calbeto.data.api.marshalling.convert;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class BooleanConverter extends AbstractConverter<Boolean, Boolean> {

    private static Set<String> validTrueStrings = new HashSet<String>(Arrays.asList("true", "yes", "1"));

    private static Set<String> validFalseStrings = new HashSet<String>(Arrays.asList("false", "no", "0"));

    @Override
    public MarshalledForm getMarshalledForm() {
        return MarshalledForm.Boolean;
    }

    public Boolean convertToMarshalledJsonForm(Boolean value) {
        return value;
    }

    public Boolean convertFromMarshalledJsonForm(Boolean value) {
        return value;
    }

    /**
     * The input is lower-cased before matching, so "YES" gives true. Any other text, such as "
     * yes" with a space, throws IllegalArgumentException, and a null value throws
     * NullPointerException.
     */
    public Boolean convertFromString(String value) {
        if (validFalseStrings.contains(value.toLowerCase()))
            return false;
        if (validTrueStrings.contains(value.toLowerCase()))
            return true;
        throw new IllegalArgumentException(String.format("Invalid boolean string: %s", value));
    }
}
