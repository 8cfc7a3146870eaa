package com.calbeto.data.api.client.derby;

import java.net.InetAddress;

import org.apache.derby.drda.NetworkServerControl;

/**
 * Reference-counted shared Derby network server. Only the first start launches it, and only the
 * shutdown that brings the count back to zero stops it.
 */
public class EmbeddedNetworkServerControl {
   private static NetworkServerControl serverControl;
    private static int refCount = 0;

    public synchronized static void start() throws Exception {
        start(null, 0);
    }

    /**
     * Starts the server on the given host and port; a null host takes Derby's own settings.
     */
    public synchronized static void start(InetAddress host, int port) throws Exception {
        if (serverControl == null) {
            serverControl = host == null ? new NetworkServerControl() : new NetworkServerControl(host, port);
        }

        // Counted only once the server answers, so a start that fails leaves the next to launch it.
        if (refCount == 0) {
            serverControl.start(null);
            //give the server a moment before the first ping
            Thread.sleep(10);

            //make sure we have a legit connection before releasing the lock
            int count = 0;
            // Pings up to four times, sleeping one second after each failure, so about four
            // seconds of waiting before the final ping.
            while (count++ < 4 && !isStarted()) {
                Thread.sleep(1000);
            }

            //final ping, which throws if the server is still not reachable
            serverControl.ping();
        }
        refCount++;
    }

    public synchronized static void shutdown() throws Exception {
        // Shutdown calls beyond the number of starts are ignored.
        if (refCount > 0 && --refCount == 0) {
            serverControl.shutdown();
            serverControl = null;
        }
    }

    /** Determine if the server has started */
    private static boolean isStarted() {
        try {
            serverControl.ping();
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }}
