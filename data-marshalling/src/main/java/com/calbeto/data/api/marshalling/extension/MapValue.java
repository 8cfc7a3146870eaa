package com.calbeto.data.api.marshalling.extension;

import com.calbeto.data.api.marshalling.PayloadForm;

/**
 * Captures name, format and methods for interacting with a value that is part of a map.
 */
public class MapValue<N extends AbstractValue> extends AbstractValue {

    /**
     * Not checked against the runtime type of mapValue.
     */
    private String valueType;
    private String keyName;
    private N mapValue;

    public MapValue() {
    }

    /**
     * The full class name of the value's type.  This value can either be one of the defined simple
     * types or a registered structure's full class name. In keeping with the formatter interface,
     * a map's key will be marshaled as a plain string and a map's value will be marshaled as this
     * type.
     */
    public String getValueType() {
        return valueType;
    }

    /**
     * The full class name of the value's type.  This value can either be one of the defined simple
     * types or a registered structure's full class name. In keeping with the formatter interface,
     * a map's key will be marshaled as a plain string and a map's value will be marshaled as this
     * type.
     */
    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    /**
     * The name of the element that holds each entry's key; null for the default.
     */
    public String getKeyName() {
        return keyName;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    /**
     * The actual map value to interact with (marshal, unmarshal).
     */
    public N getMapValue() {
        return mapValue;
    }

    /**
     * The actual map value to interact with (marshal, unmarshal).
     *
     * @param mapValue This value's type must correspond with the provided valueType.
     */
    public void setMapValue(N mapValue) {
        this.mapValue = mapValue;
    }

    // value methods
    public String getName() {
        // All accessors and mutators below forward to mapValue. They throw NullPointerException
        // until setMapValue has been called.
        return mapValue.getName();
    }

    public String getName(PayloadForm format) {
        return mapValue.getName(format);
    }

    public String getActualName() {
        return mapValue.getActualName();
    }

    public String getActualName(PayloadForm format) {
        return mapValue.getActualName(format);
    }

    public OverridableName getOverridableName() {
        return mapValue.getOverridableName();
    }

    public OverridableName getOverridableName(PayloadForm format) {
        return mapValue.getOverridableName(format);
    }

    public String getNamespacePrefix() {
        return mapValue.getNamespacePrefix();
    }

    public String getNamespacePrefix(PayloadForm format) {
        return mapValue.getNamespacePrefix(format);
    }

    public String getNamespaceUri() {
        return mapValue.getNamespaceUri();
    }

    public String getNamespaceUri(PayloadForm format) {
        return mapValue.getNamespaceUri(format);
    }

    public boolean isForQualifiedName(String namespaceUri, String elementName, PayloadForm format) {
        return mapValue.isForQualifiedName(namespaceUri, elementName, format);
    }

    public void accept(ExtensionVisitor visitor) throws ExtensionDefinitionException {
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        // Parent state must match before the map-specific fields are compared.
        if (!super.equals(o)) return false;

        MapValue that = (MapValue) o;

        if (mapValue != null ? !mapValue.equals(that.mapValue) : that.mapValue != null) return false;
        if (valueType != null ? !valueType.equals(that.valueType) : that.valueType != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (valueType != null ? valueType.hashCode() : 0);
        result = 31 * result + (mapValue != null ? mapValue.hashCode() : 0);
        return result;
    }

    public Object clone() throws CloneNotSupportedException {
        MapValue clonedObject = (MapValue) super.clone();
        // Gives the clone its own copy of the inner value, so renaming through the clone leaves
        // the original alone. A null mapValue fails here with NullPointerException.
        clonedObject.setMapValue((AbstractValue) mapValue.clone());
        return clonedObject;
    }

    // Override parent mutator methods to delegate to value member.

    public void setName(String name) {
        // Names are stored on the inner value, never on this object's own inherited fields.
        mapValue.setName(name);
    }

    public void setOverrideName(String overrideName, PayloadForm format) {
        mapValue.setOverrideName(overrideName, format);
    }

    public void setNamespaceUri(String namespaceUri) {
        mapValue.setNamespaceUri(namespaceUri);
    }

    public void setNamespacePrefix(String namespacePrefix) {
        mapValue.setNamespacePrefix(namespacePrefix);
    }
}
