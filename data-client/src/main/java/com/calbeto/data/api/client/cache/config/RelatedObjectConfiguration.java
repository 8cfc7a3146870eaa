/*
 * Immutable pair of a NotificationFilter and a RelatedObjectKeyFactory. CacheOptions keeps a
 * collection of these pairs, one for each kind of related object.
 */
package com.calbeto.data.api.client.cache.config;

import com.calbeto.data.api.client.cache.RelatedObjectKeyFactory;
import com.calbeto.data.api.objects.Entry;
import com.calbeto.data.notification.api.client.NotificationFilter;

public class RelatedObjectConfiguration<T extends Entry> {
    /**
     * Both fields are set once in the constructor and never change. A null passed in is stored as
     * null.
     */
    private final NotificationFilter notificationFilter;
    private final RelatedObjectKeyFactory<T> objectKeyFactory;

    public RelatedObjectConfiguration(NotificationFilter notificationFilter, RelatedObjectKeyFactory<T> objectKeyFactory) {
        this.notificationFilter = notificationFilter;
        this.objectKeyFactory = objectKeyFactory;
    }

    public NotificationFilter getNotificationFilter() {
        return notificationFilter;
    }

    public RelatedObjectKeyFactory<T> getObjectKeyFactory() {
        return objectKeyFactory;
    }
}
