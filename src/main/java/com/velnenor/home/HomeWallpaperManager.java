package com.velnenor.home;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.Size;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.velnenor.home.bitmap.BlurredWallpaperDrawable;
import com.velnenor.home.bitmap.IconUtilities;
import com.velnenor.home.desktop.WallpaperWorker;
import com.velnenor.home.util.CompatUtils;
import com.velnenor.home.util.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Executor;

/**
 * API for using wallpapers in Home, such as getting the blurred wallpaper and registering
 * listeners for wallpaper states.
 */
public final class HomeWallpaperManager {
    private static final String TAG = "HomeWallpaperManager";
    /**
     * Every wallpaper load and blur submitted here shares one thread, so the tasks run one after
     * another and never concurrently.
     */
    private static final Executor sWallpaperExecutor =
            ThreadUtils.createTimeOutSingleThreadExecutor("Wallpaper");

    public final WallpaperManager mWallpaperManager;
    public final Context mContext;
    public final ArrayList<WallpaperListener> mListeners;
    public final WallpaperWorker mWallpaperWorker;
    private final boolean mIsBlurredWallpaperEnabled;

    /**
     * Null means no live wallpaper is set. isLiveWallpaperCurrentlySet and
     * isBlurredWallpaperEnabled read only this field.
     */
    public volatile WallpaperInfo mLiveWallpaperInfo;

    private final int mBitmapDimColor;
    public float mScaling = 1.0f;
    public float mXOffset = 0.0f;

    private Bitmap mBlurredWallpaperCache;
    /**
     * Id of the wallpaper that mBlurredWallpaperCache was built from. -1 means no cache, and it is
     * also what getCurrentWallpaperId returns below Nougat.
     */
    private int mWallpaperId = -1;
    private AsyncTask<Void, Void, Bitmap> mLoadSystemWallpaperBlurredTask;

    private final class WallpaperChangedReceiver extends BroadcastReceiver {
        WallpaperChangedReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            // From Nougat, a change broadcast triggers a reload only when the wallpaper id differs
            // from the cached one. Below Nougat, every broadcast reloads.
            if (Intent.ACTION_WALLPAPER_CHANGED.equals(intent.getAction())
                    && isWallpaperChanged()) {
                loadSystemWallpaperBlurred();
            }
        }
    }

    /**
     * Creates a new home wallpaper manager.
     *
     * @param context Any context to use for accessing the {@link WallpaperManager} and the resources.
     */
    public HomeWallpaperManager(Context context) {
        // The application context is kept so this manager and its receiver never hold on to an
        // activity.
        mContext = context.getApplicationContext();
        mListeners = new ArrayList<>();
        mWallpaperManager = WallpaperManager.getInstance(mContext);

        if (mWallpaperManager == null) {
            throw new IllegalStateException("Wallpaper manager is not available");
        }

        mWallpaperWorker = WallpaperWorker.getInstance(mContext);
        mContext.registerReceiver(new WallpaperChangedReceiver(),
                new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED));

        mBitmapDimColor = ContextCompat
                .getColor(mContext, R.color.blurred_wallpaper_bitmap_dim_color);

        // The live wallpaper state is read before any load so the live checks are valid at once.
        // mListeners is still empty, so the possible null notification reaches no one.
        updateLiveWallpaperInfo();
        mIsBlurredWallpaperEnabled = mContext.getResources()
                .getBoolean(R.bool.enable_blurred_background);
    }

    /**
     * Calculates the desired dimensions of the wallpaper. This is useful for the initial loading
     * of the wallpaper
     * @param context the Context to obtain screen dimensions from
     * @return the desired dimensions
     */
    public static Size calculateWallpaperDimensions(Context context) {
        Point screenSize = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRealSize(screenSize);
        // The wallpaper is sized from portrait orientation. A 1080x1920 phone gives 2160x1920
        // (twice the short side). In tablet layout, 1600x2560 gives 3840x2560 (1.5 times the long
        // side).
        int x = Math.max(screenSize.x, screenSize.y);
        int y = Math.min(screenSize.x, screenSize.y);
        int wallpaperWidth = HomeApplication.useTabletLayout() ? (int) (x * 1.5F) : y * 2;
        int wallpaperHeight = x;
        return new Size(wallpaperWidth, wallpaperHeight);
    }

    /**
     * Each side is divided by scaling and rounded, with a minimum of 1 so that a large factor
     * never yields a zero-sized bitmap. For example, 1080x1920 at scaling 4 gives 270x480.
     */
    private static Bitmap createDownscaledBitmap(Bitmap srcBitmap, float scaling) {
        return Bitmap.createScaledBitmap(srcBitmap,
                Math.max(1, Math.round(srcBitmap.getWidth() / scaling)),
                Math.max(1, Math.round(srcBitmap.getHeight() / scaling)),
                true);
    }

    /**
     * Loads the current system wallpaper. On Android N and higher the wallpaper file is decoded
     * first; if that fails, the wallpaper drawable is used instead.
     *
     * @param sampleSize The suggested amount to sample a wallpaper bitmap with
     *                   (if this is 1, the wallpaper will be loaded with full size).
     *                   A sample size of 4 means the wallpaper width and height
     *                   is divided by 4, and the loaded bitmap will thus be so much smaller,
     *                   which the the same as taking up 1/16 of memory.
     *                   Set to 1 if you want the full size.
     * @return a bitmap of the current system wallpaper, which might have been sampled with the
     * <code>sampleSize</code>, or null if this did not work.
     */
    public final Bitmap loadCurrentSystemWallpaper(int sampleSize) {
        Bitmap wallpaper = null;
        // Decoding the wallpaper file needs Nougat. A missing file or failed decode falls through
        // to the drawable path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            wallpaper = loadWallpaper(WallpaperManager.FLAG_SYSTEM, sampleSize);
            if (wallpaper != null) {
                return wallpaper;
            }
        }
        return getCurrentSystemWallpaper(sampleSize);
    }

    private Bitmap getCurrentSystemWallpaper(int sampleSize) {
        Bitmap wallpaperBitmap = null;
        try {
            Drawable drawable = mWallpaperManager.getDrawable();

            if (drawable == null) {
                return null;
            }
            wallpaperBitmap = IconUtilities.createBitmapFromDrawableWithIntrinsicSize(drawable);

            if (wallpaperBitmap != null && sampleSize > 1) {
                wallpaperBitmap = createDownscaledBitmap(wallpaperBitmap, sampleSize);
                // The cached wallpaper is released only after downscaling. At sampleSize 1 it
                // stays loaded in WallpaperManager.
                mWallpaperManager.forgetLoadedWallpaper();
            }
        } catch (SecurityException e) {
            // Reading the wallpaper may require permissions that are not granted.
            Log.w(TAG, "Loading wallpaper failed", e);
        }
        return wallpaperBitmap;
    }

    /**
     * @return Executor for wallpaper loading and creation of blurred wallpaper.
     */
    public static Executor getWallpaperExecutor() {
        return sWallpaperExecutor;
    }

    private boolean isWallpaperChanged() {
        // Below Nougat there are no wallpaper ids, so this always reports a change and the cache
        // is never reused.
        return !CompatUtils.hasNougatOrHigher() || mWallpaperId != getCurrentWallpaperId(WallpaperManager.FLAG_SYSTEM);
    }

    public final void applyBlurredWallpaperActivityBackground(Activity activity) {
        // With a live wallpaper nothing is applied and the window background is left as it is.
        if (!isLiveWallpaperCurrentlySet()) {

            if (mBlurredWallpaperCache == null) {
                // The full-size wallpaper is loaded and blurred synchronously on the calling
                // thread, then cached for later calls.
                Bitmap currentWallpaperBitmap = loadCurrentSystemWallpaper(1);

                if (currentWallpaperBitmap != null) {
                    mBlurredWallpaperCache = createBlurredBitmap(currentWallpaperBitmap, mScaling);
                    mWallpaperManager.forgetLoadedWallpaper();
                }

                if (mBlurredWallpaperCache == null) {
                    return;
                }
            }
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point displaySize = new Point();
            display.getRealSize(displaySize);

            BlurredWallpaperDrawable drawable =
                    new BlurredWallpaperDrawable(displaySize, mBlurredWallpaperCache, mScaling, mXOffset);

            FrameLayout contentView = activity.findViewById(android.R.id.content);
            // The background goes two levels above the content frame, so the window hierarchy must
            // have at least two parents above android.R.id.content.
            View windowContent = (View) contentView.getParent().getParent();
            windowContent.setBackground(drawable);
        }
    }

    /**
     * Creates a blurred version of the provided {@link Bitmap}.
     * The provided bitmap will be darkened with the Dim color before blurring occurs. The bitmap is
     * copied first if it is not mutable.
     *
     * @param bitmap A bitmap to blur. This bitmap can be modified (with the dim color applied).
     * @return The processed and blurred bitmap, or null if RenderScript is not available
     */
    public final Bitmap createBlurredBitmap(Bitmap bitmap) {
        // The radius is in pixels of the already downscaled bitmap. ScriptIntrinsicBlur accepts
        // radii in (0, 25].
        final float blurRadius = 8f;

        // ensure that the bitmap is mutable
        if (!bitmap.isMutable()) {
            // Canvas needs a mutable bitmap. The caller's bitmap is only modified when it was
            // already mutable.
            bitmap = bitmap.copy(bitmap.getConfig(), true);
        }

        Canvas canvas = new Canvas(bitmap);

        // apply the dim color manually before blurring
        canvas.drawColor(mBitmapDimColor);

        // blur the bitmap using renderscript
        Context context = mContext;
        // This runs on API level 24 only. Any failure is printed and ignored, and the blur still
        // runs.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
            // Set up the RenderScript disk cache through reflection on this API level
            try {
                Class.forName("android.renderscript.RenderScriptCacheDir")
                        .getMethod("setupDiskCache", File.class)
                        .invoke(null, context.getCodeCacheDir());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        RenderScript renderScript = RenderScript.create(context);
        if (renderScript == null) {
            return null;
        }
        // U8_4 means four 8-bit channels per pixel, matching an ARGB_8888 bitmap.
        ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        Allocation input = Allocation.createFromBitmap(renderScript, bitmap);
        Allocation output = Allocation.createTyped(renderScript, input.getType());
        blurScript.setRadius(blurRadius);
        blurScript.setInput(input);
        blurScript.forEach(output);
        Bitmap blurredBitmap = Bitmap.createBitmap(bitmap);
        output.copyTo(blurredBitmap);
        // The native allocations and the script are released explicitly once the result has been
        // copied out.
        input.destroy();
        output.destroy();
        blurScript.destroy();
        renderScript.destroy();
        return blurredBitmap;
    }

    /**
     * Creates a blurred version of the provided {@link Bitmap} after downscaling it by the given
     * sample size.
     *
     * See {@link #createBlurredBitmap(Bitmap)} for an explanation of the image processing.
     *
     * @param bitmap the bitmap to blur
     * @param sampleSize the factor to downscale the bitmap with before blurring
     * @return the blurred bitmap, or null if RenderScript is not available
     */
    final Bitmap createBlurredBitmap(Bitmap bitmap, float sampleSize) {
        // subsample the bitmap
        bitmap = createDownscaledBitmap(bitmap, sampleSize);

        return createBlurredBitmap(bitmap);
    }

    public final int getCurrentWallpaperId(int which) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return mWallpaperManager.getWallpaperId(which);
        } else {
            // Below Nougat there are no ids, and -1 matches the "no cache" value of mWallpaperId.
            return -1;
        }
    }

    public final boolean isBlurredWallpaperEnabled() {
        // Both conditions are required: the resource flag and a wallpaper that is not live.
        return !isLiveWallpaperCurrentlySet() && mIsBlurredWallpaperEnabled;
    }

    public final boolean isLiveWallpaperCurrentlySet() {
        return mLiveWallpaperInfo != null;
    }

    @TargetApi(Build.VERSION_CODES.N)
    public final Bitmap loadWallpaper(int which, int sampleSize) {
        Bitmap bitmap = null;
        // Try-with-resources closes the descriptor. A null descriptor or an undecodable file
        // returns null. An inSampleSize of 4 loads a quarter of each side.
        try (ParcelFileDescriptor pfd = mWallpaperManager.getWallpaperFile(which)) {
            if (pfd != null) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inSampleSize = sampleSize;
                bitmap = BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(), null, opts);
            }
        } catch (IOException | SecurityException e) {
            Log.w(TAG, "Loading wallpaper failed", e);
        }
        return bitmap;
    }

    public final void notifyBlurredWallpaperLoaded(Bitmap blurredBitmap, float scaling) {
        // Listeners run on the calling thread. Registering or unregistering from inside a callback
        // would modify the list during iteration.
        for (WallpaperListener listener : mListeners) {
            listener.onBlurredWallpaperBitmapLoaded(blurredBitmap, scaling);
        }
    }

    public final void registerListener(WallpaperListener listener) {
        mListeners.add(listener);
    }

    /**
     * Handler for when the wallpaper is to be temporary set to a preview. This will result
     * in the {@link WallpaperListener#onBlurredWallpaperBitmapLoaded(Bitmap, float)} callback
     * being called on the listeners.
     * <p>
     * This method can be used to both reset and set a wallpaper preview. The magnitude of the blur
     * can also be preview-ed using the provided divider.
     * <p>
     * To reset the wallpaper call {@code setWallpaperPreview(null, 1)}
     *
     * @param bitmap     The bitmap to preview.
     * @param blurDividerForPreview The new blur scaling divider value used for calculating the magnitude of the blur.
     */
    public final void setWallpaperPreview(Bitmap bitmap, int blurDividerForPreview) {
        // Null restores the system wallpaper asynchronously. A bitmap is blurred synchronously on
        // the calling thread. With mScaling 8 and divider 2 it is downscaled by 4, yet listeners
        // are still told mScaling.
        if (bitmap == null) {
            loadSystemWallpaperBlurred();
        } else {
            notifyBlurredWallpaperLoaded(createBlurredBitmap(bitmap, mScaling / blurDividerForPreview), mScaling);
        }
    }

    /**
     * Shall be called to load system wallpaper and apply blur effect asynchronously.
     */
    @SuppressLint("StaticFieldLeak")
    public final void loadSystemWallpaperBlurred() {
        // The cache is reused only when the wallpaper id is unchanged, which can happen only from
        // Nougat.
        if (!isWallpaperChanged() && mBlurredWallpaperCache != null) {
            // wallpaper unchanged, reuse the cached blurred bitmap
            notifyBlurredWallpaperLoaded(mBlurredWallpaperCache, mScaling);
            return;
        }
        // A cancelled AsyncTask does not run onPostExecute, so a superseded load cannot overwrite
        // the cache or notify listeners.
        if (mLoadSystemWallpaperBlurredTask != null
                && mLoadSystemWallpaperBlurredTask.getStatus() != AsyncTask.Status.FINISHED) {
            // cancel any in-flight task.
            mLoadSystemWallpaperBlurredTask.cancel(true);
        }
        mLoadSystemWallpaperBlurredTask = new AsyncTask<Void, Void, Bitmap>() {
            // These are set in the background and published only in onPostExecute on the main
            // thread.
            private WallpaperInfo mWallpaperInfo;
            private int mCurrentWallpaperId = -1;

            @Override
            protected Bitmap doInBackground(Void... params) {
                mWallpaperInfo = mWallpaperManager.getWallpaperInfo();
                if (mWallpaperInfo != null) {
                    // this is a live wallpaper, do not extract its bitmap.
                    return null;
                } else {
                    Bitmap wallpaperBitmap = loadCurrentSystemWallpaper(1);
                    if (wallpaperBitmap == null) {
                        return null;
                    }
                    // The id is recorded only when a bitmap was loaded. It is compared later by
                    // isWallpaperChanged.
                    mCurrentWallpaperId = getCurrentWallpaperId(WallpaperManager.FLAG_SYSTEM);
                    return createBlurredBitmap(wallpaperBitmap, mScaling);
                }
            }

            @Override
            protected void onPostExecute(Bitmap blurredWallpaper) {
                // This is published even when null, so switching from a live to a static wallpaper
                // clears the live state.
                mLiveWallpaperInfo = mWallpaperInfo;
                if (blurredWallpaper == null) {
                    // Live wallpaper, or the wallpaper could not be loaded or blurred.
                    mBlurredWallpaperCache = null;
                    mWallpaperId = -1;
                } else {
                    mBlurredWallpaperCache = blurredWallpaper;
                    mWallpaperId = mCurrentWallpaperId;
                    // we don't want to keep huge system wallpaper's bitmap in memory. Afterwards we
                    // should use the blurred bitmap cache
                    mWallpaperManager.forgetLoadedWallpaper();
                }
                // Listeners receive null for a live wallpaper or a failed load.
                notifyBlurredWallpaperLoaded(blurredWallpaper, mScaling);
                // Cleared so the next call sees no pending task.
                mLoadSystemWallpaperBlurredTask = null;
            }
        };
        mLoadSystemWallpaperBlurredTask.executeOnExecutor(sWallpaperExecutor);
    }

    public final void unregisterListener(WallpaperListener listener) {
        mListeners.remove(listener);
    }

    public final void updateLiveWallpaperInfo() {
        WallpaperInfo currentlySetWallpaperinfo = mLiveWallpaperInfo;
        WallpaperInfo newWallpaperInfo = mWallpaperManager.getWallpaperInfo();
        mLiveWallpaperInfo = newWallpaperInfo;
        // Listeners are notified only on the transition from static to live. A null bitmap with
        // scaling 0 tells them no blurred bitmap exists.
        if (currentlySetWallpaperinfo == null && newWallpaperInfo != null) {
            notifyBlurredWallpaperLoaded(null, 0);
        }
    }

    public interface WallpaperListener {
        /**
         * @param bitmap  The blurred bitmap, or null when no blurred bitmap is available.
         * @param scaling The scaling applied.
         */
        void onBlurredWallpaperBitmapLoaded(Bitmap bitmap, float scaling);

        void onWallpaperOffsetChange(float scrollPercentage, float additionalOffsetX);
    }
}
