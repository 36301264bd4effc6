package com.velnenor.flix.components;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import com.velnenor.flix.debug.FlixConfiguration;
import com.velnenor.flix.debug.FlixUsageWarnings;
import com.velnenor.flix.util.BitmapCache;

/**
 * A component for displaying 2D graphics from bitmaps.
 * <p>
 * This component also provides loading and caching of bitmaps when configured
 * from resources, using the bitmap cache of the scene.
 * <p>
 * The automatic caching of bitmaps is determined by the maximum byte size, see
 * {@link Scene#getBitmapAutoCacheSize()}.
 * <ul>
 * <li>Bitmaps with a byte size less than or equal to that size are put in the
 * cache for repeated use.</li>
 * <li>Larger bitmaps are not put in the cache by the image.</li>
 * </ul>
 */
public class Image extends Component {

    // -----------------------------------------------------------------------
    // PRIVATE FIELDS
    // -----------------------------------------------------------------------

    /**
     * True if the bitmap for the component was loaded from or added to the
     * bitmap cache, or was set directly.
     */
    protected boolean mCached;

    /**
     * The bitmap shown in the image, initially null.
     */
    protected Bitmap mBitmap;

    /**
     * The bitmap resource ID if the image was loaded from a bitmap resource,
     * otherwise zero.
     */
    protected int mResId;

    /**
     * When true, the component is resized to fit the size of a newly set
     * bitmap.
     */
    protected boolean mAutoSizeToBitmap;

    /**
     * The {@link Rect} that represents what to scale and/or crop, or null if
     * the whole bitmap is drawn.
     */
    protected Rect mBitmapSourceBounds;

    /**
     * The {@link RectF} that represents the component bounds. This does not
     * have to contain the full bitmap since the source bounds can be changed.
     */
    protected RectF mImageBounds;

    // -----------------------------------------------------------------------
    // METHODS
    // -----------------------------------------------------------------------

    /**
     * Creates a new {@link Image} component with no graphics for the specified
     * {@link Scene}. To set the image bitmap, call {@link #setBitmap}.
     *
     * @param scene
     *            The scene that the image belongs to.
     */
    public Image(Scene scene) {
        // A null literal cannot be an int, so this selects the Bitmap constructor. Auto-size is
        // on, but there is no bitmap to size from.
        this(scene, null);
    }

    /**
     * Creates a new {@link Image} component for the specified scene. This
     * constructor includes creating a bitmap from the given resource and
     * setting the initial size of the image based on the size of its bitmap.
     *
     * @param scene
     *            The scene that the image belongs to.
     * @param resId
     *            The resource ID of the bitmap.
     */
    public Image(Scene scene, int resId) {
        super(scene);
        prepareForDrawing();

        // Set to true first so that setting the bitmap will resize the
        // component to match the bitmap
        mAutoSizeToBitmap = true;
        // The cache lookup inside needs the scene's cache and context, which super(scene) has
        // already stored.
        setBitmap(resId);
    }

    /**
     * Creates a new {@link Image} component for the specified scene. This
     * constructor includes setting the initial bitmap and size of the image
     * based on the size of its bitmap.
     *
     * @param scene
     *            The scene that the image belongs to.
     * @param bitmap
     *            The bitmap of the image.
     */
    public Image(Scene scene, Bitmap bitmap) {
        super(scene);
        prepareForDrawing();

        // Set to true first so that setting the bitmap will resize the
        // component to match the bitmap
        mAutoSizeToBitmap = true;
        setBitmap(bitmap);
    }

    /**
     * Returns the cache key used in the cache for the currently set resource
     * ID.
     */
    private Object getCacheKey() {
        // Zero means no resource, so no key and no caching. The boxed resource ID is the key.
        return mResId != 0 ? mResId : null;
    }

    /**
     * Sets the new bitmap and resizes the component if auto-resizing is turned
     * on.
     */
    private void setNewBitmap(Bitmap bitmap) {
        mBitmap = bitmap;

        // Set the new bitmap dimensions as width and height
        if (mAutoSizeToBitmap && mBitmap != null && mBitmap != null) {
            // The component is resized before the bounds are recomputed, so updateImageBounds()
            // sees the new size.
            setSize(mBitmap.getWidth(), mBitmap.getHeight());
        }

        // Update the image bounds if the size changed
        updateImageBounds();
    }

    /**
     * Updates the {@link #mImageBounds} rectangle to account for changes to
     * {@link #mWidth} and {@link #mHeight}.
     */
    private void updateImageBounds() {
        // If the bitmap is currently null, remove the image bounds
        if (mBitmap == null) {
            // With no bitmap, the bounds are kept only while source bounds are set.
            if (mBitmapSourceBounds == null) {
                mImageBounds = null;
            }
            return;
        }

        // If the dimensions of the currently set bitmap are different from the
        // regular component size, the image bounds must be set to scale the
        // bitmap accordingly
        if (mWidth != mBitmap.getWidth() || mHeight != mBitmap.getHeight()) {
            // The existing RectF is reused to avoid allocating on every resize. For example, a
            // 100x50 bitmap in a 200x100 component gives bounds (0,0,200,100) and is drawn scaled
            // twice.
            if (mImageBounds == null) {
                mImageBounds = new RectF(0, 0, mWidth, mHeight);
            } else {
                mImageBounds.set(0, 0, mWidth, mHeight);
            }
        } else if (mBitmapSourceBounds == null) {
            // The bitmap matches the size and there is no cropping, so the unscaled draw path in
            // onDraw() is used.
            mImageBounds = null;
        }
    }

    /**
     * Draws the {@link Image} to a {@link Canvas}.
     *
     * @param canvas
     *            The canvas to draw the {@link Image} on.
     */
    @Override
    public void onDraw(Canvas canvas) {
        if (mBitmap != null) {
            // A null source rectangle makes Canvas draw the whole bitmap scaled into the bounds.
            if (mImageBounds != null) {
                // If the whole bitmap is not to be drawn, include the source
                // bounds rectangle in the call to draw
                canvas.drawBitmap(mBitmap, mBitmapSourceBounds, mImageBounds, mPaint);
            } else {
                // Draw the whole bitmap without scaling if no bounds are set
                canvas.drawBitmap(mBitmap, 0, 0, mPaint);
            }
        } else if (FlixConfiguration.isDebugEnabled()) {
            FlixUsageWarnings.ComponentWarnings.drawNull(this);
        }
    }

    /**
     * Sets the bitmap of the {@link Image} from a resource. If the resource ID
     * equals zero, the result is the same as calling
     * {@link #setBitmap(android.graphics.Bitmap)} with a null argument.
     * <p>
     * If the loaded bitmap has a byte size of less than or equal to the
     * automatic caching size of the scene, it will be put in the scene
     * {@link BitmapCache} in order to share it among other images, provided
     * that a cache has been set up.
     *
     * @param resId
     *            The resource ID for the bitmap, or zero for no bitmap.
     * @see #setBitmap(Bitmap)
     */
    public void setBitmap(int resId) {
        setBitmap(resId, null);
    }

    /**
     * Sets the bitmap of the {@link Image} from a resource and with the
     * specified options. If the resource ID equals zero, the result is the same
     * as calling {@link #setBitmap(android.graphics.Bitmap)} with a null
     * argument.
     * <p>
     * This method is functionally identical to {@link #setBitmap(int)}, but
     * allows the bitmap options to be supplied.
     *
     * @param resId
     *            The resource ID for the bitmap, or zero for no bitmap.
     * @param options
     *            The options used when decoding the bitmap resource. If null,
     *            defaults will be used.
     *
     * @see #setBitmap(int)
     */
    public void setBitmap(int resId, BitmapFactory.Options options) {
        if (resId == 0) {
            // The cast selects the Bitmap overload, which also clears mResId and sets mCached.
            setBitmap((Bitmap) null);
        } else {
            assertContext();
            // This must be set before the lookup, because getCacheKey() reads mResId.
            mResId = resId;

            // Get/create the bitmap
            Bitmap bitmap = null;
            BitmapCache cache = mScene.getBitmapCache();
            if (cache != null) {
                BitmapCache.BitmapData data = cache.getData(getCacheKey());
                if (data != null) {
                    bitmap = data.getBitmap();
                }
            }
            if (bitmap != null) {
                // A bitmap found in the cache is already shared, so it is not put back.
                mCached = true;
            } else {
                bitmap =
                        BitmapFactory.decodeResource(mScene.getContext().getResources(), resId,
                                options);
                if (bitmap == null) {
                    // The resource ID has already been stored by the time this throws, but the
                    // current bitmap has not been replaced.
                    throw new IllegalArgumentException("Invalid bitmap resource: 0x"
                            + Integer.toHexString(resId));
                }
                mCached = false;

                if (FlixConfiguration.isDebugEnabled()) {
                    // The warning fires on every decode that missed the cache.
                    FlixUsageWarnings.PerformanceWarnings.bitmapLoadedMultipleTimes(this, resId);
                }
            }
            setNewBitmap(bitmap);

            // Add the bitmap to the cache if small enough and not already added
            if (mBitmap.getByteCount() <= mScene.getBitmapAutoCacheSize()) {
                if (!mCached) {
                    // Set to false if the bitmap could not be put into the cache
                    boolean result = true;
                    // This is never null here because resId is nonzero, so the null branch below
                    // does not run on this path.
                    Object cacheKey = getCacheKey();
                    // null if no resource ID is set
                    if (cacheKey != null) {
                        BitmapCache bitmapCache = getScene().getBitmapCache();
                        if (bitmapCache == null) {
                            if (FlixConfiguration.isDebugEnabled()) {
                                FlixUsageWarnings.ComponentWarnings.bitmapCacheNotSetUp(this);
                            }
                            result = false;
                        } else {
                            BitmapCache.BitmapData bitmapData =
                                    new BitmapCache.DefaultBitmapData(mBitmap);
                            // An existing entry under the same key is kept. This image still shows
                            // its own decoded bitmap.
                            bitmapCache.putDataIfAbsent(cacheKey, bitmapData);
                            result = true;
                        }
                    }
                    // mCached stays false only when no cache was set up.
                    if (result) {
                        mCached = true;
                    }
                }
            }
        }
    }

    /**
     * Sets the bitmap of the {@link Image}, or null for no bitmap.
     * <p>
     * If auto-sizing is enabled, this method will set the component size to
     * the size of the specified bitmap.
     *
     * @param bitmap
     *            The bitmap representing the image.
     *
     * @see #setBitmap(int)
     */
    public void setBitmap(Bitmap bitmap) {
        mResId = 0;
        // Because mCached is true here, later resource loads are the only thing that can put a
        // bitmap in the cache.
        mCached = true; // Bitmap by value, never cache it

        setNewBitmap(bitmap);
    }

    /**
     * Resizes the component's surface to the new size. If the new size does
     * not match the bitmap dimensions, the bitmap will be scaled when the
     * component is drawn.
     *
     * @param width
     *            The new component width.
     * @param height
     *            The new component height.
     */
    @Override
    public void setSize(float width, float height) {
        // The bounds are updated after super so they use the new mWidth and mHeight.
        super.setSize(width, height);

        // Update the image bounds
        updateImageBounds();
    }

    /**
     * Gets the {@link Bitmap} representing the image of the component.
     *
     * @return The component bitmap.
     */
    public final Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * Returns a minimal string representation of this component, for easy
     * identification.
     *
     * @return A string describing this component.
     */
    @Override
    public final String toShortString() {
        StringBuilder out = new StringBuilder();
        out.append(super.toShortString());
        out.append(": ").append(mBitmap != null ? mBitmap : "<no bitmap>");
        // getResourceName is only called for a nonzero resource ID.
        out.append(mResId != 0 ? " ("
                + getScene().getContext().getResources().getResourceName(mResId) + ")" : "");
        return out.toString();
    }
}
