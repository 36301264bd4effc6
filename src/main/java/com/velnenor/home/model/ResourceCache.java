package com.velnenor.home.model;

import com.velnenor.home.data.Item;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Class representing a resource cache.
 * This class may be used for fast access of resources connected to an item.
 */
public final class ResourceCache {

    /**
     * Keyed by Item, so lookups depend on Item's equals and hashCode. The initial capacity is 100.
     */
    public final ConcurrentHashMap<Item, ResourceCacheItem> mResources;

    ResourceCache() {
        mResources = new ConcurrentHashMap<Item, ResourceCacheItem>(100);
    }

    /**
     * Perform action on all resources in the cache.
     */
    public void forEach(IteratorAction action) {
        // Iteration is weakly consistent. Entries added or removed during the loop may or may not
        // be visited, and no ConcurrentModificationException is thrown.
        for (Map.Entry<Item, ResourceCacheItem> entry: mResources.entrySet()) {
            action.executeAction(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Get resource for the provided item.
     */
    public ResourceCacheItem getResource(Item item) {
        return mResources.get(item);
    }

    /**
     * Get a set view of the keys contained in the cache.
     */
    public Set<Item> keySet() {
        // This is a live view: removing a key from it removes the entry from the cache.
        return mResources.keySet();
    }

    /**
     * Remove a resource from the cache.
     */
    public ResourceCacheItem removeResource(Item item) {
        return mResources.remove(item);
    }

    /**
     * Iteration action used to perform an action on all resources in the cache.
     */
    public interface IteratorAction {

        /**
         * Do thing on current item.
         */
        void executeAction(Item item, ResourceCacheItem resource);
    }
}
