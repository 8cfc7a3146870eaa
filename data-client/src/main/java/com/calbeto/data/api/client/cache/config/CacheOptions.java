/*
 * Holds the settings for one named client cache: a size limit, element time-to-live and
 * time-to-idle, a blocking timeout interval, and a collection of RelatedObjectConfiguration
 * entries. Only the related configurations can change after construction.
 */
package com.calbeto.data.api.client.cache.config;

import com.calbeto.data.api.objects.DataObject;

import java.util.Collection;
import java.util.LinkedList;

public class CacheOptions<T extends DataObject> {
    private String cacheName;
    private int cacheMaxElements;
    private long cacheElementTimeToLive;
    private long cacheElementTimeToIdle;
    private int blockingTimeoutInterval;
    /**
     * Starts empty. setRelatedObjectConfigurations and the getter's live reference are the only
     * ways to change it.
     */
    private Collection<RelatedObjectConfiguration<T>> relatedObjectConfigurations = new LinkedList<RelatedObjectConfiguration<T>>();

    public CacheOptions(String cacheName, int cacheMaxElements) {
        // Defaults both times to 0 and the blocking timeout interval to 60 * 1000 = 60000.
        this(cacheName, cacheMaxElements, 0L, 0L, 60 * 1000);
    }

    /**
     * Takes time-to-idle before time-to-live, the reverse of the field order, so callers must pass
     * them in that order.
     */
    public CacheOptions(String cacheName, int cacheMaxElements, long cacheElementTimeToIdle, long cacheElementTimeToLive, int blockingTimeoutInterval) {
        this.cacheName = cacheName;
        this.cacheMaxElements = cacheMaxElements;
        this.cacheElementTimeToIdle = cacheElementTimeToIdle;
        this.cacheElementTimeToLive = cacheElementTimeToLive;
        this.blockingTimeoutInterval = blockingTimeoutInterval;
    }

    public CacheOptions(CacheOptions<T> copy) {
        this.cacheName = copy.cacheName;
        this.cacheMaxElements = copy.cacheMaxElements;
        this.cacheElementTimeToIdle = copy.cacheElementTimeToIdle;
        this.cacheElementTimeToLive = copy.cacheElementTimeToLive;
        this.blockingTimeoutInterval = copy.blockingTimeoutInterval;
        // Copies the list so later additions to either object do not show in the other. The
        // configuration objects themselves are shared.
        this.relatedObjectConfigurations = new LinkedList<RelatedObjectConfiguration<T>>(copy.relatedObjectConfigurations);
    }

    public int getBlockingTimeoutInterval() {
        return blockingTimeoutInterval;
    }

    public long getCacheElementTimeToIdle() {
        return cacheElementTimeToIdle;
    }

    public long getCacheElementTimeToLive() {
        return cacheElementTimeToLive;
    }

    public int getCacheMaxElements() {
        return cacheMaxElements;
    }

    public String getCacheName() {
        return cacheName;
    }

    public Collection<RelatedObjectConfiguration<T>> getRelatedObjectConfigurations() {
        // Returns the live collection, so changes made through it alter these options.
        return relatedObjectConfigurations;
    }

    public void setRelatedObjectConfigurations(Collection<RelatedObjectConfiguration<T>> relatedObjectConfigurations) {
        if (this.relatedObjectConfigurations != null) {
            // Appends rather than replaces, so calling twice with the same collection adds each
            // entry twice.
            this.relatedObjectConfigurations.addAll(relatedObjectConfigurations);
        }
    }
}
