package com.calbeto.data.api.client.query;

/**
 * This class represents a query to retrieve objects whose
 * title begins with the specified String prefix.
 * The parameter is entered in the URL as a String.
 */
public class ByTitlePrefix extends ValueQuery<String> {

    /**
     * Constructor for ByTitlePrefix.
     *
     * @param wildTitle Title prefix to query.
     */
    public ByTitlePrefix(String wildTitle) {
        // Uses the query name "titlePrefix"; the prefix is passed to ValueQuery unchanged.
        super("titlePrefix", wildTitle);
    }
}
