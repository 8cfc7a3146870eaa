/*
 * Value holder for one logged client request, stamped with the time it was created.
 */
package com.calbeto.data.api.client.context;

import java.net.URI;
import java.util.Map;

public class ClientRequest {
    private final URI[] accountIds;
    private final String token;
    private final String httpMethod;
    private final Map<String, Object> args;
    /**
     * Captured when the object is built, not passed in, so it records when the request was logged.
     */
    private final long startTime = System.currentTimeMillis();
    /**
     * Arguments are stored as given, and none are checked for null.
     */
    public ClientRequest(final URI[] accountIDs, final String token, final String httpMethod, final Map<String, Object> args) {
        this.accountIds = accountIDs;
        this.token = token;
        this.httpMethod = httpMethod;
        this.args = args;
    }

    public long getStartTime() {
        return startTime;
    }

    public URI[] getAccountIds() {
        return accountIds;
    }

    public String getToken() {
        return token;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public Map<String, Object> getArgs() {
        return args;
    }
}
