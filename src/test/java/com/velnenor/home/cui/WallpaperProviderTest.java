/*
 * Writes PNG photos to the cache directory, runs WallpaperProvider.CropWallpaperTask on them on
 * the test thread and reads the result back from the shadow WallpaperManager for the home or lock
 * screen. Crop fractions, rotation and the target flag are checked through the bitmap size and the
 * colours of the two halves. Three crops in a row check that getTwoLatestAlbumPictures offers the
 * two newest, newest first, each with a full picture and a thumbnail. A crop that starts beyond
 * the photo sets no wallpaper and leaves nothing to offer.
 */
package com.velnenor.home.cui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;

import com.velnenor.home.R;
import com.velnenor.home.desktop.preview.CropInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/** Setting a picked photo as wallpaper, and the photos offered again afterwards. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperProviderTest {

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** A photo with its left half in one colour and its right half in another. */
    private static Uri photo(String name, int width, int height, int left, int right)
            throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(left);
        Paint paint = new Paint();
        paint.setColor(right);
        new Canvas(bitmap).drawRect(width / 2f, 0, width, height, paint);
        // Each name gets its own file, so the photos of one test do not overwrite each other.
        File file = new File(context().getCacheDir(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the written file holds the exact colours; the quality value
            // plays no part for PNG.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /**
     * Crops and sets the photo for the given wallpaper flag and returns only after the task has
     * finished.
     */
    private static void crop(Uri uri, CropInfo cropInfo, int degrees, int wallpaperType) {
        CuiWallpaperInfo info = new CuiWallpaperInfo(uri, 17);
        info.cropInfo = cropInfo;
        info.degreesRotation = degrees;
        // Runnable::run makes the task's background work run on the calling thread; idling the
        // main looper then runs what it posts back.
        new WallpaperProvider.CropWallpaperTask(context(), info, wallpaperType)
                .executeOnExecutor(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns null while no wallpaper has been set for that flag.
     */
    private static Bitmap wallpaper(int which) {
        return shadowOf(WallpaperManager.getInstance(context())).getBitmap(which);
    }

    private static Bitmap decode(Uri uri) throws IOException {
        try (InputStream in = context().getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /** The colour rounded to full channels, as JPEG keeps it only roughly. */
    private static int rounded(int pixel) {
        // Alpha is forced to full and each colour channel above 0x80 becomes 0xff, anything else
        // 0; 0xff10f0a0 becomes 0xff00ffff, and 0x80 itself becomes 0.
        int color = 0xff000000;
        for (int shift = 0; shift < 24; shift += 8) {
            color |= (((pixel >> shift) & 0xff) > 0x80 ? 0xff : 0) << shift;
        }
        return color;
    }

    @Test
    public void croppedPhotoBecomesTheWallpaper() throws IOException {
        // The right half of a red and green photo, for the home screen only.
        crop(photo("a", 800, 600, Color.RED, Color.GREEN), new CropInfo(0.5f, 0f, 0.5f, 1f), 0,
                WallpaperManager.FLAG_SYSTEM);
        // CropInfo(0.5, 0, 0.5, 1) on an 800 by 600 photo starts at x 400 and takes 400 by 600, so
        // only the green half is left.
        Bitmap home = wallpaper(WallpaperManager.FLAG_SYSTEM);
        assertEquals(400, home.getWidth());
        assertEquals(600, home.getHeight());
        assertEquals(Color.GREEN, rounded(home.getPixel(5, 300)));
        // The home flag did not touch the lock screen.
        assertNull(wallpaper(WallpaperManager.FLAG_LOCK));

        // A quarter turn makes the wide photo tall, for the lock screen only.
        crop(photo("b", 800, 600, Color.BLUE, Color.RED), new CropInfo(0f, 0f, 1f, 1f), 90,
                WallpaperManager.FLAG_LOCK);
        Bitmap lock = wallpaper(WallpaperManager.FLAG_LOCK);
        // A 90 degree turn swaps the sides, so the 800 by 600 photo becomes 600 by 800.
        assertEquals(600, lock.getWidth());
        assertEquals(800, lock.getHeight());
        // Turned clockwise, the left half of the photo comes on top.
        assertEquals(Color.BLUE, rounded(lock.getPixel(300, 5)));
        assertEquals(Color.RED, rounded(lock.getPixel(300, 795)));
    }

    @Test
    public void theTwoLatestPhotosAreOfferedAgain() throws IOException {
        WallpaperProvider provider = new WallpaperProvider(context());
        // No photo has been set yet, so there is nothing to offer.
        assertTrue(provider.getTwoLatestAlbumPictures().isEmpty());
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < colors.length; i++) {
            // Three full-frame crops of single-colour photos: red, then green, then blue.
            crop(photo("p" + i, 1080, 1920, colors[i], colors[i]), new CropInfo(0f, 0f, 1f, 1f),
                    0, WallpaperManager.FLAG_SYSTEM);
        }
        // Newest first; the oldest is dropped.
        List<CuiGridWallpaperItem> latest = provider.getTwoLatestAlbumPictures();
        // Only two are kept; red, the oldest, is gone.
        assertEquals(2, latest.size());
        // The thumbnail keeps the photo's shape at the grid height; at a height of 200 px the
        // width is round(200 * 1080 / 1920) = round(112.5) = 113.
        int thumbnailSize = context().getResources()
                .getDimensionPixelSize(R.dimen.cui_grid_height_wallpaper);
        int[] expected = {Color.BLUE, Color.GREEN};
        for (int i = 0; i < 2; i++) {
            CuiGridWallpaperItem item = latest.get(i);
            assertEquals(14, item.mGridItemType);
            Bitmap picture = decode(item.mWallpaperInfo.uri);
            assertEquals(1080, picture.getWidth());
            // The photos are one colour, so any pixel tells which photo this is.
            assertEquals(expected[i], rounded(picture.getPixel(500, 900)));
            Bitmap thumbnail = decode(item.mThumbnailUri);
            assertEquals(thumbnailSize, thumbnail.getHeight());
            assertEquals(Math.round(thumbnailSize * 1080 / 1920f), thumbnail.getWidth());
            assertEquals(expected[i], rounded(thumbnail.getPixel(10, 10)));
        }
    }

    @Test
    public void cropOutsideThePhotoSetsNothing() throws IOException {
        crop(photo("c", 400, 400, Color.RED, Color.RED), new CropInfo(1.5f, 0f, 0.5f, 1f), 0,
                WallpaperManager.FLAG_SYSTEM);
        // The crop starts at 1.5 of the width, past the photo's edge, so no wallpaper is set.
        assertNull(wallpaper(WallpaperManager.FLAG_SYSTEM));
        // The failed crop did not store a photo to offer again.
        assertTrue(new WallpaperProvider(context()).getTwoLatestAlbumPictures().isEmpty());
    }
}
