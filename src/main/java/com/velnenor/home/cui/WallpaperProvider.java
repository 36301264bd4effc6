package com.velnenor.home.cui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.velnenor.home.ActivityResultHandler;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeFragment;
import com.velnenor.home.HomeWallpaperManager;
import com.velnenor.home.IntentHandler;
import com.velnenor.home.R;
import com.velnenor.home.bitmap.BitmapUtils;
import com.velnenor.home.bitmap.IconUtilities;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.permissions.PermissionManager;
import com.velnenor.home.statistics.TrackingUtil;
import com.velnenor.home.util.HomeUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Provides wallpaper. The user can choose from:
 * <li>A list of wallpapers located on the internal storage.</li>
 * <li>The latest album pictures used as wallpaper.</li>
 * <li>A picture picked from the album.</li>
 */
public final class WallpaperProvider {

    /** Listeners for forwarding the picked wallpaper info */
    public interface WallpaperPickerResultListener {

        /** Handle the wallpaper info after wallpaper choosing */
        void onWallpaperPicked(CuiWallpaperInfo wallpaperInfo);
    }

    /** The context used for accessing resources etc */
    final Context mContext;

    /**
     * Lowercase, because names are lowercased before matching. THUMBNAIL_FILE_SUFFIX is built by
     * index from this array, so a new extension needs a matching suffix entry.
     */
    private static final String[] IMAGE_EXTENSIONS = new String[]{"jpg", "jpeg", "png", "webp"};

    /**
     * For example "_small.png". A thumbnail pairs with the full image of the same name minus
     * "_small".
     */
    private static final String[] THUMBNAIL_FILE_SUFFIX = new String[]{
            ("_small" + "." + IMAGE_EXTENSIONS[0]),
            ("_small" + "." + IMAGE_EXTENSIONS[1]),
            ("_small" + "." + IMAGE_EXTENSIONS[2]),
            ("_small" + "." + IMAGE_EXTENSIONS[3])};

    private final LatestAlbumPictureHandler mLatestAlbumPictureHandler;

    /**
     * @param context The context used to access resources, permission, and activities.
     */
    public WallpaperProvider(Context context) {
        mContext = context;
        mLatestAlbumPictureHandler = new LatestAlbumPictureHandler(context);
    }

    /**
     * Start the wallpaper picker. It is a 2 step process. First we make sure that storage
     * permissions are granted. When they are granted we start the picker.
     *
     * @param intentHandler helper to call launchActivityForResult
     * @param wallpaperPickerResultListener a listener which be will be notified once a wallpaper
     * has been picked
     */
    public static void startPhotoPicker(final Context context, final IntentHandler intentHandler,
            final PackageHandler packageHandler,
            final WallpaperPickerResultListener wallpaperPickerResultListener) {
        // Test mode skips the permission request and the picker. If no mock photo can be made, the
        // listener is never called.
        if (HomeFragment.isTestMode()) {
            Uri photo = MockAlbumImagePicker.createMockedPhoto(context);
            if (photo != null) {
                // Uses the same constant as the real picker result below, so both paths give the
                // listener the same kind of info.
                wallpaperPickerResultListener.onWallpaperPicked(new CuiWallpaperInfo(photo, 17));
            }
        } else {
            // Make sure that storage permission is enabled
            PermissionManager.getInstance(context)
                    .requestPermission(new PermissionManager.PermissionsRequestResultListener() {
                        @Override
                        public void onRequestGranted() {

                            Intent startAlbumImagePickerIntent = getStartAlbumImagePickerIntent(
                                    packageHandler);

                            // A fresh request code per launch lets the listener match only this
                            // picker's result. It is registered before the launch, so the result
                            // cannot arrive before the listener exists.
                            final int pickerRequestCode = intentHandler.generateUniqueRequestCode();
                            ActivityResultHandler.ActivityResultListener resultListener =
                                    new ActivityResultHandler.ActivityResultListener() {
                                @Override
                                public void onActivityResult(int requestCode, int resultCode,
                                        Intent data) {
                                    // Results for other request codes are ignored. A cancelled
                                    // pick, missing data or a null Uri means the listener is not
                                    // called.
                                    if (requestCode == pickerRequestCode) {
                                        if (resultCode == Activity.RESULT_OK && data != null) {
                                            Uri uri = data.getData();
                                            if (uri != null) {
                                                wallpaperPickerResultListener
                                                        .onWallpaperPicked(new CuiWallpaperInfo(
                                                                uri, 17));
                                            }
                                        }
                                    }
                                }
                            };
                            intentHandler.addActivityResultListener(
                                    pickerRequestCode, resultListener);
                            intentHandler.launchActivityForResult(
                                    startAlbumImagePickerIntent, pickerRequestCode,
                                    context.getString(R.string.home_error_activity_not_found_txt));
                        }
                    }, Manifest.permission.READ_EXTERNAL_STORAGE, 2);
        }
    }

    /**
     * The start album image picker intent.
     *
     * @param packageHandler Used to get which applications are available in the user environment.
     */
    static Intent getStartAlbumImagePickerIntent(final PackageHandler packageHandler) {
        Intent startAlbumImagePickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
        startAlbumImagePickerIntent.setType("image/*");
        // Prefers the album app when it is enabled for the main user. Otherwise any app that
        // handles ACTION_GET_CONTENT for images may answer.
        startAlbumImagePickerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (packageHandler.isPackageEnabled("com.sonyericsson.album", packageHandler.mMainUser)){
            startAlbumImagePickerIntent.setPackage("com.sonyericsson.album");
        }
        return startAlbumImagePickerIntent;
    }

    /**
     * Get wallpaper items for the given directory.
     *
     * @param directory The directory path name to enumerate all available wallpaper images from.
     * @return A {@link java.util.List} with wallpaper items from the given {@code directory}. The
     *     list can be empty if no wallpapers found at {@code directory}.
     */
    private List<CuiGridWallpaperItem> getWallpaperItems(String directory) {

        File rootDirectory = new File(directory);
        // A missing path or a plain file gives an empty list, not an exception.
        if (!rootDirectory.isDirectory()) {
            Log.w("WallpaperProvider", directory + " is not a valid directory!");
            return Collections.emptyList();
        }

        // list() returns null on an I/O error. An empty directory gives an empty array and so an
        // empty result.
        String[] files = rootDirectory.list();
        if (files == null) {
            Log.w("WallpaperProvider", directory + " doesn't have any files");
            return Collections.emptyList();
        }
        // A US-locale collator keeps the grid order the same on every device locale, whatever
        // order the file system returns.
        Arrays.sort(files, new Comparator<String>() {

            private final Collator mCollator = Collator.getInstance(Locale.US);

            @Override
            public int compare(String left, String right) {
                return mCollator.compare(left, right);
            }
        });

        // Only a sizing hint, taken as about one thumbnail per full image.
        List<CuiGridWallpaperItem> list   = new ArrayList<>(files.length / 2);
        for (String filename : files) {
            // Only thumbnails drive the loop, so an image with no "_small" thumbnail is never
            // listed.
            if (!isThumbnailFile(filename)) {
                continue;
            }
            String displayFilename = null;
            // Matched case-insensitively, e.g. "Beach_SMALL.png" gives "Beach.png".
            int lowercaseIndex = filename.toLowerCase(Locale.US).lastIndexOf("_small");
            if (lowercaseIndex != -1) {
                displayFilename = filename.substring(0, lowercaseIndex) + filename
                        .substring(lowercaseIndex + "_small".length());
            } else {
                Log.e("WallpaperProvider", "The thumb file doesn't have the suffix :_small");
            }

            if (displayFilename == null) {
                Log.e("WallpaperProvider", "Failed to get image from " + filename);
                continue;
            }
            File wallpaperFile = new File(rootDirectory, displayFilename);
            // A thumbnail whose full image is absent is skipped.
            if (!wallpaperFile.exists()) {
                continue;
            }
            Uri imageUri         = Uri.fromFile(wallpaperFile);
            Uri thumbnailImageUri = Uri.fromFile(new File(rootDirectory, filename));
            CuiGridLabelAndIconResource cuiGridLabelAndIconResource = new
                    CuiGridLabelAndIconResource(null, null, null, null);
            list.add(new CuiGridWallpaperItem(14, cuiGridLabelAndIconResource, null,
                        imageUri, thumbnailImageUri));
        }

        return list;
    }

    /**
     * Gets the wallpaper preview with the specified size.
     *
     * @param context The context used to read the bitmap content.
     * @param imageUri The uri pointing to the image.
     * @param width The width in pixels of the desired preview.
     * @param height The height in pixels of the desired preview.
     * @return the preview of the {@code imageUri} with the given {@code width} and
     * {@code height}. Null will be returned if anything went wrong during the process.
     */
    public static Bitmap getWallpaperPreview (Context context, Uri imageUri, int width, int height) {
        Bitmap bitmap = null;
        // The stream is closed in every case. Any failure to open or decode is tracked and ends in
        // a null return.
        try (InputStream inputStream = context.getContentResolver().openInputStream(imageUri)) {
            bitmap = BitmapFactory.decodeStream(inputStream);
        } catch (Exception e){
            TrackingUtil.trackNonFatalException(Thread.currentThread(), e);
        }

        if (bitmap != null) {
            return IconUtilities.createScaledAndCroppedBitmap(bitmap, width, height);
        }

        return null;
    }

    /**
     * Check to see if the file is a known image format that we have defined as a thumbnail file
     * suffix.
     */
    private static boolean isThumbnailFile(String filename) {
        // Case-insensitive, so "sea_small.JPG" counts as a thumbnail.
        String lcFilename = filename.toLowerCase(Locale.US);
        for (String ext : THUMBNAIL_FILE_SUFFIX) {
            if (lcFilename.endsWith(ext)){
                return true;
            }
        }
        return false;
    }

    /**
     * Start the wallpaper setter activity of the given wallpaper item.
     *
     * @param intentHandler a helper to launch an activity
     * @param wallpaperItem the wallpaper picked from the wallpaper grid
     */
    public static void startWallpaperSetter(IntentHandler intentHandler,
            CuiGridWallpaperItem wallpaperItem) {

        // mItem must be an ActivityItem or null, or the cast throws. When it is null, nothing is
        // launched.
        ActivityItem activityItem = (ActivityItem) wallpaperItem.mItem;
        if (activityItem != null){
            Intent intent = new Intent(Intent.ACTION_SET_WALLPAPER);
            // The explicit component means only that activity receives the request.
            intent.setClassName(activityItem.mPackageName,
                    activityItem.mClassName);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intentHandler.launchActivity(intent);
        }
    }

    /**
     * Gets the 2 latest album pictures.
     *
     * @return The {@link CuiGridWallpaperItem} {@link java.util.List} with album picture items.
     *     The list contains at most 2 items; missing pictures are left out.
     */
    public final List<CuiGridWallpaperItem> getTwoLatestAlbumPictures() {
        LatestAlbumPictureHandler pictureHandler = mLatestAlbumPictureHandler;

        // Without a storage prefix there are no stored pictures to look up.
        if (pictureHandler.mStorageFileNamePrefix == null) {
            return Collections.emptyList();
        }
        List<CuiGridWallpaperItem> list = new ArrayList<>(2);
        CuiGridWallpaperItem item;
        for (int i = 0; i < 2; i++) {
            item = null;

            if (i < 0 || i >= 2) {
                throw new IllegalArgumentException();
            }

            // Stored pictures are named prefix + index, e.g. prefix + "0" and prefix + "1". Index
            // order decides list order.
            String filePath = pictureHandler.mStorageFileNamePrefix + i;
            File file = new File(filePath);
            if (file.exists()) {
                Uri imageUri = Uri.fromFile(file);
                Uri imageThumbnailUri = null;
                String thumbnailPath =
                        LatestAlbumPictureHandler.getThumbnailNameFromImageFile(file);
                File thumbnailFile = new File(thumbnailPath);
                // A missing thumbnail leaves a null thumbnail Uri, but the item is still added.
                if (thumbnailFile.exists()) {
                    imageThumbnailUri = Uri.fromFile(thumbnailFile);
                }
                CuiGridLabelAndIconResource cuiGridLabelAndIconResource = new
                        CuiGridLabelAndIconResource(null, null, null, null);
                item = new CuiGridWallpaperItem(14,
                        cuiGridLabelAndIconResource, null, imageUri, imageThumbnailUri);
            }

            if (item != null) {
                list.add(item);
            }
        }
        return list;
    }

    /**
     * Synchronously loads static wallpapers into a {@link java.util.List}.
     */
    public final List<CuiGridWallpaperItem> loadStaticWallpapersSync() {

        List<CuiGridWallpaperItem> list = new ArrayList<>();

        // If any of the four resources is missing, the exception is thrown before anything is
        // added, so the result is empty.
        try {
            Resources res = mContext.getResources();
            String productResourcePath = res.getString(R.string.wallpaper_product_path);
            String cdfResourcePath = res.getString(R.string.wallpaper_cdf_path);
            int cdfPreload = res.getInteger(R.integer.wallpaper_cdf_priority);
            int productPreload = res.getInteger(R.integer.wallpaper_product_priority);

            List<CuiGridWallpaperItem> preloadableWallpapers = getWallpaperItems(cdfResourcePath);
            List<CuiGridWallpaperItem> unPreloadableWallpapers = getWallpaperItems(productResourcePath);
            // The path with the higher priority is listed first. On a tie, the product path comes
            // first.
            if (cdfPreload > productPreload) {
                list.addAll(preloadableWallpapers);
                list.addAll(unPreloadableWallpapers);
            } else {
                list.addAll(unPreloadableWallpapers);
                list.addAll(preloadableWallpapers);
            }

        } catch (Resources.NotFoundException e) {
            Log.e("WallpaperProvider", "Resource not found " + e.getMessage());
        }

        return list;
    }

    /** Task for setting wallpaper, which returns {@code Void}. */
    public static final class SetWallpaperTask extends AsyncTask<Uri, Void, Void> {

        /** The HomeWallpaperManager that is used for setting the wallpaper. */
        private final HomeWallpaperManager mHomeWallpaperManager;

        /** Wallpaper type flags passed to the wallpaper manager. */
        private final int mWallpaperType;

        /**
         * Constructor
         * @param context Context
         * @param wallpaperType int
         */
        public SetWallpaperTask(Context context, int wallpaperType) {
            mHomeWallpaperManager = HomeApplication.getHomeWallpaperManager(context);
            mWallpaperType = wallpaperType;
        }

        @Override
        protected final Void doInBackground(Uri... uris) {
            // Callers must pass at least one Uri; only the first is used.
            Uri uri = uris[0];
            try (InputStream stream = mHomeWallpaperManager.mContext.getContentResolver()
                    .openInputStream(uri)) {
                if (stream != null) {
                    // From N on, setStream takes the wallpaper type, and a return of 0 means it
                    // failed. Before N there is no type argument, so the wallpaper is set only
                    // when flag bit 1 is in mWallpaperType; otherwise the task does nothing.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        if (mHomeWallpaperManager.mWallpaperManager.setStream(stream, null, true,
                                mWallpaperType) == 0) {
                            Log.e("HomeWallpaperManager", "Unable to set wallpaper.");
                        }
                    } else if (HomeUtils.hasFlag(mWallpaperType, 1)) {
                        mHomeWallpaperManager.mWallpaperManager.setStream(stream);
                    }
                }
            } catch (IOException e) {
                Log.e("HomeWallpaperManager", "Failed to set wallpaper", e);
            }
            return null;
        }
    }

    /** Task for cropping wallpaper, which returns {@code Void}. */
    public static final class CropWallpaperTask extends AsyncTask<Object, Object, Void> {
        /**
         * Holds only the application context, assigned in the constructor, so a running task does
         * not keep an activity alive.
         */
        @SuppressLint("StaticFieldLeak")
        private final Context mContext;
        private final HomeWallpaperManager mWallpaperManager;
        private final CuiWallpaperInfo mWallpaperInfo;
        private final int mWallpaperType;

        public CropWallpaperTask(Context context, CuiWallpaperInfo wallpaperInfo, int wallpaperType) {
            mWallpaperManager = HomeApplication.getHomeWallpaperManager(context);
            mContext = context.getApplicationContext();
            mWallpaperInfo = wallpaperInfo;
            mWallpaperType = wallpaperType;
        }

        private Void cropAndStoreWallpaper() {
            // The crop target height is the wallpaper manager's desired minimum height.
            Bitmap cropped = BitmapUtils.createCroppedBitmap(mContext, mWallpaperInfo.uri,
                    mWallpaperInfo.cropInfo, mWallpaperInfo.degreesRotation,
                    mWallpaperManager.mWallpaperManager.getDesiredMinimumHeight());

            if (cropped != null) {
                byte[] wallpaperByteArray = BitmapUtils.convertBitmapToJpegByteArray(cropped);

                // If either the crop or the JPEG conversion fails, nothing is set and nothing is
                // stored.
                if (wallpaperByteArray != null) {
                    ByteArrayInputStream stream = new ByteArrayInputStream(wallpaperByteArray);
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            mWallpaperManager.mWallpaperManager.setStream(stream, null, true,
                                    mWallpaperType);
                        } else if (HomeUtils.hasFlag(mWallpaperType, 1)) {
                            mWallpaperManager.mWallpaperManager.setStream(stream);
                        }
                    } catch (IOException e) {
                        Log.w("HomeWallpaperManager", "Failed to set wallpaper", e);
                    }
                    // Runs even when setting the wallpaper threw IOException, so the picture is
                    // still recorded among the latest album pictures.
                    LatestAlbumPictureHandler albumPictureHandler =
                            new LatestAlbumPictureHandler(mContext);
                    albumPictureHandler.addWallpaper(cropped, wallpaperByteArray);
                }
            }
            return null;
        }

        @Override
        protected final Void doInBackground(Object... params) {
            return cropAndStoreWallpaper();
        }
    }
}
