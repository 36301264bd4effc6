package com.velnenor.home.presenter.resource;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.UserHandle;
import android.text.TextUtils;

import com.velnenor.home.ExternalStoragePreferenceManager;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.R;
import com.velnenor.home.badge.BadgeData;
import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.bitmap.IconUtilities;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.iconpacks.IconPack;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.model.ResourcePreloader;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.stk.StkManager;
import com.velnenor.home.util.StringUtil;

/**
 * A resource loader for an activity. Loads the icon and the label of an application.
 */
public final class ActivityResourceLoader extends IconResourceLoader {
    /** An object that can communicate to the packageManager. */
    private final PackageHandler mPackageHandler;
    /** The badge manager instance. */
    private final BadgeManager mBadgeManager;
    /** The user settings. */
    private final UserSettings mUserSettings;

    /**
     * Constructs an ActivityResourceLoader.
     * @param context The context that will be used to load icons and labels.
     * @param packageHandler Object that communicates with the packageManager.
     * @param badgeManager The badge manager used to retrieve badge data.
     * @param userSettings The user settings.
     */
    public ActivityResourceLoader(Context context, PackageHandler packageHandler,
            BadgeManager badgeManager, UserSettings userSettings) {
        super(context);
        mPackageHandler = packageHandler;
        mBadgeManager = badgeManager;
        mUserSettings = userSettings;
    }

    /**
     * Load the badge bitmap.
     *
     * @param context The context to load the icon with
     * @param badge The badge data to load bitmap from,
     *              may be {@code null} if no badge exists.
     * @return The loaded badge bitmap, or {@code null} if no badge exists.
     */
    private Bitmap getBadgeBitmap(Context context, BadgeData badge) {
        // No badge, or a badge without a drawable name, gives no bitmap rather than an error.
        if (badge == null || TextUtils.isEmpty(badge.mBadgeDrawableResName)) {
            return null;
        }
        IconInfo iconInfo = getIconInfo();
        // The drawable is loaded from the badge's own package at the current icon density.
        Drawable drawableIcon = IconUtilities.loadDrawableForApplication(context,
                badge.mPackageName, badge.mBadgeDrawableResName, iconInfo.dpi);
        if (drawableIcon == null) {
            return null;
        }

        // The badge bitmap is square and as large as the app icon.
        return IconUtilities.createIconBitmap(context, iconInfo.size, iconInfo.size, drawableIcon, 0,
                false);
    }

    @Override
    public boolean deleteResource(Item item, ResourceItem resourceItem,
            ResourcePreloader resourcePreloader) {
        // Deletion follows the same rule as a release that is not a kill. The resource goes only
        // when the activity is gone and its package is not merely unavailable.
        return releaseResource(false, item, resourceItem, resourcePreloader);
    }

    @Override
    public ResourceItem getDefaultResource(Context context, Item item) {
        // Empty label and the loading icon, flagged as default so that suspend and unavailable
        // handling leave the bitmap untouched.
        return new ActivityResource("", "", getLoadingIcon(), null, null, true);
    }

    @Override
    public int getLoaderId() {
        return R.id.activity_resource_loader;
    }

    @Override
    public ResourceItem getResource(Context context, Item item,
            ResourcePreloader resourcePreloader) {
        // Callers must pass an ActivityItem. Any other Item type fails with ClassCastException.
        ActivityItem activityItem = (ActivityItem) item;
        // Get the label
        String label = null;

        // For the SIM toolkit, the SIM's set-up menu title takes priority over the package manager
        // label.
        boolean isStkPackage = "com.android.stk".equals(activityItem.mPackageName);
        if (isStkPackage) {
            HomeApplication application = (HomeApplication) context.getApplicationContext();
            StkManager stkManager = application.getStkManager();
            label = getStkLabel(activityItem, stkManager);
        }

        // An empty label counts as no label, so the fallbacks below still run. Non-empty labels
        // are whitespace-trimmed.
        if (label != null && label.length() > 0) {
            label = StringUtil.trimWhiteSpaces(label);
        } else {
            label = null;
        }

        if (label == null) {
            // The second source is the resolved activity's label. If the STK activity does not
            // resolve, its application label is used instead.
            PackageHandler.AppInfo activityInfo = mPackageHandler.getActivityResolveInfo(activityItem);
            if (activityInfo != null) {
                CharSequence foundLabel = activityInfo.getLabel();
                if (foundLabel != null) {
                    label = StringUtil.trimWhiteSpaces(foundLabel.toString());
                }
            } else if (isStkPackage) {
                label = mPackageHandler.getApplicationLabel("com.android.stk");
                if (label != null && label.length() > 0) {
                    label = StringUtil.trimWhiteSpaces(label);
                } else {
                    label = null;
                }
            }
        }

        // The last fallbacks are the name stored for externally stored packages, then an empty
        // string. After this block the label is never null.
        if (label == null) {
            ExternalStoragePreferenceManager preferenceManager =
                    ExternalStoragePreferenceManager.getInstance(mContext);
            String packageName = activityItem.mPackageName;
            label = preferenceManager.mExternalStoragePackageMap.get(packageName);
            if (label == null) {
                label = "";
            }
        }

        // Badge the content description for users other than the main user.
        UserHandle user = item.getUser();
        String contentDescription;
        // An empty label gives an empty description and skips user badging.
        if ("".equals(label)) {
            contentDescription = "";
        } else {
            UserHandle mainUser = mPackageHandler.mMainUser;
            // Profiles other than the main user get a user-badged label, so copies of the same app
            // in different profiles read differently.
            if (user != null && !user.equals(mainUser)) {
                contentDescription = context.getPackageManager().getUserBadgedLabel(
                        label, user).toString();
            } else {
                contentDescription = label;
            }
        }

        // Get the icon
        Bitmap iconBitmap = null;
        boolean isDefault = false;
        Drawable drawableIcon = null;
        // Resolved again here, since the label path skips resolution when an STK title was found.
        PackageHandler.AppInfo activityInfo = mPackageHandler.getActivityResolveInfo(activityItem);
        IconInfo iconInfo = getIconInfo();

        IconPack iconPack = getIconPack();
        final boolean hasIconPack = iconPack != null;
        // Icon sources, in order: the icon pack's own drawable, then the activity icon. When the
        // activity does not resolve, the application icon is used.
        if (activityInfo != null) {
            if (hasIconPack) {
                // Fetching the actual drawable from the icon pack
                String resourceName = iconPack.getIconResourceName(activityItem);
                if (resourceName != null) {
                    drawableIcon = iconPack.loadDrawable(resourceName, iconInfo.dpi);
                }
            }

            boolean isPackDrawable;
            if (drawableIcon == null) {
                drawableIcon = IconUtilities.loadIcon(activityInfo, iconInfo.dpi);
                isPackDrawable = false;
            } else {
                isPackDrawable = true;
            }

            // Let the icon pack generate an icon for a drawable it doesn't provide
            if (!isPackDrawable && hasIconPack) {
                // The pack has no drawable for this app, so the pack styles the app's own icon.
                iconBitmap = iconPack.generateIcon(drawableIcon, iconInfo.size);
            } else if (hasIconPack) { // Icon pack drawable, no backplate
                // Pack drawables are drawn as they are, without a backplate.
                iconBitmap = IconUtilities.createIconBitmap(context, iconInfo.size, iconInfo.size,
                        drawableIcon, 1, true);
            } else { // Default drawable, applying backplate if needed
                // Without an icon pack, the user setting decides whether a backplate is added.
                iconBitmap = getAdaptiveStyleIcon(drawableIcon,
                        UserSettings.shouldAddBackPlate());
            }
        } else {
            // No resolved activity, fall back to the application icon.
            Drawable appDrawable = IconUtilities.loadApplicationIcon(context,
                    activityItem.mPackageName, iconInfo.dpi, true);
            if (appDrawable != null) {
                if (hasIconPack) {
                    iconBitmap = iconPack.generateIcon(appDrawable, iconInfo.size);
                } else {
                    iconBitmap = getAdaptiveStyleIcon(appDrawable,
                            UserSettings.shouldAddBackPlate());
                }
            }
        }

        // Apply grayscale if item is unavailable/suspended
        if (iconBitmap != null) {
            // Grayscale conversion edits pixels in place, so an immutable bitmap is copied to a
            // mutable one first. The resourceSuspended and resourceUnavailable methods rely on
            // this as well.
            if (!iconBitmap.isMutable()) {
                iconBitmap = iconBitmap.copy(iconBitmap.getConfig(), true);
            }

            // Icons start out gray when their package is already unavailable or suspended.
            // Resources loaded earlier are grayed through resourceSuspended and
            // resourceUnavailable.
            String packageName = item.getPackageName();
            user = item.getUser();
            if (packageName != null
                     && (mPackageHandler.isPackageUnavailable(packageName, user)
                    || mPackageHandler.isPackageSuspended(packageName, user))) {
                IconUtilities.convertBitmapToGrayscale(iconBitmap);
            }
        }

        // When no icon could be built, the default icon is used and flagged, so it is never grayed
        // out.
        if (iconBitmap == null) {
            iconBitmap = getDefaultIcon();
            isDefault = true;
        }

        // Get badge
        BadgeData badge = mBadgeManager.getBadgeData(item);
        // The badge is looked up on every load, so a freshly loaded resource carries current badge
        // data.
        Bitmap badgeBitmap = getBadgeBitmap(context, badge);
        return new ActivityResource(label, contentDescription, iconBitmap, badge, badgeBitmap,
                isDefault);
    }

    /**
     * Get the SIM toolkit set-up menu title for the STK activity.
     * @param activityItem which represents the STK application
     * @param stkManager Object that communicates with the SIM Toolkit Application.
     * @return The set-up menu title, null if no SIM slot matches the activity.
     */
    private String getStkLabel(ActivityItem activityItem,
            StkManager stkManager) {

        String label = null;

        if ("com.android.stk".equals(activityItem.mPackageName)) {
            boolean isSingleTabActivity = false;
            // Only the single-tab activities use slot 0 on single-SIM devices.
            for (String activityName : StkManager.STK_ACTIVITIES) {
                if (activityName.equals(activityItem.mClassName)) {
                    isSingleTabActivity = true;
                    break;
                }
            }
            int simSlot = -1;
            // Single-SIM devices and the first legacy activity use the first SIM slot.
            if (isSingleTabActivity && stkManager.mPhoneCount < 2 ||
                    StkManager.STK_LEGACY_ACTIVITIES[0].equals(activityItem.mClassName)) {
                simSlot = 0;
            } else if (StkManager.STK_LEGACY_ACTIVITIES[1].equals(activityItem.mClassName)) {
                simSlot = 1;
            }

            // -1 means no slot matched. The null result makes the caller fall back to the package
            // manager label.
            if (simSlot != -1) {
                label = stkManager.getSetUpMenuTitle(simSlot);
            }

        }
        return label;
    }

    @Override
    public boolean releaseResource(boolean killed, Item item, ResourceItem resource,
            ResourcePreloader preloader) {
        // When the process is killed, the resource is released without checking install state.
        if (killed) {
            return true;
        }

        ActivityItem activityItem = (ActivityItem) item;
        boolean isActivityInstalled = mPackageHandler.isActivityInstalled(activityItem);
        boolean isPackageUnavailable =
                mPackageHandler.isPackageUnavailable(activityItem.mPackageName, activityItem.mUser);

        // The resource is kept (false) while the activity is installed or its package is
        // unavailable. It is released only when neither holds.
        if (isActivityInstalled || isPackageUnavailable) {
            return false;
        }
        return true;
    }

    @Override
    public void resourceSuspended(ResourceItem resource) {
        // Gray out the icon if it's not default
        if (!resource.isDefault()) {
            // Only non-default resources come from getResource, whose bitmap was made mutable.
            // That allows the in-place grayscale.
            Bitmap bitmap = ((ActivityResource) resource).mBitmap;
            if (bitmap != null) {
                IconUtilities.convertBitmapToGrayscale(bitmap);
            }
        }
    }

    @Override
    public void resourceUnavailable(ResourceItem resource) {
        // Gray out the icon if it's not default
        if (!resource.isDefault()) {
            Bitmap bitmap = ((ActivityResource) resource).mBitmap;
            if (bitmap != null) {
                IconUtilities.convertBitmapToGrayscale(bitmap);
            }
        }
    }

    @Override
    public ResourceItem updateResource(Item item, ResourceItem resource) {
        // Only the badge is refreshed. The label and icon stay as loaded, and other resource types
        // are returned unchanged.
        if (resource instanceof ActivityResource) {
            // Reload the badge data
            ActivityResource activityResource = (ActivityResource) resource;
            BadgeData newBadge = mBadgeManager.getBadgeData(item);
            Bitmap newBadgeBitmap = getBadgeBitmap(mContext, newBadge);
            activityResource.mBadge = newBadge;
            activityResource.mBadgeBitmap = newBadgeBitmap;
        }
        return resource;
    }
}
