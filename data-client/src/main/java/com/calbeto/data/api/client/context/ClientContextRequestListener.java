/*
 * Turns each ClientRequestEvent into a ClientRequest and appends it to a ClientRequestLog kept in
 * the injected ModuleContext. The log is created on first use with the configured size, so both
 * setters must be called before any logRequest call.
 */
package com.calbeto.data.api.client.context;

import com.calbeto.data.api.client.listener.ClientRequestEvent;
import com.calbeto.data.api.client.listener.ClientRequestListener;
import com.calbeto.module.context.ModuleContext;

public class ClientContextRequestListener implements ClientRequestListener {
    private ModuleContext clientModuleContext;
    private int requestLogSize;

    public void logRequest(ClientRequestEvent requestEvent) {
        // Drops the event's duration and failed flag. The new ClientRequest's start time is the
        // moment this line runs.
        final ClientRequest request = new ClientRequest(requestEvent.getAccountIds(), requestEvent.getToken(), requestEvent.getMethod(), requestEvent.getArgs());
        logRequest(request);
    }

    private void logRequest(ClientRequest request) {
        ClientRequestLog requestLog = (ClientRequestLog) clientModuleContext.getModuleContext();
        // The first call finds no log, creates one sized by requestLogSize, and stores it so later
        // calls reuse it.
        if (requestLog == null) {
            requestLog = new ClientRequestLog(requestLogSize);
            clientModuleContext.setModuleContext(requestLog);
        }
        requestLog.logClientRequest(request);
    }

    public void setRequestLogSize(int requestLogSize) {
        this.requestLogSize = requestLogSize;
    }

    public void setClientModuleContext(ModuleContext clientModuleContext) {
        this.clientModuleContext = clientModuleContext;
    }
}
