package com.velnenor.home.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.Log;

import com.velnenor.home.R;
import com.velnenor.home.bitmap.IconGenerator;
import com.velnenor.home.bitmap.IconUtilities;
import com.velnenor.home.folder.FolderUtil;
import com.velnenor.home.iconpacks.IconPack;
import com.velnenor.home.resources.ResourceUtils;

import java.util.List;

/**
 * Utility class to generate folder icons.
 */
public final class FolderIconUtils {

    /**
     * Only the application context is stored (see the constructor), so the static instance does
     * not hold an activity.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile FolderIconUtils sFolderIconUtils;
    /**
     * Guards the icon size, the cached background and the display data. gridIconRect is moved in
     * place while drawing, so all generation runs under this lock.
     */
    public final Object mLock = new Object();
    private final Context mContext;
    private final IconGenerator mIconGenerator;

    private final Paint mStackBackPaint;
    private final Paint mStackMiddlePaint;
    private final Paint mStackFrontPaint;

    private float mDefaultScaling = 1.0f;

    /** The currently set icon pack (theme). */
    public IconPack mIconPack;

    /** The folder icon size in pixels. */
    private int mIconSize;

    /** The bitmap used to render the default folder background. */
    private Bitmap mFolderBackground = null;

    /** The cached folder display data. */
    private FolderIconDisplayData mFolderIconDisplayData = null;

    private FolderIconUtils(Context context) {
        mContext = context.getApplicationContext();

        mStackBackPaint = new Paint();
        mStackBackPaint.setFilterBitmap(true);
        // SRC_ATOP tints only the miniature's opaque pixels and keeps its alpha. Alpha 0x66 washes
        // the back layer with about 40% white, and 0x33 gives the middle layer about 20%.
        mStackBackPaint.setColorFilter(new PorterDuffColorFilter(0x66ffffff, PorterDuff.Mode.SRC_ATOP));

        mStackMiddlePaint = new Paint();
        mStackMiddlePaint.setFilterBitmap(true);
        mStackMiddlePaint.setColorFilter(new PorterDuffColorFilter(0x33ffffff, PorterDuff.Mode.SRC_ATOP));

        mStackFrontPaint = new Paint();
        mStackFrontPaint.setFilterBitmap(true);

        mIconGenerator = new IconGenerator();
    }

    /**
     * Gets a thread safe instance of {@link FolderIconUtils}.
     *
     * @param context Context to use.
     * @return FolderIconUtils.
     */
    public static synchronized FolderIconUtils getInstance(Context context) {
        // Synchronized so concurrent first calls create a single instance. Taking the application
        // context again means an activity passed in is never retained.
        if (sFolderIconUtils == null) {
            sFolderIconUtils = new FolderIconUtils(context.getApplicationContext());
        }
        return sFolderIconUtils;
    }

    /**
     * Generates a folder icon from the specified icons using the default folder icon background as
     * the background and scales down the specified icons to fit in the folder icon.
     *
     * @param miniatureIconResources The icons to add on the folder icon.
     *
     * @return The generated folder icon.
     */
    public Bitmap generateFolderIcon(List<Bitmap> miniatureIconResources) {
        Bitmap result = null;
        // A null list returns null, not the plain background.
        if (miniatureIconResources != null) {
            synchronized (mLock) {
                // Relies on updateIconData having run first to set mIconSize, the background and
                // the display data.
                try {
                    // Transparent background for the folder
                    Bitmap icon = Bitmap.createBitmap(mIconSize, mIconSize, Bitmap.Config.ARGB_8888);

                    // Generate the miniature icon and apply folder icon background
                    if (mIconPack != null && mIconPack.mSupportsCustomFolderIcon) {
                        Bitmap miniatureIcon;
                        // Any mFolderLayout other than 1 is drawn as a grid.
                        if (mIconPack.mFolderLayout == 1) { // Stack layout
                            miniatureIcon = generateStackFolderIcon(icon, miniatureIconResources);
                        } else { // Assume grid if it is not stack.
                            miniatureIcon = generateGridFolderIcon(icon, miniatureIconResources);
                        }
                        result = mIconPack.mIconGenerator.generateIcon(miniatureIcon,
                                mIconPack.mFolderBackBitmap, mIconPack.mFolderMaskBitmap,
                                mIconPack.mFolderUponBitmap, mIconSize, mIconPack.mFolderScale, 1);
                    } else {
                        Bitmap miniatureIcon = generateGridFolderIcon(icon, miniatureIconResources);
                        // The default path draws on a fresh copy of the background, with a scaling
                        // of 1.0 or 0.75 depending on which background updateIconData chose.
                        result = mIconGenerator.generateIcon(miniatureIcon,
                                getDefaultFolderBackgroundCopy(), null, null, mIconSize,
                                mDefaultScaling, 1);
                    }
                } catch (Throwable e) {
                    // Any failure, including running out of memory, falls back to a plain
                    // background copy, so callers still get a folder icon, without miniatures.
                    result = getDefaultFolderBackgroundCopy();
                }
            }
        }

        return result;
    }

    /**
     * Draws a number of miniature icons on the given icon in a grid layout.
     *
     * @param icon The destination icon to draw miniature icons on.
     * @param miniatureIconResources The icons to draw.
     *
     * @return The icon with miniature icons in a layout.
     */
    private Bitmap generateGridFolderIcon(Bitmap icon, List<Bitmap> miniatureIconResources) {

        synchronized (mLock) {

            // An empty list returns the transparent icon unchanged.
            if (miniatureIconResources == null || miniatureIconResources.size() <= 0) {
                return icon;
            }

            int numberOfIcons = miniatureIconResources.size();

            Canvas canvas = new Canvas(icon);

            // Draw the miniature icons in a grid layout (only 2x2 is supported currently)
            for (int i = 0; i < numberOfIcons; i++) {
                // Null entries are skipped but keep their slot, so later icons do not shift
                // position.
                Bitmap miniatureIcon = miniatureIconResources.get(i);
                if (miniatureIcon == null) {
                    continue;
                }

                // The index maps to a 2x2 slot: 0 top-left, 1 top-right, 2 bottom-left, 3
                // bottom-right. Every row after the first uses the second-row offset.
                int indexOfRow = i / 2;
                int indexOfColumn = i % 2;

                // The second column starts after one icon and the gap. Side padding 10, icon 36
                // and gap 8 put it at 54.
                float left = indexOfColumn == 0 ? mFolderIconDisplayData.miniaturePaddingSide
                        : mFolderIconDisplayData.miniaturePaddingSide
                        + mFolderIconDisplayData.miniatureIconSize
                        + mFolderIconDisplayData.miniaturePaddingBetween;
                float top = indexOfRow == 0 ? mFolderIconDisplayData.miniaturePaddingTop
                        : mFolderIconDisplayData.miniaturePaddingTop
                        + mFolderIconDisplayData.miniatureIconSize
                        + mFolderIconDisplayData.miniaturePaddingBetween;

                // gridIconRect is shared and moved in place, so this must stay under mLock.
                mFolderIconDisplayData.gridIconRect.offsetTo(left, top);

                // A null source rect scales the whole miniature into the target rect.
                canvas.drawBitmap(miniatureIcon, null, mFolderIconDisplayData.gridIconRect,
                        mStackFrontPaint);
            }
        }

        return icon;
    }

    /**
     * Draws a number of miniature icons on the given icon in a stacked layout.
     *
     * @param icon The destination icon to draw miniature icons on.
     * @param miniatureIconResources The icons to draw.
     *
     * @return The icon with miniature icons in a layout.
     */
    private Bitmap generateStackFolderIcon(Bitmap icon, List<Bitmap> miniatureIconResources) {
        synchronized (mLock) {
            if (miniatureIconResources == null || miniatureIconResources.isEmpty()) {
                return icon;
            }

            int numberOfIcons = miniatureIconResources.size();

            Canvas canvas = new Canvas(icon);

            // Drawn from back to front so the first icon ends up on top. Index 3 has no case, so
            // at most three icons appear.
            for (int i = Math.min(numberOfIcons - 1, 3); i >= 0; i--) {
                Bitmap miniatureIcon = miniatureIconResources.get(i);
                switch (i) {
                    case 0:
                        canvas.drawBitmap(miniatureIcon, null,
                                mFolderIconDisplayData.stackIconFrontRect, mStackFrontPaint);
                        break;

                    case 1:
                        canvas.drawBitmap(miniatureIcon, null,
                                mFolderIconDisplayData.stackIconMiddleRect, mStackMiddlePaint);
                        break;

                    case 2:
                        canvas.drawBitmap(miniatureIcon, null,
                                mFolderIconDisplayData.stackIconBackRect, mStackBackPaint);
                        break;
                }
            }
        }

        return icon;
    }

    public Bitmap getDefaultFolderBackgroundCopy() {

        synchronized (mLock) {
            // Returns a mutable copy so drawing on it never changes the cached background.
            return mFolderBackground.copy(Bitmap.Config.ARGB_8888, true);
        }
    }

    public void updateIconData(int iconSize, boolean forced) {
        synchronized (mLock) {
            mIconSize = iconSize;

            // Reloading only on a forced call, a missing background or a size change avoids
            // decoding the drawable on every update.
            if (forced || mFolderBackground == null || iconSize + 2 != mFolderBackground.getWidth()) {
                int frontImageResourceId;
                Resources resources = ResourceUtils.getResources(mContext);
                if (FolderUtil.hasFolderBackgroundV2(resources)) {
                    frontImageResourceId = R.drawable.home_folder_folder_v2;
                    // The scaling travels with the background choice: v2 passes 1.0 to the icon
                    // generator and v3 passes 0.75.
                    mDefaultScaling = 1.0f;
                } else {
                    frontImageResourceId = R.drawable.home_folder_folder_v3;
                    mDefaultScaling = 0.75f;
                }
                mFolderBackground = IconUtilities.createIconFromDrawable(mContext,
                        frontImageResourceId, IconUtilities.getAppIconDpi(iconSize), iconSize);
            }

            // When the folder background changes, the FolderIconDisplayData needs to be updated
            // also.
            if (mFolderIconDisplayData == null
                    || mFolderIconDisplayData.backgroundIconSize != mFolderBackground.getWidth()) {
                Resources resources = mContext.getResources();
                // Display data is keyed on the background width and is rebuilt whenever that width
                // changes.
                mFolderIconDisplayData = new FolderIconDisplayData(resources, mFolderBackground);
            }
        }
    }

    /**
     * Cached data for drawing folder icons. Used to limit unnecessary calls to
     * {@link Resources#getDimensionPixelSize(int)}.
     */
    private static final class FolderIconDisplayData {

        /** The size of the icon where the folder background is drawn. */
        public final int backgroundIconSize;
        /** The size of each miniature icon displayed in the grid layout. */
        public final int miniatureIconSize;

        /** The left inset for miniature icon in grid layout. */
        public final int miniaturePaddingSide;
        /** The top inset for miniature icon in grid layout. */
        public final int miniaturePaddingTop;
        /** The space between the miniature icon in grid layout. */
        public final int miniaturePaddingBetween;
        /** The display density DPI for the miniature icons in grid layout. */
        public final int displayDensityDpi;

        /** The rect to draw the third miniature in stack layout. */
        public final RectF stackIconBackRect;
        /** The rect to draw the second miniature in stack layout. */
        public final RectF stackIconMiddleRect;
        /** The rect to draw the first miniature in stack layout. */
        public final RectF stackIconFrontRect;

        /** The rect to draw a single miniature in grid layout. */
        public final RectF gridIconRect;

        public FolderIconDisplayData(Resources resources, Bitmap folderIcon) {
            int width = folderIcon.getWidth();
            int height = folderIcon.getHeight();
            // If the width and height aren't the same, it is enough to warn, the code will in any
            // case handle it.
            if (width != height) {
                Log.w("FolderIconUtils", "The folder bg icon is not square!");
            }
            // A non-square background is laid out in a square of its shorter side.
            backgroundIconSize = Math.min(width, height);

            miniaturePaddingSide = resources
                    .getDimensionPixelSize(R.dimen.folder_miniature_padding_side);

            miniaturePaddingTop = resources
                    .getDimensionPixelSize(R.dimen.folder_miniature_padding_top);

            // Two miniatures and one gap fit between the side paddings. Background 100, side 10
            // and gap 8 give (100 - 20 - 8) / 2 = 36. With gap 9 the size rounds down to 35, and
            // the recomputed gap becomes 10, so the row still fills 100 exactly.
            miniatureIconSize = (backgroundIconSize
                    - miniaturePaddingSide * 2
                    - resources.getDimensionPixelSize(R.dimen.folder_miniature_padding_between))
                    / 2;

            // Recompute miniaturePaddingBetween from the rounded miniatureIconSize.
            miniaturePaddingBetween = backgroundIconSize - miniatureIconSize * 2
                    - miniaturePaddingSide * 2;

            DisplayMetrics metrics = resources.getDisplayMetrics();
            displayDensityDpi = metrics.densityDpi;

            gridIconRect = new RectF(0, 0, miniatureIconSize, miniatureIconSize);

            // Stack layers are 50%, 65% and 80% of the background, centered horizontally and
            // lowered step by step. At 100 pixels the front layer is 80 wide at (10, 20), so it
            // reaches the bottom edge exactly.
            float stackIconBackSize = backgroundIconSize * 0.5f;
            float stackIconMiddleSize = backgroundIconSize * 0.65f;
            float stackIconFrontSize = backgroundIconSize * 0.8f;

            stackIconBackRect = new RectF(0, 0, stackIconBackSize, stackIconBackSize);
            stackIconBackRect.offset((backgroundIconSize - stackIconBackSize) / 2f,
                    backgroundIconSize * 0.075f);

            stackIconMiddleRect = new RectF(0, 0, stackIconMiddleSize, stackIconMiddleSize);
            stackIconMiddleRect.offset((backgroundIconSize - stackIconMiddleSize) / 2f,
                    backgroundIconSize * 0.125f);

            stackIconFrontRect = new RectF(0, 0, stackIconFrontSize, stackIconFrontSize);
            stackIconFrontRect.offset((backgroundIconSize - stackIconFrontSize) / 2f,
                    backgroundIconSize * 0.2f);

        }
    }
}
