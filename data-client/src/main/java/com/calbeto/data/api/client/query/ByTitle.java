package com.calbeto.data.api.client.query;

import java.util.Collections;
import java.util.List;

/**
 * This class represents a query to retrieve objects matching
 * a specified title.
 * The parameter is entered in the URL as a String.
 */
public class ByTitle extends OrQuery<String> {
    private static final String BYTITLE_NAME = "title";

    /**
     * Constructor for ByTitle.
     *
     * @param title Title to query.
     */
    public ByTitle(String title) {
        // The null check follows this(...), because Java requires delegation first and OrQuery
        // accepts a null element.
        this(Collections.singletonList(title));
        if (title == null) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Constructor for ByTitle.
     * The list is an OR list. Only one of the values
     * in the list must match for an object to be retrieved.
     *
     * @param titles List of titles to query
     */
    public ByTitle(List<String> titles) {
        // Null elements in the list are not rejected; they marshal as "-".
        super(BYTITLE_NAME, titles);
    }
}
