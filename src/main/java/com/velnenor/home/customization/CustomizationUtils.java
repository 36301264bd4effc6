package com.velnenor.home.customization;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.velnenor.home.bitmap.IconUtilities;
import com.velnenor.home.data.InternalFunctionItem;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.statistics.TrackingUtil;

import java.net.URISyntaxException;

/**
 * CustomizationUtils
 * basic functions to support customizations
 *
 */
public final class CustomizationUtils {

    private static final String TAG = "CustomizationUtils";

    /**
     * Get the default folder name for the specific icon string
     *
     * @param keys List of keys
     * @param values List of default values
     * @param iconString The icon string to look up
     * @return The default folder name
     */
    public static String getFolderName(String[] keys, String[] values, String iconString) {

        // keys and values are parallel arrays. If iconString is null or no key matches
        // (case-insensitive), values[0] is returned, so values must not be empty.
        int i;
        int lastValuesElement;
        String folderName = null;

        if (iconString != null) {

            lastValuesElement = 0;

            // Find the key matching the icon string, the first value is used if none matches
            for (i = 0; i < keys.length; i++) {
                // Example: keys {"a","b"} and values {"X","Y"}. "B" gives "Y", and "c" gives "X".
                if (keys[i].equalsIgnoreCase(iconString)) {
                    lastValuesElement = i;
                    break;
                }
            }
            folderName = values[lastValuesElement];
        } else {
            folderName = values[0];
        }

        return folderName;
    }

    /**
     * Create and set basic data for a ShortcutItem, and if specified another icon than default,
     * set this icon
     *
     * @param pageViewName, PageViewName that specifies on which desktop shortcut will be placed
     * @param intent, Intent in string-format
     * @param packageName, name of the package
     * @param title, title in cust.xml
     * @param iconName, name of the icon bitmap
     * @return the created item
     */
    public static ShortcutItem createShortcutItem(String pageViewName, String intent,
            String packageName, String title, String iconName) {
        ShortcutItem shortcutItem = null;
        try {
            // A package given in the intent URI takes precedence over the packageName argument.
            Intent aIntent = Intent.parseUri(intent, 0);
            String aPackageName = aIntent.getPackage();
            if (aPackageName == null) {
                aPackageName = packageName;
            }

            shortcutItem = new ShortcutItem(aPackageName, pageViewName, aIntent);

            // With an icon name the bitmap is read from the customization content directory, and
            // title and package are not passed. If decoding fails, the bitmap stays null.
            if (iconName != null) {
                Bitmap bitmap = null;

                if (iconName != null) {
                    Bitmap sourceBitmap = BitmapFactory.decodeFile(
                            "/etc/customization/content/com/sonyericsson/home/" + iconName);
                    if (sourceBitmap != null) {
                        bitmap = IconUtilities.createPaddedBitmap(sourceBitmap, 1);
                    }

                }

                shortcutItem.setShortcutData(bitmap, null, null);
            } else {
                // Without an icon name, the given packageName and title are passed instead of a
                // bitmap.
                shortcutItem.setShortcutData(null, packageName, title);
            }

        } catch (URISyntaxException e) {
            // An unparseable intent yields null, so callers must handle a null item.
            e.printStackTrace();
            TrackingUtil.trackNonFatalException(Thread.currentThread(), e);
            return null;
        }
        return shortcutItem;
    }

    /**
     * Create and set basic data for a InternalFunctionItem
     *
     * @param pageViewName PageView name of the item.
     * @param column Column index.
     * @param row Row index.
     * @param colSpan Column span.
     * @param rowSpan Row span.
     * @param className The class name identification.
     * @param context The application context.
     * @return The created InternalFunctionItem.
     */
    public static InternalFunctionItem createInternalFunctionItem(String pageViewName, int column,
            int row, int colSpan, int rowSpan, String className, Context context) {
        InternalFunctionItem item = null;
        try {
            // Returns null if the constructor rejects className with IllegalArgumentException.
            item = new InternalFunctionItem(className, context);
            item.setLocation(new ItemLocation(column, row, colSpan, rowSpan, 1, 1));
            item.setPageViewName(pageViewName);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, e);
        }
        return item;
    }

    /**
     * Get the packageName with missing machine specified prefixes. The format
     * for these is ".packageName" or "packageName"
     *
     * @param packageName The package.
     * @param machine The machine that will have it's name used to prepend the packageName.
     * @return The parsed package name.
     */
    public static String getQualifiedName(String packageName, String machine) {
        String resultString = packageName;
        // Only names starting with '.' get the prefix: machine "a.b" and ".C" give "a.b.C". A
        // non-null packageName must be non-empty because charAt(0) is read.
        if (machine != null && packageName != null
                && packageName.charAt(0) == '.') {
            resultString = machine + packageName;
        }
        return resultString;
    }
}
