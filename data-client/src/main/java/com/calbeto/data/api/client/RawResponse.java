package com.calbeto.data.api.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.zip.GZIPInputStream;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethod;

/**
 * A wrapper object which wraps the HTTP method object which contains the server response.
 */
public final class RawResponse {
    private static final String GZIP_ENCODING_METHOD = "gzip";
    private final HttpMethod httpMethod;

    /**
     * Sole constructor.
     * 
     * @param httpMethod
     *            the HTTP method which contains the response
     */
    public RawResponse(HttpMethod httpMethod) {
        if (httpMethod == null) {
            throw new IllegalArgumentException("httpMethod may not be null");
        }

        this.httpMethod = httpMethod;
    }

    /**
     * @return the response body of the server response as a String.
     * 
     * @throws IOException
     *             if there is a problem reading data from this response.
     */
    public String getResponseAsString() throws IOException {
        return getUnencodedResponseAsString();
    }

    /**
     * @return the response body of the server response as an InputStream.
     * 
     * @throws IOException
     *             if there is a problem reading data from this response.
     */
    public InputStream getResponseAsStream() throws IOException {
        // On success the caller owns the stream and must call close when done; on failure the
        // connection is released here.
        try {
            return getUnencodedResponseAsStream();
        } catch (IOException e) {
            close();
            throw e;
        }
    }

    /**
     * Closes the underlying connection to the server. Subsequent calls to methods for accessing the
     * response contents will return undefined results unless they have previously successfully
     * completed.
     */
    public void close() {
        httpMethod.releaseConnection();
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            close();
        } finally {
            super.finalize();
        }
    }

    /**
     * Reads the whole body and then always releases the connection, so the body can be read this
     * way only once. Returns null when there is no body; characters are decoded with the platform
     * default charset.
     */
    private String getUnencodedResponseAsString() throws IOException {
        String response = null;
        Reader in = null;

        try {
            InputStream is = getUnencodedResponseAsStream();

            if (is != null) {
                StringBuilder sb = new StringBuilder(1024);

                in = new BufferedReader(new InputStreamReader(is));
                int ch;
                while ((ch = in.read()) > -1) {
                    sb.append((char) ch);
                }

                response = sb.toString();
            }
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } finally {
                close();
            }
        }

        return response;
    }

    private InputStream getUnencodedResponseAsStream() throws IOException {
        InputStream is = httpMethod.getResponseBodyAsStream();

        // Decompressed only when Content-Encoding equals "gzip" exactly, case included.
        if (is != null && isGzipContent(httpMethod)) {
            is = new GZIPInputStream(is);
        }

        return is;
    }

    private boolean isGzipContent(HttpMethod httpMethod) {
        Header contentEncoding = httpMethod.getResponseHeader("Content-Encoding");
        return contentEncoding != null && GZIP_ENCODING_METHOD.equals(contentEncoding.getValue());
    }
}
