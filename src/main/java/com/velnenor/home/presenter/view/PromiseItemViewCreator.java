/*
 * Creates and refreshes the views of apps being installed: createPageItemView builds a
 * PromiseItemView only when a resource exists, and updatePageItemView copies the resource's bitmap
 * and install progress into it, then has it redrawn.
 */
package com.velnenor.home.presenter.view;

import android.util.Log;

import com.velnenor.flix.components.Scene;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.presenter.resource.PromiseResource;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewListener;

/**
 * Class used to create {@link PromiseItemView}s, the icons of apps being installed.
 */
public final class PromiseItemViewCreator extends ItemViewCreatorBase {

    /**
     * Constructs a new ItemViewCreator.
     * @param settings UserSettings passed to the base creator.
     */
    public PromiseItemViewCreator(final UserSettings settings) {
        super(settings);
    }

    @Override
    public PageItemView createPageItemView(Item item, ResourceItem resourceItem,
            Scene scene, PageItemViewListener listener) {
        // Remains null without a resource, which is what the caller receives.
        PromiseItemView itemView = null;
        if (resourceItem != null) {
            itemView = new PromiseItemView(scene, item, includedLabel(item, scene), listener);
            updatePageItemView(itemView, item, resourceItem);
        }
        return itemView;
    }

    @Override
    public void updatePageItemView(PageItemView itemView, Item item, ResourceItem resourceItem) {
        // Null input is logged and ignored.
        if (itemView == null || resourceItem == null) {
            Log.e("PromiseItemViewCreator", "Updating PromiseItemView " + itemView
                    + " with resource item " + resourceItem + " failed");
            return;
        }
        // The casts expect a PromiseItemView and a PromiseResource; other types throw
        // ClassCastException.
        PromiseItemView promiseItemView = (PromiseItemView) itemView;
        PromiseResource resource = (PromiseResource) resourceItem;
        updateIconLabelView(promiseItemView, resourceItem, resource.mBitmap);
        // The bar sets its filled length from the progress when it is sized.
        promiseItemView.mProgressBar.mProgress = resource.mProgress;
        // Setting the bar to its own current width and height leaves its size as it was while
        // applying the progress just stored.
        promiseItemView.mProgressBar.setSize(promiseItemView.mProgressBar.getWidth(),
                promiseItemView.mProgressBar.getHeight());
        // Marks the whole item view for redrawing so the new icon and progress appear.
        promiseItemView.invalidate();
    }
}
