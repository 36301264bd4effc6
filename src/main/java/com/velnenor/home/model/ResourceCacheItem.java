package com.velnenor.home.model;

import com.velnenor.home.data.Item;

/**
 * A resource in the {@link ResourceCache}, with the id of the loader that loaded it.
 */
public final class ResourceCacheItem {

    private final ResourceItem mResource;

    /** The id of the {@link ResourceLoader} that loaded the resource. */
    public final int mLoaderId;

    /** Set when the resource must be loaded again; it is still shown until then. */
    public volatile boolean mInvalid;

    public ResourceCacheItem(ResourceItem resource, int loaderId) {
        mResource = resource;
        mLoaderId = loaderId;
    }

    public ResourceItem getResource() {
        return mResource;
    }

    /**
     * Releases the resource through the loader that loaded it.
     *
     * @return true if the resource has been released and may be dropped from the cache; false if
     *         the loader is gone or keeps the resource.
     */
    public boolean releaseResource(Item item, ResourceLoaderFactory factory,
            ResourcePreloader preloader) {
        ResourceLoader loader = factory.getResourceLoader(mLoaderId);
        return loader != null && loader.releaseResource(false, item, mResource, preloader);
    }
}
