package com.calbeto.data.api.client.query;

import com.calbeto.data.api.client.query.marshalling.ParameterMarshaller;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents an AND query, which is composed of one or more query
 * parameters that are ANDed together (comma-delimited) and entered into the URL.
 * An AND query is useful when (1) an object must match more than one criterion
 * or (2) an object is part of one or more objects in a list.
 *
 * @param <T> Parameter class.
 */
public class AndQuery<T> extends AbstractQuery {
    private final List<T> andParameters;
    private static final String andDelimiter = ",";

    /**
     * Constructor for AndQuery.
     *
     * @param name Query name.
     * @param andParameters List of parameters.
     */
    public AndQuery(String name, List<? extends T> andParameters) {
        super(name);

        if (andParameters == null || andParameters.isEmpty()) {
            throw new IllegalArgumentException();
        }

        // Copied, so later changes to the caller's list do not alter this query. Null elements are
        // kept and marshal as "-".
        this.andParameters = new ArrayList<T>(andParameters);
    }

    /**
     * @see Query#marshalParameters
     */
    @Override
    public String marshalParameters(ParameterMarshaller parameterMarshaller) {
        StringBuilder marshalledParameters = new StringBuilder();

        // Encoded values are joined by commas with no leading or trailing comma: values x, y, z
        // give "x,y,z".
        for (T andParameter : andParameters) {
            if (marshalledParameters.length() > 0) {
                marshalledParameters.append(andDelimiter);
            }
            marshalledParameters.append(marshalParameter(parameterMarshaller, andParameter));
        }

        return marshalledParameters.toString();
    }
}
