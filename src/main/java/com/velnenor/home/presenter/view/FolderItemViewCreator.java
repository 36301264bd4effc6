/*
 * Creates and refreshes folder views: createPageItemView builds a FolderItemView only when a
 * resource exists and then fills it through updatePageItemView, the same method used to refresh an
 * existing view.
 */
package com.velnenor.home.presenter.view;

import android.util.Log;

import com.velnenor.flix.components.Scene;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.presenter.resource.FolderResource;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewListener;

/**
 * Class used to create {@link FolderItemView}s.
 */
public final class FolderItemViewCreator extends ItemViewCreatorBase {

    /**
     * Constructs a new ItemViewCreator.
     * @param settings UserSettings passed to the base creator.
     */
    public FolderItemViewCreator(final UserSettings settings) {
        super(settings);
    }

    @Override
    public PageItemView createPageItemView(Item item, ResourceItem resourceItem,
            Scene scene, PageItemViewListener listener) {
        // Stays null without a resource, so the caller gets null instead of an empty view.
        FolderItemView itemView = null;
        if (resourceItem != null) {
            itemView = new FolderItemView(scene, item, includedLabel(item, scene), listener);
            updatePageItemView(itemView, item, resourceItem);
        }
        return itemView;
    }

    @Override
    public void updatePageItemView(PageItemView itemView, Item item, ResourceItem resourceItem) {
        // A null view or resource is only logged; the view keeps what it showed.
        if (itemView == null || resourceItem == null) {
            Log.e("FolderItemViewCreator", "Updating FolderItemView " + itemView
                    + " with resource item " + resourceItem + " failed");
            return;
        }
        // Both casts expect a view made by this creator and a FolderResource; other types throw
        // ClassCastException.
        IconLabelView iconLabelView = (IconLabelView) itemView;
        FolderResource resource = (FolderResource) resourceItem;
        updateIconLabelView(iconLabelView, resourceItem, resource.getBitmap());
        // No custom bitmap goes with a folder's badge.
        iconLabelView.setNotificationBadge(resource.mBadge, null);
    }
}
