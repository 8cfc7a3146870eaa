package com.calbeto.data.api.client.query;

import com.calbeto.data.api.client.query.marshalling.ParameterMarshaller;
import com.calbeto.data.api.client.query.util.QueryUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This special class represents a query formed by adding (comma-delimited)
 * the parameters of a collection of Query instances to a URL, under the
 * name of the first query in the collection.
 */
public class CompositeAndQuery implements NonPrefixedQuery {

    private final List<Query> queries;
    private static final String andDelimiter = ",";

    /**
     * Constructor for CompositeAndQuery.
     *
     * @param queries List of queries.
     */
    public CompositeAndQuery(Collection<Query> queries) {
        this.queries = new ArrayList<Query>(queries);

        // An empty collection is rejected, so getName always has a first query to read.
        if (queries == null || queries.isEmpty()) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * @see Query#getName
     */
    @Override
    public String getName() {
        // Only the first query's name is used; the names of the rest are ignored.
        return QueryUtil.getNameForUrl(queries.get(0));
    }

    /**
     * @see Query#marshalParameters
     */
    @Override
    public String marshalParameters(ParameterMarshaller parameterMarshaller) {
        StringBuilder queryString = new StringBuilder();
        for (Query query : queries) {
            if (queryString.length() > 0) {
                queryString.append(andDelimiter);
            }
            // The parameter strings of all queries are comma-joined as they are: parameters "a|b"
            // and "c" give "a|b,c".
            queryString.append(query.marshalParameters(parameterMarshaller));
        }

        return queryString.toString();
    }
}
