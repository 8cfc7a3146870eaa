/*
 * Serializable message carrying a notification sequence id, which NotificationClient sends to
 * cluster peers; a peer adopts it only if it is higher than its own.
 */
package com.calbeto.data.notification.api.client;

import java.io.Serializable;

public class NotificationClientClusterMessage implements Serializable {

    private static final long serialVersionUID = -417341352550259519L;
    private final long highestSince;

    public NotificationClientClusterMessage(long highestSince) {
        this.highestSince = highestSince;
    }

    public long getHighestSince() {
        return highestSince;
    }

}
