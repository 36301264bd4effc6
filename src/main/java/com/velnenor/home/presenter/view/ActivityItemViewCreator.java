/*
 * Builds and refreshes ActivityItemView instances from an item and its ActivityResource.
 * createPageItemView constructs a view only when a resource item exists, then delegates to
 * updatePageItemView. That method sets the icon, label, notification badge and unavailable badge.
 * The package handler given at construction decides availability and suspension.
 */
package com.velnenor.home.presenter.view;

import android.util.Log;

import com.velnenor.flix.components.Scene;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.presenter.resource.ActivityResource;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewListener;

/**
 * Class used to create {@link ActivityItemView}s.
 */
public final class ActivityItemViewCreator extends ItemViewCreatorBase {

    /**
     * Consulted on every update to decide whether the unavailable badge shows.
     */
    private final PackageHandler mPackageHandler;

    /**
     * Constructs a new ItemViewCreator.
     * @param packageHandler PackageHandler to create views with.
     * @param settings UserSettings passed to the base creator.
     */
    public ActivityItemViewCreator(final PackageHandler packageHandler,
            final UserSettings settings) {
        super(settings);
        mPackageHandler = packageHandler;
    }

    @Override
    public PageItemView createPageItemView(Item item, ResourceItem resourceItem,
            Scene scene, PageItemViewListener listener) {
        ActivityItemView itemView = null;
        // Without a resource, no view is made and null is returned to the caller.
        if (resourceItem != null) {
            // The base class decides from the item and scene whether the label is shown.
            itemView = new ActivityItemView(scene, item, includedLabel(item, scene), listener);
            updatePageItemView(itemView, item, resourceItem);
        }
        return itemView;
    }

    @Override
    public void updatePageItemView(PageItemView itemView,
            Item item, ResourceItem resourceItem) {
        // A null view or resource is logged and ignored, and the view is left unchanged.
        if (itemView == null || resourceItem == null) {
            Log.e("ActivityItemViewCreator", "Updating ActivityItemView " + itemView
                    + " with resource item " + resourceItem + " failed");
            return;
        }
        IconLabelView iconLabelView = (IconLabelView) itemView;
        // The casts assume the view is an IconLabelView and the resource an ActivityResource.
        ActivityResource resource = (ActivityResource) resourceItem;
        updateIconLabelView(iconLabelView, resourceItem, resource.mBitmap);
        iconLabelView.setNotificationBadge(resource.mBadge, resource.mBadgeBitmap);
        // The unavailable badge shows only when the item is unavailable and not suspended, so a
        // suspended item gets no badge from this step.
        iconLabelView.setUnavailableBadge(
                isUnavailable(item, mPackageHandler)
                && !isSuspended(item, mPackageHandler));
    }
}
