/*
 * Maps each operation to its HTTP verb: create to POST, retrieve to GET, update to PUT, delete to
 * DELETE, and head to HEAD. Every call returns a new commons-httpclient method object for the
 * given path. The class implements the raw interface, so it binds no Entry type and one instance
 * can serve any entry class.
 */
package com.calbeto.data.api.client;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;

public class HttpMethodFactoryImpl implements HttpMethodFactory {

    @Override
    public HttpMethod createCreateMethod(String path) {
        return new PostMethod(path);
    }

    @Override
    public HttpMethod createRetrieveMethod(String path) {
        return new GetMethod(path);
    }

    @Override
    public HttpMethod createUpdateMethod(String path) {
        return new PutMethod(path);
    }

    @Override
    public HttpMethod createDeleteMethod(String path) {
        return new DeleteMethod(path);
    }

    @Override
    public HttpMethod createHeadMethod(String path) {
        return new HeadMethod(path);
    }
}
