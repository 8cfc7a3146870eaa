package com.calbeto.data.api.marshalling.extension;

import java.util.Set;

/**
 * A simple value holding an enum constant. enumValues limits the constants that are written and
 * read, and unknownValue names the constant used for anything outside that set.
 */
public class EnumValue extends SimpleValue {
    private Set<String> enumValues;
    private String unknownValue;

    /**
     * Null or empty allows every constant of the field type.
     */
    public Set<String> getEnumValues() {
        return enumValues;
    }

    public void setEnumValues(Set<String> enumValues) {
        this.enumValues = enumValues;
    }

    public String getUnknownValue() {
        return unknownValue;
    }

    public void setUnknownValue(String unknownValue) {
        this.unknownValue = unknownValue;
    }

    public void accept(ExtensionVisitor visitor) throws ExtensionDefinitionException {
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        EnumValue enumValue = (EnumValue) o;

        if (enumValues != null ? !enumValues.equals(enumValue.enumValues) : enumValue.enumValues != null) return false;
        if (unknownValue != null ? !unknownValue.equals(enumValue.unknownValue) : enumValue.unknownValue != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (enumValues != null ? enumValues.hashCode() : 0);
        result = 31 * result + (unknownValue != null ? unknownValue.hashCode() : 0);
        return result;
    }
}
