/*
 * Builds the name a query takes in a URL. Non-prefixed queries keep their own name; every other
 * query gets "by" plus its name with the first letter upper-cased, so "ownerId" becomes
 * "byOwnerId".
 */
package com.calbeto.data.api.client.query.util;

import com.calbeto.data.api.client.query.NonPrefixedQuery;
import com.calbeto.data.api.client.query.Query;

public final class QueryUtil {

    private QueryUtil() {
    }

    /**
     * A prefixed query needs a non-empty name, because charAt(0) throws on an empty one.
     */
    public static String getNameForUrl(final Query query) {
        return query instanceof NonPrefixedQuery ? query.getName() : new StringBuilder("by")
            .append(Character.toUpperCase(query.getName().charAt(0)))
            .append(query.getName().substring(1)).toString();
    }
}
