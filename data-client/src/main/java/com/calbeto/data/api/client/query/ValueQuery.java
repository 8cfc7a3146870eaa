/*
 * Holds one named value and renders it through the inherited marshalParameter helper with the
 * marshaller the caller supplies.
 */
package com.calbeto.data.api.client.query;

import com.calbeto.data.api.client.query.marshalling.ParameterMarshaller;

public class ValueQuery<T> extends AbstractQuery {

    private final T value;

    public ValueQuery(String name, T value) {
        super(name);
        this.value = value;
    }

    public String marshalParameters(ParameterMarshaller parameterMarshaller) {
        return marshalParameter(parameterMarshaller, value);
    }
}
