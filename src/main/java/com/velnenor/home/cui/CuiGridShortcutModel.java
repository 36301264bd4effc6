/*
 * Lists the apps that can create shortcuts, one grid cell per entry, for the grid of type 3. On
 * Oreo and later the entries come from the PackageHandler's shortcut-config activities for each
 * user profile. Before Oreo they come from a PackageManager query for ACTION_CREATE_SHORTCUT.
 * load() first builds items that hold only label text. Its onFinish step then asks
 * mAsyncBitmapLoader for each item's icon and label bitmaps, which reach the base class's
 * onBitmapLoaded.
 */
package com.velnenor.home.cui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.UserHandle;
import android.os.UserManager;

import com.velnenor.flix.util.Worker;
import com.velnenor.home.R;
import com.velnenor.home.bitmap.IconUtilities;
import com.velnenor.home.data.CuiShortcutItem;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.util.CompatUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class CuiGridShortcutModel extends CuiGridModel {

    /**
     * Used only on the Oreo path; the older path sorts by ResolveInfo display name.
     */
    final Comparator<CuiGridItem> mShortcutGridItemComparator = new Comparator<CuiGridItem>() {
        private final Collator mCollator = Collator.getInstance();

        @Override
        public int compare(CuiGridItem one, CuiGridItem two) {
            if ((one != null) && (two != null)) {
                // A Collator compares labels by locale rules rather than by raw character codes.
                return mCollator.compare(one.mResource.getLabel(), two.mResource.getLabel());
            } else if (one != null) {
                // Null items are sorted after non-null ones.
                return -1;
            } else if (two != null) {
                // Null items are sorted after non-null ones.
                return 1;
            }
            return 0;
        }

    };

    final UserManager mUserManager;
    final Object mIconSizeLock;
    final int mIconSize;
    final int mIconDpi;
    /**
     * Makes the icon bitmap and the label bitmap for one grid item; this model is the listener for
     * the result.
     */
    final AsyncBitmapLoader<CuiGridItem> mAsyncBitmapLoader;

    public CuiGridShortcutModel(Context context, PackageHandler packageHandler) {
        super(context, CuiGridHandler.getGrid(3, context), packageHandler);

        Resources res = context.getResources();
        mUserManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        mIconSizeLock = new Object();

        mIconSize = res.getDimensionPixelSize(R.dimen.cui_shortcuts_icon_image_size);
        mIconDpi = IconUtilities.getAppIconDpi(mIconSize);

        mAsyncBitmapLoader = new AsyncBitmapLoader<CuiGridItem>() {
            @Override
            protected BitmapLoaderItem loadBitmaps(CuiGridItem item) {
                // resolveInfo is set only on the pre-Oreo path, and a configuration AppInfo only
                // on the Oreo path, so just one icon source applies to an item.
                ResolveInfo info = item.mResolveInfo;
                CuiShortcutItem shortcutItem = (CuiShortcutItem) item.mItem;
                PackageHandler.AppInfo configurationInfo = shortcutItem.mConfigurationAppInfo;
                int iconDpi;
                int iconSize;
                // Icon size and dpi are read together under mIconSizeLock.
                synchronized (mIconSizeLock) {
                    iconSize = mIconSize;
                    iconDpi = mIconDpi;
                }

                Drawable iconDrawable = null;
                if (info != null) {
                    iconDrawable = IconUtilities.loadIcon(mContext, info, iconDpi);
                } else if (configurationInfo != null) {
                    iconDrawable = IconUtilities.loadIcon(configurationInfo, iconDpi);
                }

                if (iconDrawable != null) {
                    // The drawable is drawn into a square bitmap of mIconSize on each side.
                    Bitmap icon = IconUtilities.createIconBitmap(mContext,
                            iconSize, iconSize, iconDrawable, 0, true);
                    // The owning app's icon is loaded for the package, and the shortcut icon gets
                    // it as a badge only if it loads.
                    Drawable badge = IconUtilities.loadApplicationIcon(mContext,
                            shortcutItem.mPackageName, iconDpi, false);
                    if (badge != null) {
                        icon = IconUtilities.addBadgeToIcon(icon, badge);
                    }

                    Bitmap label = createBitmapFromLabel(item.mResource.getLabel(),
                            Typeface.BOLD);

                    return new BitmapLoaderItem(icon, label);
                }

                // With no icon drawable from either source the result is null, and onBitmapLoaded
                // treats a null result as a failure for that item.
                return null;
            }
        };
    }

    @Override
    public int getType() {
        // Matches the id passed to CuiGridHandler.getGrid in the constructor.
        return 3;
    }

    @Override
    public boolean shouldGridItemIndexFollowRowPosition(boolean isInverted) {
        // The item index follows row position only when the grid is inverted.
        return isInverted;
    }

    @Override
    public void load() {
        mWorker.post(new Worker.Task() {
            // Filled in onExecute and added to mGridItems in onFinish.
            private List<CuiGridItem> gridItems;

            @Override
            public void onExecute() {
                gridItems = new ArrayList<>();
                if (CompatUtils.hasOreoOrHigher()) {
                    UserHandle mainUserHandle = mPackageHandler.mMainUser;
                    // Walks every profile from UserManager, so work-profile shortcut activities
                    // are listed along with the main user's.
                    for (UserHandle userHandle: mUserManager.getUserProfiles()) {
                        List<PackageHandler.AppInfo> configurationActivities =
                                mPackageHandler.getShortcutConfigActivityList(userHandle);
                        for (PackageHandler.AppInfo info : configurationActivities) {
                            // Only shortcuts from apps targeting SDK 26 and higher are
                            // shown, except for the main user.
                            if (mainUserHandle.equals(userHandle)
                                    || info.getTargetSdk() >= Build.VERSION_CODES.O) {
                                String label = info.getLabel().toString();

                                // Label and icon bitmaps start null, and the bitmap loader fills
                                // them later; only the label text is known here.
                                CuiGridLabelAndIconResource resource =
                                        new CuiGridLabelAndIconResource(
                                                null /* label */,
                                                label /* labelText */,
                                                null /* icon */,
                                                null /* highlight */);

                                CuiShortcutItem shortcutItem =
                                        new CuiShortcutItem(info.getComponentName(), userHandle,
                                                info);

                                // Type 10 and a 1x1 span are the same for every shortcut cell on
                                // both paths.
                                CuiGridItem gridItem =
                                        new CuiGridItem(
                                                10,
                                                resource,
                                                shortcutItem,
                                                null /* resolveInfo */,
                                                1 /* spanX */,
                                                1 /* spanY */);

                                gridItems.add(gridItem);
                            }
                        }
                    }
                    // Sorting happens once, after all profiles are merged, so entries from
                    // different users are mixed in label order.
                    Collections.sort(gridItems, mShortcutGridItemComparator);
                } else {
                    Intent intent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
                    PackageManager packageManager = mContext.getPackageManager();

                    List<ResolveInfo> activityList =
                            packageManager.queryIntentActivities(intent, 0);
                    // Sorted before items are built, so the grid order follows the display-name
                    // order.
                    Collections.sort(
                            activityList,
                            new ResolveInfo.DisplayNameComparator(packageManager));

                    for (ResolveInfo info : activityList) {
                        Intent shortcutIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT);

                        CharSequence labelSequence = info.loadLabel(packageManager);
                        String label;
                        if (labelSequence != null) {
                            label = labelSequence.toString();
                        } else {
                            // If the activity has no label, the activity class name is shown
                            // instead.
                            label = info.activityInfo.name;
                        }

                        CuiGridLabelAndIconResource resource =
                                new CuiGridLabelAndIconResource(
                                        null /* label */,
                                        label /* labelText */,
                                        null /* icon */,
                                        null /* highlight */);

                        CuiShortcutItem shortcutItem =
                                new CuiShortcutItem(
                                        info.activityInfo.packageName,
                                        info.activityInfo.name,
                                        shortcutIntent.setPackage(info.activityInfo.packageName));

                        CuiGridItem gridItem =
                                new CuiGridItem(
                                        10,
                                        resource,
                                        shortcutItem,
                                        info /* resolveInfo */,
                                        1 /* spanX */,
                                        1 /* spanY */);

                        gridItems.add(gridItem);
                    }
                }
            }

            @Override
            public void onFinish() {
                // reload() empties mGridItems before calling load(), so after a package change the
                // list holds only this run's items.
                mGridItems.addAll(gridItems);

                for (CuiGridItem item : mGridItems) {
                    // Bitmap loads start only once the items are in mGridItems, so onBitmapLoaded
                    // can find each item's index.
                    mAsyncBitmapLoader.load(item, CuiGridShortcutModel.this);
                }
                // Listeners get the loaded event before any bitmap arrives, and each icon later
                // comes as onModelItemChanged.
                setLoaded();
            }
        });
    }

    @Override
    public void onDestroy() {
        // The base cleanup runs first and cancels the worker, and then the bitmap loader is
        // closed.
        super.onDestroy();
        mAsyncBitmapLoader.close();
    }
}
