/*
 * Builds an OR query on the namespace parameter that matches fields in any of the given
 * namespaces.
 */
package com.calbeto.data.field.api.client.query;

import com.calbeto.data.api.client.query.OrQuery;

import java.util.Collections;
import java.util.List;

/**
 * A query for fields by namespace
 */
public class ByNamespace extends OrQuery<String> {
    private static final String BYNAMESPACE_NAME = "namespace";

    public ByNamespace(String namespace) {
        this(Collections.singletonList(namespace));
        // Java requires this(...) to come first, so a null namespace is rejected only after the
        // singleton list has reached the superclass.
        if (namespace == null) {
            throw new IllegalArgumentException();
        }
    }

    public ByNamespace(List<String> namespaces) {
        super(BYNAMESPACE_NAME, namespaces);
    }
}
