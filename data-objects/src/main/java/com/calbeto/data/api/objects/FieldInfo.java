package com.calbeto.data.api.objects;

import java.io.Serializable;

/**
 * The key of a custom value. Its identity is namespace plus fieldName; equals, hashCode and
 * compareTo ignore the prefix, as Field does.
 */
public class FieldInfo implements Serializable, Comparable<FieldInfo> {
    private static final long serialVersionUID = 2693514083129740815L;

    private String fieldName;
    private String namespace;
    private String namespacePrefix;

    public FieldInfo() {
    }

    public FieldInfo(String fieldName, String namespace) {
        this(fieldName, namespace, null);
    }

    public FieldInfo(String fieldName, String namespace, String namespacePrefix) {
        this.fieldName = fieldName;
        this.namespace = namespace;
        this.namespacePrefix = namespacePrefix;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getNamespacePrefix() {
        return namespacePrefix;
    }

    public void setNamespacePrefix(String namespacePrefix) {
        this.namespacePrefix = namespacePrefix;
    }

    /**
     * The namespace and field name joined by a colon, e.g. "http://example.com/ns:color". Without
     * a namespace this is the bare field name.
     */
    public String toQualifiedName() {
        return namespace != null ? namespace + ':' + fieldName : fieldName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FieldInfo fieldInfo = (FieldInfo) o;

        if (fieldName != null ? !fieldName.equals(fieldInfo.fieldName) : fieldInfo.fieldName != null) return false;
        if (namespace != null ? !namespace.equals(fieldInfo.namespace) : fieldInfo.namespace != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = 0;
        result = 31 * result + (fieldName != null ? fieldName.hashCode() : 0);
        result = 31 * result + (namespace != null ? namespace.hashCode() : 0);
        return result;
    }

    /**
     * Orders by namespace, then fieldName, with null sorting before any value. Returns 0 exactly
     * when equals is true.
     */
    public int compareTo(FieldInfo other) {
        int comparison = compareProperty(this.getNamespace(), other.getNamespace());
        if(comparison != 0) {
            return comparison;
        }
        return compareProperty(this.getFieldName(), other.getFieldName());
    }

    private int compareProperty(String valueA, String valueB) {
        if(valueA == null) {
            return valueB != null ? -1 : 0;
        }
        if(valueB == null) {
            return 1;
        }
        return valueA.compareTo(valueB);
    }

    @Override
    public String toString() {
        return toQualifiedName();
    }
}
