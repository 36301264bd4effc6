package com.velnenor.home.bitmap;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.util.Size;

import com.velnenor.home.desktop.preview.CropInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

/**
 * Static helpers for loading, cropping, comparing and encoding bitmaps, mainly wallpapers.
 */
public final class BitmapUtils {

    private static final String TAG = "BitmapUtils";

    /** Quality used when a wallpaper is encoded as JPEG. */
    private static final int JPEG_QUALITY = 95;

    private BitmapUtils() {
    }

    /**
     * Crops a bitmap. The crop is given as fractions of the bitmap, and the result is scaled down
     * if it is taller than maxHeight.
     *
     * @param source    The bitmap to crop.
     * @param cropInfo  The part of the bitmap to keep.
     * @param maxHeight The largest height the result may have.
     * @return The cropped bitmap, or null if there is nothing to crop.
     */
    public static Bitmap createCroppedBitmap(Bitmap source, CropInfo cropInfo, int maxHeight) {
        if (source == null || cropInfo == null) {
            return null;
        }
        Rect cropRect = cropInfo.getCropRect(source.getWidth(), source.getHeight());
        if (cropRect.isEmpty()) {
            return null;
        }
        Bitmap cropped = Bitmap.createBitmap(source, cropRect.left, cropRect.top,
                cropRect.width(), cropRect.height());
        if (cropped == source) {
            // The crop covers the whole source, which stays the caller's: scale a copy.
            return maxHeight > 0 && source.getHeight() > maxHeight
                    ? scaleDownToHeight(source.copy(source.getConfig(), false), maxHeight)
                    : source;
        }
        return scaleDownToHeight(cropped, maxHeight);
    }

    /**
     * Crops the image behind a uri without decoding more of it than needed. The crop is given as
     * fractions of the unrotated image. The result is rotated by degreesRotation and scaled down
     * if it is taller than maxHeight.
     *
     * @param context         Used to open the uri.
     * @param uri             The image.
     * @param cropInfo        The part of the image to keep.
     * @param degreesRotation Clockwise rotation to apply to the cropped image: 0, 90, 180 or 270.
     * @param maxHeight       The largest height the result may have.
     * @return The cropped bitmap, or null if the image could not be read.
     */
    public static Bitmap createCroppedBitmap(Context context, Uri uri, CropInfo cropInfo,
            int degreesRotation, int maxHeight) {
        if (uri == null || cropInfo == null) {
            return null;
        }
        Size imageSize = getImageSize(context, uri);
        if (imageSize == null) {
            return null;
        }
        Rect cropRect = cropInfo.getCropRect(imageSize.getWidth(), imageSize.getHeight());
        if (cropRect.isEmpty()) {
            return null;
        }
        // After a quarter turn the width of the crop becomes its height.
        boolean quarterTurn = (degreesRotation % 180) != 0;
        int resultHeight = quarterTurn ? cropRect.width() : cropRect.height();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        if (maxHeight > 0) {
            while (resultHeight / (options.inSampleSize * 2) >= maxHeight) {
                options.inSampleSize *= 2;
            }
        }

        Bitmap cropped = null;
        try (InputStream inputStream = openInputStream(context, uri)) {
            if (inputStream != null) {
                BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(inputStream, false);
                try {
                    cropped = decoder.decodeRegion(cropRect, options);
                } finally {
                    decoder.recycle();
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            Log.w(TAG, "Failed to crop " + uri, e);
            return null;
        }
        if (cropped == null) {
            return null;
        }
        if (degreesRotation % 360 != 0) {
            Matrix matrix = new Matrix();
            matrix.setRotate(degreesRotation);
            Bitmap rotated = Bitmap.createBitmap(cropped, 0, 0, cropped.getWidth(),
                    cropped.getHeight(), matrix, true);
            if (rotated != cropped) {
                cropped.recycle();
                cropped = rotated;
            }
        }
        return scaleDownToHeight(cropped, maxHeight);
    }

    /**
     * Reads the size of the image behind a uri without decoding it.
     *
     * @return The size, or null if the image could not be read.
     */
    public static Size getImageSize(Context context, Uri uri) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream inputStream = openInputStream(context, uri)) {
            if (inputStream == null) {
                return null;
            }
            BitmapFactory.decodeStream(inputStream, null, options);
        } catch (IOException e) {
            Log.w(TAG, "Failed to read the size of " + uri, e);
            return null;
        }
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        return new Size(options.outWidth, options.outHeight);
    }

    /**
     * Decodes the image behind a uri at a reduced size.
     *
     * @param context    Used to open the uri.
     * @param uri        The image.
     * @param sampleSize How many times smaller than the image the bitmap should be.
     * @param exactSize  The decoder only reduces by powers of two. If true, a bitmap that is
     *                   still larger than the image size divided by sampleSize is scaled down to
     *                   that size.
     * @return The bitmap, or null if the image could not be read.
     */
    public static Bitmap loadDownsampledBitmap(Context context, Uri uri, int sampleSize,
            boolean exactSize) {
        int sample = Math.max(1, sampleSize);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap;
        try (InputStream inputStream = openInputStream(context, uri)) {
            if (inputStream == null) {
                return null;
            }
            bitmap = BitmapFactory.decodeStream(inputStream, null, options);
        } catch (IOException e) {
            Log.w(TAG, "Failed to decode " + uri, e);
            return null;
        }
        if (bitmap != null && exactSize && sample > 1) {
            Size imageSize = getImageSize(context, uri);
            if (imageSize != null) {
                int width = Math.max(1, imageSize.getWidth() / sample);
                int height = Math.max(1, imageSize.getHeight() / sample);
                if (bitmap.getWidth() > width || bitmap.getHeight() > height) {
                    Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
                    if (scaled != bitmap) {
                        bitmap.recycle();
                        bitmap = scaled;
                    }
                }
            }
        }
        return bitmap;
    }

    /**
     * Reads how much a photo must be turned clockwise to show upright, from its EXIF data.
     *
     * @return 0, 90, 180 or 270.
     */
    public static int getRotationInDegreesFromPhotoUri(Context context, Uri uri) {
        ExifInterface exif = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try (InputStream inputStream = openInputStream(context, uri)) {
                    if (inputStream != null) {
                        exif = new ExifInterface(inputStream);
                    }
                }
            } else if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                exif = new ExifInterface(uri.getPath());
            }
        } catch (IOException e) {
            Log.w(TAG, "Failed to read the orientation of " + uri, e);
        }
        if (exif == null) {
            return 0;
        }
        switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Computes a checksum of the size and pixels of a bitmap, so that two bitmaps can be told
     * apart cheaply once it is known.
     *
     * @return The checksum, or 0 for a null bitmap.
     */
    public static long computeBitmapChecksum(Bitmap bitmap) {
        if (bitmap == null) {
            return 0;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        CRC32 crc = new CRC32();
        crc.update(width >>> 8);
        crc.update(width);
        crc.update(height >>> 8);
        crc.update(height);
        int[] row = new int[width];
        byte[] bytes = new byte[width * 4];
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                int pixel = row[x];
                int i = x * 4;
                bytes[i] = (byte) (pixel >>> 24);
                bytes[i + 1] = (byte) (pixel >>> 16);
                bytes[i + 2] = (byte) (pixel >>> 8);
                bytes[i + 3] = (byte) pixel;
            }
            crc.update(bytes, 0, bytes.length);
        }
        return crc.getValue();
    }

    /**
     * Encodes a bitmap as PNG.
     *
     * @return The PNG data, or null if the bitmap could not be encoded.
     */
    public static byte[] convertBitmapToPngByteArray(Bitmap bitmap) {
        return compress(bitmap, Bitmap.CompressFormat.PNG, 100);
    }

    /**
     * Encodes a bitmap as JPEG.
     *
     * @return The JPEG data, or null if the bitmap could not be encoded.
     */
    public static byte[] convertBitmapToJpegByteArray(Bitmap bitmap) {
        return compress(bitmap, Bitmap.CompressFormat.JPEG, JPEG_QUALITY);
    }

    private static byte[] compress(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!bitmap.compress(format, quality, out)) {
            Log.w(TAG, "Failed to encode bitmap as " + format);
            return null;
        }
        return out.toByteArray();
    }

    private static InputStream openInputStream(Context context, Uri uri) throws IOException {
        return context.getContentResolver().openInputStream(uri);
    }

    /**
     * Scales a bitmap down so it is no taller than maxHeight, keeping its aspect ratio. A bitmap
     * that is low enough, or a maxHeight of 0 or less, leaves the bitmap as it is.
     */
    private static Bitmap scaleDownToHeight(Bitmap bitmap, int maxHeight) {
        if (maxHeight <= 0 || bitmap.getHeight() <= maxHeight) {
            return bitmap;
        }
        int width = Math.max(1, Math.round(bitmap.getWidth() * (float) maxHeight
                / bitmap.getHeight()));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, maxHeight, true);
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }
}
