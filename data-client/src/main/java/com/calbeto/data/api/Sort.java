package com.calbeto.data.api;

import com.calbeto.data.api.query.QueryParameterEncoder;

/**
 * One sort key of a query: a field name and a direction.
 */
public class Sort {

    /**
     * Marker appended to the field name for a descending sort, e.g. "title|desc".
     */
    private static final String descendingMarker = "|desc";

    private final String sortField;
    private final boolean sortDescending;

    /**
     * @param sortField Name of the field to sort by.
     * @param sortDescending true to sort from high to low.
     */
    public Sort(String sortField, boolean sortDescending) {
        this.sortField = sortField;
        this.sortDescending = sortDescending;
    }

    public String getSortField() {
        return sortField;
    }

    public boolean isSortDescending() {
        return sortDescending;
    }

    /**
     * The wire form sent in the "sort" parameter: the escaped field name ("title"), followed by
     * "|desc" when descending ("title|desc").
     */
    @Override
    public String toString() {
        String field = QueryParameterEncoder.encode(sortField);
        return sortDescending ? field + descendingMarker : field;
    }
}
