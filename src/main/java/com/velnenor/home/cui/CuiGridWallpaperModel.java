/*
 * Builds the wallpaper grid's item list and fills in its thumbnails. The load method posts a
 * worker task: its onExecute gathers live wallpapers, album pictures, static wallpapers and the
 * activities that can set a wallpaper. Its onFinish copies those results into the model's fields,
 * appends the items to mGridItems in a fixed order, queues a bitmap load for each one, and only
 * then marks the model loaded. The asynchronous loader made in the constructor turns each item
 * into a thumbnail sized to one grid cell, plus a label bitmap.
 * replaceShowMoreButtonWith3rdPartyWallpaperSetters depends on fields that are only set in
 * onFinish, so it must run after loading has finished.
 */
package com.velnenor.home.cui;

import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.velnenor.flix.util.Worker;
import com.velnenor.home.R;
import com.velnenor.home.bitmap.IconUtilities;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.util.LayoutUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This model provides wallpaper items for the grid.
 */
public final class CuiGridWallpaperModel extends CuiGridModel {
    /**
     * Assigned in onFinish and added to the grid only when at least one setter exists; it stays
     * null until loading finishes.
     */
    CuiGridWallpaperItem mShowPickersButtonItem;
    /**
     * Setter items are collected during loading but kept out of the grid until the show-pickers
     * button is replaced; the field is null before onFinish runs.
     */
    List<CuiGridWallpaperItem> mWallpaperSetters;
    final AsyncBitmapLoader<CuiGridItem> mAsyncBitmapLoader;

    /**
     * Constructor sets up the asynchronous thumbnail loading.
     *
     * @param context the context
     * @param packageHandler the PackageHandler
     */
    public CuiGridWallpaperModel(final Context context, final PackageHandler packageHandler) {
        super(context, CuiGridHandler.getGrid(4, context),
              packageHandler);

        // These are final because the anonymous loader below captures them; each holds one cell
        // size with the thumbnail spacing taken off a single axis.
        final int cellWidth;
        final int cellHeight;
        int padding = context.getResources().getDimensionPixelSize(R.dimen.cui_wallpaper_thumbnail_spacing);

        Resources resources = context.getResources();
        boolean portraitLayoutInLandscape = resources.getBoolean(R.bool.portrait_layout_in_landscape);
        // Subtract the thumbnail spacing from the cell height in landscape, otherwise from the width
        if (LayoutUtils.isLandscapeOrientation(context) && !portraitLayoutInLandscape) {
            cellWidth = mGrid.mCellWidth;
            cellHeight = mGrid.mCellHeight - padding;
        } else {
            cellWidth = mGrid.mCellWidth - padding;
            cellHeight = mGrid.mCellHeight;
        }

        // Called once for each item passed to load; it returns the thumbnail and the label bitmap
        // together.
        mAsyncBitmapLoader = new AsyncBitmapLoader() {
            @Override
            protected BitmapLoaderItem loadBitmaps(final Object data) {
                Bitmap bitmap = null;
                CuiGridItem index = (CuiGridItem) data;
                // Items of type 14 are cast directly to CuiGridWallpaperItem, so every item given
                // that type must be built as that class.
                if (index.mGridItemType == 14) {
                    // Static wallpaper
                    CuiGridWallpaperItem item = (CuiGridWallpaperItem) index;
                    Uri uri = item.mThumbnailUri;
                    // A provided thumbnail is preferred; otherwise the full wallpaper image is
                    // decoded at cell size.
                    if (uri != null) {
                        // Use the thumbnail
                        bitmap = WallpaperProvider.getWallpaperPreview(context, uri, cellWidth, cellHeight);
                    } else {
                        // no thumbnail provided, use the wall paper itself
                        uri = item.mWallpaperInfo.uri;
                        bitmap = IconUtilities.decodeLargeBitmap(context, uri, cellWidth, cellHeight);
                    }
                } else if (index instanceof CuiGridLiveWallpaperItem) {
                    // Live wallpaper
                    CuiGridLiveWallpaperItem item = (CuiGridLiveWallpaperItem) index;
                    WallpaperInfo wallpaperInfo = item.mLiveWallpaperInfo;
                    PackageManager packageManager = context.getPackageManager();
                    // Load preview image
                    Drawable drawable = wallpaperInfo.loadThumbnail(packageManager);
                    // Falls back to the wallpaper package's icon at the display density when the
                    // live wallpaper has no thumbnail.
                    if (drawable == null) {
                        // If nothing, load application icon
                        drawable = IconUtilities
                                .loadApplicationIcon(context, wallpaperInfo.getPackageName(),
                                                     context.getResources().getDisplayMetrics().densityDpi, true);
                    }
                    Bitmap source = null;
                    // If neither a thumbnail nor an icon can be turned into a bitmap, bitmap stays
                    // null and only the label is returned.
                    if (drawable != null) {
                        // Find bitmap from drawable
                        source = IconUtilities.getBitmapFromDrawable(drawable, cellWidth, cellHeight);
                        if (source != null) {
                            // Prepare bitmap for UI
                            bitmap = IconUtilities.createScaledAndCroppedBitmap(source, cellWidth, cellHeight);
                        }
                    }
                } else {
                    // Use the resource bitmap for other items.
                    bitmap = index.mResource.getBitmap1();
                }

                // The label is rendered for every item, whichever branch produced the thumbnail.
                final Bitmap textLabel =
                        CuiGridWallpaperModel.this.createBitmapFromLabel(index.mResource.getLabel(),
                                2);
                return new BitmapLoaderItem(bitmap, textLabel);
            }
        };
    }

    @Override
    public int getType() {
        // This is the same value 4 that the constructor passes to CuiGridHandler.getGrid.
        return 4;
    }

    @Override
    public void load() {
        // Post long-running task to worker thread
        mWorker.post(new Worker.Task() {
            // These task fields carry results from onExecute, where the blocking queries run, to
            // onFinish, which is the only place that touches the model's own lists.
            private CuiGridWallpaperItem showPickersButtonItem;
            private CuiGridWallpaperItem photoPicker;
            private List<CuiGridWallpaperItem> latestAlbumPictures;
            private List<CuiGridWallpaperItem> wallpaperSetters;
            private List<CuiGridWallpaperItem> staticWallpapers;
            private List<CuiGridWallpaperItem> liveWallpaperGridItems;

            @Override
            public void onExecute() {
                // Initiate provider
                WallpaperProvider provider = new WallpaperProvider(mContext);

                liveWallpaperGridItems =
                        new LiveWallpaperProvider(mContext).getAllLiveWallpaperItems();

                // Button that reveals the third-party wallpaper setters
                String showPickersLabel = provider.mContext.getString(R.string.home_cui_wallpapers_label);
                Bitmap showPickersIcon = BitmapFactory.decodeResource(provider.mContext.getResources(),
                        R.drawable.cui_menu_more);
                CuiGridLabelAndIconResource showPickersResource =
                        new CuiGridLabelAndIconResource(null, showPickersLabel, showPickersIcon, null);
                // Always built, but onFinish only adds it when the setter list is not empty.
                showPickersButtonItem = new CuiGridWallpaperItem(16, showPickersResource, null, null, null);

                // Third-party wallpaper setters, excluding the built-in pickers, the album and this app
                PackageManager packageManager = provider.mContext.getPackageManager();
                List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(
                        new Intent("android.intent.action.SET_WALLPAPER"), 0);
                // Sized to the number of resolved activities, which is an upper bound because some
                // of them are filtered out.
                List<CuiGridWallpaperItem> setters = new ArrayList<CuiGridWallpaperItem>(resolveInfos.size());
                // Decoded once and shared by every setter item.
                Bitmap setterIcon = BitmapFactory.decodeResource(provider.mContext.getResources(),
                        R.drawable.cui_menu_more);
                for (ResolveInfo resolveInfo : resolveInfos) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    // Skips three fixed packages and this app's own package; every other activity
                    // that handles the set-wallpaper intent becomes a setter item.
                    if (!"com.sonyericsson.wallpaperpicker".equals(packageName)
                            && !"com.android.wallpaper.livepicker".equals(packageName)
                            && !"com.sonyericsson.album".equals(packageName)
                            && !provider.mContext.getPackageName().equals(packageName)) {
                        CharSequence label = resolveInfo.loadLabel(packageManager);
                        // A null label becomes an empty string, so the resource always has a text.
                        String labelText = label != null ? label.toString() : "";
                        CuiGridLabelAndIconResource setterResource =
                                new CuiGridLabelAndIconResource(null, labelText, setterIcon, null);
                        ActivityItem activityItem = new ActivityItem(packageName, resolveInfo.activityInfo.name);
                        setters.add(new CuiGridWallpaperItem(13, setterResource, activityItem, null, null));
                    }
                }
                wallpaperSetters = setters;

                // Item that opens the album to pick a photo
                Bitmap photoPickerIcon = BitmapFactory.decodeResource(provider.mContext.getResources(),
                        R.drawable.cust_bar_wallpapers_photos);
                String photoPickerLabel = provider.mContext.getString(R.string.home_cui_wallpapers_photo_picker);
                CuiGridLabelAndIconResource photoPickerResource =
                        new CuiGridLabelAndIconResource(null, photoPickerLabel, photoPickerIcon, null);
                // The class name is left empty; only the package is given.
                ActivityItem albumItem = new ActivityItem("com.sonyericsson.album", "");
                photoPicker = new CuiGridWallpaperItem(17, photoPickerResource, albumItem, null, null);

                latestAlbumPictures = provider.getTwoLatestAlbumPictures();

                // Get static wallpaper images
                staticWallpapers = provider.loadStaticWallpapersSync();
            }

            @Override
            public void onFinish() {
                // Final grid order: photo picker, one specific live wallpaper, the latest album
                // pictures, the other named live wallpapers, static wallpapers, the remaining live
                // wallpapers, then the show-pickers button if any setters exist.
                mShowPickersButtonItem = showPickersButtonItem;
                mGridItems.add(photoPicker);

                // Put Xperia X live wallpaper before the pictures
                Iterator<CuiGridWallpaperItem> it = liveWallpaperGridItems.iterator();
                // Only the first match is moved; the break right after remove stops iteration
                // before the modified list is read again.
                while (it.hasNext()) {
                    CuiGridWallpaperItem item = it.next();
                    if (item.mItem.getPackageName().equals("com.velnenor.xperiaxlivewallpaper")) {
                        mGridItems.add(item);
                        liveWallpaperGridItems.remove(item);
                        break;
                    }
                }

                // Put the last two pictures in the gallery before the wallpapers
                mGridItems.addAll(latestAlbumPictures);

                // Put Liquid before the wallpapers
                // Need to copy to avoid ConcurrentModificationException when removing
                List<CuiGridWallpaperItem> liveWallpaperGridItemsCopy =
                        new ArrayList<CuiGridWallpaperItem>(liveWallpaperGridItems);
                // Unlike the loop above, every matching item is moved here, so iterating over the
                // copy lets the original list shrink during the loop.
                for (CuiGridWallpaperItem item : liveWallpaperGridItemsCopy) {
                    if (item.mItem.getPackageName().equals("com.velnenor.wallpaper.liquid")) {
                        mGridItems.add(item);
                        liveWallpaperGridItems.remove(item);
                    }
                }

                // Add wallpapers before the rest of the live wallpapers
                mGridItems.addAll(staticWallpapers);

                // Add the remaining live wallpapers
                mGridItems.addAll(liveWallpaperGridItems);

                // Kept aside so the grid can show the setters later in place of the button.
                mWallpaperSetters = wallpaperSetters;

                // Add wallpaper picker to the end of the static wallpapers
                if (wallpaperSetters.size() > 0) {
                    mGridItems.add(showPickersButtonItem);
                }

                // Start background loading of all the bitmaps
                for (CuiGridItem item : mGridItems) {
                    // Loads are queued for each item now in mGridItems; thumbnails arrive later
                    // through the model passed as the second argument.
                    mAsyncBitmapLoader.load(item, CuiGridWallpaperModel.this);
                }

                // Called last so that the model is only marked loaded once the list is complete
                // and every bitmap load is queued.
                setLoaded();
            }
        });
    }

    @Override
    public void onDestroy() {
        // The base class is torn down first, then the loader is closed so that no further
        // thumbnail work is accepted.
        super.onDestroy();

        // Stop usage of loader
        mAsyncBitmapLoader.close();
    }

    /**
     * Use alternative wallpaper setters instead of the more button
     */
    public void replaceShowMoreButtonWith3rdPartyWallpaperSetters() {
        // When no setters were found the button was never added, so this remove has no effect and
        // an empty list is appended.
        mGridItems.remove(mShowPickersButtonItem);
        mGridItems.addAll(mWallpaperSetters);

        // loading bitmaps
        for (CuiGridItem item : mWallpaperSetters) {
            mAsyncBitmapLoader.load(item, CuiGridWallpaperModel.this);
        }
        // The setters are announced as appended because addAll places them at the end of
        // mGridItems.
        notifyItemsAppended(mWallpaperSetters);
    }

    @Override
    public boolean shouldGridItemIndexFollowRowPosition(final boolean isInHorizontalOrientation) {
        // Returns its argument unchanged, so the item index follows the row position only in
        // horizontal orientation.
        return isInHorizontalOrientation;
    }

}
