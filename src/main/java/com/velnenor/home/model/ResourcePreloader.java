package com.velnenor.home.model;

import com.velnenor.home.data.Item;

/**
 * Lets a {@link ResourceLoader} get and release the resources of other items, e.g. the icons of
 * the items in a folder, through the cache of the {@link ResourceHandler}.
 */
public interface ResourcePreloader {

    /**
     * @return the resource of the item, loaded now if it isn't cached; the default resource if it
     *         can't be loaded.
     */
    ResourceItem getResource(Item item);

    /**
     * Releases the cached resource of the item.
     */
    void releaseResource(Item item);
}
