/*
 * Names the properties of a field definition, each qualified by one fixed namespace URI joined
 * with a colon.
 */
package com.calbeto.data.field.api.fields;

import com.calbeto.data.api.NamespacedField;

public enum FieldField implements NamespacedField {

    fieldName,
    namespace,
    namespacePrefix,
    dataType,
    dataStructure,
    length,
    defaultValue,
    allowedValues,
    notifyAlways,
    notifyChanges,
    searchFieldName,
    includeInTextSearch,
    /**
     * Acts as a wildcard: the qualified name is the namespace plus a colon with no local part, and
     * the local name is null.
     */
    _all {
        @Override
        public String getQualifiedName() {
            return NAMESPACE + ':';
        }

        @Override
        public String getLocalName() {
            return null;
        }
    };

    private static final String NAMESPACE = "http://xml.calbeto.com/data/object/Field";

    public String getNamespace() {
        return NAMESPACE;
    }

    public String getQualifiedName() {
        // Namespace, a colon, then the constant's own name, e.g. NAMESPACE:dataType.
        return NAMESPACE + ':' + getLocalName();
    }

    public String getLocalName() {
        return name();
    }

    /**
     * Returns the qualified name instead of the bare constant name, so string concatenation yields
     * the namespaced form.
     */
    @Override
    public String toString() {
        return getQualifiedName();
    }

}
