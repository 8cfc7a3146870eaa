package com.calbeto.data.api;

/**
 * A field of an object type, named by its namespace and its local name.
 */
public interface NamespacedField {

    String getNamespace();

    /**
     * The namespace, a colon and the local name.
     */
    String getQualifiedName();

    String getLocalName();
}
