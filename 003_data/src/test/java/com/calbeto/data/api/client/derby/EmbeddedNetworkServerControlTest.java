package com.calbeto.data.api.client.derby;

import static org.junit.Assert.fail;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.apache.derby.drda.NetworkServerControl;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class EmbeddedNetworkServerControlTest {

    private static int port;

    @BeforeClass
    public static void settings() throws Exception {
        if (System.getProperty("derby.system.home") == null) {
            System.setProperty("derby.system.home", new File("target/derby").getAbsolutePath());
        }
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The server control takes its port from this property.
        System.setProperty("derby.drda.portNumber", String.valueOf(port));
    }

    @AfterClass
    public static void clearPort() {
        System.clearProperty("derby.drda.portNumber");
    }

    @Test
    public void onlyTheShutdownMatchingTheFirstStartStopsTheServer() throws Exception {
        EmbeddedNetworkServerControl.start();
        EmbeddedNetworkServerControl.start();
        EmbeddedNetworkServerControl.shutdown();
        ping();
        EmbeddedNetworkServerControl.shutdown();
        assertDown();

        // An extra shutdown is ignored, and the server starts again afterwards.
        EmbeddedNetworkServerControl.shutdown();
        EmbeddedNetworkServerControl.start();
        ping();
        EmbeddedNetworkServerControl.shutdown();
        assertDown();
    }

    private void ping() throws Exception {
        new NetworkServerControl(InetAddress.getByName("localhost"), port).ping();
    }

    private void assertDown() {
        try {
            ping();
            fail("The Derby network server still answers");
        } catch (Exception expected) {
        }
    }
}
