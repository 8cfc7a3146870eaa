/*
 * Provides default behaviour for related-object key factories: no extra template fields are
 * required, and a notification maps to its entry's ID.
 */
package com.calbeto.data.api.client.cache;

import com.calbeto.data.api.objects.Entry;
import com.calbeto.data.notification.api.objects.Notification;

/**
 * createObjectKeys is not implemented here, so every concrete subclass must provide it.
 */
public abstract class AbstractRelatedObjectKeyFactory<T extends Entry> implements RelatedObjectKeyFactory<T> {

    protected static final String[] EMPTY_ARRAY = new String[0];

    @Override
    public String[] getAdditionalRequiredFields(String[] template) {
        return EMPTY_ARRAY;
    }

    @Override
    public Object createObjectKey(Notification notification) {
        return notification.getEntry().getId();
    }
}
