package com.calbeto.data.api.client.cache;

import com.calbeto.data.api.objects.Entry;
import com.calbeto.data.notification.api.objects.Notification;

import java.util.Set;

/**
 * Factory responsible for generating related object keys, as well as creating the cache key
 * based on given objects. This is used to lookup cache entries linked to related objects.
 */
public interface RelatedObjectKeyFactory<T extends Entry> {

    /**
     * Given a list of requested fields, return any additional fields required to create cache keys.
     * Implementers must make sure that the template for the requested object includes the fields
     * relating to their related objects. An empty array indicates no additional fields are required.
     * @param template requested template
     * @return additional fields or an empty array
     */
    String[] getAdditionalRequiredFields(String[] template);

    /**
     * Given an object, generate a set of related object keys. If null is
     * returned no keys are generated and the object is not cached for related objects.
     * This only applies to objects being cached, and not those being removed.
     *
     * @param object object in cache
     * @return related object keys or null if no key is applicable
     */
    Set<Object> createObjectKeys(T object);

    /**
     * Given a received notification generate the object key, or return null if no
     * keys match. This is used to remove related objects from the cache. The notification
     * may be the result of a put or delete.
     *
     * @param notification notification received
     * @return object key to lookup for removal or null if no relationship exists
     */
    Object createObjectKey(Notification notification);
}
