package com.calbeto.data.api.client.query;

import com.calbeto.data.api.client.query.marshalling.ParameterMarshaller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * This class allows a query on multiple parameters.
 */
public class MultiParameterQuery extends AbstractQuery {

    private static final String parameterStart = "{";
    private static final String parameterEnd = "}";
    private static final String listDelimiter = ",";

    private final List<List<Object>> parameters = new ArrayList<List<Object>>();

    /**
     * Constructor for MultiParameterQuery.
     *
     * @param name Query name.
     */
    public MultiParameterQuery(String name) {
        super(name);
    }

    /**
     * Adds a parameter to the query.
     *
     * @param parameter Parameter.
     * @return Current MultiParameterQuery instance.
     */
    public MultiParameterQuery addParameter(Object parameter) {
        // Each call adds one group. A null parameter is rejected, but null items inside a
        // collection or array are kept and marshal as "-".
        if (parameter == null) {
            throw new IllegalArgumentException();
        } else if (parameter instanceof Collection) {
            // The collection is copied, so later changes to it are not seen.
            parameters.add(new ArrayList((Collection) parameter));
        } else if (parameter.getClass().isArray()) {
            // Primitive arrays cannot be cast to Object[], so they are refused up front.
            if (parameter.getClass().getComponentType().isPrimitive()) {
                throw new IllegalArgumentException("Primitive arrays are not supported.");
            }
            // Arrays.asList returns a view, so later writes to the array show up in this query.
            parameters.add(Arrays.asList((Object[]) parameter));
        } else {
            parameters.add(Arrays.asList(parameter));
        }
        return this;
    }

    /**
     * @see Query#marshalParameters
     */
    @Override
    public String marshalParameters(ParameterMarshaller parameterMarshaller) {
        StringBuilder marshalledParameters = new StringBuilder();
        // Groups are wrapped in braces and concatenated with no separator. For example, "a" then
        // [b, c] give "{a}{b,c}" in encoded form, and no groups give "".
        for (List<Object> parameter : parameters) {
            marshalledParameters.append(parameterStart);
            marshalledParameters.append(marshalMultiParameter(parameter, parameterMarshaller));
            marshalledParameters.append(parameterEnd);
        }
        return marshalledParameters.toString();
    }

    /**
     * Creates a single parameter from a multi-parameter list.
     * The parameters in the list are joined with a comma.
     *
     * @param parameter Multi parameter list.
     * @param parameterMarshaller
     * @return Single parameter from a multi-parameter list.
     */
    private String marshalMultiParameter(List<Object> parameter, ParameterMarshaller parameterMarshaller) {
        StringBuilder singleParameter = new StringBuilder();

        for (Object parameterValue : parameter) {
            if (singleParameter.length() > 0) {
                singleParameter.append(listDelimiter);
            }

            singleParameter.append(marshalParameter(parameterMarshaller, parameterValue));
        }

        return singleParameter.toString();
    }
}
