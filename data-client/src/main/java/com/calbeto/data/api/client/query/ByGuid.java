package com.calbeto.data.api.client.query;

import java.util.Collections;
import java.util.List;

/**
 * This class represents a query to retrieve objects matching
 * a specified guid.
 * The parameter is entered in the URL as a String.
 */
public class ByGuid extends OrQuery<String> {
    private static final String BYGUID_NAME = "guid";

    /**
     * Constructor for ByGuid.
     *
     * @param guid Guid to query.
     */
    public ByGuid(String guid) {
        // The null check must follow this(...), because OrQuery accepts a singleton list holding
        // null.
        this(Collections.singletonList(guid));
        if (guid == null) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Constructor for ByGuid.
     * The list is an OR list. Only one of the values
     * in the list must match for an object to be retrieved.
     *
     * @param guids List of guids to query
     */
    public ByGuid(List<String> guids) {
        // Null elements in the list are not rejected; they marshal as "-".
        super(BYGUID_NAME, guids);
    }
}
