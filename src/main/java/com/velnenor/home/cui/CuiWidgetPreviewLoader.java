/*
 * Turns a picker item into a preview bitmap bounded by the given size through three fallbacks in
 * order. First comes the item's own icon resource from its icon package, then the application icon
 * of the item's package, and last the system default app icon. When the item's user differs from
 * the caller's user, the first two gain a user badge. A resource lookup failure during the first
 * step skips the application icon and goes straight to the default icon, so the result is never
 * null unless the final step itself yields null.
 */
package com.velnenor.home.cui;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.UserHandle;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;

import com.velnenor.home.R;
import com.velnenor.home.bitmap.IconUtilities;
import com.velnenor.home.util.PackageManagerUtils;

final class CuiWidgetPreviewLoader {

    /**
     * Throws Resources.NotFoundException for a missing package instead of returning null, so
     * loadWidgetPreviewBitmap can treat a missing package like a missing resource.
     */
    private static Resources getResourcesForApplication(PackageManager pm, String packageName) {
        Resources resources = null;
        try {
            ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, PackageManagerUtils.COMPAT_MATCH_UNINSTALLED_PACKAGES);
            if (applicationInfo != null) {
                resources = pm.getResourcesForApplication(applicationInfo);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }
        if (resources == null) {
            throw new Resources.NotFoundException("Unable to find package named:" + packageName);
        }
        return resources;
    }

    public static Bitmap loadWidgetPreviewBitmap(Context context, PackageManager pm, int maxWidth, int maxHeight, CuiGridWidgetBaseItem widget, UserHandle myUser) {
        Bitmap bitmap = null;
        // A failure while loading the preview goes straight to the default icon
        boolean useApplicationIcon = true;
        try {
            // An icon id of 0 means the item has no icon of its own, leaving bitmap null for the
            // application-icon step.
            int iconId = widget.getIconResourceId();
            if (iconId != 0) {
                Resources resources = getResourcesForApplication(pm, widget.getIconPackageName());
                bitmap = IconUtilities.decodeLargeDrawableResource(resources, iconId, maxWidth, maxHeight);
                UserHandle widgetUser = widget.mUser;
                if (!myUser.equals(widgetUser)) {
                    if (bitmap != null) {
                        // The badge is 26% of the picker cell height, and the margin is 4%. For
                        // example, a 200 px cell gives a 52 px badge with an 8 px margin, so
                        // previews narrower or shorter than 60 px need padding.
                        int resizedCellHeight = (int)(context.getResources().getDimensionPixelSize(R.dimen.cui_widget_cell_height) * 0.26f);
                        int resizedCellHeightPadding = (int)(context.getResources().getDimensionPixelSize(R.dimen.cui_widget_cell_height) * 0.04f);

                        Rect iconPosition = new Rect();
                        boolean paddingNeededWidth = bitmap.getWidth() < resizedCellHeight + resizedCellHeightPadding;
                        boolean paddingNeededHeight = bitmap.getHeight() < resizedCellHeight + resizedCellHeightPadding;
                        // Keeps the unbadged preview if padding or badging is not possible
                        Bitmap badgedBitmap = bitmap;
                        if (paddingNeededWidth || paddingNeededHeight) {
                            if (paddingNeededWidth) {
                                // Padding is split evenly per side and rounded up. For example, a
                                // 40 px wide preview with a 60 px target gets ceil(0.5 * 20) = 10
                                // px on each side, giving 60 px. If that would exceed maxWidth,
                                // badging is abandoned and the unpadded preview is kept.
                                int paddingNeeded = (int) Math.ceil(0.5d * ((resizedCellHeight + resizedCellHeightPadding) - bitmap.getWidth()));
                                final int width = bitmap.getWidth() + (paddingNeeded * 2);
                                if (width > maxWidth){
                                    badgedBitmap = null;
                                } else {
                                    iconPosition.left = paddingNeeded;
                                    iconPosition.right = paddingNeeded;
                                }
                            }
                            // Height padding is tried only when width padding did not already
                            // abandon badging, using the same per-side rule against maxHeight.
                            if (badgedBitmap != null && paddingNeededHeight) {
                                int paddingNeeded = (int) Math.ceil(0.5d * ((resizedCellHeight + resizedCellHeightPadding) - bitmap.getHeight()));
                                final int height = bitmap.getHeight() + (paddingNeeded * 2);
                                if (height > maxHeight) {
                                    badgedBitmap = null;
                                } else {
                                    iconPosition.top = paddingNeeded;
                                    iconPosition.bottom = paddingNeeded;
                                }
                            }
                            if (badgedBitmap != null) {
                                // The per-side padding amounts go to createPaddedBitmap as a Rect,
                                // copied so the original values remain available for the badge
                                // placement below.
                                badgedBitmap = IconUtilities.createPaddedBitmap(bitmap, new Rect(iconPosition));
                            }
                        }
                        if (badgedBitmap != null) {
                            // Set the actual icon, to place the badge on
                            int left = ((iconPosition.left + resizedCellHeight + resizedCellHeightPadding) <= badgedBitmap.getWidth()) ?
                                        iconPosition.left + resizedCellHeightPadding :
                                        ((resizedCellHeight + resizedCellHeightPadding <= badgedBitmap.getWidth()) ? resizedCellHeightPadding : 0);
                            int top = ((iconPosition.top + resizedCellHeight + resizedCellHeightPadding) <= badgedBitmap.getHeight()) ?
                                       iconPosition.top + resizedCellHeightPadding :
                                       ((resizedCellHeight + resizedCellHeightPadding <= badgedBitmap.getHeight()) ? resizedCellHeightPadding : 0);
                            int width = badgedBitmap.getWidth();
                            int height = badgedBitmap.getHeight();
                            // The badge is drawn only if a square of badge size fits at the chosen
                            // offsets; otherwise the padded bitmap is used without a badge.
                            if (((left + resizedCellHeight)) <= width && ((top + resizedCellHeight)) <= height) {
                                Resources res = context.getResources();
                                if (res.getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_LTR) {
                                    // The offsets are turned into distances from the bottom edge,
                                    // and in left-to-right layouts also from the right edge. For
                                    // example, with width 60, left 8 and badge 52, left becomes 0.
                                    // With height 100, top 8 and badge 52, top becomes 40, giving
                                    // bounds (0, 40, 52, 92).
                                    left = width - resizedCellHeight - left;
                                }
                                top = height - resizedCellHeight - top;
                                Rect hostBadgeBounds = new Rect(left, top,(left + resizedCellHeight), (top + resizedCellHeight));
                                Drawable outputIcon = new BitmapDrawable(res, badgedBitmap);
                                outputIcon = pm.getUserBadgedDrawableForDensity(outputIcon, widgetUser, hostBadgeBounds, 0);
                                // Only a BitmapDrawable result can be unwrapped; any other
                                // drawable type leaves the unbadged padded bitmap in place.
                                if (outputIcon instanceof BitmapDrawable) {
                                    badgedBitmap = ((BitmapDrawable) outputIcon).getBitmap();
                                }
                            }
                            bitmap = badgedBitmap;
                        }
                    }
                }
            }
        } catch (Resources.NotFoundException e) {
            // Marks that the item's own icon resource was unavailable, which makes the
            // application-icon step skip and leads to the default icon.
            useApplicationIcon = false;
        }

        // Also reached when the icon id was 0 or decoding returned null, since bitmap is still
        // null then.
        if (useApplicationIcon && bitmap == null) {
            try {
                ApplicationInfo applicationInfo = pm.getApplicationInfo(widget.mPackageName, PackageManagerUtils.COMPAT_MATCH_UNINSTALLED_PACKAGES);
                Drawable drawable = pm.getApplicationIcon(applicationInfo);
                UserHandle widgetUser = widget.mUser;
                if (!myUser.equals(widgetUser)) {
                    drawable = pm.getUserBadgedIcon(drawable, widgetUser);
                }
                bitmap = IconUtilities.createIconBitmap(context, maxWidth, maxHeight, drawable);
            } catch (Resources.NotFoundException e) {
                bitmap = null;
            } catch (PackageManager.NameNotFoundException e) {
                // let it fall thru to default icon
            }
        }

        if (bitmap == null) {
            Resources resources = context.getResources();
            int density = resources.getDimensionPixelSize(R.dimen.icon_image_size);
            int dpi = IconUtilities.getAppIconDpi(density);
            // The system default app icon is loaded at the density matching the launcher's icon
            // size, so it renders sharply at that size.
            Drawable mShortcutIconDrawable = ResourcesCompat.getDrawableForDensity(Resources.getSystem(), android.R.drawable.sym_def_app_icon, dpi, null);
            bitmap = IconUtilities.createIconBitmap(context, maxWidth, maxHeight, mShortcutIconDrawable, 0, false);
        }
        return bitmap;
    }
}
