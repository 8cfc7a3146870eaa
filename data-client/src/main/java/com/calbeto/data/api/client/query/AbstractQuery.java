package com.calbeto.data.api.client.query;

import com.calbeto.data.api.client.query.marshalling.ParameterMarshaller;
import com.calbeto.data.api.query.QueryParameterEncoder;

/**
 * This abstract class represents a query term in a URL. A query term's component parts are:
 * <ul>
 *     <li>The name of the query, which denotes a particular type of comparison or lookup.</li>
 *     <li>One or more parameters that denote the values to compare or look up.</li>
 * </ul>
 * Multiple parameters can be represented as lists or ranges, which provide ways to quickly supply multiple
 * lookup parameters. The behavior of each is defined by the {@link AndQuery}, {@link OrQuery},
 * and {@link RangeQuery} implementations.
 */
public abstract class AbstractQuery implements Query {

    /**
     * The delimiter for multiple Or parameters in lists.
     */
    protected static final String orDelimiter = "|";
    private final String name;

    /**
     * Constructor for AbstractQuery.
     *
     * @param name Query name.
     */
    public AbstractQuery(String name) {
        // A null or empty name is rejected with an IllegalArgumentException that carries no
        // message.
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException();
        }
        
        this.name = name;
    }

    /**
     * @see Query#getName
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * Creates a String representation of a parameter. A null parameter value
     * will result in a dash (-) signifying a null entry in a range.
     *
     * @param parameterMarshaller
     * @param parameter Parameter object.
     * @return String representation of the parameter.
     */
    protected String marshalParameter(ParameterMarshaller parameterMarshaller, Object parameter) {
        if (parameter == null) {
            // The "-" still passes through the marshaller, so the marshaller must accept that
            // string.
            parameter = "-";
        }

        // Each value is encoded on its own. Delimiters that subclasses add afterwards (",", "|",
        // braces) are not encoded.
        return QueryParameterEncoder.encode(parameterMarshaller.marshal(parameter));
    }
}
