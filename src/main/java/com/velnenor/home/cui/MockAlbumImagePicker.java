package com.velnenor.home.cui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stands in for the album's picker in test mode: makes a plain picture as if the user had picked
 * it.
 */
final class MockAlbumImagePicker {

    private MockAlbumImagePicker() {
    }

    /**
     * Writes a plain picture to the cache directory.
     *
     * @param context The context.
     * @return The picture, or null if it could not be written.
     */
    static Uri createMockedPhoto(Context context) {
        File cacheDir = context.getCacheDir();
        if (cacheDir == null) {
            return null;
        }
        File file = new File(cacheDir, "mock_album_photo.png");
        Bitmap bitmap = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(0x33, 0x66, 0x99));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.w("MockAlbumImagePicker", "Could not write mocked photo", e);
            return null;
        }
        return Uri.fromFile(file);
    }
}
