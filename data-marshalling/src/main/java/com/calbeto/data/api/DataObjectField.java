package com.calbeto.data.api;

/**
 * The fields every data object has, in the data object namespace.
 */
public enum DataObjectField implements NamespacedField {

    ownerId,
    /**
     * The whole-namespace entry. Its qualified name is the namespace plus a trailing colon.
     */
    _all {
        @Override
        public String getQualifiedName() {
            return NAMESPACE + ':';
        }
    };

    private static final String NAMESPACE = "http://xml.calbeto.com/data/object";

    public String getQualifiedName() {
        return NAMESPACE + ':' + getLocalName();
    }

    public String getLocalName() {
        return name();
    }

}
