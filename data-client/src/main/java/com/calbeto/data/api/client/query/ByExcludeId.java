package com.calbeto.data.api.client.query;

import java.net.URI;
import java.util.Collections;
import java.util.List;

/**
 * This class represents a query to retrieve objects that
 * do not match a specified identifier.
 * The value is entered in the URL as a URI.
 */
public class ByExcludeId extends OrQuery<URI> {

    private static final String NAME = "excludeId";

    /**
     * Constructor for ByExcludeId.
     *
     * @param excludeId Identifier to exclude.
     */
    public ByExcludeId(URI excludeId) {
        // Java requires this(...) to come first, so the null check runs after delegation. OrQuery
        // would accept a list holding null.
        this(Collections.singletonList(excludeId));
        if (excludeId == null) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Constructor for ByExcludeId.
     *
     * @param excludeIdList List of identifiers to exclude.
     */
    public ByExcludeId(List<URI> excludeIdList) {
        super(NAME, excludeIdList);
    }
}
