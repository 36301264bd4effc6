/*
 * Creates and refreshes tip views: a TipItemView is built only when a resource exists and is
 * filled through updatePageItemView, which copies the tip's title and text into the view and sets
 * its button's description.
 */
package com.velnenor.home.presenter.view;

import android.util.Log;

import com.velnenor.flix.components.Scene;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.presenter.resource.TipResource;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewListener;

/**
 * Class used to create {@link TipItemView}s.
 */
public final class TipItemViewCreator extends ItemViewCreatorBase {

    /**
     * Constructs a new ItemViewCreator.
     * @param settings UserSettings passed to the base creator.
     */
    public TipItemViewCreator(final UserSettings settings) {
        super(settings);
    }

    @Override
    public PageItemView createPageItemView(Item item, ResourceItem resourceItem,
            Scene scene, PageItemViewListener listener) {
        TipItemView itemView = null;
        if (resourceItem != null) {
            // No label flag is passed; the tip view's constructor takes only the scene, item and
            // listener.
            itemView = new TipItemView(scene, item, listener);
            updatePageItemView(itemView, item, resourceItem);
        }
        return itemView;
    }

    @Override
    public void updatePageItemView(PageItemView itemView, Item item, ResourceItem resourceItem) {
        // Null input is logged and the view left unchanged.
        if (itemView == null || resourceItem == null) {
            Log.e("TipItemViewCreator", "Updating TipItemView " + itemView
                    + " with resource item " + resourceItem + " failed");
            return;
        }
        // Expects a TipItemView and a TipResource; other types throw ClassCastException.
        TipItemView tipItemView = (TipItemView) itemView;
        TipResource resource = (TipResource) resourceItem;
        // The texts are drawn into bitmaps at the next layout.
        tipItemView.mTitleString = resource.mTitle;
        tipItemView.mInfoString = resource.mInfo;
        // The button's description is the title and text joined by a newline, so both are read out
        // together.
        tipItemView.getButton().setDescription(resource.getContentDescription());
    }
}
