package com.calbeto.data.api;

/**
 * The fields every data object has, in the data object namespace.
 */
public enum DataObjectField implements NamespacedField {

    id,
    guid,
    updated,
    title,
    author,
    description,
    added,
    ownerId,
    addedByUserId,
    updatedByUserId,
    version,
    locked,
    /**
     * The whole-namespace entry. Its qualified name is the namespace plus a trailing colon, and
     * its local name is null.
     */
    _all {
        @Override
        public String getQualifiedName() {
            return "http://xml.calbeto.com/data/object:";
        }

        @Override
        public String getLocalName() {
            return null;
        }
    };

    private static final String NAMESPACE = "http://xml.calbeto.com/data/object";

    public String getNamespace() {
        return NAMESPACE;
    }

    public String getQualifiedName() {
        return NAMESPACE + ':' + getLocalName();
    }

    public String getLocalName() {
        return name();
    }

    @Override
    public String toString() {
        return getQualifiedName();
    }

}
