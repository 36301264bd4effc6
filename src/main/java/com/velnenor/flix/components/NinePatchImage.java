package com.velnenor.flix.components;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.TypedValue;

import com.velnenor.flix.debug.FlixConfiguration;
import com.velnenor.flix.debug.FlixUsageWarnings;
import com.velnenor.flix.util.BitmapCache;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An image component based on a nine-patch.
 */
public class NinePatchImage extends Component {

    /**
     * Whether or not to keep a separate reference to the bitmap, used below API-level 19.
     */
    protected static final boolean COMPAT_BITMAP = Build.VERSION.SDK_INT < 19;

    /**
     * Whether or not this image is auto-sized to the bitmap.
     */
    protected boolean mAutoSizeToBitmap;

    /**
     * Whether or not the bitmap is cached.
     */
    protected boolean mCached;

    /**
     * The actual bitmap used for older devices running less than API-level 19.
     */
    protected Bitmap mCompatBitmap;

    /**
     * The drawing rectangle.
     */
    protected RectF mDrawingRect;

    /**
     * The nine-patch bitmap, set to null if it is not set.
     */
    protected NinePatch mNinePatch;

    /**
     * The nine-patch chunk.
     */
    protected byte[] mNinePatchChunk;

    /**
     * The nine patch padding.
     */
    protected Rect mNinePatchPadding;

    /**
     * The resId of the current image.
     */
    protected int mResId;

    /**
     * Creates a new empty {@link NinePatchImage}.
     *
     * @param scene the scene this component is added to
     */
    public NinePatchImage(Scene scene) {
        // Resource id 0 means no bitmap, so this creates an empty image with zero auto-size.
        this(scene, 0);
    }

    /**
     * Creates a new {@link NinePatchImage}, set up with a drawable from a resource id.
     *
     * @param scene the scene this component is added to
     * @param resId the resource to show in the image, if 0 nothing is shown
     */
    public NinePatchImage(Scene scene, int resId) {
        super(scene);
        // Nothing here may call setBitmap before the fields below exist: setNewBitmap empties
        // mNinePatchPadding when given no bitmap, so that Rect must already be allocated.
        prepareForDrawing();
        // Set before setBitmap so the first bitmap sizes the component.
        mAutoSizeToBitmap = true;
        mDrawingRect = new RectF();
        mNinePatchPadding = new Rect();
        setBitmap(resId);
    }

    /**
     * Converts the 4 bytes at the specified offset to an int.
     *
     * @param source the byte array to read from
     * @param offset the offset into the array to start reading
     * @param order the byte order to use
     */
    private static int bytesToInt(byte[] source, int offset, ByteOrder order) {
        // Reads exactly four bytes from offset, so the caller must ensure offset + 4 <=
        // source.length.
        if (order == ByteOrder.LITTLE_ENDIAN) {
            return (source[offset++] & 0xFF) | ((source[offset++] & 0xFF) << 8) |
                   ((source[offset++] & 0xFF) << 16) | ((source[offset++] & 0xFF) << 24);
        } else {
            return ((source[offset++] & 0xFF) << 24) | ((source[offset++] & 0xFF) << 16) |
                   ((source[offset++] & 0xFF) << 8) | (source[offset++] & 0xFF);
        }
    }

    /**
     * Decodes a nine-patch image from the specified resource. Just a convenience method to avoid
     * using a {@link NinePatchImage} and do further scaling in the end, i.e. if you only want the
     * bitmap for some other purpose than drawing with the nine-patch image.
     *
     * @param res the resources to decode from
     * @param resId the resource to decode from
     * @param outPadding a {@link Rect} that will have the padding of the nine-patch set
     */
    public static Bitmap decodeNinePatch(Resources res, int resId, Rect outPadding) {
        return NinePatchImage.decodeNinePatchInternal(res, resId, outPadding);
    }

    /**
     * Never returns null: a missing, unreadable or undecodable resource becomes an
     * IllegalArgumentException carrying the id in hex.
     */
    private static Bitmap decodeNinePatchInternal(Resources res, int value, Rect outPadding) {
        final TypedValue tmpValue = new TypedValue();
        // decodeResourceStream writes the nine-patch padding into this Rect, so a throwaway one is
        // used when the caller passes null.
        final Rect padding = outPadding != null ? outPadding : new Rect();
        final BitmapFactory.Options decodeOpts = new BitmapFactory.Options();
        Bitmap bitmap = null;
        // openRawResource fills tmpValue, whose density decodeResourceStream uses to scale the
        // bitmap for the display.
        try (InputStream is = res.openRawResource(value, tmpValue)) {
            bitmap = BitmapFactory.decodeResourceStream(res, tmpValue, is, padding, decodeOpts);
        } catch (Resources.NotFoundException | IOException e) {
            // No point in continuing as the bitmap isn't found or readable.
        }
        if (bitmap == null) {
            throw new IllegalArgumentException("Invalid bitmap resource: 0x" +
                    Integer.toHexString(value));
        }
        return bitmap;
    }

    private void setNewBitmap(Bitmap bitmap256, byte[] chunk) {
        // Below API 19 the bitmap is kept here, and getBitmap returns this reference instead of
        // asking the NinePatch.
        if (COMPAT_BITMAP) {
            mCompatBitmap = bitmap256;
        }
        if (bitmap256 != null) {
            // An explicit chunk, as built by setBitmapToNinePatch, takes precedence over the
            // bitmap's own.
            mNinePatchChunk = chunk != null ? chunk : bitmap256.getNinePatchChunk();
            if (!NinePatch.isNinePatchChunk(mNinePatchChunk)) {
                throw new IllegalArgumentException("Bitmap is not a nine-patch");
            }
            final NinePatch ninePatch = new NinePatch(bitmap256, mNinePatchChunk, null);

            // Read the padding stored in the chunk.
            final byte[] chunk256 = mNinePatchChunk;
            Rect padding = mNinePatchPadding != null ? mNinePatchPadding : new Rect();
            // After a 4-byte header the chunk holds ints at 4 and 8, then the paddings at 12, 16,
            // 20 and 24 in left, right, top, bottom order, in native byte order as written by
            // setBitmapToNinePatch.
            padding.left = bytesToInt(chunk256, 12, ByteOrder.nativeOrder());
            padding.right = bytesToInt(chunk256, 16, ByteOrder.nativeOrder());
            padding.top = bytesToInt(chunk256, 20, ByteOrder.nativeOrder());
            padding.bottom = bytesToInt(chunk256, 24, ByteOrder.nativeOrder());

            // Assigned only after the chunk check has passed, so a rejected bitmap leaves the
            // previous NinePatch in place.
            mNinePatch = ninePatch;
            // Shares the component paint; setPaint repeats this so later paint changes reach the
            // nine-patch.
            mNinePatch.setPaint(mPaint);
            if (padding != null) {
                setInnerMargin(padding.left, padding.top, padding.right, padding.bottom);
            } else {
                setInnerMargin(0, 0, 0, 0);
            }
            mNinePatchPadding = padding;

            // Auto-size uses the bitmap's full size, padding included; the content size is that
            // minus the padding.
            if (mAutoSizeToBitmap) {
                setSize(ninePatch.getWidth(), ninePatch.getHeight());
            }
        } else {
            mNinePatch = null;
            mNinePatchChunk = null;
            // An empty padding makes the content size equal the full size.
            mNinePatchPadding.setEmpty();
            if (mAutoSizeToBitmap) {
                setSize(0, 0);
            }
        }
    }

    /**
     * Caches the {@link Bitmap} of this image.
     *
     * <p>If this image has already a {@link Bitmap} cached, calling this method has no effect.
     * Otherwise, if the image was set from a resource, its bitmap is put into the scene's
     * {@link BitmapCache}, or a warning is given in debug mode if no {@link BitmapCache} is set
     * up.</p>
     */
    public final void cacheBitmapIfAbsent() {
        if (!mCached) {
            // Stays true when there is no resource id, so images set from a Bitmap count as cached
            // without entering any cache.
            boolean success = true;
            if (mResId != 0) {
                BitmapCache bufferCache = getScene().getBitmapCache();
                // mCached stays false without a cache, so a later call can still cache once the
                // scene has one.
                if (bufferCache == null) {
                    success = false;
                    if (FlixConfiguration.isDebugEnabled()) {
                        FlixUsageWarnings.ComponentWarnings.bitmapCacheNotSetUp(this);
                    }
                } else {
                    int resId = mResId;
                    NinePatchBitmapData data = new NinePatchBitmapData(getBitmap(),
                            mNinePatchPadding);
                    bufferCache.putDataIfAbsent(resId, data);
                }
            }
            if (success) {
                mCached = true;
            }
        }
    }

    /**
     * Returns the bitmap used by this image. If no bitmap has been set, <tt>null</tt> is returned.
     */
    public final Bitmap getBitmap() {
        if (COMPAT_BITMAP) {
            return mCompatBitmap;
        }
        return mNinePatch != null ? mNinePatch.getBitmap() : null;
    }

    /**
     * Returns the content height, i.e. the height that doesn't include the margin that exists due
     * to the paddings of the nine-patch. Different to {@link #getHeight()}.
     */
    public final float getContentHeight() {
        // Example: height 100 with top padding 10 and bottom 20 gives 70.
        return mHeight - (mNinePatchPadding.top + mNinePatchPadding.bottom);
    }

    /**
     * Returns the content width, i.e. the width that doesn't include the margin that exists due
     * to the paddings of the nine-patch. Different to {@link #getWidth()}.
     */
    public final float getContentWidth() {
        return mWidth - (mNinePatchPadding.left + mNinePatchPadding.right);
    }

    /**
     * Returns the padding of the nine-patch image.
     */
    public final Rect getNinePatchPadding() {
        return getNinePatchPadding(null);
    }

    /**
     * Returns the padding of the nine-patch image, and passes it through the supplied outRect.
     */
    public final Rect getNinePatchPadding(Rect outRect) {
        // Always returns a copy, so callers cannot change the internal padding through the result.
        if (outRect != null) {
            outRect.set(mNinePatchPadding);
        } else {
            outRect = new Rect(mNinePatchPadding);
        }
        return outRect;
    }

    /**
     * Draws the component using the specified canvas.
     */
    @Override
    public final void onDraw(Canvas canvas) {
        if (mNinePatch != null) {
            // Reset every frame so the nine-patch stretches over the current size.
            mDrawingRect.set(0, 0, mWidth, mHeight);
            mNinePatch.draw(canvas, mDrawingRect);
        } else if (FlixConfiguration.isDebugEnabled()) {
            FlixUsageWarnings.ComponentWarnings.drawNull(this);
        }
    }

    /**
     * Sets the resource to show in this image. For nine-patch images this will set the resource
     * and get the padding of the nine-patch image.
     *
     * @param resId the resource to show in the image, if 0 nothing is shown
     *
     * @throws IllegalArgumentException if the drawable to set doesn't have nine-patch chunk or if
     *      the drawable could not be decoded.
     */
    public final void setBitmap(int resId) {
        if (resId != 0) {
            // The scene context is needed below, both for the cache and for decoding.
            assertContext();
            mResId = resId;
            BitmapCache bitmapCache = getScene().getBitmapCache();
            BitmapCache.BitmapData data = bitmapCache != null ? bitmapCache.getData(mResId) : null;
            Bitmap bitmap = null;
            // Only nine-patch cache entries count; any other data cached under this id is ignored
            // and the resource is decoded again.
            if (data instanceof NinePatchBitmapData) {
                bitmap = data.getBitmap();
                mCached = true;
            } else {
                Context context = getScene().getContext();
                Resources res = context.getResources();
                bitmap = NinePatchImage.decodeNinePatchInternal(res, resId, null);
                // Marked uncached so cacheBitmapIfAbsent below actually stores the fresh decode.
                mCached = false;
                if (FlixConfiguration.isDebugEnabled()) {
                    FlixUsageWarnings.PerformanceWarnings.
                            bitmapLoadedMultipleTimes(this, resId);
                }
            }
            if (bitmap != null) {
                setNewBitmap(bitmap, null);
                // Only bitmaps no larger than the scene's auto-cache size in bytes are cached
                // automatically.
                if (bitmap.getByteCount() <= mScene.getBitmapAutoCacheSize()) {
                    cacheBitmapIfAbsent();
                }
            }
        } else {
            mResId = 0;
            mCached = false;
            setNewBitmap(null, null);
        }
    }

    /**
     * Sets the specified bitmap to show in this image.
     *
     * @param sourceBitmap the bitmap to set
     */
    public final void setBitmap(Bitmap sourceBitmap) {
        mResId = 0;
        mCached = false;
        setNewBitmap(sourceBitmap, null);
    }

    /**
     * Sets the specified bitmap as a nine-patch.
     *
     * @param sourceBitmap the bitmap to set
     * @param left the left padding
     * @param top the top padding
     * @param right the right padding
     * @param bottom the bottom padding
     */
    public final void setBitmapToNinePatch(Bitmap sourceBitmap, int left, int top, int right,
            int bottom) {
        mResId = 0;
        mCached = false;

        final int numStretchRegion = 2;
        final int numColors256 = 9;
        // A 4-byte header plus 20 ints: 7 offset and padding ints, 2 x-div ints, 2 y-div ints and
        // 9 color ints, giving 4 + 20 * 4 = 84 bytes.
        final int length = 4 + (7 + 2 * numStretchRegion + numColors256) * 4;
        // Width of the stretchable middle. Example: width 100, left 10, right 20 gives 70, so the
        // x-divs are 10 and 80.
        final int horizontal =
                (sourceBitmap.getWidth() - left) - right;
        final int vertical =
                (sourceBitmap.getHeight() - top) - bottom;

        // Native order matches how setNewBitmap reads the padding back with bytesToInt.
        final ByteBuffer buffer = ByteBuffer.allocate(length).order(ByteOrder.nativeOrder());

        buffer.put((byte) 1);
        buffer.put((byte) numStretchRegion); // numStretchRegionX
        buffer.put((byte) numStretchRegion); // numStretchRegionY
        buffer.put((byte) numColors256); // numColors256

        // offsets and paddings, all zero
        for (int i = 0; i < 7; i++) {
            buffer.putInt(0);
        }

        // stretchable regions
        buffer.putInt(left);
        buffer.putInt(left + horizontal);
        buffer.putInt(top);
        buffer.putInt(top + vertical);

        // colors
        for (int i = 0; i < numColors256; i++) {
            buffer.putInt(1);
        }

        setNewBitmap(sourceBitmap, buffer.array());
    }

    /**
     * Sets the content width and height. The content size doesn't take the margin of the nine-patch
     * into account as opposed to the normal {@link #setSize(float, float)} method.
     *
     * @param width the content width to set
     * @param height the content height to set
     */
    public final void setContentSize(float width, float height) {
        // Inverse of getContentWidth and getContentHeight. Example: content width 70 with paddings
        // 10 and 20 gives a width of 100.
        setSize(
                width + mNinePatchPadding.left + mNinePatchPadding.right,
                height + mNinePatchPadding.top + mNinePatchPadding.bottom
        );
    }

    /**
     * Set the paint to draw the image with. If a paint was previously set, it is replaced by the
     * specified paint.
     *
     * @param paint the paint to set
     */
    @Override
    public final void setPaint(Paint paint) {
        super.setPaint(paint);
        if (mNinePatch != null) {
            mNinePatch.setPaint(mPaint);
        }
    }

    @Override
    public final String toShortString() {
        return super.toShortString() + ": " +
                (mResId != 0 ?
                        " (" + getScene().getContext().getResources().getResourceName(mResId) + ")" :
                        "");
    }

    /**
     * Data class for bitmap data saved in a cache.
     */
    protected static final class NinePatchBitmapData extends BitmapCache.DefaultBitmapData {

        private final Rect mNinePatchPadding;

        /**
         * Create data for caching a bitmap belonging to a {@link NinePatchImage}.
         *
         * @param ninePatchPadding the padding of the nine-patch
         */
        public NinePatchBitmapData(Bitmap bitmap, Rect ninePatchPadding) {
            super(bitmap);
            mNinePatchPadding = ninePatchPadding;
        }

    }

}
