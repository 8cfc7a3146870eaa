/*
 * Declares one factory method for each CRUD operation plus HEAD, each turning a request path into
 * an HttpMethod; no signature uses the Entry type parameter.
 */
package com.calbeto.data.api.client;

import com.calbeto.data.api.objects.Entry;

import org.apache.commons.httpclient.HttpMethod;

public interface HttpMethodFactory<T extends Entry> {
    public HttpMethod createCreateMethod(String path);

    public HttpMethod createRetrieveMethod(String path);

    public HttpMethod createUpdateMethod(String path);

    public HttpMethod createDeleteMethod(String path);

    public HttpMethod createHeadMethod(String path);
}
