/*
 * Drives NotificationClient against a TestDataServer rule that supplies the base URL, the
 * authorization and the data clients. Each test registers RecordingListener instances, starts the
 * client and makes changes through data or field clients. It then reads the queued notification
 * lines or errors, waiting up to ten seconds for each. Some tests swap in an HttpClient subclass
 * to inject a host failure or to count requests. The cluster test runs two clients with the same
 * id on two nodes of one group to check that only the master polls.
 */
package com.calbeto.data.notification.api.client;

import com.calbeto.authentication.token.api.StaticAuthorizationHeaderFactory;
import com.calbeto.data.api.client.DataServiceClient;
import com.calbeto.data.api.client.TestDataServer;
import com.calbeto.data.api.client.TestDataServer.Media;
import com.calbeto.data.field.api.client.FieldClient;
import com.calbeto.data.field.api.data.objects.Field;
import com.calbeto.data.notification.api.objects.ModificationMethod;
import com.calbeto.module.cluster.ClusterNode;
import com.calbeto.module.exception.AuthenticationException;

import java.io.IOException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.junit.Rule;
import org.junit.Test;

import static com.calbeto.data.api.client.TestDataServer.media;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * A NotificationClient hears, from the stand-in data service, each change its filters select.
 */
public class NotificationClientTest {

    @Rule
    public TestDataServer server = new TestDataServer();

    @Test
    public void handsEachSelectedChangeToItsListenersInOrderAndStopsCleanly() throws Exception {
        DataServiceClient<Media> client = server.mediaClient(server.authorization());
        FieldClient fields = new FieldClient(client);
        NotificationClient notifications = new NotificationClient(server.getBaseUrl(), server.authorization(), "test");
        // A null method list selects every change to Media/Field; the next filter takes only
        // deletes of Media.
        notifications.addFilter(new NotificationFilter("Media/Field", null, null));
        notifications.addFilter(new NotificationFilter("Media", new ModificationMethod[] { ModificationMethod.delete }, null));
        RecordingListener first = new RecordingListener();
        RecordingListener second = new RecordingListener();
        notifications.addListener(first);
        notifications.addListener(second);
        notifications.start();

        Field field = new Field();
        field.setFieldName("rating");
        field.setNamespace("http://example.com/media");
        URI fieldId = fields.create(field).getId();
        Field change = new Field();
        change.setId(fieldId);
        change.setTitle("Rating");
        fields.update(change);
        fields.delete(fieldId);
        URI mediaId = client.create(media("a")).getId();
        client.delete(mediaId);

        for (RecordingListener listener : Arrays.asList(first, second)) {
            // The field post, put and delete pass the first filter. The media create matches
            // neither filter and its delete matches the second, so each listener sees four lines
            // in this order.
            assertEquals(Arrays.asList("Media/Field post " + fieldId, "Media/Field put " + fieldId,
                    "Media/Field delete " + fieldId, "Media delete " + mediaId), listener.take(4));
        }

        notifications.stop();
        // Made after stop, so quiet must find nothing within half a second.
        client.delete(client.create(media("b")).getId());
        assertTrue(first.quiet());
        // The message shows any collected errors if the check fails.
        assertTrue(first.errors.toString(), first.errors.isEmpty());
    }

    @Test
    public void anErrorStatusReachesOnExceptionAsTheMatchingException() throws Exception {
        NotificationClient notifications = new NotificationClient(server.getBaseUrl(),
                new StaticAuthorizationHeaderFactory("unknown"), "errors");
        RecordingListener listener = new RecordingListener();
        notifications.addListener(listener);
        // With a known sequence, start returns before the first answer.
        notifications.setSequence(0L);
        notifications.start();
        try {
            // The server refuses the unknown authorization header, and that failure reaches
            // onException as an AuthenticationException. The wait covers the poller's first
            // request.
            assertTrue(listener.errors.poll(10, TimeUnit.SECONDS) instanceof AuthenticationException);
        } finally {
            notifications.stop();
        }
    }

    @Test
    public void aStartAfterTheHostResolvesAgainRunsWithoutTheEarlierFailure() throws Exception {
        NotificationClient notifications = new NotificationClient(server.getBaseUrl(), server.authorization(), "offline");
        // Holds one failure: only the first executeMethod call throws, and every later call goes
        // to the server.
        final AtomicInteger failures = new AtomicInteger(1);
        notifications.setHttpClient(new HttpClient(new MultiThreadedHttpConnectionManager()) {
            @Override
            public int executeMethod(HttpMethod method) throws IOException {
                if (failures.getAndDecrement() > 0) {
                    throw new UnknownHostException("offline");
                }
                return super.executeMethod(method);
            }
        });
        try {
            // Without a known sequence, start makes its first request itself, so the host failure
            // is thrown here.
            notifications.start();
            fail("The host resolved");
        } catch (UnknownHostException expected) {
        }
        notifications.setSequence(0L);
        // This start must not be held back by the earlier failure.
        notifications.start();
        notifications.stop();
    }

    @Test
    public void aProxyPortSetBeforeItsHostIsKept() {
        NotificationClient notifications = new NotificationClient(server.getBaseUrl(), server.authorization(), "proxy");
        notifications.setHttpClient(new HttpClient());
        // Port before host: setting the host must keep the port that was already set.
        notifications.setProxyPort(3128);
        notifications.setProxyHost("proxy.example.com");
        assertEquals(3128, notifications.getProxyPort());
    }

    @Test
    public void onlyTheMasterPollsAndItsPeerGoesOnFromTheSequenceItWasSent() throws Exception {
        DataServiceClient<Media> client = server.mediaClient(server.authorization());
        // A unique group name keeps nodes from other runs out of the cluster.
        String group = "notification-" + System.nanoTime();
        ClusterNode masterNode = new ClusterNode(group);
        ClusterNode peerNode = new ClusterNode(group);
        NotificationClient master = new NotificationClient(server.getBaseUrl(), server.authorization(), "cluster", masterNode);
        NotificationClient peer = new NotificationClient(server.getBaseUrl(), server.authorization(), "cluster", peerNode);
        RecordingListener masterListener = new RecordingListener();
        RecordingListener peerListener = new RecordingListener();
        master.addListener(masterListener);
        peer.addListener(peerListener);
        final AtomicInteger peerRequests = new AtomicInteger();
        // Counts the peer's requests to show that it polls nothing while the master is up.
        peer.setHttpClient(new HttpClient(new MultiThreadedHttpConnectionManager()) {
            @Override
            public int executeMethod(HttpMethod method) throws IOException {
                peerRequests.incrementAndGet();
                return super.executeMethod(method);
            }
        });
        // Set before either starts, as setSequence asks, so the peer has it before its poller runs.
        master.setSequence(0L);
        master.start();
        peer.start();
        try {
            URI first = client.create(media("a")).getId();
            assertEquals(Arrays.asList("Media post " + first), masterListener.take(1));
            // The peer holds the master's sequence without having asked the server, as the zero
            // request count shows.
            assertEquals(master.getSequence(), peer.getSequence());
            assertEquals(0, peerRequests.get());

            master.stop();
            // Leaving the group hands polling over to the peer.
            masterNode.leave();
            URI second = client.create(media("b")).getId();
            // The peer reports only the second post, going on from the sequence it was sent, and
            // quiet shows the first post is not replayed.
            assertEquals(Arrays.asList("Media post " + second), peerListener.take(1));
            assertTrue(peerListener.quiet());
        } finally {
            peer.stop();
            master.stop();
            peerNode.leave();
        }
    }
}
