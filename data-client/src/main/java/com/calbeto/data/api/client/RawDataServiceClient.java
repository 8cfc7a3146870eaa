package com.calbeto.data.api.client;

import com.calbeto.authentication.token.api.AuthorizationHeaderFactory;
import com.calbeto.authentication.token.api.exception.AuthenticationException;
import com.calbeto.authentication.token.api.exception.UserDisabledException;
import com.calbeto.data.api.Range;
import com.calbeto.data.api.Sort;
import com.calbeto.data.api.client.exception.ClientException;
import com.calbeto.data.api.client.listener.ClientRequestEvent;
import com.calbeto.data.api.client.listener.ClientRequestListener;
import com.calbeto.data.api.client.query.Query;
import com.calbeto.data.api.exception.DataServiceExceptionFactory;
import com.calbeto.data.api.exception.UnknownServerException;
import com.calbeto.data.api.marshalling.DefaultMarshallerFactory;
import com.calbeto.data.api.marshalling.ErrorEntry;
import com.calbeto.data.api.marshalling.MarshallerFactory;
import com.calbeto.data.api.marshalling.MarshallingException;
import com.calbeto.data.api.marshalling.PayloadForm;
import com.calbeto.data.api.marshalling.Unmarshaller;
import com.calbeto.module.exception.RuntimeServiceException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.ProxyHost;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.log4j.Logger;

/**
 * This client is a lBite of the dataServiceClient w/o any of the marshalling.
 * 
 * This lets you simply make a call to the data service without any of the oop overhead and simply
 * a raw input stream and response.
 */
public class RawDataServiceClient {
    /**
     * Logs under the DataServiceClient name, so that logger's configuration also governs this
     * class.
     */
    private static final Logger logger = Logger.getLogger(DataServiceClient.class);
    private static final Map<PayloadForm, String> payloadContentType = new HashMap<PayloadForm, String>();
    /**
     * Shared by every instance that does not supply its own client. The multi-threaded connection
     * manager lets those instances issue requests concurrently.
     */
    public static final HttpClient defaultHttpClient = new HttpClient(
            new MultiThreadedHttpConnectionManager());

    static {
        // http.proxyHost and http.proxyPort take precedence over proxyHost and proxyPort.
        String host = System.getProperty("http.proxyHost");
        if (host == null) {
            host = System.getProperty("proxyHost");
        }

        String port = System.getProperty("http.proxyPort");
        if (port == null) {
            port = System.getProperty("proxyPort");
        }

        // A proxy is set only when both host and port are found. A port that is not a number
        // throws NumberFormatException and fails class initialization.
        if (host != null) {
            if (port != null) {
                defaultHttpClient.getHostConfiguration()
                        .setProxy(host, Integer.parseInt(port));
            }
        }

        /* configure the default connection manager pool */
        defaultHttpClient.getHttpConnectionManager()
                .getParams()
                .setDefaultMaxConnectionsPerHost(20);

        // Forms missing from this map give a null content type.
        payloadContentType.put(PayloadForm.ATOM, "application/atom+xml");
        payloadContentType.put(PayloadForm.RSS, "application/rss+xml");
        payloadContentType.put(PayloadForm.JSON, "application/json");
    }

    /**
     * The proxy setters change this client's host configuration. While it is the shared default,
     * that change reaches every instance using it.
     */
    private HttpClient httpClient = defaultHttpClient;
    private String baseURL;
    private Class objectType;
    private String schema;
    private AuthorizationHeaderFactory authorization;
    private HttpMethodFactory httpMethodFactory = new HttpMethodFactoryImpl();
    private RequestHeaderBuilder requestHeaderBuilder = new RequestHeaderBuilder();
    private QueryParameterBuilder queryParameterBuilder = new QueryParameterBuilder();
    private HttpMethodExecutor httpMethodExecutor = new HttpMethodExecutor();
    private String trace;
    private boolean useMethodOverrideOnPost = false;
    private List<ClientRequestListener> requestListeners;
    private MarshallerFactory marshallerFactory = new DefaultMarshallerFactory();
    private PayloadForm errorPayloadForm = PayloadForm.ATOM;
    private Boolean timeout;
    private int proxyPort = -1;

    /**
     * Field initializers have run by now, so setSchema can pass the schema to
     * queryParameterBuilder. A null baseUrl throws NullPointerException.
     */
    protected RawDataServiceClient(String baseUrl, Class objectType, String schema,
            AuthorizationHeaderFactory authorization) {
        setBaseURL(baseUrl);
        setObjectType(objectType);
        setSchema(schema);
        setAuthorization(authorization);
    }

    /**
     * Sent with the create method to the list URL or the request URL. The returned response holds
     * the connection until the caller closes it.
     */
    public RawResponse create(boolean isListRequest, String[] fields, InputStream payload) {

        String requestUrl = isListRequest ? getListURL() : getRequestURL();

        return executeRequest(httpMethodFactory.createCreateMethod(requestUrl),
                buildQueryParameterMap(fields, null), payload);
    }

    /**
     * Replaces the server representation of this object with the provided representation.
     * 
     * @param isListRequest
     *            whether or not to update all elements in a request - this adds "list" to the
     *            url path
     * @param payload
     *            the object to use to update the server record.
     * @throws ObjectNotFoundException
     *             if the object is not retrieved successfully.
     * @throws DataServiceBadRequestException
     *             if the server was unable to understand the data provided.
     * @see com.calbeto.data.api.exception.ObjectNotFoundException
     * @see com.calbeto.data.api.exception.DataServiceBadRequestException
     */
    public void update(boolean isListRequest, InputStream payload) {
        // "list" addresses the list endpoint; "" addresses the request URL itself.
        update(isListRequest ? "list" : "", payload);
    }

    /**
     * Updates an object or list of objects to the remote data store.
     * 
     * @param ids
     *            - an array of URIs
     * @param payload
     *            the object to use to update the server record
     * @throws ObjectNotFoundException
     *             if the object is not found at all.
     * @throws DataServiceBadRequestException
     *             if the server was unable to understand the data provided.
     * @throws ObjectNotFoundException
     *             - if any of the objects are not found.
     * @see com.calbeto.data.api.exception.ObjectNotFoundException
     * @see com.calbeto.data.api.exception.DataServiceBadRequestException
     */
    public void update(URI[] ids, InputStream payload) {
        update(resolveRelativeURL(prepareIDsForURI(ids)), payload);
    }

    /**
     * With method override on, the request goes out as a create method and the real verb travels
     * in the method query parameter. The response is closed here because nothing is returned. When
     * the call throws an IO or service error, executeHttpMethod has already released the
     * connection.
     */
    protected void update(String relativeURL, InputStream payload) {
        String requestUrl = DataServiceURLUtil.urlCombine(getRequestURL(),
                relativeURL);
        Map<String, String> parameters = buildQueryParameterMap();
        RawResponse response = null;

        HttpMethod httpMethod;
        if (useMethodOverrideOnPost) {
            httpMethod = httpMethodFactory.createCreateMethod(requestUrl);
            parameters.put("method", "put");
        }
        else {
            httpMethod = httpMethodFactory.createUpdateMethod(requestUrl);
        }
        try {
            response = executeRequest(httpMethod, parameters, payload);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Determines if the data for a particular URI exists in the repository.
     * 
     * @param id
     *            the URI of the object to check
     * @return whether or not the object exists on the server
     */
    public boolean exists(URI id) {
        // Sent as HEAD. Only a RuntimeServiceException reporting 404 becomes false; every other
        // failure propagates.
        String requestUrl = DataServiceURLUtil.urlCombine(getRequestURL(),
                prepareIDForURI(id));
        RawResponse response = null;
        try {
            response = executeRequest(httpMethodFactory.createHeadMethod(requestUrl),
                    buildQueryParameterMap());
            return true;
        } catch (RuntimeServiceException e) {
            if (e.getResponseCode() == 404) {
                return false;
            }
            throw e;
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Count is requested and entries turned off, so the reply carries the count without the
     * matching objects. The entries flag is added after the builder because the builder takes no
     * such argument.
     */
    public RawResponse countAll(Query[] queries) {
        Map<String, String> parameters = buildQueryParameterMap(null, queries, null, null,
                true);
        parameters.put("entries", String.valueOf(false));
        return get("", parameters);
    }

    public RawResponse get(URI[] ids, String[] fields, Boolean count) {
        // IDs are made relative to the base URL and joined into one path segment, so a single
        // request covers all of them.
        return get(resolveRelativeURL(prepareIDsForURI(ids)), buildQueryParameterMap(fields, count));
    }

    public RawResponse getAll(String[] fields, Query[] queries, Sort[] sort, Range range,
            Boolean count) {
        return get("", buildQueryParameterMap(fields, queries, sort, range, count));
    }

    public RawResponse get(String relativeURL, Map<String, String> retrieveParameters) {
        String requestUrl = DataServiceURLUtil.urlCombine(getRequestURL(),
                relativeURL);

        return executeRequest(httpMethodFactory.createRetrieveMethod(requestUrl),
                retrieveParameters);
    }

    /**
     * Deletes the object from the remote data store.
     * 
     * @param id
     *            the URI of the object to delete
     * @throws ObjectNotFoundException
     *             if the object is not found.
     * @throws DataServiceBadRequestException
     *             if the ID doesn't correspond to a valid object.
     * @see com.calbeto.data.api.exception.ObjectNotFoundException
     * @see com.calbeto.data.api.exception.DataServiceBadRequestException
     */
    public RawResponse delete(URI id) {
        return delete(new URI[] { id });
    }

    /**
     * Deletes the object(s) from the remote data store.
     * 
     * @param ids
     *            the URI(s) of the object(s) to delete
     * @throws ObjectNotFoundException
     *             if any objects are not found.
     * @throws DataServiceBadRequestException
     *             if any ID doesn't correspond to a valid object.
     * @see com.calbeto.data.api.exception.ObjectNotFoundException
     * @see com.calbeto.data.api.exception.DataServiceBadRequestException
     */
    public RawResponse delete(URI[] ids) {
        return delete(resolveRelativeURL(prepareIDsForURI(ids)), buildQueryParameterMap());
    }

    /**
     * Deletes the object(s) from the remote data store.
     * 
     * @param queries
     *            An array of queries to use for deleting objects from the data store.
     */
    public RawResponse delete(Query[] queries) {
        Map<String, String> parameters = buildQueryParameterMap(null, queries, null, null,
                null);
        return delete("", parameters);
    }

    /**
     * Same override scheme as update, with the verb "delete". The response is returned open, so
     * the caller must close it.
     */
    private RawResponse delete(String relativeURL, Map<String, String> parameters) {
        String requestUrl = DataServiceURLUtil.urlCombine(getRequestURL(),
                relativeURL);

        HttpMethod httpMethod;
        if (useMethodOverrideOnPost) {
            httpMethod = httpMethodFactory.createCreateMethod(requestUrl);
            parameters.put("method", "delete");
        }
        else {
            httpMethod = httpMethodFactory.createDeleteMethod(requestUrl);
        }

        return executeRequest(httpMethod, parameters);
    }

    public Map<String, String> buildQueryParameterMap() {
        return buildQueryParameterMap(null, null, null, null, null);
    }

    public Map<String, String> buildQueryParameterMap(String[] fields, Boolean count) {
        return buildQueryParameterMap(fields, null, null, null, count);
    }

    /**
     * The error form is sent lowercased, so ATOM becomes "atom". It stays in step with the
     * unmarshaller in checkResponseForError because both read errorPayloadForm.
     */
    public Map<String, String> buildQueryParameterMap(String[] fields, Query[] queries,
            Sort[] sorts, Range range, Boolean count) {

        return queryParameterBuilder.buildQueryStringMap(fields, queries, sorts, range, errorPayloadForm
                .toString()
                .toLowerCase(), trace, timeout, count);
    }

    /**
     * Only creating the list happens under the lock.
     */
    public void addRequestListener(ClientRequestListener listener) {
        synchronized (this) {
            if (requestListeners == null) {
                requestListeners = new CopyOnWriteArrayList<ClientRequestListener>();
            }
        }

        requestListeners.add(listener);
    }

    /**
     * Nothing to remove if no listener was ever added.
     */
    public void removeRequestListener(ClientRequestListener listener) {
        if (requestListeners == null) {
            return;
        }

        requestListeners.remove(listener);
    }

    /**
     * @return the httpClient
     */
    public HttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * @param httpClient
     *            the httpClient to set
     */
    public void setHttpClient(HttpClient httpClient) {
        // Null restores the shared default client instead of leaving the field empty.
        if (httpClient != null) {
            this.httpClient = httpClient;
        }
        else {
            this.httpClient = defaultHttpClient;
        }
    }

    /**
     * @return the proxyHost
     */
    public String getProxyHost() {
        HostConfiguration hostconfig = httpClient.getHostConfiguration();
        return hostconfig.getProxyHost();
    }

    /**
     * @param proxyHost
     *            the proxyHost to set
     */
    public void setProxyHost(String proxyHost) {
        // Keeps the current proxy port, or without a proxy the port last set; a null host clears
        // the proxy.
        HostConfiguration hostconfig = httpClient.getHostConfiguration();
        hostconfig.setProxyHost(proxyHost == null ? null : new ProxyHost(proxyHost,
                hostconfig.getProxyHost() == null ? this.proxyPort : hostconfig.getProxyPort()));
    }

    /**
     * @return the proxyPort
     */
    public int getProxyPort() {
        HostConfiguration hostconfig = httpClient.getHostConfiguration();
        return hostconfig.getProxyPort();
    }

    /**
     * @param proxyPort
     *            the proxyPort to set
     */
    public void setProxyPort(int proxyPort) {
        // Keeps the current proxy host; without one the port is kept for setProxyHost.
        HostConfiguration hostconfig = httpClient.getHostConfiguration();
        this.proxyPort = proxyPort;
        if (hostconfig.getProxyHost() != null) {
            hostconfig.setProxy(hostconfig.getProxyHost(), proxyPort);
        }
    }

    /**
     * @return the baseURL
     */
    public String getBaseURL() {
        return baseURL;
    }

    /**
     * @param baseURL
     *            the baseURL to set
     */
    public void setBaseURL(String baseURL) {
        if (!baseURL.endsWith("/")) {
            baseURL += "/";
        }
        this.baseURL = baseURL;
    }

    /**
     * @param objectType
     *            the objectType to set
     */
    public void setObjectType(Class objectType) {
        this.objectType = objectType;
    }

    /**
     * @return the schema
     */
    public String getSchema() {
        return schema;
    }

    /**
     * @param schema
     *            the schema to set
     */
    public void setSchema(String schema) {
        // Kept in step with the builder. setQueryParameterBuilder copies the schema the other way,
        // so either call order leaves the builder holding it.
        this.schema = schema;
        if (queryParameterBuilder != null) {
            queryParameterBuilder.setSchema(schema);
        }
    }

    /**
     * @return the authorization
     */
    public AuthorizationHeaderFactory getAuthorization() {
        return authorization;
    }

    /**
     * @param authorization
     *            the authorization to set
     */
    public void setAuthorization(AuthorizationHeaderFactory authorization) {
        this.authorization = authorization;
    }

    /**
     * @return the trace
     */
    public String getTrace() {
        return trace;
    }

    /**
     * @param trace
     *            the trace to set
     */
    public void setTrace(String trace) {
        this.trace = trace;
    }

    /**
     * @return the useMethodOverrideOnPost
     */
    public boolean isUseMethodOverrideOnPost() {
        return useMethodOverrideOnPost;
    }

    /**
     * @param useMethodOverrideOnPost
     *            the useMethodOverrideOnPost to set
     */
    public void setUseMethodOverrideOnPost(boolean useMethodOverrideOnPost) {
        this.useMethodOverrideOnPost = useMethodOverrideOnPost;
    }

    /**
     * @return the acceptCompression
     */
    public boolean isAcceptCompression() {
        return requestHeaderBuilder.isCompressionEnabled();
    }

    /**
     * @param acceptCompression
     *            the acceptCompression to set
     */
    public void setAcceptCompression(boolean acceptCompression) {
        requestHeaderBuilder.setCompressionEnabled(acceptCompression);
    }

    /**
     * @return the httpMethodFactory
     */
    protected HttpMethodFactory getHttpMethodFactory() {
        return httpMethodFactory;
    }

    /**
     * @param httpMethodFactory
     *            the httpMethodFactory to set
     */
    protected void setHttpMethodFactory(HttpMethodFactory httpMethodFactory) {
        this.httpMethodFactory = httpMethodFactory;
    }

    /**
     * @return the queryParameterBuilder
     */
    protected QueryParameterBuilder getQueryParameterBuilder() {
        return queryParameterBuilder;
    }

    /**
     * @param queryParameterBuilder
     *            the queryParameterBuilder to set
     */
    protected void setQueryParameterBuilder(QueryParameterBuilder queryParameterBuilder) {
        this.queryParameterBuilder = queryParameterBuilder;
        if (schema != null) {
            this.queryParameterBuilder.setSchema(schema);
        }
    }

    /**
     * @return the requestHeaderBuilder
     */
    protected RequestHeaderBuilder getRequestHeaderBuilder() {
        return requestHeaderBuilder;
    }

    /**
     * @param requestHeaderBuilder
     *            the requestHeaderBuilder to set
     */
    protected void setRequestHeaderBuilder(RequestHeaderBuilder requestHeaderBuilder) {
        this.requestHeaderBuilder = requestHeaderBuilder;
    }

    /**
     * @return the httpMethodExecutor
     */
    protected HttpMethodExecutor getHttpMethodExecutor() {
        return httpMethodExecutor;
    }

    /**
     * @param httpMethodExecutor
     *            the httpMethodExecutor to set
     */
    protected void setHttpMethodExecutor(HttpMethodExecutor httpMethodExecutor) {
        this.httpMethodExecutor = httpMethodExecutor;
    }

    /**
     * helper method to perform the workflow of building and executing request for a particular
     * method.
     */
    private RawResponse executeRequest(HttpMethod method, Map<String, String> parameters) {
        return executeRequest(method, parameters, null);
    }

    /**
     * Headers and query string are set before the payload and the call. The response is wrapped
     * only after checkResponseForError has passed.
     */
    private RawResponse executeRequest(HttpMethod method, Map<String, String> parameters,
            InputStream payload) {
        setRequestParameters(method, parameters);
        setRequestPayload(method, payload);
        executeHttpMethod(method);
        return new RawResponse(method);
    }

    private void setRequestParameters(HttpMethod httpMethod, Map<String, String> parameters) {
        try {
            // objectType and authorization must be set before any request. Authentication failures
            // surface as the unchecked module AuthenticationException. The simple class name goes
            // into User-Agent, and the schema is passed as the version.
            requestHeaderBuilder.setRequiredHeaders(httpMethod,
                    payloadContentType.get(errorPayloadForm), objectType.getSimpleName(),
                    schema,
                    authorization.getAuthorizationHeader());
        } catch (AuthenticationException e) {
            throw new com.calbeto.module.exception.AuthenticationException(e.getMessage(), e);
        } catch (UserDisabledException e) {
            throw new com.calbeto.module.exception.AuthenticationException(e.getMessage(), e);
        }
        httpMethod.setQueryString(DataServiceURLUtil.buildQueryString(parameters));
    }

    private void setRequestPayload(HttpMethod method, InputStream payload) {
        if (payload == null) {
            return;
        }

        // The cast needs a method that carries a body; only create and update pass a payload.
        RequestEntity requestEntity = new InputStreamRequestEntity(payload);
        ((EntityEnclosingMethod) method).setRequestEntity(requestEntity);
    }

    /**
     * Duration covers the call and the error check, including reading an error body. Listeners
     * hear of every call, with isError set whenever success was not reached.
     */
    protected void executeHttpMethod(HttpMethod httpMethod) {
        long startTime = System.currentTimeMillis();
        boolean succeeded = false;
        try {
            if (logger.isInfoEnabled())
                logger.info(String.format("Calling %s %s",
                        httpMethod.getName(),
                        httpMethod.getURI()));
            httpMethodExecutor.executeMethod(httpClient, httpMethod);
            if (logger.isInfoEnabled())
                logger.info(String.format("Response code: %d",
                        httpMethod.getStatusCode()));
            /* error codes will be associated with an error response */
            checkResponseForError(httpMethod);
            succeeded = true;
        } catch (IOException e) {
            // A failed call never yields a RawResponse for the caller to close, so the connection
            // is released here.
            httpMethod.releaseConnection();
            throw new ClientException(e);
        } catch (RuntimeServiceException e) {
            httpMethod.releaseConnection();
            throw e;
        } finally {
            long duration = System.currentTimeMillis() - startTime;
            notifyListeners(httpMethod, duration, !succeeded);
        }
    }

    /**
     * Account IDs and the token are fetched only when a listener is registered. An account ID that
     * is not a valid URI makes URI.create throw IllegalArgumentException.
     */
    private void notifyListeners(HttpMethod request, long duration, boolean isError) {
        if (requestListeners == null || requestListeners.isEmpty()) {
            return;
        }

        ClientRequestEvent event;
        try {
            URI[] accountUris = null;
            String[] accountIds = authorization.getAccountIds();
            if (accountIds != null) {
                accountUris = new URI[accountIds.length];
                for (int i = 0; i < accountIds.length; i++) {
                    accountUris[i] = URI.create(accountIds[i]);
                }
            }
            event = new ClientRequestEvent(accountUris, authorization.getToken(),
                    request.getName(),
                    request.getQueryString(), duration, isError);
        } catch (AuthenticationException e) {
            throw new com.calbeto.module.exception.AuthenticationException(e.getMessage(), e);
        } catch (UserDisabledException e) {
            throw new com.calbeto.module.exception.AuthenticationException(e.getMessage(), e);
        }
        // Iterating over a copy lets a listener add or remove listeners during the callback.
        List<ClientRequestListener> listeners = new ArrayList<ClientRequestListener>(
                requestListeners);
        for (ClientRequestListener listener : listeners) {
            listener.logRequest(event);
        }
    }

    private String resolveRelativeURL(String... ids) {
        return DataServiceURLUtil.commaDelimit(ids);
    }

    /**
     * Maps an ID to a path relative to the base URL; relative URIs pass through as given. The
     * prefix check ignores case and treats a leading https as http on both sides.
     */
    private String convertAbsoluteToRelative(URI uri) {
        if (!uri.isAbsolute()) {
            return uri.toString();
        }

        String baseUrl = getBaseURL().toLowerCase();
        if (baseUrl.startsWith("https")) {
            baseUrl = baseUrl.replaceFirst("https", "http");
        }

        String uriString = uri.toString().toLowerCase();
        // The relative part starts after the ID's own prefix, one longer when the ID uses https.
        int prefixLength = baseUrl.length();
        if (uriString.startsWith("https")) {
            uriString = uriString.replaceFirst("https", "http");
            prefixLength++;
        }

        /* the ID must start with the base url */
        if (!uriString.startsWith(baseUrl)) {
            throw new ClientException("This client has been configured to work with "
                    + getBaseURL()
                    + ", and one or more IDs did not match this URL.");
        }

        return uri.toString().substring(prefixLength);
    }

    /**
     * A null or empty array is rejected; each ID is checked and converted in order.
     */
    protected String[] prepareIDsForURI(URI[] ids) {
        if (ids == null || ids.length == 0) {
            throw new ClientException("At least one ID must be provided");
        }

        List<String> preparedIDs = new ArrayList<String>();
        for (URI uri : ids) {
            preparedIDs.add(prepareIDForURI(uri));
        }

        return preparedIDs.toArray(new String[preparedIDs.size()]);
    }

    protected String prepareIDForURI(URI id) {
        if (id == null || "".equals(id.toString())) {
            throw new ClientException("The ID may not be empty or null");
        }

        return convertAbsoluteToRelative(id);
    }

    /**
     * Every status of 400 or more ends in an exception. That is a server exception built from the
     * parsed error entry, a ClientException carrying the raw body when it cannot be parsed, or
     * UnknownServerException when the body is empty. Reading the body through RawResponse releases
     * the connection.
     */
    private void checkResponseForError(HttpMethod httpMethod) {
        /* an exception is thrown if there is an error */
        try {
            if (httpMethod.getStatusCode() >= 400) {
                RawResponse response = new RawResponse(httpMethod);
                String responseMessage = response.getResponseAsString();
                if (responseMessage != null && responseMessage.length() > 0) {
                    try {
                        // The body is decoded and re-encoded with the platform default charset
                        // before parsing.
                        InputStream input = new ByteArrayInputStream(responseMessage.getBytes());
                        ErrorEntry errorEntry = getErrorUnmarshaller().unmarshalEntry(input,
                                ErrorEntry.class, null);
                        throw DataServiceExceptionFactory
                                .createServerException(errorEntry, httpMethod.getStatusCode());
                    } catch (MarshallingException e) {
                        throw new ClientException(responseMessage, e);
                    }
                }
                throw new UnknownServerException(httpMethod.getStatusCode());
            }
        } catch (IOException e) {
            throw new ClientException(e);
        }
    }

    private Unmarshaller getErrorUnmarshaller() {
        return marshallerFactory.getUnmarshaller(errorPayloadForm);
    }

    /* *******************************************************************************************
     * These methods can be overridden by subclasses to serve requests from a different URL path.
     */
    public String getRequestURL() {
        return getBaseURL();
    }

    public String getListURL() {
        return DataServiceURLUtil.urlCombine(getRequestURL(), "list");
    }

    /**
     * This one setting drives the Content-Type header, the error form query parameter and the
     * error unmarshaller. A null form throws NullPointerException when the parameter map is built.
     */
    public void setErrorPayloadForm(PayloadForm payloadForm) {
        this.errorPayloadForm = payloadForm;
    }

    /**
     * Null is passed through to the query builder as is.
     */
    public void setTimeout(Boolean timeout) {
        this.timeout = timeout;
    }

}
