package com.calbeto.data.api.client.cache;

import com.calbeto.data.api.bean.BeanCopier;
import com.calbeto.data.api.client.cache.config.CacheOptions;
import com.calbeto.data.api.client.cache.config.RelatedObjectConfiguration;
import com.calbeto.data.api.client.exception.ClientException;
import com.calbeto.data.api.exception.ObjectNotFoundException;
import com.calbeto.data.api.objects.DataObject;
import com.calbeto.data.notification.api.client.NotificationCommitter;
import com.calbeto.data.notification.api.client.NotificationFilter;
import com.calbeto.data.notification.api.client.NotificationListener;
import com.calbeto.data.notification.api.objects.ModificationMethod;
import com.calbeto.data.notification.api.objects.Notification;
import com.calbeto.module.exception.RuntimeServiceException;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.constructs.blocking.BlockingCache;

import org.apache.log4j.Logger;

/**
 * Generic cache for data objects. Data objects tend not to change often and therefore are good candidates for caching.
 */
public class DataObjectCache<T extends DataObject> implements NotificationListener {

    private static Logger logger = Logger.getLogger(DataObjectCache.class);
    private final static BeanCopier beanCopier = new BeanCopier();

    private final String dataObjectType;
    private final Ehcache cache;
    private CacheEntryFactory<T> byIdEntryFactory;
    private Map<RelatedObjectConfiguration<T>, CacheKeyLookup> cacheKeyLookups = new HashMap<RelatedObjectConfiguration<T>, CacheKeyLookup>();
    /**
     * Keys being fetched after a miss; a removal or clear takes a key out, so a fetch that a change
     * overtook is not cached.
     */
    private final Set<CacheKey> fetching = Collections.synchronizedSet(new HashSet<CacheKey>());

    public DataObjectCache(Class<T> dataObjectClass, CacheOptions<T> cacheOptions, CacheManager cacheManager) {
        if (dataObjectClass == null) {
            throw new IllegalArgumentException("dataObjectClass may not be null");
        }
        if (cacheOptions == null) {
            throw new IllegalArgumentException("cacheOptions may not be null");
        }
        if (cacheManager == null) {
            throw new IllegalArgumentException("cacheManager may not be null");
        }
        this.dataObjectType = dataObjectClass.getSimpleName();
        this.cache = createCache(cacheOptions);
        cacheManager.addCache(cache);
        addRelatedObjectConfigurations(cacheOptions.getRelatedObjectConfigurations());
    }

    /**
     * Returns a list of objects, by ID. If one is not found, it is ignored. Null is never returned.
     *
     * Note that a clone is returned, so callers may modify the object.
     *
     * @param objectIDs list of object IDs to fetch
     * @param fields list of fields to return
     * @return list of cache entries, through null elements are nor returned
     */
    public List<T> getByIDs(URI[] objectIDs, String[] fields) {
        // remove duplicates
        Set<URI> uniqueIDs = new LinkedHashSet<URI>(Arrays.asList(objectIDs));
        // Duplicates are fetched once, in first-seen order; for [a, b, a] only a then b are looked
        // up.
        List<T> items = new ArrayList<T>(uniqueIDs.size());
        for (URI id : uniqueIDs) {
            try {
                T item = getByID(id, fields);
                items.add(item);
            } catch (ObjectNotFoundException e) {
                /* ignore */
            }
        }
        return items;
    }

    /**
     * Returns an object, by ID, based on the fields provided. If the object does not exist, an exception is thrown.
     *
     * Note that a clone is returned, so callers may modify the object.
     *
     * @param objectID object ID to fetch
     * @param fields fields to fetch
     * @return cache entry (clone)
     */
    public T getByID(URI objectID, String[] fields) {
        if (objectID == null) {
            throw new IllegalArgumentException("objectID may not be null");
        }
        // CacheKey equality ignores fields, so this finds the entry cached for the ID whatever
        // template it was stored with.
        CacheKey cacheKey = new CacheKey(objectID, fields);
        Element entry = cache.get(cacheKey);
        T object = entry != null ? (T) entry.getObjectValue() : null;
        // A null value is the placeholder stored after a failed or overtaken fetch; it is treated as
        // a miss and fetched again.
        if (object == null) {
            object = createCacheEntry(cacheKey);
        } else {
            object = mergeCacheEntry(entry, fields);
        }

        // The cached instance is shared between callers, so only a copy is handed out.
        return clone(object);
    }

    /**
     * Clear the cache.
     */
    public synchronized void clear() {
        cache.removeAll();
        fetching.clear();
        for (CacheKeyLookup cacheKeyLookup : cacheKeyLookups.values()) {
            // The lookups must be emptied with the cache, or later notifications would remove keys
            // that no longer exist.
            cacheKeyLookup.clear();
        }
    }

    /**
     * Sets the factory used to create a byID cache entry.
     */
    public void setByIdEntryFactory(CacheEntryFactory<T> byIdEntryFactory) {
        this.byIdEntryFactory = byIdEntryFactory;
    }

    private void addRelatedObjectConfigurations(Collection<RelatedObjectConfiguration<T>> configurations) {
        if (configurations != null) {
            for (RelatedObjectConfiguration<T> configuration : configurations) {
                cacheKeyLookups.put(configuration, new CacheKeyLookup());
            }
        }
    }

    /**
     * Receives notification from the notification client.
     */
    @Override
    public void receiveNotifications(List<Notification> notifications, NotificationCommitter committer) {
        try {
            if (logger.isDebugEnabled()) {
                logger.debug(String.format("Received notification %s.", notifications));
            }
            for (Notification notification : notifications) {
                boolean relatedObjectChange = false;
                // The first matching configuration wins because of the break. HashMap order is
                // unspecified, so if two filters match one notification, which one applies is not
                // fixed.
                for (RelatedObjectConfiguration config : cacheKeyLookups.keySet()) {
                    // check if related object notification filter matches
                    if (matches(config.getNotificationFilter(), notification)) {
                        // it does, so generate key(s) from the notification
                        Object objectKey = config.getObjectKeyFactory().createObjectKey(notification);

                        // lookup the key to see if it exists in the cache and if so, remove it
                        CacheKeyLookup cacheKeyLookup = cacheKeyLookups.get(config);
                        for (CacheKey cacheKey : cacheKeyLookup.getKeys(objectKey)) {
                            removeCacheEntry(cacheKey);
                        }
                        relatedObjectChange = true;
                        break;
                    }
                }

                // A notification for this cache's own type is handled only when no related-object
                // filter matched it.
                if (relatedObjectChange == false) {
                    // is the notification from this cache's alloted type?
                    if (dataObjectType.equals(notification.getObjectType())) {
                        // this is a direct object change so remove the cache entry by ID
                        removeCacheEntry(notification.getEntry().getId());
                    } else {
                        logger.error("Non-matching notification received: " + notification);
                    }
                }
            }
        } finally {
            // The batch is committed even when handling throws. The exception still propagates
            // after the commit.
            committer.commit();
        }
    }

    /**
     * Receives an error from the notification client. Since this error is not related to this instance, we just log and ignore.
     */
    @Override
    public void onException(Throwable e) {
        logger.error("Error received from notification client.", e);
    }

    /**
     * Clears a cache entry, by ID.
     *
     * @param objectId object ID to clear
     */
    public void removeCacheEntry(URI objectId) {
        if (objectId == null) {
            return;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Removing cache entry for ID: " + objectId);
        }
        // Null fields are enough because equality uses only the ID, so every cached template for
        // the ID is removed.
        removeCacheEntry(new CacheKey(objectId, null));
    }

    private Ehcache createCache(CacheOptions cacheOptions) {
        // determine if this cache should be eternal or not
        boolean isEternal = cacheOptions.getCacheElementTimeToLive() == 0 && cacheOptions.getCacheElementTimeToIdle() == 0;
        Ehcache ehcache = new Cache(
                cacheOptions.getCacheName(),
                cacheOptions.getCacheMaxElements(),
                false,
                isEternal,
                cacheOptions.getCacheElementTimeToLive(),
                cacheOptions.getCacheElementTimeToIdle());
        // BlockingCache makes concurrent gets for a missing key wait until the first caller puts a
        // value. A wait longer than the timeout ends in an exception instead of a load.
        BlockingCache cache = new BlockingCache(ehcache);
        cache.setTimeoutMillis(cacheOptions.getBlockingTimeoutInterval());
        return cache;
    }

    private T createCacheEntry(CacheKey key) {
        // check to see if cached fields need to be modified
        if (key.fields != null && key.fields.length > 0) {
            Set<String> fields = new LinkedHashSet<String>();
            fields.addAll(Arrays.asList(key.fields)); // determine the fields needed by the related objects and add those too
            for (RelatedObjectConfiguration<T> config : cacheKeyLookups.keySet()) {
                String[] keyFields = config.getObjectKeyFactory().getAdditionalRequiredFields(key.fields);
                if (keyFields != null) {
                    fields.addAll(Arrays.asList(keyFields));
                }
            }
            // The key is rewritten in place, so the stored key records the template actually
            // fetched, not the one requested.
            key.fields = fields.toArray(new String[fields.size()]);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Adding cache entry for ID: " + key.objectId);
        }
        try {
            // byIdEntryFactory must be set before the first miss. The fetch runs outside the lock
            // so a slow load does not block removals.
            fetching.add(key);
            T object = byIdEntryFactory.createEntry(key.objectId, key.fields);

            Map<RelatedObjectConfiguration<T>, Set<Object>> relatedObjectKeys = new HashMap<RelatedObjectConfiguration<T>, Set<Object>>();
            for (RelatedObjectConfiguration<T> config : cacheKeyLookups.keySet()) {
                // generate the related object key(s) for the object
                Set<Object> keys = config.getObjectKeyFactory().createObjectKeys(object);
                relatedObjectKeys.put(config, keys);
            }

            // add object to the cache
            synchronized (this) {
                // A key removed during the fetch gets the null placeholder, so the next get fetches
                // the changed object.
                cache.put(new Element(key, fetching.remove(key) ? object : null));
                // add related object keys to the cache key lookup for removal on related object changes
                for (RelatedObjectConfiguration<T> config : cacheKeyLookups.keySet()) {
                    CacheKeyLookup cacheKeyLookup = cacheKeyLookups.get(config);
                    cacheKeyLookup.addKey(key, relatedObjectKeys.get(config));
                }
            }

            return object;
        } catch (RuntimeServiceException e) {
            // there wasn't an entry so place a null entry in the cache
            fetching.remove(key);
            cache.put(new Element(key, null));
            throw e;
        }
    }

    /**
     * Nothing is refetched when the cached entry is full (empty template). A request for all
     * fields against a partial entry refetches everything. A request that adds fields refetches
     * the union: cached [title] with request [title, description] gives 2 > 1, so it is refetched.
     * Request [title] reuses the entry, which may carry more fields than asked.
     */
    private T mergeCacheEntry(Element entry, String[] fields) {
        CacheKey cacheKey = (CacheKey) entry.getObjectKey();

        T object = (T) entry.getObjectValue();
        String[] cached = cacheKey.fields;
        String[] merged = mergeTemplates(fields, cached);
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Requested template: %s, cached template: %s, merged template: %s",
                    fields != null ? Arrays.asList(fields) : null, cached != null ? Arrays.asList(cached) : null, merged != null ? Arrays.asList(merged) : null));
        }
        // check to see if the current request is broader than the one that is cached
        if (!isEmpty(cached)
                && (isEmpty(merged) || cached.length < merged.length)) {
            // broaden the cached entry to include the current fields as well
            logger.debug("Merging cache entry for ID: " + cacheKey.objectId);
            cacheKey = new CacheKey(cacheKey.objectId, merged);
            // The new key equals the old one, so the put inside replaces the existing element.
            object = createCacheEntry(cacheKey);
        }
        return object;
    }

    /**
     * This lock is shared with the put block in createCacheEntry.
     */
    private synchronized void removeCacheEntry(CacheKey cacheKey) {
        if (logger.isDebugEnabled()) {
            logger.debug("Removing entry for key: " + cacheKey);
        }
        // remove relationships from the cache key lookups
        for (CacheKeyLookup cacheKeyLookup : cacheKeyLookups.values()) {
            cacheKeyLookup.removeKey(cacheKey);
        }

        // remove entry from the cache
        fetching.remove(cacheKey);
        cache.remove(cacheKey);
    }

    /**
     * Returns null (all fields) when either side is empty. Otherwise it returns cached fields
     * first, then new ones: [a, b] with [b, c] gives [a, b, c].
     */
    private String[] mergeTemplates(String[] current, String[] cached) {
        String[] results = null;
        if (!isEmpty(cached) && !isEmpty(current)) {
            Set<String> merged = new LinkedHashSet<String>();
            merged.addAll(Arrays.asList(cached));
            merged.addAll(Arrays.asList(current));
            results = merged.toArray(new String[merged.size()]);
        }
        return results;
    }

    private boolean isEmpty(String[] fields) {
        return fields == null || fields.length == 0;
    }

    private T clone(T object) {
        try {
            return (T) beanCopier.clone(object);
        } catch (InvocationTargetException e) {
            throw new ClientException("Error cloning object.", e);
        }
    }

    private boolean matches(NotificationFilter filter, Notification notification) {
        // check to see if the object type matches
        if (!notification.getObjectType().equals(filter.getObjectType())) {
            return false;
        }

        // now check the modification methods
        ModificationMethod[] methods = filter.getMethods();
        // A filter with no methods matches every modification method.
        if (methods == null || methods.length == 0) {
            methods = ModificationMethod.values();
        }
        return Arrays.asList(methods).contains(notification.getMethod());
    }

    /**
     * Cache key used to lookup objects in the cache. The fields may be modified internally based on the request and how the objects are cached. The hash code/equals method does not consider the fields as all are determined to be a match based on the object ID.
     */
    private static class CacheKey implements Serializable {
        private final URI objectId;
        /**
         * Not final because createCacheEntry widens the template after the key is built.
         */
        private String[] fields;

        public CacheKey(URI objectID, String[] fields) {
            this.objectId = objectID;
            this.fields = fields;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            CacheKey cacheKey = (CacheKey) o;
            return objectId.equals(cacheKey.objectId);
        }

        @Override
        public int hashCode() {
            return objectId.hashCode();
        }

        @Override
        public String toString() {
            return String.format("object ID = %s, template = %s", objectId, Arrays.toString(fields));
        }
    }

    /**
     * Holds the relationship between related objects against the keys used to lookup cache entries. This lookup allows entries to be removed from the cache on related object changes.
     */
    private class CacheKeyLookup {
        private Map<Object, Set<CacheKey>> objectKeyToCacheKeys = new HashMap<Object, Set<CacheKey>>();
        private Map<CacheKey, Set<Object>> cacheKeyToObjectKeys = new HashMap<CacheKey, Set<Object>>();

        /**
         * Adds a cache key with the related object keys used to fetch the object.
         * @param cacheKey cache key created to store objects
         * @param objectKeys generated keys from related objects used to fetch object
         */
        public synchronized void addKey(CacheKey cacheKey, Set<Object> objectKeys) {
            // An object with no related keys is never registered, so related-object notifications
            // never remove it.
            if (objectKeys != null && objectKeys.size() > 0) {
                // going from the related object key > cache key
                for (Object objectKey : objectKeys) {
                    Set<CacheKey> cacheKeys = objectKeyToCacheKeys.get(objectKey);
                    if (cacheKeys == null) {
                        cacheKeys = new HashSet<CacheKey>();
                        objectKeyToCacheKeys.put(objectKey, cacheKeys);
                    }
                    cacheKeys.add(cacheKey);
                }

                // going from the cache key > related object key
                cacheKeyToObjectKeys.put(cacheKey, objectKeys);
            }
        }

        /**
         * Removes a cache key from the lookup.
         * @param cacheKey cache key to remove
         */
        public synchronized void removeKey(CacheKey cacheKey) {
            // lookup the related object keys from the cache key, and then removeKey the cache keys from the object keys
            Set<Object> objectKeys = cacheKeyToObjectKeys.remove(cacheKey);
            if (objectKeys != null) {
                for (Object objectKey : objectKeys) {
                    Set<CacheKey> cacheKeys = objectKeyToCacheKeys.get(objectKey);
                    if (cacheKeys != null) {
                        cacheKeys.remove(cacheKey);
                        // Emptied sets are dropped so object keys of removed entries do not
                        // accumulate.
                        if (cacheKeys.size() == 0) {
                            objectKeyToCacheKeys.remove(objectKey);
                        }
                    }
                }
            }
        }

        /**
         * Clears all objects from the lookup.
         */
        public synchronized void clear() {
            objectKeyToCacheKeys.clear();
            cacheKeyToObjectKeys.clear();
        }

        /**
         * Returns the cache keys related to an object key.
         * @param objectKey object key to lookup
         * @return cache keys referenced from this key
         */
        public synchronized Collection<CacheKey> getKeys(Object objectKey) {
            // The result is a copy because callers remove keys while iterating it, which mutates
            // the underlying set.
            List<CacheKey> cacheKeys = new LinkedList<CacheKey>();
            if (objectKeyToCacheKeys.containsKey(objectKey)) {
                cacheKeys.addAll(objectKeyToCacheKeys.get(objectKey));
            }

            return cacheKeys;
        }
    }


}
