package com.calbeto.data.api.client.query;

import com.calbeto.data.api.client.query.marshalling.ParameterMarshaller;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents an OR query, which is composed of one or more query
 * parameters that are ORed together (pipe-delimited) and entered into the URL.
 * An OR query is useful when an object must match at least one in a
 * set of criteria.
 *
 * @param <T> Type for parameters.
 */
public class OrQuery<T> extends AbstractQuery {
    private final List<T> orParameters;

    /**
     * Constructor for OrQuery.
     *
     * @param name Query name.
     * @param orParameters List of OR parameters.
     */
    public OrQuery(String name, List<? extends T> orParameters) {
        super(name);

        if (orParameters == null || orParameters.isEmpty()) {
            throw new IllegalArgumentException();
        }

        // Copied, so the caller's list can change afterwards without effect. Null elements are
        // kept and marshal as "-".
        this.orParameters = new ArrayList<T>(orParameters);
    }

    /**
     * @see Query#marshalParameters
     */
    @Override
    public String marshalParameters(ParameterMarshaller parameterMarshaller) {
        StringBuilder marshalledParameters = new StringBuilder();

        // Values are pipe-joined: x and y give "x|y", and a single value has no delimiter.
        for (T orParameter : orParameters) {
            if (marshalledParameters.length() > 0) {
                marshalledParameters.append(AbstractQuery.orDelimiter);
            }
            marshalledParameters.append(marshalParameter(parameterMarshaller, orParameter));
        }
        return marshalledParameters.toString();
    }
}
