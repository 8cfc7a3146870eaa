/*
 * Turns the options of a data query into a map of URL parameter names to values, ready for
 * DataServiceURLUtil.buildQueryString. buildQueryStringMap starts from basic entries and then adds
 * fields, searches, range, sort and count. It ends by calling appendAdditionalParameters, so a
 * subclass can add or overwrite entries. Searches are grouped by name, and several queries sharing
 * a name are merged into one CompositeAndQuery. Each result is serialized through the shared
 * ParameterMarshaller. The schema set through setSchema applies to every later call.
 */
package com.calbeto.data.api.client;

import com.calbeto.data.api.Range;
import com.calbeto.data.api.Sort;
import com.calbeto.data.api.client.query.CompositeAndQuery;
import com.calbeto.data.api.client.query.Query;
import com.calbeto.data.api.client.query.marshalling.ParameterMarshaller;
import com.calbeto.data.api.client.query.marshalling.ParameterMarshallerImpl;
import com.calbeto.data.api.client.query.util.QueryUtil;
import com.calbeto.data.api.marshalling.type.MarshalTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QueryParameterBuilder {
    private String schema;
    private ParameterMarshaller parameterMarshaller;

    public QueryParameterBuilder() {
        parameterMarshaller = new ParameterMarshallerImpl();
    }

    public Map<String, String> buildQueryStringMap(String[] fields, Query[] search, Sort[] sortFields, Range range, String form, String traceTo, Boolean timeout, Boolean count) {
        Map<String, String> parameters = getBasicParameters(form, traceTo, timeout);

        // Fields are joined with commas; an empty array gives an empty fields value.
        if (fields != null) {
            parameters.put("fields", DataServiceURLUtil.commaDelimit(fields));
        }

        // Both a null and an empty array set validFeed=false, so an empty array sends both fields
        // and validFeed.
        if (fields == null || fields.length == 0) {
            parameters.put("validFeed", String.valueOf(false));
        }

        if (search != null && search.length > 0) {
            addQueryParameters(search, parameters);
        }

        if (range != null) {
            addRangeParameter(range, parameters);
        }

        if(sortFields != null && sortFields.length > 0) {
            List<String> sortList = new ArrayList<String>() ;
            for (Sort sort : sortFields) {
                // Null sort entries are skipped, and when all of them are null no sort parameter
                // is added.
                if(sort != null) {
                    sortList.add(sort.toString());
                }
            }

            if(sortList.size() > 0) {
                parameters.put("sort", DataServiceURLUtil.commaDelimit(sortList));
            }
        }

        if (count != null) {
            parameters.put("count", Boolean.toString(count));
        }

        // The hook runs last, so any value it puts replaces one built above.
        appendAdditionalParameters(parameters);

        return parameters;
    }

    /**
     * The default adds nothing.
     */
    protected void appendAdditionalParameters(Map<String, String> parameters) {
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public ParameterMarshaller getParameterMarshaller() {
        return parameterMarshaller;
    }

    public void setParameterMarshaller(ParameterMarshaller parameterMarshaller) {
        // A null marshaller is rejected because addQueryParameters calls through it for every
        // search.
        if (parameterMarshaller == null) {
            throw new IllegalArgumentException();
        }

        this.parameterMarshaller = parameterMarshaller;
    }

    private Map<String, String> getBasicParameters(String form, String traceID, Boolean timeout) {
        // A HashMap gives no fixed parameter order in the final query string.
        Map<String, String> parameters = new HashMap<String, String>();
        if (!DataServiceURLUtil.isBlank(schema)) {
            parameters.put("schema", schema);
        }

        if (!DataServiceURLUtil.isBlank(form)) {
            parameters.put("form", form);
        }

        if (!DataServiceURLUtil.isBlank(traceID)) {
            parameters.put("traceTo", traceID);
        }

        if (timeout != null) {
            parameters.put("timeout", timeout.toString());
        }

        // types and httpError are added on every call, whatever the inputs.
        parameters.put("types", MarshalTypes.variable.name());
        parameters.put("httpError", "true");

        return parameters;
    }

    private void addQueryParameters(Query[] queries, Map<String, String> parameters) {
        Map<String, Set<Query>> queriesMapping = createQueryMap(queries);

        // create the parameters for each of the queries with the same name
        for (String name : queriesMapping.keySet()) {
            Set<Query> queryList = queriesMapping.get(name);

            // A lone query is used as is, and several are wrapped together: two queries named
            // "title" become one CompositeAndQuery.
            Query query = queryList.size() > 1 ? new CompositeAndQuery(queryList) : queryList.iterator().next();

            // The key comes from QueryUtil.getNameForUrl on the possibly combined query, not from
            // the group name; a later group that maps to the same URL name overwrites an earlier
            // one.
            parameters.put(QueryUtil.getNameForUrl(query), query.marshalParameters(parameterMarshaller));
        }
    }

    private Map<String, Set<Query>> createQueryMap(Query[] queries) {
        // The LinkedHashMap keeps groups in first-seen order, and each LinkedHashSet drops queries
        // that are equal to one already held. Every array element must be non-null, since getName
        // is called on it.
        Map<String, Set<Query>> queriesMapping = new LinkedHashMap<String, Set<Query>>();

        // group the queries according to their names
        for (Query query : queries) {
            String name = query.getName();

            if (!queriesMapping.containsKey(name)) {
                queriesMapping.put(name, new LinkedHashSet<Query>());
            }

            queriesMapping.get(name).add(query);
        }

        return queriesMapping;
    }

    private void addRangeParameter(Range range, Map<String, String> parameters) {
        Integer startIndex = range.getStartIndex();
        Integer endIndex = range.getEndIndex();
        // When both bounds are null, no range parameter is added.
        if (!(startIndex == null && endIndex == null)) {
            StringBuilder builder = new StringBuilder();
            if (startIndex != null) {
                builder.append(startIndex);
            }
            builder.append("-");
            if (endIndex != null) {          // '*' means rest of result set
                // Examples: start 10 with end Integer.MAX_VALUE gives "10-*", a null start with
                // end 20 gives "-20", and start 5 with a null end gives "5-".
                builder.append(endIndex == Integer.MAX_VALUE ? "*" : endIndex);
            }
            parameters.put("range", builder.toString());
        }
    }
}
