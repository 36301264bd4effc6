/*
 * Builds and maintains the icon resource for each home-screen shortcut. In getResource, shortcuts
 * with an id are pinned shortcuts, read as ShortcutInfo from the package handler on API level 25
 * and above. Shortcuts without an id take their icon from a stored image or an icon resource,
 * possibly remapped through an icon pack. Those that map to a launcher activity get badge data
 * from the badge manager, which updateResource later refreshes, and the others get the owning
 * app's icon laid over as a small badge. deleteResource unpins a deleted pinned shortcut, and
 * unavailable or suspended states gray the icon.
 */
package com.velnenor.home.presenter.resource;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.UserHandle;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;

import com.velnenor.home.R;
import com.velnenor.home.badge.BadgeData;
import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.bitmap.IconUtilities;
import com.velnenor.home.compat.LauncherAppsCompat;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.iconpacks.IconPack;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.model.ResourcePreloader;
import com.velnenor.home.model.ShortcutKey;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.shortcut.ShortcutUtils;
import com.velnenor.home.util.CompatUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class ShortcutResourceLoader extends IconResourceLoader {

    private final BadgeManager mBadgeManager;
    private final UserSettings mUserSettings;
    private final PackageHandler mPackageHandler;

    public ShortcutResourceLoader(Context context, PackageHandler packageHandler, BadgeManager badgeManager, UserSettings userSettings) {
        super(context);
        mPackageHandler = packageHandler;
        mBadgeManager = badgeManager;
        mUserSettings = userSettings;
    }

    /**
     * Default resources are skipped because their bitmap comes from getLoadingIcon or
     * getDefaultIcon, not from a bitmap made for this shortcut. The grayscale call's result is not
     * kept, so the change lands on the bitmap object the resource already holds.
     */
    @Override
    public final void resourceUnavailable(ResourceItem resourceItem) {
        if (!resourceItem.isDefault()) {
            Bitmap bitmap = ((ShortcutResource) resourceItem).mBitmap;
            if (bitmap != null) {
                IconUtilities.convertBitmapToGrayscale(bitmap);
            }
        }
    }

    /**
     * Gets the same grayscale treatment as resourceUnavailable, so a suspended package looks the
     * same as an unavailable one.
     */
    @Override
    public final void resourceSuspended(ResourceItem resourceItem) {
        if (!resourceItem.isDefault()) {
            Bitmap bitmap = ((ShortcutResource) resourceItem).mBitmap;
            if (bitmap != null) {
                IconUtilities.convertBitmapToGrayscale(bitmap);
            }
        }
    }

    /**
     * Only the badge data and its rendered bitmap are refreshed; label and icon stay as loaded.
     * Shortcuts that cannot be turned into a launcher activity keep their old badge.
     */
    @Override
    public final ResourceItem updateResource(Item item, ResourceItem resourceItem) {
        ShortcutItem shortcutItem = (ShortcutItem) item;
        ActivityItem activityItem = ShortcutUtils.createLauncherActivityFromShortcutItem(shortcutItem);
        if ((resourceItem instanceof ShortcutResource) && activityItem != null) {
            ShortcutResource shortcutResource = (ShortcutResource) resourceItem;
            BadgeData updatedBadge = mBadgeManager.getBadgeData(activityItem);
            shortcutResource.mBadge = updatedBadge;
            shortcutResource.mCustomBitmap = getBadgeBitmap(mContext, updatedBadge);
        }
        return resourceItem;
    }


    /**
     * The placeholder carries the real label, so text shows while the icon is still loading.
     */
    @Override
    public final ResourceItem getDefaultResource(Context context, Item item) {
        return new ShortcutResource(getLabel((ShortcutItem) item), getLoadingIcon(), true, null, null);
    }

    /**
     * Pinned shortcuts exist only from API level 25, and only shortcuts with an id are pinned, so
     * other shortcuts need no cleanup. The method reports success in every case.
     */
    @SuppressLint("NewApi")
    @Override
    public final boolean deleteResource(Item item, ResourceItem resourceItem, ResourcePreloader resourcePreloader) {
        if (CompatUtils.hasNougatMR1OrHigher()) {
            ShortcutItem shortcutItem = (ShortcutItem) item;
            if (shortcutItem.mId != null) {
                ShortcutKey key = new ShortcutKey(shortcutItem);
                Map<ShortcutKey, ShortcutInfo> shortcutInfos = mPackageHandler.getPinnedShortcuts(key.packageName, key.user);
                // When the lookup returns null, neither the pin call nor the cache removal
                // happens.
                if (shortcutInfos != null) {
                    // Re-pin every shortcut of the package except the deleted one
                    List<String> idsToKeep = new ArrayList<>();
                    for (ShortcutKey shortcutKey: shortcutInfos.keySet()) {
                        if (!shortcutKey.equals(key)) {
                            idsToKeep.add(shortcutKey.id);
                        }
                    }
                    // LauncherApps.pinShortcuts replaces the package's whole pinned set with the
                    // given ids, so if a, b and c are pinned and b is deleted, the call passes [a,
                    // c]. The key is then dropped from the handler's local pinned cache.
                    mPackageHandler.mLauncherApps.pinShortcuts(key.packageName, idsToKeep, key.user);
                    mPackageHandler.mAllPinnedShortcuts.remove(key);
                }
            }
        }
        return true;
    }

    /**
     * isDefault becomes true only when neither path produced a bitmap and the default icon is
     * substituted at the end.
     */
    @Override
    public final ResourceItem getResource(Context context, Item item, ResourcePreloader resourcePreloader) {
        Bitmap customBitmap = null;
        BadgeData badgeData = null;
        boolean isDefault = false;
        ShortcutItem shortcutItem = (ShortcutItem) item;
        Bitmap bitmap;
        String label;
        if (shortcutItem.mId != null) {
            // Below API level 25, or when the pinned shortcut is not found, the label comes from
            // the item and the icon falls back to the default.
            if (Build.VERSION.SDK_INT >= 25) {
                ShortcutInfo shortcutInfo = mPackageHandler.getPinnedShortcut(shortcutItem);
                if (shortcutInfo != null) {
                    label = String.valueOf(shortcutInfo.getShortLabel());
                    IconInfo iconInfo = getIconInfo();
                    Drawable iconDrawable = null;

                    LauncherAppsCompat launcherApps = LauncherAppsCompat.getInstance(context);
                    // Shortcuts of another user get the platform's badged icon and skip the app
                    // badge overlay below. Main-user shortcuts get the plain icon plus that
                    // overlay.
                    boolean isMainUser = mPackageHandler.mMainUser.equals(shortcutItem.mUser);
                    if (isMainUser) {
                        iconDrawable = launcherApps.getShortcutIconDrawable(shortcutInfo, iconInfo.dpi);
                    } else {
                        iconDrawable = launcherApps.getShortcutBadgedIconDrawable(shortcutInfo, iconInfo.dpi);
                    }
                    bitmap = null;
                    if (iconDrawable != null) {
                        bitmap = getAdaptiveStyleIcon(iconDrawable, UserSettings.shouldAddBackPlate());
                        if (isMainUser) {
                            int size = iconInfo.size;
                            String packageName;
                            String className = null;
                            // The badge comes from the shortcut's target activity when one is set.
                            // Otherwise it comes from the package, which loads the application
                            // icon instead of a cached activity icon.
                            ComponentName cn = shortcutInfo.getActivity();
                            if (cn != null) {
                                packageName = cn.getPackageName();
                                className = cn.getClassName();
                            } else {
                                packageName = shortcutInfo.getPackage();
                            }
                            Drawable appBadgeDrawable = getAppBadgeDrawable(context, resourcePreloader, packageName, className, shortcutInfo.getUserHandle(), size);
                            bitmap = IconUtilities.addBadgeToIcon(bitmap, appBadgeDrawable);
                        }
                    }
                } else {
                    label = getLabel(shortcutItem);
                    bitmap = null;
                }
            } else {
                label = getLabel(shortcutItem);
                bitmap = null;
            }
        } else {
            label = getLabel(shortcutItem);
            bitmap = getBitmap(context, shortcutItem);
            // Shortcuts that map to a launcher activity carry badge data instead of an app icon
            // overlay.
            ActivityItem launcherActivityItem = ShortcutUtils.createLauncherActivityFromShortcutItem(shortcutItem);
            if (launcherActivityItem != null) {
                badgeData = mBadgeManager.getBadgeData(launcherActivityItem);
                customBitmap = getBadgeBitmap(context, badgeData);
            } else {
                int size = getIconInfo().size;
                Intent intent = shortcutItem.getIntent();
                // The badge source is the intent's component when present, else the stored package
                // name. With no class name, the application icon is loaded.
                ComponentName cn = intent != null ? intent.getComponent() : null;
                String packageName;
                String className = null;
                if (cn != null) {
                    packageName = cn.getPackageName();
                    className = cn.getClassName();
                } else {
                    packageName = shortcutItem.mPackageName;
                }
                Drawable appBadgeDrawable = getAppBadgeDrawable(context, resourcePreloader, packageName, className, shortcutItem.mUser, size);
                bitmap = IconUtilities.addBadgeToIcon(bitmap, appBadgeDrawable);
            }
        }
        // Every path that found no icon, including an unresolvable pinned shortcut, reaches this
        // point with null.
        if (bitmap == null) {
            bitmap = getDefaultIcon();
            isDefault = true;
        }
        return new ShortcutResource(label, bitmap, isDefault, badgeData, customBitmap);
    }

    /**
     * Returns null unless the badge data names a drawable resource. Otherwise it loads that
     * drawable from the badge's package at the icon dpi and renders it into a square bitmap of the
     * icon size.
     */
    private Bitmap getBadgeBitmap(Context context, BadgeData badgeData) {
        Bitmap bitmap = null;
        if (badgeData != null
                && !TextUtils.isEmpty(badgeData.mBadgeDrawableResName)) {

            IconInfo iconInfo = getIconInfo();
            Drawable badgeDrawable = IconUtilities.loadDrawableForApplication(context,
                    badgeData.mPackageName, badgeData.mBadgeDrawableResName, iconInfo.dpi);

            bitmap = IconUtilities.createIconBitmap(context,
                    iconInfo.size,
                    iconInfo.size,
                    badgeDrawable,
                    0,
                    false);
        }
        return bitmap;

    }

    /**
     * When no label is stored, falls back to the package name from its last dot onward, so
     * com.example.notes gives .notes. With no package name or no dot, the label is empty.
     */
    private static String getLabel(ShortcutItem shortcutItem) {
        String label = shortcutItem.mLabel;
        if (label == null) {
            int index = -1;
            if (shortcutItem.mPackageName != null) {
                index = shortcutItem.mPackageName.lastIndexOf('.');
            }
            label = (index != -1 ? shortcutItem.mPackageName.substring(index) : "");
        }
        return label;
    }

    @Override
    public final boolean releaseResource(boolean cacheUpdated, Item item, ResourceItem resourceItem, ResourcePreloader resourcePreloader) {
        if (!cacheUpdated) {
            cacheUpdated = false;
        } else {
            cacheUpdated = true;
        }
        return cacheUpdated;
    }

    /**
     * Returns null when packageName is null. Without a class name or user, the application icon is
     * loaded at a dpi matching the badge size for the given icon size. Otherwise the already
     * loaded icon of that activity is taken from the preloader, giving null if it is not loaded or
     * has no bitmap.
     */
    private static Drawable getAppBadgeDrawable(Context context, ResourcePreloader resourcePreloader, String packageName, String className, UserHandle user, int size) {
        Drawable badge = null;
        if (packageName != null) {
            if (className == null || user == null) {
                badge = IconUtilities.loadApplicationIcon(context, packageName, IconUtilities.getAppIconDpi(IconUtilities.getAppBadgeSizeForShortcutBitmap(size, size)), false);
            } else {
                // The cast assumes the preloader returns an ActivityResource for an ActivityItem
                // key.
                ActivityResource activityResource
                        = (ActivityResource) resourcePreloader.getResource(new ActivityItem(packageName, className, user));
                if (activityResource != null) {
                    Bitmap bitmap = activityResource.mBitmap;
                    if (bitmap != null) {
                        badge = new BitmapDrawable(context.getResources(), bitmap);
                    }
                }
            }
        }
        return badge;
    }

    /**
     * A stored image on the shortcut wins over any icon resource. isAdaptive only records whether
     * an icon pack is active, and in that case the pack generates the final icon unless the pack
     * supplied the drawable itself.
     */
    private Bitmap getBitmap(Context context, ShortcutItem shortcutItem) {
        Bitmap icon = null;
        boolean isAdaptive;

        icon = shortcutItem.mImage;

        Drawable userIcon;
        Bitmap bitmap;
        IconInfo iconInfo = getIconInfo();
        IconPack iconPack = getIconPack();

        if (iconPack != null) {
            isAdaptive = true;
        } else {
            isAdaptive = false;
        }

        if (icon == null) {
            bitmap = null;
            String packageName = shortcutItem.mPackageResourceName;
            String resourceName = shortcutItem.mIconResourceName;

            boolean isCustomIcon = false;
            int resourceId = 0;
            Resources packageResources = null;
            // Icon pack resources are only looked up for the launcher's own shortcuts
            if (isAdaptive && shortcutItem.isLauncherShortcut()) {
                // If the pack names an icon that resolves to a non-zero id, package and resource
                // name switch to the pack. Otherwise packageResources is reset so the app's own
                // resources are loaded below.
                String customResourceName = iconPack.getIconResourceName(shortcutItem);
                if (customResourceName != null) {
                    packageResources = iconPack.mResources;
                    // getIdentifier is called without type or package, so the name has to be fully
                    // qualified, in the form package:type/name.
                    resourceId = packageResources.getIdentifier(customResourceName, null, null);
                    if (resourceId != 0) {
                        packageName = iconPack.mPackageName;
                        resourceName = customResourceName;
                        isCustomIcon = true;
                    } else {
                        packageResources = null;
                    }
                }
            }

            if (packageName != null && resourceName != null) {
                if (packageResources == null) {
                    try {
                        // A missing package leaves packageResources null, so the bitmap stays null
                        // and getResource falls back to the default icon.
                        packageResources = context.getPackageManager().getResourcesForApplication(packageName);
                    } catch (PackageManager.NameNotFoundException nnfe) {
                    }
                }
                if (packageResources != null) {
                    if (resourceId == 0) {
                        resourceId = packageResources.getIdentifier(resourceName, null, null);
                    }
                    Drawable drawable;
                    if (resourceId != 0) {
                        drawable = ResourcesCompat.getDrawableForDensity(packageResources, resourceId, iconInfo.dpi, null);
                    } else {
                        // When the named resource does not resolve, the application's own icon is
                        // used instead.
                        drawable = IconUtilities.loadApplicationIcon(context, packageName, iconInfo.dpi, true);
                    }

                    // Pack-supplied drawables are only styled, since they already come from the
                    // pack. Any other drawable is regenerated by the pack when one is active.
                    if (!isCustomIcon && isAdaptive) {
                        bitmap = iconPack.generateIcon(drawable, iconInfo.size);
                    } else if (drawable != null) {
                        bitmap = getAdaptiveStyleIcon(drawable, UserSettings.shouldAddBackPlate());
                    }
                }
            }
        } else if (isAdaptive) {
            bitmap = iconPack.generateIcon(icon, iconInfo.size, 1);
        } else {
            userIcon = new BitmapDrawable(context.getResources(), icon);
            bitmap = getAdaptiveStyleIcon(userIcon, UserSettings.shouldAddBackPlate());
        }

        //Bitmap copy is mutable. We use this when we want to add/remove badge.
        if (bitmap != null && !bitmap.isMutable()) {
            bitmap = bitmap.copy(bitmap.getConfig(), true);
        }
        return bitmap;
    }

    @Override
    public final int getLoaderId() {
        return R.id.shortcut_resource_loader;
    }
}
