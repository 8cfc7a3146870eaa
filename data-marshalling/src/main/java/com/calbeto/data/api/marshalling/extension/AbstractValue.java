package com.calbeto.data.api.marshalling.extension;

import com.calbeto.data.api.marshalling.PayloadForm;
import com.calbeto.data.api.marshalling.SchemaVersion;

/**
 * State shared by every value: the bean property it binds (field), the property's type and the
 * range of schema versions it belongs to. Equality covers all four, because bindings are cached
 * and values are registered by equality.
 */
public abstract class AbstractValue implements Value, Cloneable {
    private String field;
    private Class fieldType;
    private SchemaVersion schema;
    private SchemaVersion lastSchema;

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public Class getFieldType() {
        return fieldType;
    }

    public void setFieldType(Class fieldType) {
        this.fieldType = fieldType;
    }

    public SchemaVersion getSchema() {
        return schema;
    }

    public void setSchema(SchemaVersion schema) {
        this.schema = schema;
    }

    public SchemaVersion getLastSchema() {
        return lastSchema;
    }

    public void setLastSchema(SchemaVersion lastSchema) {
        this.lastSchema = lastSchema;
    }

    /**
     * Sets both the actual and the override name of the value.
     */
    public abstract void setName(String name);

    /**
     * Changes only the name written in the given payload form.
     */
    public abstract void setOverrideName(String overrideName, PayloadForm form);

    public abstract void setNamespaceUri(String namespaceUri);

    public abstract void setNamespacePrefix(String namespacePrefix);

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AbstractValue that = (AbstractValue) o;

        if (field != null ? !field.equals(that.field) : that.field != null) return false;
        if (fieldType != null ? !fieldType.equals(that.fieldType) : that.fieldType != null) return false;
        if (schema != null ? !schema.equals(that.schema) : that.schema != null) return false;
        if (lastSchema != null ? !lastSchema.equals(that.lastSchema) : that.lastSchema != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = field != null ? field.hashCode() : 0;
        result = 31 * result + (fieldType != null ? fieldType.hashCode() : 0);
        result = 31 * result + (schema != null ? schema.hashCode() : 0);
        result = 31 * result + (lastSchema != null ? lastSchema.hashCode() : 0);
        return result;
    }

    /**
     * The shallow copy shares the schema versions and the type, which are never changed in place.
     */
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
