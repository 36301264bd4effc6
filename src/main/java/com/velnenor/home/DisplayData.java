package com.velnenor.home;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.Surface;
import android.view.WindowInsets;

import com.velnenor.home.util.CompatUtils;

/**
 * Help class to handle values for the display: size and insets.
 */
public final class DisplayData {

    /**
     * The two buffers are swapped rather than copied. update() fills sTmpValues and makes it
     * current only when it differs, so getters never see a half-written set.
     */
    private static DisplayValues sValues = new DisplayValues();
    private static DisplayValues sTmpValues = new DisplayValues();
    private static int sCompatStatusBarHeight;

    /**
     * Returns the top inset of the display (usually the status bar height).
     *
     * @return the top inset
     */
    public static int getTopInset() {
        // Callers that move desktop content should use getYoffset() rather than this raw inset.
        return sValues.topInset;
    }

    /**
     * Returns the bottom inset of the display (usually the navigation bar height).
     *
     * @return the bottom inset
     */
    public static int getBottomInset() {
        return sValues.bottomInset;
    }

    /**
     * Returns the left inset of the display.
     *
     * @return the left inset
     */
    public static int getLeftInset() {
        return sValues.leftInset;
    }

    /**
     * Returns the right inset of the display.
     *
     * @return the right inset
     */
    public static int getRightInset() {
        return sValues.rightInset;
    }

    /**
     * Returns horizontal inset of the display (left + right insets).
     *
     * @return the horizontal inset
     */
    public static int getHorizontalInset() {
        return getLeftInset() + getRightInset();
    }

    /**
     * Returns the X offset that the content of the desktop should have:
     * (displayWidth - desktopWidth) / 2 + leftInset.
     *
     * @return the X offset
     */
    public static int getXoffset() {
        return sValues.xOffset;
    }

    /**
     * Returns the Y offset that the content of the desktop should have:
     * (displayHeight - desktopHeight) / 2 - desktopTop.
     *
     * @return the Y offset
     */
    public static int getYoffset() {
        return sValues.yOffset;
    }

    /**
     * Checks if the navigation bar is oriented vertically on the screen.
     *
     * @return whether the navigation bar is vertical or not
     */
    public static boolean isNavigationBarVertical() {
        // Any left or right inset counts as a vertical navigation bar. The bar's real position is
        // not checked.
        return getHorizontalInset() != 0;
    }

    /**
     * @return the entire display size regardless insets.
     */
    public static Point getDisplaySizeIncludingBars() {
        // This returns the live Point of the current buffer. After a changed update() that object
        // becomes the scratch buffer and is overwritten by the next update(), so copy it if it
        // must be kept.
        return sValues.displaySize;
    }

    /**
     * Updates the values of the display so that the desktop content can be adjusted depending on it.
     *
     * @param display the display to get the required values from
     * @param windowInsets the {@link WindowInsets} currently used
     * @param desktopLeft the desktop left coordinate (see {@link MainView#getLeft()})
     * @param desktopTop the desktop top coordinate (see {@link MainView#getTop()})
     * @param desktopWidth the desktop width (see {@link MainView#getWidth()})
     * @param desktopHeight the desktop height (see {@link MainView#getHeight()})
     *
     * @return whether the desktop values have been updated or not
     */
    public static boolean update(Display display, WindowInsets windowInsets,
            int desktopLeft, int desktopTop, int desktopWidth, int desktopHeight) {
        // getRealSize includes the system bars. It writes into the scratch Point in place, with no
        // allocation.
        display.getRealSize(sTmpValues.displaySize);

        // Stable insets stay the same when the bars are hidden transiently.
        if (CompatUtils.hasMarshmallowOrHigher()) {
            sTmpValues.topInset = windowInsets.getStableInsetTop();
            sTmpValues.bottomInset = windowInsets.getStableInsetBottom();
            sTmpValues.leftInset = windowInsets.getStableInsetLeft();
            sTmpValues.rightInset = windowInsets.getStableInsetRight();

            // On API 24 and 25 the desktop may already be shorter than the display. The inset on
            // the side where the desktop falls short is reduced by that gap so it is not counted
            // twice. For example, display height 1920 and desktop height 1776 give a gap of 144,
            // so a bottom inset of 144 becomes 0.
            boolean alwaysTransientNavigation = Build.VERSION.SDK_INT == Build.VERSION_CODES.N
                || Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1;
            if (alwaysTransientNavigation) {
                int paddingVertical = sTmpValues.displaySize.y - desktopHeight;
                int paddingHorizontal = sTmpValues.displaySize.x - desktopWidth;

                if (paddingHorizontal > 0 || paddingVertical > 0) {
                    int rotation = display.getRotation();
                    // Rotation 0 forces portrait even when the width is larger than the height.
                    boolean portrait = sTmpValues.displaySize.y >= sTmpValues.displaySize.x
                            || rotation == Surface.ROTATION_0;
                    // if it was portrait, then the padding is always on the bottom,
                    // but if it was landscape, then the padding is on the right, unless
                    // the screen has been rotated 270º, in that case the padding is on the left
                    int paddingLocation =
                            portrait ? 2 :
                                    CompatUtils.hasNougatMR1OrHigher()
                                            && rotation == Surface.ROTATION_270
                                                    ? 0 : 1; // 0 = left, 1 = right
                    // paddingLocation is 0 for left, 1 for right and 2 for bottom.
                    if (paddingLocation == 0) {
                        // The result is not clamped and can go negative if the gap is larger than
                        // the inset.
                        sTmpValues.leftInset -= paddingHorizontal;
                    } else if (paddingLocation == 1) {
                        sTmpValues.rightInset -= paddingHorizontal;
                    } else {
                        sTmpValues.bottomInset -= paddingVertical;
                    }
                }
            } else if (CompatUtils.hasOreoOrHigher()) {
                // From Oreo, each inset loses the part already covered by the gap between the
                // desktop edge and the display edge, and is clamped at 0. For example, desktopTop
                // 0 with height 1776 on a 1920 display gives a bottom gap of 144, so a bottom
                // inset of 168 becomes 24.
                sTmpValues.topInset =
                        Math.max(0, sTmpValues.topInset - desktopTop);
                sTmpValues.bottomInset =
                        Math.max(0, sTmpValues.bottomInset - (sTmpValues.displaySize.y
                                - (desktopTop + desktopHeight)));
                sTmpValues.leftInset =
                        Math.max(0, sTmpValues.leftInset - desktopLeft);
                sTmpValues.rightInset =
                        Math.max(0, sTmpValues.rightInset - (sTmpValues.displaySize.x
                                - (desktopLeft + desktopWidth)));
            }
        } else {
            // Before Marshmallow the top inset comes from the cached value. It stays 0 until
            // updateCompatStatusBarHeight() has run.
            sTmpValues.topInset = sCompatStatusBarHeight;
            sTmpValues.bottomInset = windowInsets.getSystemWindowInsetBottom();
            sTmpValues.leftInset = windowInsets.getSystemWindowInsetLeft();
            sTmpValues.rightInset = windowInsets.getSystemWindowInsetRight();
        }
        // For example, display width 1920, desktop width 1776 and left inset 0 give an xOffset of
        // 72.
        sTmpValues.xOffset = (sTmpValues.displaySize.x - desktopWidth) / 2 + sTmpValues.leftInset;
        // For example, display height 1920, desktop height 1776 and desktopTop 0 give a yOffset of
        // 72.
        sTmpValues.yOffset = (sTmpValues.displaySize.y - desktopHeight) / 2 - desktopTop;

        // A false result means nothing changed and the current values stay as they were.
        boolean changed = !sTmpValues.equals(sValues);
        if (changed) {
            DisplayValues tmp = sValues;
            sValues = sTmpValues;
            sTmpValues = tmp;
        }

        return changed;
    }

    /**
     * This only has effect before Marshmallow. If the platform has no status_bar_height dimension
     * (identifier 0), the app's own default offset is used.
     */
    public static void updateCompatStatusBarHeight(Context context) {
        if (!CompatUtils.hasMarshmallowOrHigher()) {
            Resources res = context.getResources();
            int statusBarHeightResId = res.getIdentifier("status_bar_height", "dimen", "android");
            sCompatStatusBarHeight = res.getDimensionPixelSize(statusBarHeightResId == 0
                    ? R.dimen.home_default_status_bar_offset : statusBarHeightResId);
        }
    }

    /**
     * equals() compares every field, displaySize included, so update() detects a change in any
     * single value.
     */
    private static final class DisplayValues {

        public Point displaySize = new Point();
        public int topInset;
        public int bottomInset;
        public int leftInset;
        public int rightInset;
        public int xOffset;
        public int yOffset;

        @Override
        public final boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            DisplayValues that = (DisplayValues) o;

            if (topInset != that.topInset) {
                return false;
            }
            if (bottomInset != that.bottomInset) {
                return false;
            }
            if (leftInset != that.leftInset) {
                return false;
            }
            if (rightInset != that.rightInset) {
                return false;
            }
            if (xOffset != that.xOffset) {
                return false;
            }
            if (yOffset != that.yOffset) {
                return false;
            }
            return displaySize.equals(that.displaySize);
        }

        @Override
        public final int hashCode() {
            int result = displaySize.hashCode();
            result = 31 * result + topInset;
            result = 31 * result + bottomInset;
            result = 31 * result + leftInset;
            result = 31 * result + rightInset;
            result = 31 * result + xOffset;
            result = 31 * result + yOffset;
            return result;
        }

        @Override
        public final String toString() {
            return "DisplayValues{"
                    + "displaySize=" + displaySize
                    + ", topInset=" + topInset
                    + ", bottomInset=" + bottomInset
                    + ", leftInset=" + leftInset
                    + ", rightInset=" + rightInset
                    + ", xOffset=" + xOffset
                    + ", yOffset=" + yOffset + "}";
        }
    }
}
