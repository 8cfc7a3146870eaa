/*
 * Stores and loads the notification sequence for each client ID, with start and stop hooks.
 */
package com.calbeto.data.notification.api.client;

public interface NotificationSequencePersister {

    void start();
    void stop();
    Long getSequence(String clientId);
    void setSequence(String clientId, Long sequence);

}
