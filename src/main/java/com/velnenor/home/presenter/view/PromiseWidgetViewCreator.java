/*
 * Creates and refreshes placeholder views of widgets being installed; a view is made only when a
 * resource exists, and updatePageItemView, shared by creation and later refreshes, sets its
 * bitmap, label and progress.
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
 * Class used to create {@link PromiseWidgetView}s, the placeholders of widgets whose app is being
 * installed.
 */
public final class PromiseWidgetViewCreator extends ItemViewCreatorBase {

    /**
     * Constructs a new ItemViewCreator.
     * @param settings UserSettings passed to the base creator.
     */
    public PromiseWidgetViewCreator(final UserSettings settings) {
        super(settings);
    }

    @Override
    public PageItemView createPageItemView(Item item, ResourceItem resourceItem,
            Scene scene, PageItemViewListener listener) {
        PromiseWidgetView itemView = null;
        if (resourceItem != null) {
            // No label flag is worked out here, as the widget placeholder's constructor takes
            // none.
            itemView = new PromiseWidgetView(scene, item, listener);
            updatePageItemView(itemView, item, resourceItem);
        }
        return itemView;
    }

    @Override
    public void updatePageItemView(PageItemView itemView, Item item, ResourceItem resourceItem) {
        // Null input is logged and the view left unchanged.
        if (itemView == null || resourceItem == null) {
            Log.e("PromiseWidgetCreator", "Updating PromiseWidgetView " + itemView
                    + " with resource item " + resourceItem + " failed");
            return;
        }
        // Expects a PromiseWidgetView and a PromiseResource, the same resource type as the app
        // icon placeholder; other types throw ClassCastException.
        PromiseWidgetView promiseWidgetView = (PromiseWidgetView) itemView;
        PromiseResource resource = (PromiseResource) resourceItem;
        updateIconLabelView(promiseWidgetView, resourceItem, resource.mBitmap);
        // Progress goes through setProgress here, where the app icon creator writes the bar's
        // field and resizes the bar.
        promiseWidgetView.setProgress(resource.mProgress);
    }
}
