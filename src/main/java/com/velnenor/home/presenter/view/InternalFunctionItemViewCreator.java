/*
 * Creates and refreshes internal-function views: a view is built only when a resource exists, and
 * updatePageItemView, used at creation and afterwards, sets its icon and label from the resource.
 */
package com.velnenor.home.presenter.view;

import android.util.Log;

import com.velnenor.flix.components.Scene;
import com.velnenor.home.data.InternalFunctionItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.presenter.resource.InternalFunctionResource;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewListener;

/**
 * Class used to create {@link InternalFunctionView}s.
 */
public final class InternalFunctionItemViewCreator extends ItemViewCreatorBase {

    /**
     * Constructs a new ItemViewCreator.
     * @param settings UserSettings passed to the base creator.
     */
    public InternalFunctionItemViewCreator(final UserSettings settings) {
        super(settings);
    }

    @Override
    public PageItemView createPageItemView(Item item, ResourceItem resourceItem,
            Scene scene, PageItemViewListener listener) {
        // Null is returned when the resource is missing.
        InternalFunctionView itemView = null;
        if (resourceItem != null) {
            // The item is cast to InternalFunctionItem because this view's constructor takes that
            // type; any other item throws ClassCastException.
            itemView = new InternalFunctionView(scene, (InternalFunctionItem) item,
                    includedLabel(item, scene), listener);
            updatePageItemView(itemView, item, resourceItem);
        }
        return itemView;
    }

    @Override
    public void updatePageItemView(PageItemView itemView, Item item, ResourceItem resourceItem) {
        // Null input is logged and the view left unchanged.
        if (itemView == null || resourceItem == null) {
            Log.e("InternalFunctionCreator", "Updating InternalFunctionView " + itemView
                    + " with resource item " + resourceItem + " failed");
            return;
        }
        // Expects an InternalFunctionResource, whose bitmap is read from its mBitmap field; no
        // badge is set here, unlike the folder and shortcut creators.
        InternalFunctionResource resource = (InternalFunctionResource) resourceItem;
        updateIconLabelView((IconLabelView) itemView, resourceItem, resource.mBitmap);
    }
}
