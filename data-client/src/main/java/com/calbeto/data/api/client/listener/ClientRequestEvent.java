/*
 * Immutable record of one client request: account ids, token, method, arguments, duration and
 * whether it failed, handed to ClientRequestListener.logRequest. Arguments come either as a map or
 * as a raw query string, which parseArgs splits into name/value pairs.
 */
package com.calbeto.data.api.client.listener;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Describes a request made by a client, passed to {@link ClientRequestListener}s.
 */
public class ClientRequestEvent {
    private final URI[] accountIds;
    private final String token;
    private final String method;
    private final Map<String, Object> args;
    private final long duration;
    private final boolean failed;

    public ClientRequestEvent(URI[] accountIds, String token, String method, String queryString, long duration, boolean failed) {
        // Parses the query string first, then stores the result through the map constructor.
        this(accountIds, token, method, parseArgs(queryString), duration, failed);
    }

    /**
     * A null map becomes an empty map, so getArgs never returns null. A non-null map is wrapped,
     * not copied, so later changes by the caller still show through.
     */
    public ClientRequestEvent(URI[] accountIds, String token, String method, Map<String,Object> args, long duration, boolean failed) {
        this.accountIds = accountIds;
        this.token = token;
        this.method = method;
        // wrap the map to prevent modification through this event
        this.args = args == null ? Collections.<String, Object>emptyMap() : Collections.unmodifiableMap(args);
        this.duration = duration;
        this.failed = failed;
    }

    public URI[] getAccountIds() {
        return accountIds;
    }

    public String getToken() {
        return token;
    }

    public String getMethod() {
        return method;
    }

    public Map<String, Object> getArgs() {
        return args;
    }

    public long getDuration() {
        return duration;
    }

    public boolean isFailed() {
        return failed;
    }

    /**
     * Builds a mutable map from an &-separated string and returns an empty map for null or blank
     * input. No decoding is applied.
     */
    private static Map<String, Object> parseArgs(String queryString) {
        Map<String, Object> args = new HashMap<String, Object>();
        if (queryString == null) return args;
        queryString = queryString.trim();
        if (queryString.length() > 0) {
            String[] params = queryString.trim().split("\\&");
            for (String param : params) {
                String name = param.trim();
                String value = null;
                int valueIndex = param.indexOf("=");
                // Splits at the first '=' only, so "a=b=c" gives name "a" and value "b=c". A
                // parameter without '=' is kept with a null value.
                if (valueIndex != - 1) {
                    name = param.substring(0, valueIndex).trim();
                    value = param.substring(valueIndex + 1).trim();
                }
                // Drops parameters whose name is blank, such as " =x". A repeated name keeps its
                // last value.
                if (name.length()>0) {
                    args.put(name, value);
                }
            }
        }
        return args;
    }
}
