/*
 * Describes one field definition: name and namespace, data type and structure, default and allowed
 * values, length, notification flags and search settings, held in plain properties. Identity is
 * the namespace and field name only: equals, hashCode and compareTo all use just those two, so
 * definitions differing in type or prefix count as the same in sets and sort as equal. The
 * custom-value setters inherited from DataObject are overridden to do nothing.
 */
package com.calbeto.data.field.api.data.objects;

import com.calbeto.data.api.objects.DataObject;
import com.calbeto.data.api.objects.FieldInfo;
import com.calbeto.data.notification.api.objects.annotation.NotificationField;

import java.io.Serializable;
import java.util.Map;

public class Field extends DataObject implements Serializable, Comparable {
    private static final long serialVersionUID = -2351330721813803646L;

    private String fieldName;
    private String namespace;
    private String namespacePrefix;
    private DataType dataType;
    private DataStructure dataStructure;
    private Object defaultValue;
    private Object[] allowedValues;
    private Integer length;
    /**
     * These Boolean properties are separate from the NotificationField annotation attributes of
     * the same names and may be null.
     */
    private Boolean notifyAlways;
    private Boolean notifyChanges;
    private String searchFieldName;
    private Boolean includeInTextSearch;

    /**
     * The annotation sets both notifyAlways and notifyChanges on name, namespace and prefix, while
     * the two search getters set only notifyChanges; no other getter is annotated.
     */
    @NotificationField(notifyAlways = true, notifyChanges = true)
    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    @NotificationField(notifyAlways = true, notifyChanges = true)
    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    @NotificationField(notifyAlways = true, notifyChanges = true)
    public String getNamespacePrefix() {
        return namespacePrefix;
    }

    public void setNamespacePrefix(String namespacePrefix) {
        this.namespacePrefix = namespacePrefix;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    public DataStructure getDataStructure() {
        return dataStructure;
    }

    public Integer getLength() {
        return length;
    }

    public void setLength(Integer length) {
        this.length = length;
    }

    public void setDataStructure(DataStructure dataStructure) {
        this.dataStructure = dataStructure;
    }


    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * Returns the stored array itself, so changes made by the caller alter this Field.
     */
    public Object[] getAllowedValues() {
        return allowedValues;
    }

    public void setAllowedValues(Object[] allowedValues) {
        this.allowedValues = allowedValues;
    }

    public Boolean getNotifyAlways() {
        return notifyAlways;
    }

    public void setNotifyAlways(Boolean notifyAlways) {
        this.notifyAlways = notifyAlways;
    }

    public Boolean getNotifyChanges() {
        return notifyChanges;
    }

    public void setNotifyChanges(Boolean notifyChanges) {
        this.notifyChanges = notifyChanges;
    }

    @NotificationField(notifyChanges = true)
    public String getSearchFieldName() {
        return searchFieldName;
    }

    public void setSearchFieldName(String searchFieldName) {
        this.searchFieldName = searchFieldName;
    }

    @NotificationField(notifyChanges = true)
    public Boolean getIncludeInTextSearch() {
        return includeInTextSearch;
    }

    public void setIncludeInTextSearch(Boolean includeInTextSearch) {
        this.includeInTextSearch = includeInTextSearch;
    }

    public FieldInfo toFieldInfo() {
        // Builds a new FieldInfo on each call; toQualifiedName below relies on it.
        return new FieldInfo(fieldName, namespace, namespacePrefix);
    }

    public String toQualifiedName() {
        return toFieldInfo().toQualifiedName();
    }

    /**
     * Custom values are not supported on a Field; these setters ignore their input.
     */

    @Override
    public void setCustomValues(Map<FieldInfo, Object> customValues) {
        // Intentionally left blank
    }

    @Override
    public void setCustomValue(FieldInfo field, Object value) {
        // Intentionally left blank
    }

    @Override
    public void setCustomValue(String namespace, String fieldName, Object value) {
        // Intentionally left blank
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass test means a subclass instance never equals a plain Field, even with a
        // matching name and namespace.
        if (o == null || getClass() != o.getClass()) return false;

        Field field = (Field) o;

        // Null-safe: two null values match, while a null and a non-null do not.
        if (fieldName != null ? !fieldName.equals(field.fieldName) : field.fieldName != null) return false;
        if (namespace != null ? !namespace.equals(field.namespace) : field.namespace != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = 0;
        // Uses the same two properties as equals, so equal fields hash alike; the result is 31 *
        // hash(fieldName) + hash(namespace).
        result = 31 * result + (fieldName != null ? fieldName.hashCode() : 0);
        result = 31 * result + (namespace != null ? namespace.hashCode() : 0);
        return result;
    }

    public int compareTo(Object o) {
        Field other = (Field) o;
        // Orders by namespace, then field name, consistent with equals. Example: (null, "b") sorts
        // before ("a", "a") because a null namespace comes first.
        int comparison = compareProperty(this.getNamespace(), other.getNamespace());
        if(comparison != 0) {
            return comparison;
        }
        return compareProperty(this.getFieldName(), other.getFieldName());
    }

    /**
     * Null sorts before any string and two nulls compare equal; otherwise String.compareTo gives
     * the case-sensitive lexicographic order.
     */
    private int compareProperty(String valueA, String valueB) {
        if(valueA == null) {
            return valueB != null ? -1 : 0;
        }
        if(valueB == null) {
            return 1;
        }
        return valueA.compareTo(valueB);
    }
}
