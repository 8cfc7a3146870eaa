/*
 * Bounded, thread-safe history of ClientRequests that evicts the oldest entries first.
 */
package com.calbeto.data.api.client.context;

import java.util.LinkedList;
import java.util.List;

public class ClientRequestLog {
    private final LinkedList<ClientRequest> clientRequestLog = new LinkedList<ClientRequest>();
    private int maxEntries;

    public ClientRequestLog(int maxEntries) {
        this.maxEntries = maxEntries;
    }

    public int getMaxEntries() {
        return maxEntries;
    }

    public void setMaxEntries(int maxEntries) {
        this.maxEntries = maxEntries;
    }

    public void logClientRequest(ClientRequest request) {
        synchronized (clientRequestLog) {
            // drop the oldest entries to make room for the new one
            while (clientRequestLog.size() > 0 && clientRequestLog.size() >= maxEntries) {
                clientRequestLog.removeFirst();
            }

            if (maxEntries > 0) {
                clientRequestLog.add(request);
            }
        }
    }

    public List<ClientRequest> getClientRequestLog() {
        synchronized (clientRequestLog) {
            // Returns a snapshot copied under the same lock, so callers can iterate without
            // blocking logging.
            return new LinkedList<ClientRequest>(clientRequestLog);
        }
    }
}
