/*
 * Holds a proxy host and port that do not change after construction. The constructor throws
 * IllegalArgumentException for a null or empty host or a negative port; zero is accepted.
 */
package com.calbeto.data.api.client;

public class ProxyHostOptions {

    private String host;
    private int port;

    public ProxyHostOptions(final String host, final int port) {
        if (host == null || host.length() == 0 || port < 0) {
            throw new IllegalArgumentException();
        }
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
