package com.velnenor.home.replacements;

import android.content.Context;
import android.os.UserHandle;

import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.model.PackageHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Identifies items and, if found, replaces reference items to
 * alternate item(s). If base item is not detected, references for other
 * applications are looked into for detections.
 *
 * <p>
 * Expects reference items to be of type {@link ActivityItem}.
 */
public class AppsReplacementManager extends ReplacementManager {

    protected final String mPageViewName;

    public AppsReplacementManager(Context context, PackageHandler packageHandler, String pageViewName,
            ReplacementsXmlParser xmlParser) {
        super(context, packageHandler, xmlParser);
        mPageViewName = pageViewName;
    }

    @Override
    public boolean isItemReplaceable(Item item) {
        return item instanceof ActivityItem;
    }

    @Override
    public void unregisterItems(List<Item> installedItems) {
    }

    @Override
    protected List<Item> validateItems(List<Item> items) {
        // No filtering is done; a new list is returned so callers can change it without touching
        // the input.
        return new ArrayList<>(items);
    }

    @Override
    protected Item getNewItemFromReplacementMap(
            Map<Item, Item> replacementItems, Item oldItem, ItemLocation location) {
        Item replacement = replacementItems.get(oldItem);

        // Only activity replacements are returned here; a missing mapping (null) or a widget
        // replacement yields null, and the caller then follows the chain of mappings.
        if (replacement instanceof ActivityItem) {
            // The user is taken from the old item because the parser builds replacement activities
            // without a user.
            UserHandle userHandle = oldItem.getUser();
            String pkgName = replacement.getPackageName();
            String clsName = getClassNameFromItem(replacement);

            /*
             * If specified package (or component), then return it
             */
            if (userHandle != null && pkgName != null && clsName != null) {
                ActivityItem activityItem = new ActivityItem(pkgName, clsName, userHandle);
                // A null location or an activity that is not installed gives null, so an
                // uninstalled target never replaces the old item.
                if (location != null && mPackageHandler.isActivityInstalled(activityItem)) {
                    activityItem.setPageViewName(mPageViewName);
                    activityItem.setLocation(location);
                    return activityItem;
                }
            }
        }
        return null;
    }
}
