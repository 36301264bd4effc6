package com.velnenor.home.model;

import android.content.Context;

import com.velnenor.home.data.Item;

/**
 * Loads the resources of one type of {@link Item}. The loaders are registered in the
 * {@link ResourceLoaderFactory} and used by the {@link ResourceHandler}.
 */
public interface ResourceLoader {

    /**
     * @return the id of this loader, stored with each resource it loads.
     */
    int getLoaderId();

    /**
     * Loads the resource of the item. Called on a background thread.
     *
     * @return the resource, or null if it can't be loaded.
     */
    ResourceItem getResource(Context context, Item item, ResourcePreloader preloader);

    /**
     * @return the resource shown for the item until its own resource is loaded.
     */
    ResourceItem getDefaultResource(Context context, Item item);

    /**
     * Updates a loaded resource whose dynamic parts (e.g. the badge) have changed.
     *
     * @return the updated resource, or null if nothing changed.
     */
    ResourceItem updateResource(Item item, ResourceItem resource);

    /**
     * Releases a resource that is no longer used.
     *
     * @param cacheUpdated true if the resource is released because a new one replaces it.
     * @return true if the resource has been released and may be dropped from the cache.
     */
    boolean releaseResource(boolean cacheUpdated, Item item, ResourceItem resource,
            ResourcePreloader preloader);

    /**
     * Deletes the resource of an item that is removed for good.
     *
     * @return true if the resource has been deleted and may be dropped from the cache.
     */
    boolean deleteResource(Item item, ResourceItem resource, ResourcePreloader preloader);

    /** Called when the package of the resource has been suspended. */
    void resourceSuspended(ResourceItem resource);

    /** Called when the package of the resource has become unavailable. */
    void resourceUnavailable(ResourceItem resource);
}
