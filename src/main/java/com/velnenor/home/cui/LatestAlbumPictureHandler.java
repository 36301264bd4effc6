package com.velnenor.home.cui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.velnenor.home.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Keeps the two album pictures last set as wallpaper, with a thumbnail of each, so the wallpaper
 * grid can offer them again. The newest is stored as prefix + "0", the one before as
 * prefix + "1".
 */
public final class LatestAlbumPictureHandler {

    /** The number of pictures kept. */
    private static final int MAX_PICTURES = 2;

    /**
     * The path that the picture files start with, or null when the app has no files directory.
     */
    final String mStorageFileNamePrefix;

    /** The largest side of a thumbnail, in pixels. */
    private final int mThumbnailSize;

    public LatestAlbumPictureHandler(Context context) {
        File filesDir = context.getFilesDir();
        mStorageFileNamePrefix = filesDir != null
                ? new File(filesDir, "latest_album_picture_").getPath() : null;
        mThumbnailSize = context.getResources()
                .getDimensionPixelSize(R.dimen.cui_grid_height_wallpaper);
    }

    /**
     * @param imageFile A stored picture.
     * @return The path of the thumbnail of the picture.
     */
    static String getThumbnailNameFromImageFile(File imageFile) {
        return imageFile.getPath() + "_thumbnail";
    }

    /**
     * Stores a picture as the newest one. The one that was newest becomes the older one, and the
     * older one is dropped.
     *
     * @param bitmap The picture, used to make the thumbnail.
     * @param jpegBytes The picture as JPEG data, stored as it is.
     */
    void addWallpaper(Bitmap bitmap, byte[] jpegBytes) {
        if (mStorageFileNamePrefix == null) {
            return;
        }
        // Moves each picture and thumbnail one place back, from the oldest kept one down.
        for (int i = MAX_PICTURES - 1; i > 0; i--) {
            File newer = new File(mStorageFileNamePrefix + (i - 1));
            File older = new File(mStorageFileNamePrefix + i);
            File newerThumbnail = new File(getThumbnailNameFromImageFile(newer));
            File olderThumbnail = new File(getThumbnailNameFromImageFile(older));
            older.delete();
            olderThumbnail.delete();
            if (newer.exists() && !newer.renameTo(older)) {
                Log.w("LatestAlbumPictureHandler", "Could not move " + newer);
            }
            if (newerThumbnail.exists() && !newerThumbnail.renameTo(olderThumbnail)) {
                Log.w("LatestAlbumPictureHandler", "Could not move " + newerThumbnail);
            }
        }
        File newest = new File(mStorageFileNamePrefix + 0);
        File newestThumbnail = new File(getThumbnailNameFromImageFile(newest));
        try (FileOutputStream out = new FileOutputStream(newest)) {
            out.write(jpegBytes);
        } catch (IOException e) {
            Log.w("LatestAlbumPictureHandler", "Could not store picture", e);
            newest.delete();
            return;
        }
        // The thumbnail keeps the picture's aspect ratio, with its largest side at most
        // mThumbnailSize. For example, 1080 x 1920 with a size of 400 gives 225 x 400.
        float scale = Math.min(1f, (float) mThumbnailSize
                / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        Bitmap thumbnail = Bitmap.createScaledBitmap(bitmap,
                Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        try (FileOutputStream out = new FileOutputStream(newestThumbnail)) {
            thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            // The picture is still offered; the grid then decodes the picture itself.
            Log.w("LatestAlbumPictureHandler", "Could not store thumbnail", e);
            newestThumbnail.delete();
        }
    }
}
