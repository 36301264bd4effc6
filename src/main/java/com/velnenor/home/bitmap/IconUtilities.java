package com.velnenor.home.bitmap;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;

import com.velnenor.flix.util.Utils;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.R;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.util.LayoutUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Utility class used when creating application icons or other icon-related bitmaps.
 * <p>
 * In addition, this class stores information about valid Android density sizes.
 */
public final class IconUtilities {

    private static final int ICON_DENSITY_LDPI = 120;
    private static final int ICON_DENSITY_MDPI = 160;
    private static final int ICON_DENSITY_HDPI = 240;
    private static final int ICON_DENSITY_XDPI = 320;
    private static final int ICON_DENSITY_XXDPI = 480;
    private static final int ICON_DENSITY_XXXDPI = 640;

    /**
     * Must stay in ascending order, because getIconDpi walks it from the end.
     */
    private static final int[] ICON_DENSITY_BUCKETS = {
        ICON_DENSITY_LDPI,
        ICON_DENSITY_MDPI,
        ICON_DENSITY_HDPI,
        ICON_DENSITY_XDPI,
        ICON_DENSITY_XXDPI,
        ICON_DENSITY_XXXDPI
    };

    /**
     * Shared by all callers and only used while holding the sCanvas lock in
     * createAdaptiveStyleIconBitmap.
     */
    private static final Rect sOldBounds = new Rect();
    private static final Canvas sCanvas = new Canvas();

    /**
     * Draws a badge in the lower right corner of a bitmap and returns the result.
     * Non-square bitmaps are first centered in a square bitmap.
     */
    public static Bitmap addBadgeToIcon(Bitmap bitmap, Drawable badgeDrawable) {

        if (bitmap == null || badgeDrawable == null) {
            return bitmap;
        }

        Canvas canvas = new Canvas();

        final int recordWidth = bitmap.getWidth();
        final int recordHeight = bitmap.getHeight();

        final int bitmapMaxWidth = Math.max(recordWidth, recordHeight);

        final Bitmap updatedBitmap;
        // A non-square input is first centered in a new square bitmap. Example: 100x80 becomes
        // 100x100, drawn at (0, 10). A square mutable input is drawn on directly and returned, so
        // the caller's bitmap changes. An immutable one is copied first.
        if (recordWidth != recordHeight) {
            updatedBitmap = Bitmap.createBitmap(bitmapMaxWidth, bitmapMaxWidth, Bitmap.Config.ARGB_8888);
            canvas.setBitmap(updatedBitmap);
            canvas.drawBitmap(bitmap, (bitmapMaxWidth - recordWidth) / 2.0f,
                    (bitmapMaxWidth - recordHeight) / 2.0f, null);
        } else {
            if (!bitmap.isMutable()) {
                updatedBitmap = bitmap.copy(bitmap.getConfig(), true);
            } else {
                updatedBitmap = bitmap;
            }
            canvas.setBitmap(updatedBitmap);
        }

        // The badge area is the bottom-right 45% of the square. For a 100 px square it is 45 px
        // wide and starts at (int) 55.0 = 55, so it ends exactly at the corner. A scaled badge is
        // centered inside that area.
        final int badgeWidthMaxSize = (int) (bitmapMaxWidth * 0.45f);

        int originWidth = badgeDrawable.getIntrinsicWidth();
        int originHeight = badgeDrawable.getIntrinsicHeight();

        final int badgeWidthScaledByAspectRatio;
        final int badgeHeightScaledByAspectRatio;
        if (originWidth > 0 && originHeight > 0) {
            float scaleTo = Utils.calculateScalingToFit(
                    originWidth, originHeight, badgeWidthMaxSize, badgeWidthMaxSize, false);
            badgeWidthScaledByAspectRatio = (int) (originWidth * scaleTo);
            badgeHeightScaledByAspectRatio = (int) (originHeight * scaleTo);
        } else {
            /* The drawable has no intrinsic size, so it fills the whole badge area. */
            badgeWidthScaledByAspectRatio = badgeWidthMaxSize;
            badgeHeightScaledByAspectRatio = badgeWidthMaxSize;
        }

        final int badgeLeft = (int) (bitmapMaxWidth * 0.55f)
                + (badgeWidthMaxSize - badgeWidthScaledByAspectRatio) / 2;
        final int badgeTop = (int) (bitmapMaxWidth * 0.55f)
                + (badgeWidthMaxSize - badgeHeightScaledByAspectRatio) / 2;
        final int badgeRight = badgeLeft + badgeWidthScaledByAspectRatio;
        final int badgeBottom = badgeTop + badgeHeightScaledByAspectRatio;

        badgeDrawable.setBounds(badgeLeft, badgeTop, badgeRight, badgeBottom);
        badgeDrawable.draw(canvas);

        return updatedBitmap;
    }

    /**
     * Converts a {@link Bitmap} into a monochrome bitmap (i.e. grayscale) in place.
     */
    public static void convertBitmapToGrayscale(Bitmap bitmap) {
        // Reads from a copy because the same bitmap is also the drawing target.
        Bitmap copiedBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        // Canvas rejects an immutable bitmap, so the bitmap passed in must be mutable.
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(copiedBitmap, 0, 0, paint);
    }

    /**
     * Creates a bitmap that can be used as an application icon for an {@link android.app.Activity} or
     * shortcut.
     * @param drawable Source drawable for the icon.
     * @param scale    Scale applied around the center of the icon.
     * @param size     Width and height of the resulting bitmap.
     * @return         Bitmap containing the icon.
     */
    @SuppressLint("WrongConstant")
    public static Bitmap createAdaptiveStyleIconBitmap(Context context, Drawable drawable,
            float scale, int size) {
        Bitmap bitmap;
        // sCanvas and sOldBounds are static and shared by every caller, so they are only touched
        // while holding this lock. The drawable's bounds are saved first and restored before the
        // lock is released, so the caller's drawable keeps its bounds. Its canvas scale is not
        // kept either.
        synchronized (sCanvas) { // we share the statics :-(
            int viewWidth = size;
            int viewHeight = size;
            // A PaintDrawable gets the full icon size as its intrinsic size
            if (drawable instanceof PaintDrawable) {
                // This changes the caller's PaintDrawable for good; its intrinsic size is not
                // restored afterwards.
                PaintDrawable painter = (PaintDrawable) drawable;
                painter.setIntrinsicWidth(size);
                painter.setIntrinsicHeight(size);
            } else if (drawable instanceof BitmapDrawable) {
                // Set target density if no density
                BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                Bitmap bm = bitmapDrawable.getBitmap();
                if (bm != null) {
                    if (bm.getDensity() == Bitmap.DENSITY_NONE) {
                        bitmapDrawable.setTargetDensity(context.getResources().getDisplayMetrics());
                    }
                }
            }

            // Adjust content aspect ratio based on original icon size
            int aWidth = drawable.getIntrinsicWidth();
            int aHeight = drawable.getIntrinsicHeight();
            // Fits the content inside the square while keeping its aspect ratio. Example: size 96
            // with a 200x100 drawable gives ratio 2, viewHeight 48, so x = 0 and y = 24. Without a
            // positive intrinsic size the content fills the whole square.
            if (aWidth > 0 && aHeight > 0) {
                float ratio = (float) aWidth / aHeight;
                if (aWidth > aHeight) {
                    // Use the full width and shrink the height
                    viewHeight = (int) (viewWidth / ratio);
                } else if (aHeight > aWidth) {
                    // Use the full height and shrink the width
                    viewWidth = (int) (viewHeight * ratio);
                }
            }

            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = sCanvas;
            canvas.setBitmap(bitmap);
            int x = (size - viewWidth) / 2;
            int y = (size - viewHeight) / 2;
            sOldBounds.set(drawable.getBounds());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && drawable instanceof AdaptiveIconDrawable) {
                int adaptiveInset = Math.min(x, y);
                int adaptiveSize = Math.max(viewWidth, viewHeight);
                drawable.setBounds(adaptiveInset, adaptiveInset, adaptiveSize, adaptiveSize);
            } else {
                drawable.setBounds(x, y, x + viewWidth, y + viewHeight);
            }

            canvas.save();
            // Scales around the bitmap center, so a scale below 1 leaves an equal transparent
            // margin on all sides.
            canvas.scale(scale, scale, size / 2.0f, size / 2.0f);
            drawable.draw(canvas);
            canvas.restore();

            drawable.setBounds(sOldBounds);
            // Detaches the new bitmap so the shared canvas keeps no reference to it after the lock
            // is released.
            canvas.setBitmap(null);
        }

        return bitmap;
    }


    /**
     * Creates a badge icon from the SD card drawable.
     */
    public static Bitmap createBadgeIcon(Context context, int density) {
        Resources resources = context.getResources();
        // A 24 dp square with no padding, scaled only when it does not fit.
        int size = LayoutUtils.dpToPx(resources, 24);
        Drawable drawableResource = ResourcesCompat.getDrawableForDensity(
                resources, R.drawable.home_sd_card, density, null);
        return createIconBitmap(context, size, size, drawableResource, 0, false);
    }

    /**
     * Draws a drawable into a new bitmap of the given size plus the padding on each side,
     * scaled around the center of the bitmap if scale is not 1.0f.
     */
    private static Bitmap createBitmapFromDrawable(Drawable icon, int width, int height, int padding, float scale) {
        // The bitmap is the content size plus padding on each side. Example: 48x48 with padding 2
        // gives 52x52, with the icon at 2..50. The icon's bounds are left changed.
        Bitmap bitmap = Bitmap.createBitmap(width + (padding * 2), height + (padding * 2),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (scale != 1.0f) {
            canvas.scale(scale, scale, bitmap.getWidth() / 2.0f, bitmap.getHeight() / 2.0f);
        }
        icon.setBounds(padding, padding, padding + width, padding + height);
        icon.draw(canvas);
        return bitmap;
    }

    /**
     * See {@link #createBitmapFromDrawable(Drawable, int, int, int, float)} with
     * scale == 1.0f.
     */
    public static Bitmap createBitmapFromDrawable(Drawable sourceDrawable,
            int puffinDrawableWidth, int puffinDrawableHeight, int padding) {
        return createBitmapFromDrawable(sourceDrawable, puffinDrawableWidth, puffinDrawableHeight,
                padding, 1.0f);
    }

    /**
     * Creates a {@link Bitmap} of the supplied drawable and returns it. If the drawable is a BitmapDrawable,
     * its bitmap is returned. Otherwise the drawable is drawn into a new {@link Bitmap} of the drawable's
     * intrinsic width and height.
     * @param drawable The drawable to make into a Bitmap.
     * @return The bitmap from the drawable or null if a bitmap couldn't be created.
     */
    public static Bitmap createBitmapFromDrawableWithIntrinsicSize(final Drawable drawable) {
        Bitmap bitmap = null;

        // The BitmapDrawable's own bitmap is returned, so recycling or changing it affects the
        // drawable. The drawable must not be null. A drawable without a positive intrinsic size
        // gives null.
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            final int width = drawable.getIntrinsicWidth();
            final int height = drawable.getIntrinsicHeight();
            if (width > 0 && height > 0) {
                // Create bitmap of intrinsic size
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                final Canvas canvas = new Canvas(bitmap);
                drawable.draw(canvas);
            }
        }

        return bitmap;
    }

    /**
     * Creates an {@link Bitmap} appropriate for an application icon for a given sourceDrawable.
     */
    public static Bitmap createIconBitmap(Context context, int paddingDp, int paddingDp1, Drawable sourceDrawable) {
        // Passes the two int arguments on as destination width and height, with no padding and
        // without shrinkOnly.
        return createIconBitmap(context, paddingDp, paddingDp1, sourceDrawable, 0, false);
    }

    /**
     * Creates an {@link Bitmap} appropriate for an application icon for a given sourceDrawable, with the
     * given padding added on each side.
     */
    public static Bitmap createIconBitmap(Context context, int destinationWidth, int destinationHeight,
                                          Drawable sourceDrawable, int paddingPx, boolean shrinkOnly) {
        Bitmap bitmap;
        if (sourceDrawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) sourceDrawable;
            bitmap = bitmapDrawable.getBitmap();
            return createIconBitmap(bitmap, context, destinationWidth, destinationHeight, paddingPx, shrinkOnly);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && sourceDrawable instanceof AdaptiveIconDrawable) {
            /* Adaptive icons are drawn scaled down to 0.914 around the center. */
            bitmap = createBitmapFromDrawable(sourceDrawable, destinationWidth, destinationHeight, paddingPx, 0.914f);
        } else {
            bitmap = createBitmapFromDrawable(sourceDrawable, destinationWidth, destinationHeight, paddingPx);
        }

        return bitmap;
    }


    /**
     * Creates a bitmap from a given drawable resource id, preferring the skinned resources.
     */
    public static Bitmap createIconFromDrawable(Context context, int id, int density, int width) {
        Resources skinnedResources = HomeApplication.getSkinnedResources();
        // Falls back to the context's resources when no skinned resources are set.
        Resources resources = skinnedResources == null ? context.getResources() : skinnedResources;
        Drawable drawableResource = ResourcesCompat.getDrawableForDensity(resources, id, density, context.getTheme());
        // Square target, 1 px padding on each side, with shrinkOnly set.
        return createIconBitmap(context, width, width, drawableResource, 1, true);
    }

    /**
     * Creates a padded bitmap.
     */
    public static Bitmap createPaddedBitmap(
            Bitmap sourceBitmap, int padding) {

        if (sourceBitmap == null) {
            return null;
        }

        // A padding of zero or less returns the source instance unchanged. Example: padding 3
        // around 10x8 gives 16x14.
        if (padding <= 0) {
            return sourceBitmap;
        }

        int sourceWidth = sourceBitmap.getWidth();
        int width = sourceWidth + (padding * 2);
        int height = sourceBitmap.getHeight() + (padding * 2);

        Bitmap outputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(outputBitmap);
        canvas.drawBitmap(sourceBitmap, padding, padding, null);

        return outputBitmap;
    }

    /**
     * Creates a padded bitmap.
     * @param sourceBitmap the source bitmap.
     * @param padding the padding to use.
     * @return a padded bitmap.
     */
    public static Bitmap createPaddedBitmap(Bitmap sourceBitmap, Rect padding) {
        // A null source returns null before padding is read. The source is returned unchanged when
        // no side of padding is positive.
        boolean hasPadding = sourceBitmap != null && (padding.top > 0 || padding.left > 0
                || padding.bottom > 0 || padding.right > 0);
        if (!hasPadding) {
            return sourceBitmap;
        }
        Bitmap outputBitmap = Bitmap.createBitmap(sourceBitmap.getWidth() + padding.left + padding.right,
                sourceBitmap.getHeight() + padding.top + padding.bottom, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(outputBitmap);
        canvas.drawBitmap(sourceBitmap, padding.left, padding.top, null);
        return outputBitmap;
    }

    /**
     * Returns a Bitmap of the given size, filled with the source bitmap scaled and cropped around
     * its center. The source bitmap is returned if it already has the given size.
     * @param sourceBitmap The bitmap that represents the card item.
     * @param width The width in pixels of the layout that uses the bitmap.
     * @param height The height in pixels of the layout that uses the bitmap.
     * @return A scaled and cropped Bitmap, filling the layout.
     */
    public static Bitmap createScaledAndCroppedBitmap(Bitmap sourceBitmap, int width, int height) {

        int originWidth = sourceBitmap.getWidth();
        int originHeight = sourceBitmap.getHeight();

        // The source itself is returned when no resize is needed, so callers must compare identity
        // before recycling, as decodeLargeBitmap does.
        if (originWidth == width && originHeight == height) {
            return sourceBitmap;
        }

        // Take the largest centered area of the source that has the aspect ratio of the layout.
        float ratio = Math.min(originWidth / (float) width, originHeight / (float) height);
        int scaleToX = (int) (width * ratio);
        int scaleToY = (int) (height * ratio);

        int left = (originWidth - scaleToX) / 2;
        int top = (originHeight - scaleToY) / 2;
        Rect source = new Rect(left, top, left + scaleToX, top + scaleToY);
        Rect dest = new Rect(0, 0, width, height);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Keeps an opaque source marked opaque in the copy.
        bitmap.setHasAlpha(sourceBitmap.hasAlpha());
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(sourceBitmap, source, dest, null);
        return bitmap;
    }

    /**
     * Returns the bitmap scaled down to fit the given size, keeping its aspect ratio.
     * The source bitmap is returned if it would have to be enlarged.
     */
    public static Bitmap createScaledBitmap(Bitmap sourceBitmap, int maxWidth, int maxHeight) {
        float scale = Utils.calculateScalingToFit(sourceBitmap.getWidth(), sourceBitmap.getHeight(),
                maxWidth, maxHeight, false);
        if (scale > 1.0f) {
            return sourceBitmap;
        }
        // Math.max keeps each side at least 1 px, because Bitmap.createScaledBitmap rejects a zero
        // size. A scale above 1 would enlarge, so the source is returned instead.
        return Bitmap.createScaledBitmap(sourceBitmap,
                Math.max(1, Math.round(sourceBitmap.getWidth() * scale)),
                Math.max(1, Math.round(sourceBitmap.getHeight() * scale)), true);
    }

    /**
     * Returns the bitmap scaled down to fit the given size, keeping its aspect ratio.
     * @param sourceBitmap The bitmap to be scaled.
     * @param sizeLimitX The resized image's max possible width.
     * @param sizeLimitY The resized image's max possible height.
     * @return The source bitmap if it already fits, otherwise a new scaled Bitmap.
     */
    public static Bitmap createSmallerBitmap(Bitmap sourceBitmap, int sizeLimitX, int sizeLimitY) {

        final float sourceBitmapWidth = sourceBitmap.getWidth();
        final float sourceBitmapHeight = sourceBitmap.getHeight();

        // Create a smaller image preserving the original aspect ratio.
        int resizedImageWidth = sizeLimitX;
        int resizedImageHeight = sizeLimitY;
        if (sourceBitmapWidth > sizeLimitX || sourceBitmapHeight > sizeLimitY) {
            /*
             * Either the image's width or height is bigger than the max allowed size.
             * Scale the image without changing its ratio to fit the allowed size in both dimensions.
             */
            if (sourceBitmapHeight / sizeLimitY > sourceBitmapWidth / sizeLimitX) {
                // The height is the limiting dimension.
                resizedImageWidth = Math.round( ((int)sizeLimitY * sourceBitmapWidth) / sourceBitmapHeight );
            } else {
                // The width is the limiting dimension.
                resizedImageHeight = Math.round( ((int)sizeLimitX * sourceBitmapHeight) / sourceBitmapWidth );
            }

            sourceBitmap = Bitmap.createScaledBitmap(sourceBitmap, resizedImageWidth, resizedImageHeight, true);
        }
        // The source itself is returned when it already fits in both dimensions.
        return sourceBitmap;
    }

    /**
     * Creates an icon bitmap from a bitmap, scaled to fit the given size and padded on each side.
     * If shrinkOnly is set, a bitmap that is smaller in both dimensions is scaled up to fit.
     */
    public static Bitmap createIconBitmap(Bitmap sourceBitmap, Context context, int puffinDrawableWidth, int puffinDrawableHeight,
                                           int padding, boolean shrinkOnly) {
        // The context is read before the null check, so it must not be null even when sourceBitmap
        // is null.
        int density = context.getResources().getDisplayMetrics().densityDpi;

        if (sourceBitmap == null) {
            return null;
        }

        // Some drawables do not have intrinsic dimensions
        if (sourceBitmap.getDensity() == Bitmap.DENSITY_NONE) {
            sourceBitmap.setDensity(density);
        }

        int sourceWidth = sourceBitmap.getScaledWidth(density);
        int sourceHeight = sourceBitmap.getScaledHeight(density);
        // Rescales when the source is larger than the target in either dimension. With shrinkOnly,
        // it also rescales when the source is smaller in both. The side that overflows most, in
        // pixels, is kept at its limit. Example: source 200x100 with target 96x96 gives overflows
        // 104 and 4, so the height becomes round(96 / 2) = 48 and the result is 96x48. Example: a
        // 40x30 source with shrinkOnly and target 96x96 gives 96x72.
        if ((sourceWidth > puffinDrawableWidth || sourceHeight > puffinDrawableHeight) ||
                (shrinkOnly && (sourceWidth < puffinDrawableWidth && sourceHeight < puffinDrawableHeight))) {
            float ratio = sourceWidth / (float) sourceHeight;
            if ((sourceWidth - puffinDrawableWidth) > (sourceHeight - puffinDrawableHeight)) {
                puffinDrawableHeight = Math.round(puffinDrawableWidth / ratio);
            } else {
                puffinDrawableWidth = Math.round(puffinDrawableHeight * ratio);
            }
            sourceBitmap.setDensity(density);
            sourceBitmap = createScaledPaddedBitmap(sourceBitmap, puffinDrawableWidth, puffinDrawableHeight, padding);
        } else {
            // A bitmap of another density is redrawn at its density-scaled size, so the returned
            // pixels match the display density.
            if (sourceBitmap.getDensity() != density) {
                sourceBitmap.setDensity(density);
                sourceBitmap = createScaledPaddedBitmap(sourceBitmap, sourceWidth, sourceHeight, padding);
            } else {
                sourceBitmap = createPaddedBitmap(sourceBitmap, padding);
            }
        }

        return sourceBitmap;
    }

    private static Bitmap createScaledPaddedBitmap(Bitmap source, int width, int height, int padding) {
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        int paddedWidth = width + (padding * 2);
        int paddedHeight = height + (padding * 2);
        Bitmap bitmap = Bitmap.createBitmap(paddedWidth, paddedHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Rect rect = new Rect(padding, padding, padding + width, padding + height);
        canvas.drawBitmap(source, null, rect, paint);

        return bitmap;
    }

    /**
     * Decodes an image stream and scales and crops it to the given size.
     * The smallest available image is prioritized so that a minimum of memory is used.
     */
    public static Bitmap decodeLargeBitmap(
            Context context,
            final Uri source,
            final int maxWidth,
            final int maxHeight
    ) {
        Bitmap bitmap = null;

        try {
            // Get the bitmap size to be able to scale it correctly to the device screen.
            BitmapFactory.Options bitmapSizeOptions = new BitmapFactory.Options();
            bitmapSizeOptions.inJustDecodeBounds = true;
            // Two passes: the first reads only the image bounds, and the second decodes with a
            // sample size. Each pass opens its own stream because the first one has been consumed.
            try (InputStream inputStream = context.getContentResolver().openInputStream(source)) {
                BitmapFactory.decodeStream(inputStream, null, bitmapSizeOptions);
            }
            // If the bounds cannot be read, no bitmap is decoded and null is returned. An
            // IOException also returns null.
            if (bitmapSizeOptions.outWidth > 0 && bitmapSizeOptions.outHeight > 0) {

                // Get the smallest possible sample size in order to not allocate too much memory
                // unnecessarily.
                bitmapSizeOptions.inSampleSize = Utils.calculateSampleSizeToFit(
                        bitmapSizeOptions.outWidth,
                        bitmapSizeOptions.outHeight,
                        maxWidth,
                        maxHeight
                );
                bitmapSizeOptions.inJustDecodeBounds = false;

                // Now the bitmap can be generated from the stream.
                try (InputStream inputStream = context.getContentResolver().openInputStream(source)) {
                    bitmap = BitmapFactory.decodeStream(inputStream, null, bitmapSizeOptions);
                }
            }

            // Fit the bitmap to the given size.
            if (bitmap != null) {
                Bitmap sizedBitmap = createScaledAndCroppedBitmap(bitmap, maxWidth, maxHeight);
                // The decoded bitmap is recycled only when a new sized bitmap replaced it.
                if (sizedBitmap != bitmap) {
                    bitmap.recycle();
                    bitmap = sizedBitmap;
                }
            }
        } catch (IOException e) {
            Log.w("IconUtilities", "Failed to decode uri", e);
        }
        return bitmap;
    }

    /**
     * Decodes a drawable resource and scales it according to the constraints.
     * The smallest available image is prioritized so that a minimum of memory is used.
     * The original aspect ratio is preserved. A possible resulting bitmap can't be larger than the
     * specified max width and height.
     */
    public static Bitmap decodeLargeDrawableResource(
            Resources resources,
            final int drawableId,
            final int maxWidth,
            final int maxHeight
    ) {
        BitmapFactory.Options bitmapSizeOptions = new BitmapFactory.Options();
        bitmapSizeOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, drawableId, bitmapSizeOptions);

        Bitmap bitmap = null;
        if (bitmapSizeOptions.outWidth > 0 && bitmapSizeOptions.outHeight > 0) {
            // This is a PNG or JPG with known size data.
            // Get the smallest possible sample size in order to not allocate too much memory
            // unnecessarily.
            bitmapSizeOptions.inSampleSize = Utils.calculateSampleSizeToFit(
                    bitmapSizeOptions.outWidth,
                    bitmapSizeOptions.outHeight,
                    maxWidth,
                    maxHeight
            );
            bitmapSizeOptions.inJustDecodeBounds = false;

            // Now the bitmap can be generated from the resource.
            bitmap = BitmapFactory.decodeResource(resources, drawableId, bitmapSizeOptions);
        } else {
            // There is no size data for this drawable or it is not a JPG/PNG.
            // We need to read the drawable to get the size and then render it.
            Drawable drawable = ResourcesCompat.getDrawable(resources, drawableId, null);
            if (drawable != null) {
                int width = drawable.getIntrinsicWidth();
                int height = drawable.getIntrinsicHeight();
                if ((width > 0) && (height > 0)) {
                    bitmap = createBitmapFromDrawable(drawable, width, height, 0);
                }
            }
        }

        // Fit the resource to the limit and keep the aspect ratio.
        if (bitmap != null) {
            Bitmap newBitmap = null;
            final int bitmapWidth = bitmap.getWidth();
            final int bitmapHeight = bitmap.getHeight();
            // Rescales when the bitmap is smaller in both dimensions or larger in either. A bitmap
            // that matches one limit exactly and is smaller in the other is kept as it is.
            if ((bitmapWidth < maxWidth) && (bitmapHeight < maxHeight)
                    || (bitmapWidth > maxWidth) || (bitmapHeight > maxHeight)) {
                float ratio = Utils.calculateScalingToFit(bitmapWidth, bitmapHeight, maxWidth,
                        maxHeight, false);
                int newWidth = (int) (bitmapWidth * ratio);
                int newHeight = (int) (bitmapHeight * ratio);
                // Returns null if the fitted size truncates to zero in either dimension.
                if (newWidth > 0 && newHeight > 0) {
                    newBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
                } else {
                    return null;
                }
            }

            if ((newBitmap != null) && (newBitmap != bitmap)) {
                bitmap.recycle();
                bitmap = newBitmap;
            }
        }

        return bitmap;
    }

    /**
     * Gets the appropriate size for app badges drawn inside shortcuts.
     *
     * @param bitmapWidth the width of the bitmap.
     * @param bitmapHeight the height of the bitmap.
     * @return the size for an app badge to be drawn inside shortcuts.
     */
    public static int getAppBadgeSizeForShortcutBitmap(int bitmapWidth, int bitmapHeight) {
        // Uses the same 0.45 fraction as the badge area in addBadgeToIcon, applied to the shorter
        // side. Example: 100x80 gives 36.
        return (int) (Math.min(bitmapWidth, bitmapHeight) * 0.45f);
    }

    /**
     * Return the dpi that can be used to create bitmaps for application icons.
     */
    public static int getAppIconDpi(int minimumIconSize) {
        // 48 dp is the base icon size, so the loop compares basSize with 48 dp at each density
        // bucket.
        return getIconDpi(minimumIconSize, 48);
    }

    /**
     * Returns the appropriate density to use for badge icons.
     *
     * @param baseSize the base size to use for the badge icon.
     * @return the density to use when creating a badge icon.
     */
    public static int getBadgeIconDpi(int baseSize) {
        // 24 dp is the base size, matching the badge size used in createBadgeIcon.
        return getIconDpi(baseSize, 24);
    }

    /**
     * Returns a {@link Bitmap} from a given {@link Drawable}. For a {@link BitmapDrawable} its bitmap is
     * returned, other drawables are drawn into a new bitmap of the given size.
     *
     * @param drawable The drawable to get the {@link Bitmap} from.
     * @return The bitmap for the drawable, or null if the drawable is null.
     */
    public static Bitmap getBitmapFromDrawable(Drawable drawable, int bitmapWidth, int bitmapHeight) {
        // As above, the drawable's own bitmap is returned for a BitmapDrawable. An adaptive icon
        // is scaled to 0.914 around the center, the same as in createIconBitmap.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && drawable instanceof AdaptiveIconDrawable) {
            return createBitmapFromDrawable(drawable, bitmapWidth, bitmapHeight, 0, 0.914f);
        }

        return drawable != null ? createBitmapFromDrawable(drawable, bitmapWidth, bitmapHeight, 0) : null;
    }

    private static int getIconDpi(int basSize, int baseIconSize) {
        int density = ICON_DENSITY_XXXDPI;
        // Needs ICON_DENSITY_BUCKETS in ascending order. Walks down from the largest bucket and
        // keeps the smallest one whose icon size is still at least basSize. With baseIconSize 48,
        // bucket 480 gives 480 * 48 / 160 = 144 px and bucket 320 gives 96 px. So basSize 100
        // returns 480. Any basSize above the largest bucket's size returns ICON_DENSITY_XXXDPI.
        for (int i = ICON_DENSITY_BUCKETS.length - 1; i >= 0; i--) {
            if (basSize > ICON_DENSITY_BUCKETS[i] * baseIconSize / ICON_DENSITY_MDPI) {
                break;
            }
            density = ICON_DENSITY_BUCKETS[i];
        }
        return density;
    }

    /**
     * Creates a bitmap of the system default application icon.
     *
     * @param density The density to load the icon for.
     * @param size The width and height of the bitmap to create.
     * @return A bitmap appropriate for an application icon.
     */
    public static Bitmap getSystemDefaultAppIcon(Context context, int density, int size) {
        // 1 px padding on each side, with shrinkOnly set, on a square bitmap.
        return createIconBitmap(context, size, size, getSystemDefaultAppIcon(density), 1, true);
    }

    /**
     * Returns the drawable for the system default application icon.
     */
    private static Drawable getSystemDefaultAppIcon(int contextDensityDpi) {
        return ResourcesCompat.getDrawableForDensity(Resources.getSystem(), android.R.drawable.sym_def_app_icon,
                contextDensityDpi, null);
    }

    /**
     * Load the icon for a given application.
     */
    private static Drawable loadApplicationIcon(Context context, String packageName, int density) {
        Drawable iconDrawable = null;
        if (packageName != null) {
            try {
                PackageManager packageManager = context.getPackageManager();
                ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
                // An icon id of 0 means the application declares no icon. That case, a null
                // package name, and a package or resource that cannot be found all give null.
                if (info != null && info.icon != 0) {
                    Resources resources = packageManager.getResourcesForApplication(info);
                    if (resources != null) {
                        iconDrawable = ResourcesCompat.getDrawableForDensity(resources, info.icon, density, null);
                    }
                }
            } catch (PackageManager.NameNotFoundException
                    | Resources.NotFoundException e) {
                // Do nothing as iconDrawable will still be null
            }
        }
        return iconDrawable;
    }

    /**
     * Load the icon for a given application.
     */
    public static Drawable loadApplicationIcon(Context context, String packageName, int density, boolean useDefaultIcon) {
        Drawable drawable = loadApplicationIcon(context, packageName, density);
        // The system default icon is used only when the caller asks for it. Otherwise null is
        // passed on.
        if (useDefaultIcon && drawable == null) {
            drawable = getSystemDefaultAppIcon(density);
        }
        return drawable;
    }

    /**
     * Loads a named drawable from the given package.
     */
    public static Drawable loadDrawableForApplication(Context context, String packageName, String selfIconName, int density) {
        try {
            PackageManager packageManager = context.getPackageManager();
            Resources resources = packageManager.getResourcesForApplication(packageName);
            int iconId = resources.getIdentifier(selfIconName, "drawable", packageName);
            // getIdentifier returns 0 for an unknown name. Throwing here lets the single catch
            // below handle it and return null.
            if (iconId == 0) {
                throw new PackageManager.NameNotFoundException("Resource name: " + selfIconName + " not found in package: " + packageName);
            }
            return ResourcesCompat.getDrawableForDensity(resources, iconId, density, null);
        } catch (Resources.NotFoundException | PackageManager.NameNotFoundException e) {
            // No drawable could be loaded, null is returned.
        }
        return null;
    }

    /**
     * Loads an icon for the given resolve info.
     */
    public static Drawable loadIcon(Context context, ResolveInfo resolveInfo, int density) {
        Drawable drawable = null;
        try {
            int iconResId = resolveInfo.getIconResource();
            // getIconResource returns 0 when there is no icon. That case, a lookup failure and
            // running out of memory all fall back to the system default icon.
            if (iconResId != 0) {
                PackageManager resourcesForApplication = context.getPackageManager();
                Resources resources = resourcesForApplication.getResourcesForApplication(
                        resolveInfo.activityInfo.applicationInfo);
                drawable = ResourcesCompat.getDrawableForDensity(resources, iconResId, density, null);
            }
        } catch (PackageManager.NameNotFoundException
                | Resources.NotFoundException
                | OutOfMemoryError e) {
            // We do nothing. drawable is still null from above.
        }
        if (drawable == null) {
            drawable = getSystemDefaultAppIcon(density);
        }
        return drawable;
    }

    /**
     * Loads an icon for the given {@link PackageHandler.AppInfo} object.
     */
    public static Drawable loadIcon(PackageHandler.AppInfo appInfo, int density) {
        Drawable drawable = null;
        // Loading the icon may run out of memory
        try {
            // Running out of memory is logged and handled like a missing icon, so the system
            // default icon is used.
            drawable = appInfo.getIcon(density);
        } catch (OutOfMemoryError e) {
            Log.e("IconUtilities", "Error loading icon: " + appInfo, e);
        }

        if (drawable == null) {
            drawable = getSystemDefaultAppIcon(density);
        }
        return drawable;
    }
}
