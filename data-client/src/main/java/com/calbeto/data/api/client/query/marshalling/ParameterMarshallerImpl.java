/*
 * Hands every conversion to the default ConverterRegistry instance, which is fetched once in the
 * constructor and reused for each later marshal call.
 */
package com.calbeto.data.api.client.query.marshalling;

import com.calbeto.data.api.marshalling.convert.ConverterRegistry;

public class ParameterMarshallerImpl implements ParameterMarshaller {

    private final ConverterRegistry converterRegistry;

    public ParameterMarshallerImpl() {
        converterRegistry = ConverterRegistry.getDefaultInstance();
    }

    public String marshal(Object parameter) {
        return converterRegistry.convertToString(parameter);
    }
}
