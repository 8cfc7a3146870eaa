/*
 * Fetches notifications over HTTP on a dedicated thread, either blocking on the server or polling
 * it, and hands them in batches to registered listeners, waiting for each listener to commit
 * before going on. start() loads any persisted sequence, launches the Poller thread and blocks on
 * a latch until a sequence is known or the loop has ended. stop() clears the run flag, aborts the
 * request, wakes a waiting poller and blocks until the loop exits. The sequence is guarded by
 * sequenceLock and sent as "since" on each request. It is advanced to the last received id,
 * persisted on commit and exchanged with cluster peers, so once a sequence exists only the master
 * node requests. Errors and empty responses set a growing delay before the next request.
 */
package com.calbeto.data.notification.api.client;

import com.calbeto.authentication.token.api.AuthorizationHeaderFactory;
import com.calbeto.data.api.client.DataServiceClient;
import com.calbeto.data.api.exception.DataServiceExceptionFactory;
import com.calbeto.data.api.exception.ObjectNotFoundException;
import com.calbeto.data.api.exception.UnknownServerException;
import com.calbeto.data.api.marshalling.ErrorEntry;
import com.calbeto.data.api.marshalling.notification.NotificationUnmarshaller;
import com.calbeto.data.notification.api.objects.Notification;
import com.calbeto.module.cluster.ClusterNode;
import com.calbeto.module.cluster.MasterChangeListener;
import com.calbeto.module.cluster.ReceiveListener;
import com.calbeto.module.exception.AuthenticationException;
import com.calbeto.module.exception.AuthorizationException;
import com.calbeto.module.exception.BadParameterException;
import com.calbeto.module.exception.NotImplementedException;
import com.calbeto.module.exception.ServiceUnavailableException;

import java.io.Serializable;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.ProxyHost;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;

public class NotificationClient {

    /**
     * Used by every client that has not had setHttpClient called; the multithreaded connection
     * manager lets several clients' poller threads share it.
     */
    public static final HttpClient defaultHttpClient = new HttpClient(new MultiThreadedHttpConnectionManager());

    static {
        // The http.proxyHost and http.proxyPort properties take precedence over plain proxyHost
        // and proxyPort. A proxy is set only when both a host and a port are found, and a
        // non-numeric port makes Integer.parseInt throw during class initialization.
        String proxyHost = System.getProperty("http.proxyHost");
        if (proxyHost == null) {
            proxyHost = System.getProperty("proxyHost");
        }
        String proxyPort = System.getProperty("http.proxyPort");
        if (proxyPort == null) {
            proxyPort = System.getProperty("proxyPort");
        }
        if (proxyHost != null && proxyPort != null) {
            defaultHttpClient.getHostConfiguration().setProxy(proxyHost,
                    Integer.parseInt(proxyPort));
        }

        // Allows up to 20 concurrent connections to one host across all clients sharing this
        // HttpClient.
        defaultHttpClient.getHttpConnectionManager().getParams().setDefaultMaxConnectionsPerHost(20);
    }

    private static final Logger logger = Logger.getLogger(NotificationClient.class);

    private HttpClient httpClient = defaultHttpClient;
    private final List<NotificationListener> listeners = new LinkedList<NotificationListener>();
    /**
     * One Poller is reused across start and stop cycles. Its run flag is the running state checked
     * by the setters, and its monitor is locked by start, stop and sync.
     */
    private final Poller poller = new Poller();
    /**
     * Guards sequence, which the poller thread, the cluster listener and public callers all read
     * and write.
     */
    private final Object sequenceLock = new Object();
    /**
     * Id of the last notification received. It stays null until a non-empty response, a persisted
     * value or a peer's value arrives.
     */
    private Long sequence;
    /**
     * Delay before the next request. Null means no delay; it is set to pollingInterval after an
     * empty response and grown by notifyException after errors. A delivered response or stop
     * clears it.
     */
    private Long throttleInterval = null;
    protected final NotificationUnmarshaller unmarshaller = new NotificationUnmarshaller();
    protected final List<NotificationFilter> filters = new LinkedList<NotificationFilter>();
    protected String baseUrl;
    protected AuthorizationHeaderFactory authorization;
    protected String clientId;
    /**
     * Sent as the "size" request parameter.
     */
    protected Integer size = 1000;
    /**
     * Milliseconds to wait after an empty response before asking again.
     */
    protected long pollingInterval = 5000L;
    protected NotificationSequencePersister persister;
    protected final ClusterNode clusterNode;
    /**
     * Counted down when the poller has a sequence (start waits for this) and when the loop ends
     * (stop waits for this). A fresh latch is made on each start and stop.
     */
    private CountDownLatch latch;
    private boolean polling = false;
    /**
     * Number of notifications passed to a listener per receiveNotifications call.
     */
    private int maximumNotificationBatchSize = 1;
    /**
     * Set by the poller when the host can't be resolved, so that start or sync can rethrow it on
     * the calling thread.
     */
    private UnknownHostException unknownHostException = null;
    private Thread pollerThread;
    /**
     * Port remembered by setProxyPort for a later setProxyHost when no proxy host is configured
     * yet; it is -1 until set.
     */
    private int proxyPort = -1;

    public NotificationClient(String baseUrl, AuthorizationHeaderFactory authorization, String clientId) {
        this(baseUrl, authorization, clientId, null, null);
    }

    public NotificationClient(String baseUrl, AuthorizationHeaderFactory authorization, String clientId, NotificationSequencePersister persister) {
        this(baseUrl, authorization, clientId, persister, null);
    }

    public NotificationClient(String baseUrl, AuthorizationHeaderFactory authorization, String clientId, ClusterNode clusterNode) {
        this(baseUrl, authorization, clientId, null, clusterNode);
    }

    public NotificationClient(String baseUrl, AuthorizationHeaderFactory authorization, String clientId, NotificationSequencePersister persister, ClusterNode clusterNode) {
        // The client ID must be non-blank because it keys the persisted sequence and is sent to
        // the server. A null baseUrl fails with a NullPointerException at the endsWith check.
        if (clientId == null || clientId.trim().length() == 0) {
            throw new IllegalArgumentException("A client ID must be provided");
        }
        this.baseUrl = baseUrl;
        if (!this.baseUrl.endsWith("/")) {
            this.baseUrl += "/";
        }
        this.authorization = authorization;
        this.clientId = clientId;
        this.persister = persister;
        this.clusterNode = clusterNode;

        // Peer messages may move the sequence forward, and becoming master wakes a poller waiting
        // in get.
        if (clusterNode != null) {
            clusterNode.addReceiveListener(new LocalReceiveListener());
            clusterNode.addMasterChangeListener(new LocalMasterChangeListener());
        }
    }

    public NotificationClient(DataServiceClient dataServiceClient, String clientId) {
        this(dataServiceClient, clientId, null, null);
    }

    public NotificationClient(DataServiceClient dataServiceClient, String clientId, NotificationSequencePersister persister) {
        this(dataServiceClient.getBaseUrl(), dataServiceClient.getAuthorization(), clientId, persister);
    }

    public NotificationClient(DataServiceClient dataServiceClient, String clientId, ClusterNode clusterNode) {
        this(dataServiceClient.getBaseUrl(), dataServiceClient.getAuthorization(), clientId, clusterNode);
    }

    public NotificationClient(DataServiceClient dataServiceClient, String clientId, NotificationSequencePersister persister, ClusterNode clusterNode) {
        this(dataServiceClient.getBaseUrl(), dataServiceClient.getAuthorization(), clientId, persister, clusterNode);
    }

    /**
     * Returns at once when already running. Otherwise it blocks until the poller has a sequence
     * (persisted, from a peer, or from the first non-empty response) or its loop has ended. It
     * then rethrows any UnknownHostException the poller recorded.
     */
    public void start() throws UnknownHostException, ObjectNotFoundException {
        synchronized (poller) {
            if (poller.run) {
                return;
            }
        }

        // The persisted sequence replaces the in-memory one, so the first request resumes from it;
        // a null result means the first request is sent without "since".
        if (persister != null) {
            persister.start();
            synchronized (sequenceLock) {
                sequence = persister.getSequence(clientId);
            }
        }

        poller.get = new GetMethod(baseUrl + "notify/");

        synchronized (poller) {
            // Releases anyone still waiting on the previous latch before replacing it.
            if (latch != null) {
                latch.countDown();
            }
            latch = new CountDownLatch(1);
            poller.run = true;
            unknownHostException = null;
            pollerThread = new Thread(poller);
            if (clientId == null) {
                pollerThread.setName("Notification Client");
            } else {
                pollerThread.setName("Notification Client - " + clientId);
            }
            // Non-daemon, so a running client keeps the JVM alive until stopped.
            pollerThread.setDaemon(false);
            pollerThread.start();
        }

        try {
            // An interrupt ends the wait early without error, possibly before the poller has a
            // sequence.
            latch.await();
        } catch (InterruptedException ignore) {}

        if (unknownHostException != null) {
            throw unknownHostException;
        }
    }

    /**
     * Returns at once when not running. Otherwise it clears run, aborts the request in flight and
     * wakes the poller wherever it may be waiting, on a committer or on the cluster node. It then
     * blocks until the loop counts the new latch down.
     */
    public void stop() {
        synchronized (poller) {
            if (!poller.run) {
                return;
            }
        }

        if (persister != null) {
            persister.stop();
        }

        synchronized (poller) {
            if (latch != null) {
                latch.countDown();
            }
            latch = new CountDownLatch(1);
            poller.run = false;
            // The abort makes a blocking executeMethod fail; get then sees run as false and
            // reports nothing to listeners.
            poller.get.abort();

            if (poller.committer != null) {
                synchronized (poller.committer) {
                    poller.committer.notifyAll();
                }
            }

            if (clusterNode != null) {
                synchronized (clusterNode) {
                    clusterNode.notifyAll();
                }
            }

            // Cleared so that the first request after a later start goes out without delay.
            throttleInterval = null;
        }

        // A listener that calls stop inside receiveNotifications runs on the poller thread, and
        // the loop can only end after that call returns, so waiting there would never finish.
        if (!Thread.currentThread().equals(pollerThread)) { // Don't attempt to wait on this if it's the same thread that is trying to stop the client
            try {
                latch.await();
            } catch (InterruptedException ignore) {}
        }
    }

    /**
     * Runs one request on the calling thread with no "since" parameter, and takes the sequence
     * from the response. While running it is allowed only from the poller thread, e.g. inside a
     * listener. It holds the poller monitor throughout, so start and stop wait for it.
     */
    public void sync() throws UnknownHostException {
        synchronized (poller) {
            if (poller.run && !Thread.currentThread().equals(pollerThread)) {
                throw new IllegalStateException("Client must be stopped to before resyncing to the server");
            }
            synchronized (sequenceLock) {
                sequence = null;
            }
            poller.get = new GetMethod(baseUrl + "notify/");
            // run is forced true so that get sends the request and delivers the results; the
            // previous value is restored afterwards.
            boolean oldRun = poller.run;
            unknownHostException = null;
            poller.run = true;
            poller.get();
            poller.run = oldRun;
        }

        if (unknownHostException != null) {
            throw unknownHostException;
        }
    }

    /**
     * Listeners are copied before each delivery, so changes made here take effect from the next
     * response.
     */
    public void addListener(NotificationListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(NotificationListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Allowed only while stopped; filters are encoded into the "filter" parameter of every request
     * by createFilterQueryStringValue.
     */
    public void addFilter(NotificationFilter filter) {
        if (poller.run) {
            throw new IllegalStateException("Client must be stopped to add filters");
        }

        synchronized (filters) {
            filters.add(filter);
        }
    }

    public void removeFilter(NotificationFilter filter) {
        if (poller.run) {
            throw new IllegalStateException("Client must be stopped to remove filters");
        }

        synchronized (filters) {
            filters.remove(filter);
        }
    }

    public Long getSequence() {
        synchronized (sequenceLock) {
            return sequence;
        }
    }

    /**
     * Sets the sequence from which to start receiving new Notifications. If the client had already been started,
     * it must be stopped so that it can reinitialize from the new sequence id. The client can then be restarted.
     *
     * If a clusterNode was provided when the client was constructed, it will notify its peers of the new sequence.
     *
     * NOTE: When setting the sequence for the purposes of setting up a cluster, be sure to set the sequence through
     * the client prior to starting one of the cluster members.
     *
     * @param sequence The sequence of the next record to be received.
     */
    public void setSequence(Long sequence) {
        // The poller thread itself may reset the sequence while running, e.g. from a listener; any
        // other thread must stop the client first.
        if (poller.run && !Thread.currentThread().equals(pollerThread)) {
            throw new IllegalStateException("Client must be stopped to reset the sequence");
        }
        synchronized (sequenceLock) {
            this.sequence = sequence;
            // Persisted at once, whereas received notifications are persisted only when committed.
            if (persister != null) {
                persister.setSequence(clientId, sequence);
            }
        }
        if (clusterNode != null) {
            // Peers adopt the value only if it is ahead of theirs. With a cluster node the
            // sequence must be non-null, because it is unboxed into the message's long.
            clusterNode.send(new NotificationClientClusterMessage(sequence));
        }
    }

    public String getClientId() {
        return clientId;
    }

    public HttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * Null restores the shared default client.
     */
    public void setHttpClient(HttpClient httpClient) {
        if (httpClient != null) {
            this.httpClient = httpClient;
        } else {
            this.httpClient = defaultHttpClient;
        }
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public AuthorizationHeaderFactory getAuthorization() {
        return authorization;
    }

    public boolean isPolling() {
        return polling;
    }

    /**
     * When true, requests omit the block=true parameter; otherwise every request asks the server
     * to block.
     */
    public void setPolling(boolean polling) {
        if (poller.run) {
            throw new IllegalStateException("Client must be stopped to set the polling mode");
        }
        this.polling = polling;
    }

    public int getMaximumNotificationBatchSize() {
        return maximumNotificationBatchSize;
    }

    /**
     * Values below 1 never equal a batch's size after an add, so createBatches then puts all kept
     * notifications into one batch.
     */
    public void setMaximumNotificationBatchSize(int maximumNotificationBatchSize) {
        this.maximumNotificationBatchSize = maximumNotificationBatchSize;
    }

    public long getPollingInterval() {
        return pollingInterval;
    }

    public void setPollingInterval(long pollingInterval) {
        if (poller.run) {
            throw new IllegalStateException("Client must be stopped to set the polling interval");
        }
        this.pollingInterval = pollingInterval;
    }

    public void setAuthorization(AuthorizationHeaderFactory authorization) {
        if (poller.run) {
            throw new IllegalStateException("Client must be stopped to reset the authorization header factory");
        }
        this.authorization = authorization;
    }

    public String getProxyHost() {
        return httpClient.getHostConfiguration().getProxyHost();
    }

    /**
     * Keeps the current proxy port, or without a proxy the port last set; null removes the proxy.
     * This changes the shared default HttpClient when no other client was set.
     */
    public void setProxyHost(String host) {
        HostConfiguration config = httpClient.getHostConfiguration();
        // An existing proxy's port carries over; otherwise the remembered proxyPort is used, e.g.
        // setProxyPort(8080) then setProxyHost("p") gives p:8080.
        config.setProxyHost(host == null ? null : new ProxyHost(host, config.getProxyHost() == null ? proxyPort : config.getProxyPort()));
    }

    public int getProxyPort() {
        // Reports the configured proxy's port, not the port remembered by setProxyPort.
        return httpClient.getHostConfiguration().getProxyPort();
    }

    /**
     * Without a proxy host the port is kept for the next setProxyHost.
     */
    public void setProxyPort(int port) {
        HostConfiguration config = httpClient.getHostConfiguration();
        proxyPort = port;
        if (config.getProxyHost() != null) {
            config.setProxy(config.getProxyHost(), port);
        }
    }

    /**
     * Joins the filters' toString values with commas, and wraps each one in braces only when there
     * are several. One filter A gives "A", filters A and B give "{A},{B}", and no filters give "".
     */
    protected String createFilterQueryStringValue() {
        StringBuilder sb = new StringBuilder();

        synchronized (filters) {
            for (NotificationFilter filter : filters) {
                if (sb.length() > 0) {
                    sb.append(',');
                }

                if (filters.size() > 1) {
                    sb.append('{');
                }

                sb.append(filter);

                if (filters.size() > 1) {
                    sb.append('}');
                }
            }
        }

        return sb.toString();
    }

    /**
     * Body of the poller thread, which repeats get() until run is cleared; sync also calls get()
     * directly on its own thread.
     */
    private class Poller implements Runnable {

        /**
         * Cleared by stop, or by get when the host can't be resolved.
         */
        public boolean run = false;
        /**
         * Reused across iterations; start and sync each create a fresh one.
         */
        public GetMethod get;
        /**
         * Committer of the batch being delivered, kept so that stop can wake a poller waiting on
         * it.
         */
        public Committer committer;

        public void run() {
            // With a sequence already known, start need not wait for a first response, so it is
            // released before any request.
            synchronized (sequenceLock) {
                if (sequence != null) {
                    latch.countDown();
                }
            }

            while (run) {
                get();
            }
            // Releases whoever is waiting after the loop ends: stop's latch, or start's when the
            // loop ended before a sequence was found, such as on an unknown host.
            latch.countDown();
        }

        /**
         * One request cycle: wait for mastership if needed, sleep the throttle delay, send the
         * request, check the status, deliver. Any failure is passed to listeners and grows the
         * throttle, unless run was already cleared. An unknown host also ends the loop, and the
         * connection is released in every case.
         */
        private void get() {
            try {
                // Hold this thread if it's within a clustered node and the
                // client has already received its first notification
                // and the local node isn't the master node.
                if (sequence != null && clusterNode != null) {
                    synchronized (clusterNode) {
                        if (!clusterNode.isMaster()) {
                            // Woken by LocalMasterChangeListener when this node becomes master, or
                            // by stop.
                            clusterNode.wait();
                        }
                    }
                }

                // Hold this thread if the client needs to temporarily suspend the
                // current request because of an exception or an empty response.
                if (throttleInterval != null && throttleInterval > 0) {
                    // The sleep holds this Poller's monitor, so start, stop and sync, which lock
                    // the same object, wait until it ends.
                    synchronized (this) {
                        Thread.sleep(throttleInterval);
                    }
                }

                // run is checked again because stop may have cleared it during either wait.
                if (run) {
                    prepareGet();
                    httpClient.executeMethod(get);
                }

                // parseResponseCode reports HTTP errors itself, so they reach listeners without
                // passing through the catch.
                if (run && parseResponseCode()) {
                    parsePayload();
                }
            } catch (Throwable e) {
                // A request aborted by stop is not reported.
                if (run) {
                    notifyException(e);
                }
                // An unresolvable host ends the loop, and the exception is kept for start or sync
                // to rethrow on their own thread.
                if (e instanceof UnknownHostException) {
                    logger.error("Bad base URL", e);
                    unknownHostException = (UnknownHostException) e;
                    run = false;
                }
            } finally {
                // Returns the connection to the manager even after an abort or a failure.
                get.releaseConnection();
            }
        }

        /**
         * A fresh Authorization header is taken from the factory on each request. The query always
         * carries filter, fields, size and clientId; "since" is added when a sequence is known,
         * and "block" when not polling.
         */
        private void prepareGet() throws Exception {
            if (authorization != null) {
                get.setRequestHeader("Authorization", authorization.getAuthorizationHeader());
            }

            List<NameValuePair> nameValuePairs = new LinkedList<NameValuePair>();
            synchronized (sequenceLock) {
                if (sequence != null) {
                    nameValuePairs.add(new NameValuePair("since", sequence.toString()));
                }
            }
            nameValuePairs.add(new NameValuePair("filter", createFilterQueryStringValue()));
            if (!polling) {
                nameValuePairs.add(new NameValuePair("block", "true"));
            }
            nameValuePairs.add(new NameValuePair("fields", "true"));
            nameValuePairs.add(new NameValuePair("size", size.toString()));
            nameValuePairs.add(new NameValuePair("clientId", clientId));

            get.setQueryString(nameValuePairs.toArray(new NameValuePair[nameValuePairs.size()]));
            if (logger.isInfoEnabled())
            {
                logger.info(String.format("Calling %s", get.getURI()));
            }
        }

        /**
         * Codes of 400 and above become exceptions, are reported through notifyException and make
         * it return false, so no body is parsed. For example, 503 gives
         * ServiceUnavailableException and an unmapped 500 gives UnknownServerException(500). Codes
         * below 400 return true.
         */
        private boolean parseResponseCode() {
            int statusCode = get.getStatusCode();
            if (logger.isInfoEnabled())
            {
                logger.info(String.format("Response code: %d", statusCode));
            }
            if (statusCode >= 400) {
                Throwable e;
                switch (statusCode) {
                case 400:
                    e = new BadParameterException("Bad parameter");
                    break;
                case 401:
                    e = new AuthenticationException("Bad credentials");
                    break;
                case 403:
                    e = new AuthorizationException("Not authorized");
                    break;
                case 404:
                    e = new ObjectNotFoundException("Not found");
                    break;
                case 501:
                    e = new NotImplementedException("Not implemented");
                    break;
                case 503:
                    e = new ServiceUnavailableException("Service unavailable");
                    break;
                default:
                    e = new UnknownServerException(statusCode);
                }

                notifyException(e);
                return false;
            }
            return true;
        }

        /**
         * A lone "Exception" entry is a server error carried in the body and is thrown to get's
         * catch. Otherwise the sequence moves to the last id before delivery, so a restart without
         * a persister resumes after this response even if no listener committed. With a persister,
         * only commits change the stored value. Each batch then goes to each listener in turn, and
         * the thread waits for each commit before going on.
         */
        private void parsePayload() throws Exception {
            List<Notification> notifications = unmarshaller.unmarshal(get.getResponseBodyAsStream());

            if (notifications.size() > 0) {
                if (notifications.size() == 1 && "Exception".equals(notifications.get(0).getObjectType())) {
                    ErrorEntry error = (ErrorEntry) notifications.get(0).getEntry();
                    throw DataServiceExceptionFactory.createServerException(error, error.getResponseCode());
                }

                List<NotificationListener> listenersCopy;
                synchronized (listeners) {
                    // The copy lets listeners add or remove listeners during delivery without
                    // changing this loop.
                    listenersCopy = new LinkedList<NotificationListener>(listeners);
                }
                synchronized (sequenceLock) {
                    // sequence is null, meaning this is the first time the client has received records. The start method
                    // should release its lock on this condition here.
                    if (sequence == null && latch != null) {
                        latch.countDown();
                    }
                    sequence = notifications.get(notifications.size() - 1).getId();
                }

                if (clusterNode != null) {
                    // Lets peers catch up, so that a node becoming master continues after the last
                    // id fetched here.
                    clusterNode.send(new NotificationClientClusterMessage(sequence));
                }

                for (LinkedList<Notification> notificationBatch : createBatches(notifications)) {
                    for (NotificationListener listener : listenersCopy) {
                        if (!run) { // Do not continue processing listeners if one of the listeners stopped the client
                            break;
                        }
                        // A new committer for each listener and batch carries the batch's last id;
                        // its commit persists that id and wakes this thread.
                        committer = new Committer(notificationBatch.getLast().getId(), persister);
                        // Holding the committer's monitor across the listener call makes a commit
                        // from another thread wait until this thread is inside wait, so the
                        // wake-up can't be missed.
                        synchronized (committer) {
                            listener.receiveNotifications(notificationBatch, committer);
                            if (run) {
                                // A listener that stopped the client is not waited on.
                                committer.waitOnCommit();
                            }
                        }
                    }
                }

                // A delivered response lets the next request go out at once.
                throttleInterval = null;
            } else { // No notifications: wait the polling interval before the next request.
                throttleInterval = pollingInterval;
            }
        }

        /**
         * Consecutive failures give delays of 0, 625, 1250, 2500, 5000, 10000 and then 20000 ms,
         * which repeats; a delay of 0 skips the sleep. After an empty response with a
         * pollingInterval of 5000, a failure raises it to 10000.
         */
        private void notifyException(Throwable e) {
            if (throttleInterval == null) {
                throttleInterval = 0L;
            } else if (throttleInterval == 0L) {
                throttleInterval = 625L;
            } else if (throttleInterval < 20000L) {
                throttleInterval = throttleInterval * 2;
            }

            List<NotificationListener> listenersCopy;
            synchronized (listeners) {
                listenersCopy = new LinkedList<NotificationListener>(listeners);
            }
            for (NotificationListener listener : listenersCopy) {
                listener.onException(e);
            }
        }

        /**
         * Keeps only notifications that have a method, cut into lists of
         * maximumNotificationBatchSize with the last one possibly shorter; e.g. 5 kept with a size
         * of 2 give batches of 2, 2 and 1. A response with no methods gives no batches, so no
         * listener is called, yet the sequence has still advanced.
         */
        private List<LinkedList<Notification>> createBatches(List<Notification> notifications) {
            List<LinkedList<Notification>> batches = new LinkedList<LinkedList<Notification>>();
            LinkedList<Notification> batch = new LinkedList<Notification>();
            for (Notification notification : notifications) {
                // clients should not receive notifications that have no method
                if (notification.getMethod() != null) {
                    batch.add(notification);
                    if (batch.size() == maximumNotificationBatchSize) {
                        batches.add(batch);
                        batch = new LinkedList<Notification>();
                    }
                }
            }
            if (batch.size() > 0) {
                batches.add(batch);
            }
            return batches;
        }

    }

    /**
     * Per-batch handle: commit stores the batch's last id through the persister, when there is
     * one, and wakes the poller waiting in waitOnCommit.
     */
    private class Committer implements NotificationCommitter {

        private final Long id;
        private final NotificationSequencePersister persister;
        private boolean committed = false;

        public Committer(Long id, NotificationSequencePersister persister) {
            this.id = id;
            this.persister = persister;
        }

        public void commit() {
            if (persister != null) {
                persister.setSequence(clientId, id);
            }
            synchronized (this) {
                committed = true;
                this.notifyAll();
            }
        }

        public void waitOnCommit() {
            // If commit already ran, e.g. synchronously inside receiveNotifications, there is no
            // wait; the caller holds this monitor, as wait requires.
            if (!committed) {
                try {
                    wait();
                } catch (InterruptedException ignore) {}
            }
        }

    }

    /**
     * Adopts a peer's sequence only when it is higher, and persists it. With a local 40, a remote
     * 55 gives 55 and a remote 30 is ignored; a null local sequence always takes the remote value.
     */
    private class LocalReceiveListener implements ReceiveListener {

        public void received(Serializable object) {
            if (!(object instanceof NotificationClientClusterMessage)) {
                return;
            }

            // Update the sequence id if another node is ahead of us.
            long remoteSince = ((NotificationClientClusterMessage)object).getHighestSince();
            synchronized (sequenceLock) {
                if (sequence == null || remoteSince > sequence) {
                    sequence = remoteSince;
                    if (persister != null) {
                        persister.setSequence(clientId, sequence);
                    }
                }
            }
        }

    }

    private class LocalMasterChangeListener implements MasterChangeListener {

        /**
         * Wakes one thread waiting on the cluster node, such as the poller in get, when this node
         * becomes master. Losing mastership takes effect at the next get, which then waits again.
         */
        public void masterChanged(boolean isMaster) {
            if (isMaster && clusterNode != null) {
                synchronized (clusterNode) {
                    clusterNode.notify();
                }
            }
        }

    }

}
