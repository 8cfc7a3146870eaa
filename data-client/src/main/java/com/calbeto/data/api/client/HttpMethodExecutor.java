/*
 * Runs an HttpMethod on the given HttpClient and drops the status code that executeMethod returns,
 * so callers read the outcome from the method itself.
 */
package com.calbeto.data.api.client;

import com.calbeto.module.exception.RuntimeServiceException;

import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;

public class HttpMethodExecutor {
    public void executeMethod(HttpClient httpClient, HttpMethod httpMethod) throws IOException, RuntimeServiceException {
        httpClient.executeMethod(httpMethod);
    }
}
