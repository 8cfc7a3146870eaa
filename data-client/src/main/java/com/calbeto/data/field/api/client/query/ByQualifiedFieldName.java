/*
 * Builds an OR query on the qualifiedFieldName parameter from FieldInfo values, so fields are
 * matched by namespace and name together. Each value is sent as its qualified-name string, and the
 * supplied marshaller is not used for it.
 */
package com.calbeto.data.field.api.client.query;

import com.calbeto.data.api.client.query.OrQuery;
import com.calbeto.data.api.client.query.marshalling.ParameterMarshaller;
import com.calbeto.data.api.objects.FieldInfo;

import java.util.Collections;
import java.util.List;

/**
 * A query for fields by namespace + fieldName.
 */
public class ByQualifiedFieldName extends OrQuery<FieldInfo> {
    private static final String BYQUALIFIEDFIELDNAME_NAME = "qualifiedFieldName";

    public ByQualifiedFieldName(FieldInfo field) {
        this(Collections.singletonList(field));
        // The null check runs after the delegating constructor, because Java requires this(...) to
        // be the first statement.
        if (field == null) {
            throw new IllegalArgumentException();
        }
    }

    public ByQualifiedFieldName(List<FieldInfo> fields) {
        super(BYQUALIFIEDFIELDNAME_NAME, fields);
    }

    @Override
    protected String marshalParameter(ParameterMarshaller parameterMarshaller, Object parameter) {
        // Each parameter is cast to FieldInfo, so any other type fails with ClassCastException.
        return ((FieldInfo) parameter).toQualifiedName();
    }
}
