/*
 * Creates and refreshes shortcut views and defines the view class itself. createPageItemView
 * builds a ShortcutItemView only when a resource exists; updatePageItemView sets its icon, label,
 * notification badge and unavailable badge, asking the package handler given at construction about
 * the item's availability. A click on the view starts the shortcut with a launch animation.
 */
package com.velnenor.home.presenter.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;

import com.velnenor.flix.components.Scene;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.presenter.HomeAnimationUtils;
import com.velnenor.home.presenter.resource.ShortcutResource;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.shortcut.ShortcutUtils;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewListener;

/**
 * Class used to create the views of {@link ShortcutItem}s.
 */
public final class ShortcutItemViewCreator extends ItemViewCreatorBase {

    /**
     * View representing a {@link ShortcutItem}; a click launches the shortcut.
     */
    static final class ShortcutItemView extends IconLabelView {

        ShortcutItemView(Scene scene, Item item, boolean includeLabel,
                PageItemViewListener listener) {
            super(scene, item, includeLabel, listener);
        }

        /**
         * The view's screen bounds serve both as the source of the launch animation and as the
         * bounds passed to the launch. After a successful launch the view stays pressed; any
         * exception is logged and false returned, so the click counts as unhandled.
         */
        @Override
        public boolean doHandleClick(Context context) {
            try {
                Rect screenBounds = getScreenBounds();
                Bundle opts = HomeAnimationUtils.makeLaunchAnimation(getScene(), screenBounds);
                ShortcutUtils.launchShortcut((ShortcutItem) mItem, opts, screenBounds, context);
                setStayPressed(true);
                return true;
            } catch (Exception e) {
                Log.w("ShortcutItemView", "Failed to launch shortcut " + mItem, e);
                return false;
            }
        }
    }

    /**
     * Used only for the availability checks in updatePageItemView.
     */
    private final PackageHandler mPackageHandler;

    /**
     * Constructs a new ItemViewCreator.
     * @param packageHandler PackageHandler to create views with.
     * @param settings UserSettings passed to the base creator.
     */
    public ShortcutItemViewCreator(final PackageHandler packageHandler,
            final UserSettings settings) {
        super(settings);
        mPackageHandler = packageHandler;
    }

    @Override
    public PageItemView createPageItemView(Item item, ResourceItem resourceItem,
            Scene scene, PageItemViewListener listener) {
        ShortcutItemView itemView = null;
        // Without a resource no view is made and null is returned.
        if (resourceItem != null) {
            itemView = new ShortcutItemView(scene, item, includedLabel(item, scene), listener);
            updatePageItemView(itemView, item, resourceItem);
        }
        return itemView;
    }

    @Override
    public void updatePageItemView(PageItemView itemView, Item item, ResourceItem resourceItem) {
        // Null input is logged and ignored.
        if (itemView == null || resourceItem == null) {
            Log.e("ShortcutItemViewCreator", "Updating shortcut view " + itemView
                    + " with resource item " + resourceItem + " failed");
            return;
        }
        IconLabelView iconLabelView = (IconLabelView) itemView;
        ShortcutResource resource = (ShortcutResource) resourceItem;
        updateIconLabelView(iconLabelView, resourceItem, resource.mBitmap);
        // Unlike a folder badge, a shortcut's badge may come with a custom bitmap from the
        // resource.
        iconLabelView.setNotificationBadge(resource.mBadge, resource.mCustomBitmap);
        // The unavailable badge shows only for an item that is unavailable but not suspended; an
        // unavailable, suspended item gets no badge.
        iconLabelView.setUnavailableBadge(
                isUnavailable(item, mPackageHandler)
                && !isSuspended(item, mPackageHandler));
    }
}
