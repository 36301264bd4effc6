package com.velnenor.home.ui.pageview;

import android.util.ArrayMap;

import com.velnenor.flix.components.Scene;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.ResourceItem;

import java.util.Map;

/**
 * A factory for PageItemView objects.
 */
public final class PageItemViewFactory {

    /**
     * Interface for item view creator.
     */
    public interface ItemViewCreator {

        /**
         * Creates new instance of item view of some type.
         * @param item the item to wrap in the view.
         * @param resourceItem the resource item belonging to the item or null if the item has no
         * resource item relation.
         * @param scene the scene used to create components.
         * @param listener callback used to request item view updates.
         * @return the newly created PageItemView.
         */
        PageItemView createPageItemView(Item item, ResourceItem resourceItem, Scene scene,
                PageItemViewListener listener);

        /**
         * Will be called to update already created item view. This can be used to update item
         * views if for example icons or labels has changed in the resource items.
         * @param view the page item view to update.
         * @param item the item wrapped inside the page item view.
         * @param resourceItem the resource item belonging to the item or null if the item has no
         * resource item relation.
         */
        void updatePageItemView(PageItemView view, Item item, ResourceItem resourceItem);
    }

    /**
     * Lazy creation takes no lock, so getFactory is to be called from one thread.
     */
    private static PageItemViewFactory sFactory;

    /**
     * Keyed by exact item class. Lookups use item.getClass(), so a subclass of a registered class
     * does not match.
     */
    public final Map<Class<? extends Item>, ItemViewCreator> mCreators =
            new ArrayMap<Class<? extends Item>, ItemViewCreator>();

    private PageItemViewFactory() {
    }

    /**
     * Get instance of PageItemViewFactory.
     * @return the page item view factory.
     */
    public static PageItemViewFactory getFactory() {
        if (sFactory == null) {
            sFactory = new PageItemViewFactory();
        }
        return sFactory;
    }

    /**
     * Used to create page item view of some type using a specific view creator.
     * @param item the item type to create.
     * @param resourceItem the resource item to build the page item view from or null if the item
     * is not some kind of shared item.
     * @param scene the scene used to create components.
     * @param listener callback used to request new page item view updates.
     * @return the newly created PageItemView.
     */
    public final PageItemView createPageItemView(Item item, ResourceItem resourceItem,
            Scene scene, PageItemViewListener listener) {
        // Returns null for an item class with no registered creator. A null item throws
        // NullPointerException.
        ItemViewCreator creator = mCreators.get(item.getClass());
        if (creator != null) {
            return creator.createPageItemView(item, resourceItem, scene, listener);
        }
        return null;
    }

    /**
     * Used to register view creator for some item type.
     * @param itemClass class type for the type to add the view creator for.
     * @param creator the view creator for the type to be added.
     */
    public final void registerItemViewCreator(Class<? extends Item> itemClass,
            ItemViewCreator creator) {
        // Registering the same class again replaces the previous creator.
        mCreators.put(itemClass, creator);
    }

    /**
     * Used to update any already created page item view, this is useful to be able to apply some
     * update to the page item view when its data has changed.
     * @param view the page item view to update.
     * @param item the item to update the view with.
     * @param resourceItem the resource item to update the view with or null if the item is not
     * some kind of shared item.
     */
    public final void updatePageItemView(PageItemView view, Item item, ResourceItem resourceItem) {
        // An item class with no registered creator leaves the view unchanged.
        ItemViewCreator creator = mCreators.get(item.getClass());
        if (creator != null) {
            creator.updatePageItemView(view, item, resourceItem);
        }
    }

}
