package com.calbeto.data.api.client.query;

import java.net.URI;
import java.util.Collections;
import java.util.List;

/**
 * This class represents a query to retrieve objects matching
 * a specified owner URI. The value is entered in the URL as a URI.
 */
public class ByOwnerId extends OrQuery<URI> {

    private static final String NAME = "ownerId";

    /**
     * Constructor for ByOwnerId.
     *
     * @param ownerId Owner to query.
     */
    public ByOwnerId(URI ownerId) {
        // This(...) must come first in Java, so the null owner is only caught after delegation;
        // OrQuery accepts a null element.
        this(Collections.singletonList(ownerId));
        if (ownerId == null) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Constructor for ByOwnerId.
     * The list is an OR list. Only one of the values
     * in the list must match for an object to be retrieved.
     *
     * @param ownerIdList Owners to query.
     */
    public ByOwnerId(List<URI> ownerIdList) {
        // Null elements in this list are not rejected; they marshal as "-".
        super(NAME, ownerIdList);
    }
}
