/*
 * Fills in the request headers an HTTP method needs before it is sent: Content-Type when given, a
 * User-Agent naming the object type, Authorization, and an Accept-Encoding header controlled by
 * the stored encoding, which the compression toggle sets to gzip or blank.
 */
package com.calbeto.data.api.client;

import org.apache.commons.httpclient.HttpMethod;

public class RequestHeaderBuilder {
    private static final String GZIP_ENCODING_METHOD = "gzip";

    private String acceptEncoding = GZIP_ENCODING_METHOD;

    public void setRequiredHeaders(HttpMethod httpMethod, String contentType,
            String objectType,
            String version, String authHeader) {
        if (DataServiceURLUtil.isNonBlank(contentType)) {
            httpMethod.setRequestHeader("Content-Type", contentType);
        }

        httpMethod.setRequestHeader("User-Agent",
                String.format("DataServiceClient<%s> 2.1",
                        objectType));

        httpMethod.setRequestHeader("Authorization", authHeader);

        // A blank encoding removes any Accept-Encoding already on the method, so a reused method
        // does not keep asking for gzip.
        if (DataServiceURLUtil.isNonBlank(acceptEncoding)) {
            httpMethod.setRequestHeader("Accept-Encoding", acceptEncoding);
        }
        else {
            httpMethod.removeRequestHeader("Accept-Encoding");
        }
    }

    public String getAcceptEncoding() {
        return acceptEncoding;
    }

    public void setAcceptEncoding(String acceptEncoding) {
        this.acceptEncoding = acceptEncoding;
    }

    public void setCompressionEnabled(boolean acceptCompression) {
        // Disabling stores an empty string, which setRequiredHeaders treats as blank.
        setAcceptEncoding(acceptCompression ? GZIP_ENCODING_METHOD : "");
    }

    /**
     * True only for exactly "gzip"; a value such as "gzip, deflate" set through setAcceptEncoding
     * reads as disabled.
     */
    public boolean isCompressionEnabled() {
        return GZIP_ENCODING_METHOD.equals(acceptEncoding);
    }
}
