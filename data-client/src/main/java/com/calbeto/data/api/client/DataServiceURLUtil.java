/*
 * Builds and joins URL parts for requests made with commons-httpclient, and joins lists into
 * delimited strings. appendQueryString reads the method's current query string and passes it to
 * buildQueryString, which appends URL-encoded name=value pairs after it; the result is written
 * back to the method. urlEncode turns any encoding failure into a ClientException. The class holds
 * no state, and the private constructor blocks instances.
 */
package com.calbeto.data.api.client;

import com.calbeto.data.api.client.exception.ClientException;
import com.calbeto.module.exception.RuntimeServiceException;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HttpMethod;

/**
 * Utility class to deal with the quirks of constructing/parsing URLs
 */
public class DataServiceURLUtil {

    private DataServiceURLUtil() {
    }

    public static void appendQueryString(HttpMethod httpMethod, Map<String, String> queryParams) throws RuntimeServiceException {
        String origQueryString = httpMethod.getQueryString();
        String queryString = buildQueryString(queryParams, origQueryString);
        httpMethod.setQueryString(queryString);
    }

    public static String buildQueryString(Map<String, String> parameters) throws RuntimeServiceException {
        return buildQueryString(parameters, null);
    }

    public static String buildQueryString(Map<String, String> parameters, String queryString) throws RuntimeServiceException {
        StringBuilder builder = new StringBuilder(128);
        if (queryString != null) {
            builder.append(queryString);
        }

        // Pairs follow the map's key order, and a null value emits the bare name with no '='.
        // Example: {"a":"1","b":null} after "x=y" gives "x=y&a=1&b".
        for (String name : parameters.keySet()) {
            // A separator is added only when text already precedes, so a null or empty original
            // string gives no leading '&'.
            if (builder.length() > 0) {
                builder.append('&');
            }
            builder.append(urlEncode(name));

            String value = parameters.get(name);
            if (value != null) {
                builder.append("=").append(urlEncode(value));
            }
        }

        return builder.toString();
    }

    public static String urlCombine(String originalURL, String additionalURL) {
        // An empty suffix returns the original untouched, so no trailing slash is added.
        if (additionalURL.length() == 0) {
            return originalURL;
        }

        StringBuilder builder = new StringBuilder(originalURL);
        if (additionalURL.startsWith("/")) {
            additionalURL = additionalURL.substring(1);
        }

        if (!originalURL.endsWith("/")) {
            builder.append("/");
        }
        builder.append(additionalURL);

        return builder.toString();
    }

    public static String urlEncode(String value) throws RuntimeServiceException {
        try {
            // URLEncoder applies form encoding, so a space becomes '+'.
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            throw new ClientException(e);
        }
    }

    public static <S> String commaDelimit(S[] in) {
        return delimit(in, ",");
    }

    public static String commaDelimit(List in) {
        return delimit(in, ",");
    }

    public static String delimit(Object[] in, String delimiter) {
        return delimit(Arrays.asList(in), delimiter);
    }

    public static String delimit(List in, String delimiter) {
        StringBuffer str = new StringBuffer();
        for (int i = 0; i < in.size(); i++) {
            if (i > 0) {
                str.append(delimiter);
            }

            // Each element must be non-null, because its toString is called directly.
            str.append(in.get(i).toString());
        }

        return str.toString();
    }

    /**
     * If the URI is absolute, return the URI without the baseURL.  If the URI is relative, then simply return it.
     *
     * @param baseURL The DataService base URL
     * @param uri The URI to check and potentially modify
     * @return a relative URL
     */
    public static String convertAbsoluteToRelative(String baseURL, String uri) {
        if (isRelativeURI(uri)) {
            return uri;
        }
        if (!uri.toLowerCase().startsWith(baseURL.toLowerCase())) {
            throw new IllegalArgumentException(String.format("The specified URI '%s' does not match the baseURL '%s'.", uri, baseURL));
        }
        return uri.substring(baseURL.length());
    }

    public static boolean isRelativeURI(String uri) {
        // Any string without "://" counts as relative, including one with a query or fragment.
        return !uri.contains("://");
    }

    public static boolean isNonBlank(String s) {
        return !isBlank(s);
    }

    public static boolean isBlank(String s) {
        // Only null and "" are blank; a string of spaces is not.
        return "".equals(s) || s == null;
    }
}
