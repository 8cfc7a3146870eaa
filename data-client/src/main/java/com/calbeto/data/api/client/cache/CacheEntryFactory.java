package com.calbeto.data.api.client.cache;

import com.calbeto.data.api.objects.Entry;

/**
 * Responsible for creating a cache entry. An object may returned back to the cache or construct it from other sources.
 */
public interface CacheEntryFactory<T extends Entry> {

    /**
     * Creates a cache entry based on the provided object ID and list of fields.
     * @param objectId object ID
     * @param fields list of fields/fully negated fields to fetch
     * @return entry to place in the cache
     */
    T createEntry(Object objectId, String[] fields);
}
