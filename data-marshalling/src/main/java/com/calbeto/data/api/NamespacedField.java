package com.calbeto.data.api;

/**
 * A field of an object type, named by its namespace and its local name.
 */
public interface NamespacedField {
}
