/*
 * Receives notification batches together with a committer to call once they are handled, and
 * errors from requests or responses.
 */
package com.calbeto.data.notification.api.client;

import com.calbeto.data.notification.api.objects.Notification;

import java.util.List;

public interface NotificationListener
{
    void receiveNotifications(List<Notification> notifications, NotificationCommitter committer);
    void onException(Throwable t);
}
