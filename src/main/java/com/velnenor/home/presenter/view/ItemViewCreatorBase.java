/*
 * Base for creators of page item views. It holds the user settings and provides helpers that copy
 * an item's icon, label and content description into an IconLabelView, check whether an item's
 * package is suspended or unavailable for its user, and decide whether a label is shown.
 */
package com.velnenor.home.presenter.view;

import android.graphics.Bitmap;

import com.velnenor.flix.components.Scene;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.settings.GridSizeSetting;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.ui.pageview.PageItemViewFactory;
import com.velnenor.home.util.LayoutUtils;

public abstract class ItemViewCreatorBase implements PageItemViewFactory.ItemViewCreator {

    private final UserSettings mUserSettings;

    public ItemViewCreatorBase(UserSettings userSettings) {
        mUserSettings = userSettings;
    }

    /**
     * The bitmap is passed separately from the item, so the caller chooses which icon is shown.
     */
    protected static void updateIconLabelView(IconLabelView iconLabelView, ResourceItem item,
            Bitmap bitmap) {
        iconLabelView.setIcon(bitmap);
        iconLabelView.setLabel(item.getLabel());
        iconLabelView.setContentDescription(item.getContentDescription());
    }

    /**
     * An item without a package name counts as not suspended, and the handler is not queried for
     * it.
     */
    protected static boolean isSuspended(Item item, PackageHandler packageHandler) {
        boolean suspended = false;
        String packageName = item.getPackageName();
        if (packageName != null) {
            suspended = packageHandler.isPackageSuspended(packageName, item.getUser());
        }
        return suspended;
    }

    /**
     * As with suspension, an item without a package name always counts as available.
     */
    protected static boolean isUnavailable(Item item, PackageHandler packageHandler) {
        boolean unavailable = false;
        String packageName = item.getPackageName();
        if (packageName != null) {
            unavailable = packageHandler.isPackageUnavailable(packageName, item.getUser());
        }
        return unavailable;
    }

    /**
     * Stage labels depend on the user setting. Desktop labels in a landscape scene depend on the
     * grid size. Every other page, and portrait Desktop, always shows labels.
     */
    protected final boolean includedLabel(Item item, Scene scene) {
        String pageViewName = item.getPageViewName();

        // Don't show labels on the Stage unless the setting allows it.
        if (UserSettings.shouldShowLabelsInStage() == false
                && "stage".equals(pageViewName)) {
            return false;
        }

        // If this is Desktop and a landscape view,
        // only show labels if the grid size allows them.
        if (LayoutUtils.isLandscapeScene(scene)
                && "desktop".equals(pageViewName)) {
            GridSizeSetting currentSetting = mUserSettings.getGridSize();
            // With no grid size stored, landscape Desktop labels stay visible.
            if (currentSetting != null) {
                boolean isGridSizeMediumOrSmall = !currentSetting
                        .allowDesktopTextLabelsInLandscape();
                if (isGridSizeMediumOrSmall) {
                    return false;
                }
            }
        }

        return true;
    }
}
