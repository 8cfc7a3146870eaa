/*
 * Tests that DerbyNotificationSequencePersister keeps each client id's last sequence in a Derby
 * database reached through a network server, and that starts and stops of that server are counted.
 * Before each test a free port is found and a JDBC URL is built on it. The persisters and
 * EmbeddedNetworkServerControl start the server on that port, and ping and assertServerDown check
 * from outside whether it answers. The notification test plugs the persister into
 * NotificationClient, so a second client with the same id resumes after what the first one stored.
 */
package com.calbeto.data.notification.api.client;

import static com.calbeto.data.api.client.TestDataServer.media;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.calbeto.data.api.client.DataServiceClient;
import com.calbeto.data.api.client.TestDataServer;
import com.calbeto.data.api.client.TestDataServer.Media;
import com.calbeto.data.api.client.derby.EmbeddedNetworkServerControl;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.Arrays;

import org.apache.derby.drda.NetworkServerControl;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;

public class DerbyNotificationSequencePersisterTest {

    @Rule
    public TestDataServer server = new TestDataServer();

    private int port;
    private String url;

    /**
     * Runs once before any test and keeps a value already set from outside.
     */
    @BeforeClass
    public static void derbyHome() throws Exception {
        // derby.log and the database directory go under target/.
        if (System.getProperty("derby.system.home") == null) {
            System.setProperty("derby.system.home", new File("target/derby").getAbsolutePath());
        }
    }

    @Before
    public void freePort() throws Exception {
        // Port 0 lets the system pick a free port, and the socket closes right away so the Derby
        // server can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // create=true lets Derby create the database on the first connection.
        url = "jdbc:derby://localhost:" + port + "/notification_client;create=true";
    }

    @Test
    public void aNewClientWithTheSameIdGoesOnAfterTheStoredSequence() throws Exception {
        DataServiceClient<Media> client = server.mediaClient(server.authorization());
        // The database outlives the test run, and the server's sequence does not.
        String clientId = "derby-" + System.nanoTime();
        NotificationClient notifications = new NotificationClient(server.getBaseUrl(), server.authorization(), clientId,
                new DerbyNotificationSequencePersister(url));
        RecordingListener listener = new RecordingListener();
        notifications.addListener(listener);
        notifications.start();
        URI first = client.create(media("a")).getId();
        assertEquals(Arrays.asList("Media post " + first), listener.take(1));
        notifications.stop();
        // Stopping the client must also bring the Derby server down.
        assertServerDown();

        // Made while no client listens.
        URI second = client.create(media("b")).getId();
        NotificationClient next = new NotificationClient(server.getBaseUrl(), server.authorization(), clientId,
                new DerbyNotificationSequencePersister(url));
        RecordingListener nextListener = new RecordingListener();
        next.addListener(nextListener);
        next.start();
        try {
            // Only the second post arrives, so the new client started from the sequence stored
            // after the first post.
            assertEquals(Arrays.asList("Media post " + second), nextListener.take(1));
        } finally {
            next.stop();
        }
    }

    @Test
    public void theServerStaysUpUntilEveryStartIsStopped() {
        String clientId = "counting-" + System.nanoTime();
        DerbyNotificationSequencePersister a = new DerbyNotificationSequencePersister(url);
        DerbyNotificationSequencePersister b = new DerbyNotificationSequencePersister(url);
        // Three starts across two persisters need three stops. After a's first stop the count is
        // 2, so setSequence still reaches the server, and b still reads 1 after a's second stop.
        // Only b's stop, the third, ends the server.
        a.start();
        a.start();
        b.start();
        a.stop();
        a.setSequence(clientId, 1L);
        a.stop();
        assertEquals(Long.valueOf(1L), b.getSequence(clientId));
        b.stop();
        assertServerDown();

        // An extra stop is ignored, and a start afterwards starts the server again.
        b.stop();
        b.start();
        assertEquals(Long.valueOf(1L), b.getSequence(clientId));
        b.stop();
        assertServerDown();
    }

    @Test
    public void onlyTheShutdownMatchingTheFirstStartStopsTheServer() throws Exception {
        // Started without a host, the server takes its port from this property.
        System.setProperty("derby.drda.portNumber", String.valueOf(port));
        try {
            // Two starts and one shutdown leave the server answering; the second shutdown matches
            // the first start.
            EmbeddedNetworkServerControl.start();
            EmbeddedNetworkServerControl.start();
            EmbeddedNetworkServerControl.shutdown();
            ping();
            EmbeddedNetworkServerControl.shutdown();
            assertServerDown();

            // An extra shutdown is ignored, and the server starts again afterwards.
            EmbeddedNetworkServerControl.shutdown();
            EmbeddedNetworkServerControl.start();
            ping();
            EmbeddedNetworkServerControl.shutdown();
            assertServerDown();
        } finally {
            // Cleared so the port setting does not carry over into other tests.
            System.clearProperty("derby.drda.portNumber");
        }
    }

    @Test
    public void aStartThatFailedOnABusyPortLeavesTheNextToLaunchTheServer() throws Exception {
        DerbyNotificationSequencePersister persister = new DerbyNotificationSequencePersister(url);
        // Holding the port on localhost leaves the Derby server unable to bind it.
        try (ServerSocket busy = new ServerSocket(port, 50, InetAddress.getByName("localhost"))) {
            // Accepts and closes each connection, so connections to the port succeed but get no
            // Derby answer. Closing the socket ends the loop through an IOException.
            new Thread(() -> {
                try {
                    while (true) {
                        busy.accept().close();
                    }
                } catch (IOException closed) {
                }
            }).start();
            try {
                persister.start();
                fail("Started on a busy port");
            } catch (IllegalStateException expected) {
            }
        }
        // With the port free again, the same persister's next start launches the server, so the
        // failed start left nothing counted.
        persister.start();
        ping();
        persister.stop();
        assertServerDown();
    }

    private void ping() throws Exception {
        new NetworkServerControl(InetAddress.getByName("localhost"), port).ping();
    }

    /**
     * Any exception from ping counts as down. The AssertionError from fail is not an Exception, so
     * it passes through the catch.
     */
    private void assertServerDown() {
        try {
            ping();
            fail("The Derby network server still answers");
        } catch (Exception expected) {
        }
    }
}
