/*
 * Callback interface through which ClientRequestEvents are handed to a recorder.
 */
package com.calbeto.data.api.client.listener;

public interface ClientRequestListener {

    void logRequest(ClientRequestEvent requestEvent);

}
