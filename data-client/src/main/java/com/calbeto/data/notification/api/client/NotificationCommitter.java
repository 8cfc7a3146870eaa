package com.calbeto.data.notification.api.client;

/**
 * Given to listeners with each batch; the poller waits until commit is called.
 */
public interface NotificationCommitter
{
    /**
     * Sets the sequence to the last notification sent to the NotificationListener.receiveNotifications
     * and lets the client continue with the next batch.
     *
     * If no sequence persister is present, no sequence is stored.
     */
    void commit();
}
