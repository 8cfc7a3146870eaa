/*
 * Builds an OR query on the fieldName parameter that matches fields whose name equals any of the
 * given values.
 */
package com.calbeto.data.field.api.client.query;

import com.calbeto.data.api.client.query.OrQuery;

import java.util.Collections;
import java.util.List;

/**
 * A query for fields by fieldName.
 */
public class ByFieldName extends OrQuery<String> {
    private static final String BYFIELDNAME_NAME = "fieldName";

    public ByFieldName(String fieldName) {
        this(Collections.singletonList(fieldName));
        // Java requires this(...) to come first, so a null name is rejected only after the
        // singleton list has reached the superclass.
        if (fieldName == null) {
            throw new IllegalArgumentException();
        }
    }

    public ByFieldName(List<String> fieldNames) {
        super(BYFIELDNAME_NAME, fieldNames);
    }
}
