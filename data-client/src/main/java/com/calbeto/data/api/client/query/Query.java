package com.calbeto.data.api.client.query;

import com.calbeto.data.api.client.query.marshalling.ParameterMarshaller;

/**
 * This interface provides functionality to convert a component (query part) in a URL to a String.
 * A query component is comprised of the following:
 * <ul>
 *     <li>One or more parameters, which represent values to compare.</li>
 *     <li>Optionally, a query name. This signifies a type of comparison to be performed on a field.</li>
 * </ul>
 */
public interface Query {

    /**
     * Retrieves the name associated with the query.
     *
     * @return Query name.
     */
    String getName();

    /**
     * Converts the query parameter(s) to a String respresentation in the URL.
     *
     * @param parameterMarshaller
     * @return String representation of the parameters.
     */
    String marshalParameters(ParameterMarshaller parameterMarshaller);

}
