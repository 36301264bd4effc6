package com.velnenor.home.model;

import com.velnenor.home.data.Item;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Factory class that should contain one {@link ResourceLoader} for each type of implemented {@link Item}.
 */
public final class ResourceLoaderFactory {

    public final ConcurrentHashMap<Class<? extends Item>, ResourceLoader> mLoaders;

    /**
     * One instance per process, created lazily under the class lock in getFactory.
     */
    private static ResourceLoaderFactory sFactory;

    /**
     * Returns the factory instance.
     *
     * If one such factory doesn't exist, a new one is created.
     *
     * @return A {@link ResourceLoaderFactory}
     */
    public static synchronized ResourceLoaderFactory getFactory(){
        if (sFactory == null) {
            sFactory = new ResourceLoaderFactory();
        }
        return sFactory;
    }

    private ResourceLoaderFactory() {
        mLoaders = new ConcurrentHashMap<>();
    }

    /**
     * Returns the {@link ResourceLoader} with the given loader id.
     *
     * @param loaderId The id that the loader has been registered with (see {@link ResourceLoader ResourceLoader.getLoaderId()}.
     * @return A {@link ResourceLoader} or null if no loader with the id exists.
     */
    public ResourceLoader getResourceLoader(int loaderId) {
        // Linear scan over the loaders. If several loaders share an id, which one is returned
        // depends on map iteration order.
        for (ResourceLoader resourceLoader : mLoaders.values()) {
            if (resourceLoader.getLoaderId() == loaderId) {
                return resourceLoader;
            }
        }
        return null;
    }

    /**
     * Returns the {@link ResourceLoader} that handles {@link Item}s of the given type.
     *
     * The resource loader must have been previously registered.
     *
     * @param clazz The class object of the {@link Item} type whose resource loader should be returned.
     * @return A {@link ResourceLoader} or null if no loader exists for that item type.
     */
    public ResourceLoader getResourceLoader(Class<? extends Item> clazz) {
        // Matches the exact class only. A subclass of a registered Item type gets null unless it
        // is registered itself.
        return mLoaders.get(clazz);
    }

    /**
     * Returns a list containing references to all registered resource loaders.
     *
     * @return A new List instance containing all the {@link ResourceLoader}s.
     */
    public List<ResourceLoader> getResourceLoaders() {
        return new ArrayList<>(mLoaders.values());
    }

    /**
     * Registers a resource loader with the factory, which will be responsible for providing
     * resources for items of type forClass.
     *
     * @param forClass The {@link Class} object of the {@link Item} class handled by this loader.
     * @param loader The {@link ResourceLoader} that the factory should store.
     */
    public void registerLoader(Class<? extends Item> forClass, ResourceLoader loader) {
        // Registering again for the same class replaces the previous loader. ConcurrentHashMap
        // rejects null keys and values, so both arguments must be non-null.
        mLoaders.put(forClass, loader);
    }
}
