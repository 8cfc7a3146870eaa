// Stand-in for the remote data service, which can't be had here.
package com.calbeto.data.stub.server;

import com.calbeto.data.api.exception.ObjectNotFoundException;
import com.calbeto.data.api.marshalling.CustomFieldContext;
import com.calbeto.data.api.marshalling.DefaultMarshallerFactory;
import com.calbeto.data.api.marshalling.ErrorEntry;
import com.calbeto.data.api.marshalling.MarshallerFactory;
import com.calbeto.data.api.marshalling.MarshallingContext;
import com.calbeto.data.api.marshalling.MarshallingException;
import com.calbeto.data.api.marshalling.PayloadForm;
import com.calbeto.data.api.marshalling.SchemaVersion;
import com.calbeto.data.api.marshalling.extension.ExtensionDefinitionException;
import com.calbeto.data.api.marshalling.extension.ExtensionGroup;
import com.calbeto.data.api.marshalling.extension.ExtensionProfile;
import com.calbeto.data.api.marshalling.extension.ExtensionProfileManager;
import com.calbeto.data.api.marshalling.notification.NotificationUnmarshaller;
import com.calbeto.data.api.marshalling.type.MarshalTypes;
import com.calbeto.data.api.objects.DataObject;
import com.calbeto.data.api.objects.Feed;
import com.calbeto.data.api.objects.FieldInfo;
import com.calbeto.data.field.api.data.objects.Field;
import com.calbeto.data.notification.api.objects.ModificationMethod;
import com.calbeto.module.exception.AuthenticationException;
import com.calbeto.module.exception.BadParameterException;
import com.calbeto.module.exception.NotImplementedException;
import com.calbeto.module.exception.RuntimeServiceException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

/**
 * An HTTP stand-in for the remote data service, on a loopback port. It keeps the objects of each
 * endpoint in memory (data/&lt;Type&gt;/, data/&lt;Type&gt;/Field/ and data/Field/), reads and
 * writes the bodies with the project's marshallers in the form the client asks for (form=json,
 * atom or rss), answers the requests that DataServiceClient and FieldClient send, and records a
 * notification for each change, served at notify/ for NotificationClient.
 * <p>
 * The caller is known by the token of its "Authorization: Bearer &lt;token&gt;" header, which must
 * have been given an account with {@link #addAccount}; that account owns the objects it creates.
 * <p>
 * Start it with {@link #main}: the port is the first argument or the system property
 * data.server.port (default 8080; 0 takes any free port), and the accounts are the system property
 * data.server.accounts, as token=accountUri pairs joined by commas.
 */
public class DataServer {
    private static final Logger logger = Logger.getLogger(DataServer.class);

    public static final String PORT_PROPERTY = "data.server.port";
    public static final String ACCOUNTS_PROPERTY = "data.server.accounts";

    private static final Map<PayloadForm, String> contentTypes = new HashMap<PayloadForm, String>();

    static {
        contentTypes.put(PayloadForm.ATOM, "application/atom+xml");
        contentTypes.put(PayloadForm.RSS, "application/rss+xml");
        contentTypes.put(PayloadForm.JSON, "application/json");
    }

    private final MarshallerFactory marshallerFactory = new DefaultMarshallerFactory();
    private final Map<String, Endpoint> endpoints = new HashMap<String, Endpoint>();
    private final Map<String, URI> accounts = new ConcurrentHashMap<String, URI>();
    private final NotificationLog notifications = new NotificationLog();
    private final int port;
    private HttpServer httpServer;
    private ExecutorService executor;

    /**
     * @param port the loopback port to listen on; 0 takes any free port.
     */
    public DataServer(int port) {
        this.port = port;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger(PORT_PROPERTY, 8080);
        DataServer server = new DataServer(port);
        String accounts = System.getProperty(ACCOUNTS_PROPERTY, "demo=urn:calbeto:account:demo");
        for (String pair : accounts.split(",")) {
            int equals = pair.indexOf('=');
            server.addAccount(pair.substring(0, equals).trim(), pair.substring(equals + 1).trim());
        }
        server.start();
        System.out.println("Data service stand-in listening at " + server.getBaseUrl());
    }

    /**
     * Lets requests bearing this token in, as the given account.
     */
    public void addAccount(String token, String accountId) {
        accounts.put(token, URI.create(accountId));
    }

    public synchronized void start() throws IOException {
        httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Notify requests block, so each exchange gets a thread of its own.
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "data-server");
            thread.setDaemon(true);
            return thread;
        });
        httpServer.setExecutor(executor);
        httpServer.createContext("/data/", this::handleData);
        httpServer.createContext("/notify/", this::handleNotify);
        httpServer.start();
        logger.info("Listening at " + getBaseUrl());
    }

    public synchronized void stop() {
        notifications.close();
        if (httpServer != null) {
            httpServer.stop(0);
            executor.shutdownNow();
            httpServer = null;
        }
    }

    public int getPort() {
        return httpServer.getAddress().getPort();
    }

    /**
     * The base URL that clients are given, ending in "/".
     */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    // ---------------------------------------------------------------------------------------------
    // data/

    private void handleData(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange);
        try {
            request.parse();
            String method = exchange.getRequestMethod();
            String override = request.params.get("method");
            if ("POST".equals(method) && override != null) {
                method = override.toUpperCase(Locale.ROOT);
            }
            logger.debug(method + " " + exchange.getRequestURI());
            dispatch(request, method);
        } catch (Throwable e) {
            sendError(request, e);
        } finally {
            exchange.close();
        }
    }

    private void dispatch(Request request, String method) throws IOException {
        String rest = request.rest;
        if ("list".equals(rest) && "POST".equals(method)) {
            create(request, readFeed(request), true);
        } else if ("list".equals(rest) && "PUT".equals(method)) {
            update(request, readFeed(request), null);
        } else if ("owned".equals(rest) && "GET".equals(method)) {
            List<DataObject> owned = new ArrayList<DataObject>();
            synchronized (this) {
                for (DataObject object : request.endpoint.objects.values()) {
                    if (request.caller.equals(object.getOwnerId())) {
                        owned.add(object);
                    }
                }
            }
            sendList(request, owned, true);
        } else if ("list".equals(rest) || "owned".equals(rest)) {
            throw new NotImplementedException(method + " is not supported on " + rest);
        } else if (rest.isEmpty() && "GET".equals(method)) {
            sendList(request, request.endpoint.objects.values(), true);
        } else if (rest.isEmpty() && "POST".equals(method)) {
            create(request, Collections.singletonList(readEntry(request)), false);
        } else if (rest.isEmpty() && "PUT".equals(method)) {
            update(request, Collections.singletonList(readEntry(request)), null);
        } else if (rest.isEmpty() && "DELETE".equals(method)) {
            if (!request.query.hasCriteria()) {
                throw new BadParameterException("Deleting by query needs at least one query.");
            }
            List<DataObject> matches = new ArrayList<DataObject>();
            synchronized (this) {
                for (DataObject object : request.endpoint.objects.values()) {
                    if (request.query.matches(object)) {
                        matches.add(object);
                    }
                }
                delete(request, matches);
            }
            send(request, 200, deleted(matches));
        } else if ("GET".equals(method)) {
            List<DataObject> found = new ArrayList<DataObject>();
            synchronized (this) {
                for (String id : request.ids()) {
                    DataObject object = request.endpoint.objects.get(id);
                    if (object != null) {
                        found.add(object);
                    }
                }
            }
            // One id asks for that object, answered alone, except in RSS, where all is a feed.
            boolean single = request.ids().length == 1 && !request.params.containsKey("count");
            if (single && found.isEmpty()) {
                throw notFound(request, rest);
            }
            sendList(request, found, !single || request.form == PayloadForm.RSS);
        } else if ("HEAD".equals(method)) {
            synchronized (this) {
                for (String id : request.ids()) {
                    if (!request.endpoint.objects.containsKey(id)) {
                        throw notFound(request, id);
                    }
                }
            }
            send(request, 200, null);
        } else if ("PUT".equals(method)) {
            update(request, Collections.singletonList(readEntry(request)), request.ids());
        } else if ("DELETE".equals(method)) {
            List<DataObject> doomed = new ArrayList<DataObject>();
            synchronized (this) {
                for (String id : request.ids()) {
                    DataObject object = request.endpoint.objects.get(id);
                    if (object == null) {
                        throw notFound(request, id);
                    }
                    doomed.add(object);
                }
                delete(request, doomed);
            }
            send(request, 200, deleted(doomed));
        } else {
            throw new NotImplementedException(method + " is not supported");
        }
    }

    /**
     * Stores new objects under new ids and answers them, trimmed to the requested fields, as a
     * feed or, for a single POST, as an entry.
     */
    private void create(Request request, List<DataObject> objects, boolean list) throws IOException {
        Endpoint endpoint = request.endpoint;
        List<DataObject> created = new ArrayList<DataObject>();
        synchronized (this) {
            for (DataObject object : objects) {
                if (object.getId() != null) {
                    throw new BadParameterException("A new object may not have an id: " + object.getId());
                }
            }
            Date now = new Date();
            for (DataObject object : objects) {
                String id = Long.toString(endpoint.nextId++);
                object.setId(URI.create(id));
                object.setAdded(now);
                object.setUpdated(now);
                object.setVersion(1L);
                object.setAddedByUserId(request.caller);
                object.setUpdatedByUserId(request.caller);
                if (object.getOwnerId() == null) {
                    object.setOwnerId(request.caller);
                }
                endpoint.objects.put(id, object);
                notifications.add(ModificationMethod.post, endpoint.type, ObjectQuery.copy(object, null), null);
                created.add(request.render(object));
            }
        }
        if (list || request.form == PayloadForm.RSS) {
            Feed<DataObject> feed = new Feed<DataObject>();
            feed.setEntries(created);
            send(request, 201, feed);
        } else {
            send(request, 201, created.get(0));
        }
    }

    /**
     * Merges the supplied values into the stored objects: those named by the entries' ids, or,
     * with ids, each of those with the one entry.
     */
    private void update(Request request, List<DataObject> objects, String[] ids) throws IOException {
        Endpoint endpoint = request.endpoint;
        synchronized (this) {
            List<DataObject> targets = new ArrayList<DataObject>();
            List<DataObject> sources = new ArrayList<DataObject>();
            if (ids != null) {
                for (String id : ids) {
                    targets.add(endpoint.objects.get(id));
                    sources.add(objects.get(0));
                }
            } else {
                for (DataObject object : objects) {
                    if (object.getId() == null) {
                        throw new BadParameterException("An object to update needs its id.");
                    }
                    targets.add(endpoint.objects.get(request.relativeId(object.getId())));
                    sources.add(object);
                }
            }
            for (int i = 0; i < targets.size(); i++) {
                if (targets.get(i) == null) {
                    throw notFound(request, ids != null ? ids[i] : sources.get(i).getId().toString());
                }
            }
            Date now = new Date();
            for (int i = 0; i < targets.size(); i++) {
                DataObject target = targets.get(i);
                DataObject old = ObjectQuery.copy(target, null);
                ObjectQuery.merge(sources.get(i), target);
                target.setVersion(target.getVersion() == null ? 1L : target.getVersion() + 1);
                target.setUpdated(now);
                target.setUpdatedByUserId(request.caller);
                notifications.add(ModificationMethod.put, endpoint.type, ObjectQuery.copy(target, null), old);
            }
        }
        send(request, 200, null);
    }

    /**
     * Called holding the lock, after every object was found.
     */
    private void delete(Request request, List<DataObject> objects) {
        for (DataObject object : objects) {
            request.endpoint.objects.remove(object.getId().toString());
            notifications.add(ModificationMethod.delete, request.endpoint.type, object, null);
        }
    }

    /**
     * The answer to a delete: the number deleted, as a feed's total.
     */
    private static Feed<DataObject> deleted(List<DataObject> objects) {
        Feed<DataObject> feed = new Feed<DataObject>();
        feed.setTotalResults((long) objects.size());
        return feed;
    }

    /**
     * Applies the query, sort, range, count, entries and fields parameters to the candidates. A
     * request for one object answers it alone.
     */
    private void sendList(Request request, Collection<DataObject> candidates, boolean list) throws IOException {
        ObjectQuery query = request.query;
        List<DataObject> page;
        int total;
        synchronized (this) {
            List<DataObject> matches = new ArrayList<DataObject>();
            for (DataObject object : candidates) {
                if (query.matches(object)) {
                    matches.add(object);
                }
            }
            query.sort(matches);
            total = matches.size();
            page = new ArrayList<DataObject>();
            for (DataObject object : query.range(matches)) {
                page.add(request.render(object));
            }
        }
        if (!list) {
            if (page.isEmpty()) {
                throw notFound(request, request.rest);
            }
            send(request, 200, page.get(0));
            return;
        }
        Feed<DataObject> feed = new Feed<DataObject>();
        if ("true".equals(request.params.get("count"))) {
            feed.setTotalResults((long) total);
            feed.setStartIndex((long) query.getStartIndex());
            feed.setPageSize((long) page.size());
            feed.setEntryCount((long) page.size());
        }
        if (!"false".equals(request.params.get("entries"))) {
            feed.setEntries(page);
        }
        send(request, 200, feed);
    }

    private ObjectNotFoundException notFound(Request request, String id) {
        return new ObjectNotFoundException("No " + request.endpoint.type + " with id " + id);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private List<DataObject> readFeed(Request request) {
        try {
            Feed feed = marshallerFactory.getUnmarshaller(request.form).unmarshalFeed(
                    request.exchange.getRequestBody(), Feed.class, request.endpoint.entryClass, request.version);
            List<DataObject> entries = feed.getEntries();
            return entries == null ? new ArrayList<DataObject>() : new ArrayList<DataObject>(entries);
        } catch (MarshallingException | RuntimeException e) {
            throw new BadParameterException("Unable to read the request body: " + e.getMessage(), e);
        }
    }

    private DataObject readEntry(Request request) {
        try {
            return marshallerFactory.getUnmarshaller(request.form).unmarshalEntry(
                    request.exchange.getRequestBody(), request.endpoint.entryClass, request.version);
        } catch (MarshallingException | RuntimeException e) {
            throw new BadParameterException("Unable to read the request body: " + e.getMessage(), e);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // notify/

    private void handleNotify(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange);
        try {
            request.params = parseQuery(exchange.getRequestURI().getRawQuery());
            request.caller();
            String since = request.params.get("since");
            String size = request.params.get("size");
            List<NotificationLog.Record> records;
            try {
                records = notifications.read(since == null ? null : Long.valueOf(since),
                        NotificationLog.parseFilters(request.params.get("filter")),
                        size == null ? 1000 : Integer.parseInt(size),
                        "true".equals(request.params.get("block")));
            } catch (NumberFormatException e) {
                throw new BadParameterException("Bad number: " + e.getMessage());
            }
            boolean withEntries = "true".equals(request.params.get("fields"));

            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.write('[');
            for (NotificationLog.Record record : records) {
                if (body.size() > 1) {
                    body.write(',');
                }
                body.write(("{\"id\":" + record.id).getBytes(StandardCharsets.UTF_8));
                if (record.method != null) {
                    String type = record.type.replace("\\", "\\\\").replace("\"", "\\\"");
                    body.write((",\"method\":\"" + record.method.name() + "\",\"type\":\"" + type + "\"")
                            .getBytes(StandardCharsets.UTF_8));
                    if (withEntries) {
                        writeNotificationEntry(request, record, "entry", record.entry, body);
                        writeNotificationEntry(request, record, "oldEntry", record.oldEntry, body);
                    }
                }
                body.write('}');
            }
            body.write(']');
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.size());
            exchange.getResponseBody().write(body.toByteArray());
        } catch (Throwable e) {
            sendError(request, e);
        } finally {
            exchange.close();
        }
    }

    private void writeNotificationEntry(Request request, NotificationLog.Record record, String name, DataObject entry,
            OutputStream out) throws IOException, MarshallingException {
        if (entry == null) {
            return;
        }
        DataObject copy = ObjectQuery.copy(entry, null);
        copy.setId(URI.create(request.baseUrl() + "data/" + record.type + "/" + entry.getId()));
        out.write((",\"" + name + "\":").getBytes(StandardCharsets.UTF_8));
        marshallerFactory.getMarshaller(PayloadForm.JSON).marshal(copy, out,
                new MarshallingContext(highestVersion(copy.getClass()), true, false, fieldContext(copy)));
    }

    // ---------------------------------------------------------------------------------------------
    // Responses

    /**
     * Writes an entry, a feed or, for null, no body at all.
     */
    private void send(Request request, int status, Object body) throws IOException {
        HttpExchange exchange = request.exchange;
        if (body == null || "HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            boolean marshalTypes = MarshalTypes.variable.name().equals(request.params.get("types"));
            boolean validFeed = !"false".equals(request.params.get("validFeed"));
            marshallerFactory.getMarshaller(request.form).marshal(body, buffer,
                    new MarshallingContext(request.version, marshalTypes, validFeed, fieldContext(body)));
        } catch (MarshallingException e) {
            throw new RuntimeServiceException("Unable to write the response: " + e.getMessage(), e, 500);
        }
        exchange.getResponseHeaders().set("Content-Type", contentTypes.get(request.form));
        exchange.sendResponseHeaders(status, buffer.size());
        exchange.getResponseBody().write(buffer.toByteArray());
    }

    /**
     * The status is the exception's response code (500 for other exceptions); the body is the
     * project's ErrorEntry in the request's form.
     */
    private void sendError(Request request, Throwable e) throws IOException {
        int status = e instanceof RuntimeServiceException ? ((RuntimeServiceException) e).getResponseCode() : 500;
        if (status < 400) {
            status = 500;
        }
        if (status >= 500) {
            logger.error("Request failed: " + request.exchange.getRequestURI(), e);
        } else if (logger.isDebugEnabled()) {
            logger.debug("Request refused with " + status + ": " + e.getMessage());
        }
        HttpExchange exchange = request.exchange;
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        ErrorEntry error = new ErrorEntry(e, status, null);
        error.setIsException(true);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        String contentType = contentTypes.get(request.form);
        try {
            marshallerFactory.getMarshaller(request.form).marshal(error, buffer,
                    new MarshallingContext(highestVersion(ErrorEntry.class), false, false));
        } catch (Throwable marshallingError) {
            logger.error("Unable to write the error entry", marshallingError);
            buffer.reset();
            buffer.write(String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            contentType = "text/plain";
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, buffer.size());
        exchange.getResponseBody().write(buffer.toByteArray());
    }

    /**
     * Names the custom fields of the objects written, as the client does for what it sends.
     */
    private static CustomFieldContext fieldContext(Object body) {
        List<DataObject> objects = new ArrayList<DataObject>();
        if (body instanceof Feed && ((Feed<?>) body).getEntries() != null) {
            for (Object entry : ((Feed<?>) body).getEntries()) {
                objects.add((DataObject) entry);
            }
        } else if (body instanceof DataObject) {
            objects.add((DataObject) body);
        } else if (!(body instanceof Feed)) {
            return null;
        }
        TreeSet<Field> fields = new TreeSet<Field>();
        for (DataObject object : objects) {
            if (object.getCustomValues() != null) {
                for (FieldInfo fieldInfo : object.getCustomValues().keySet()) {
                    Field field = new Field();
                    field.setFieldName(fieldInfo.getFieldName());
                    field.setNamespace(fieldInfo.getNamespace());
                    field.setNamespacePrefix(fieldInfo.getNamespacePrefix());
                    fields.add(field);
                }
            }
        }
        CustomFieldContext context = new CustomFieldContext();
        context.addFields(fields);
        return context;
    }

    private static ExtensionProfile extensionProfile() {
        try {
            return ExtensionProfileManager.getInstance().getExtensionProfile();
        } catch (ExtensionDefinitionException e) {
            throw new IllegalStateException(e);
        }
    }

    private static SchemaVersion highestVersion(Class<?> type) {
        ExtensionGroup group = extensionProfile().getExtensionGroup(type);
        return group == null ? new SchemaVersion(1, 0, 0) : group.getHighestVersion();
    }

    static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> params = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int equals = pair.indexOf('=');
                String name = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                params.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                        URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /**
     * The objects of one endpoint, keyed by their relative id.
     */
    private static class Endpoint {
        private final String type;
        private final Class<? extends DataObject> entryClass;
        private final Map<String, DataObject> objects = new TreeMap<String, DataObject>(
                (a, b) -> a.length() != b.length() ? a.length() - b.length() : a.compareTo(b));
        private long nextId = 1;

        @SuppressWarnings("unchecked")
        private Endpoint(String type) {
            this.type = type;
            if (type.equals("Field") || type.endsWith("/Field")) {
                entryClass = Field.class;
            } else {
                ExtensionGroup group = extensionProfile().getExtensionGroup(type);
                entryClass = group != null && DataObject.class.isAssignableFrom(group.getExtendedType())
                        ? group.getExtendedType() : NotificationUnmarshaller.UnknownDataObject.class;
            }
        }
    }

    /**
     * One exchange with what was read from its URL and headers.
     */
    private class Request {
        private final HttpExchange exchange;
        private Map<String, String> params = new HashMap<String, String>();
        private PayloadForm form = PayloadForm.JSON;
        private SchemaVersion version = new SchemaVersion(1, 0, 0);
        private URI caller;
        private Endpoint endpoint;
        private String rest;
        private ObjectQuery query;

        private Request(HttpExchange exchange) {
            this.exchange = exchange;
        }

        /**
         * Splits /data/&lt;Type&gt;[/Field][/&lt;rest&gt;] and reads the parameters.
         */
        private void parse() {
            params = parseQuery(exchange.getRequestURI().getRawQuery());
            String formName = params.get("form");
            if (formName != null) {
                try {
                    form = PayloadForm.valueOf(formName.toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException e) {
                    throw new BadParameterException("Unknown form: " + formName);
                }
            }
            String schema = params.get("schema");
            if (schema != null) {
                try {
                    version = SchemaVersion.fromString(schema);
                } catch (IllegalArgumentException e) {
                    throw new BadParameterException(e.getMessage());
                }
            }
            caller();

            String path = exchange.getRequestURI().getPath().substring("/data/".length());
            String[] segments = path.split("/");
            int next = 1;
            String type = segments[0];
            if (segments.length > 1 && "Field".equals(segments[1])) {
                type += "/Field";
                next = 2;
            }
            if (type.isEmpty() || segments.length > next + 1) {
                throw new ObjectNotFoundException("No such resource: " + exchange.getRequestURI().getPath());
            }
            rest = segments.length > next ? segments[next] : "";
            synchronized (DataServer.this) {
                endpoint = endpoints.get(type);
                if (endpoint == null) {
                    endpoint = new Endpoint(type);
                    endpoints.put(type, endpoint);
                }
            }
            query = new ObjectQuery(params);
        }

        private void caller() {
            String header = exchange.getRequestHeaders().getFirst("Authorization");
            String token = header != null && header.startsWith("Bearer ") ? header.substring(7) : header;
            caller = token == null ? null : accounts.get(token);
            if (caller == null) {
                throw new AuthenticationException("Bad credentials");
            }
        }

        private String[] ids() {
            return rest.split(",");
        }

        /**
         * The base URL as the client sees it, from the Host header.
         */
        private String baseUrl() {
            String host = exchange.getRequestHeaders().getFirst("Host");
            return "http://" + (host != null ? host : "127.0.0.1:" + getPort()) + "/";
        }

        /**
         * The relative id of an id sent by the client, absolute or not.
         */
        private String relativeId(URI id) {
            String text = id.toString();
            String prefix = "/data/" + endpoint.type + "/";
            int at = text.indexOf(prefix);
            if (at >= 0) {
                return text.substring(at + prefix.length());
            }
            if (text.contains("://")) {
                throw new BadParameterException("The id " + id + " does not belong to " + endpoint.type);
            }
            return text;
        }

        /**
         * A copy trimmed to the requested fields, with its absolute id.
         */
        private DataObject render(DataObject object) {
            DataObject copy = query.project(object);
            if (copy.getId() != null) {
                copy.setId(URI.create(baseUrl() + "data/" + endpoint.type + "/" + object.getId()));
            }
            return copy;
        }
    }
}
