/*
 * Carries free-text search under the fixed name "q". Because it is a NonPrefixedQuery, QueryUtil
 * keeps that name as is, and its text is returned verbatim without using the marshaller.
 */
package com.calbeto.data.api.client.query;

import com.calbeto.data.api.client.query.marshalling.ParameterMarshaller;

public class SearchQuery implements NonPrefixedQuery {

    private final String searchQuery;

    public SearchQuery(String searchQuery) {
        // Rejecting null here means marshalParameters never returns null.
        if (searchQuery == null) {
            throw new NullPointerException();
        }
        this.searchQuery = searchQuery;
    }

    @Override
    public String getName() {
        return "q";
    }

    @Override
    public String marshalParameters(ParameterMarshaller parameterMarshaller) {
        return searchQuery;
    }
}
