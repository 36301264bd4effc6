package com.velnenor.home.iconpacks;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.util.Log;

import com.velnenor.home.R;
import com.velnenor.home.bitmap.IconGenerator;
import com.velnenor.home.bitmap.IconUtilities;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.resources.ResourceUtils;
import com.velnenor.home.runtimeskinning.ThemeUtils;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

/**
 * Represents an icon pack, this class contains all icons from an icon pack and that pack's
 * {@link IconGenerator}.
 */
public final class IconPack {

    /** Package name */
    public final String mPackageName;
    /** A map containing icons included in the icon pack */
    public final Map<ComponentName, String> mIconMap;
    /** List of icon upons that can be used when generating icons from an icon pack */
    public final ArrayList<String> mIconUpons;
    /** List of icon backs that can be used when generating icons from an icon pack */
    public final ArrayList<String> mIconBacks;
    /** List of icon masks that can be used when generating icons from an icon pack */
    public final ArrayList<String> mIconMasks;
    /**
     * "Magic number" used to scale icons to be the right size when resizing icons from an icon pack
     */
    public final float mIconScale;
    /** Folder back resource name, used together generate a new folder icon */
    public final String mFolderBack;
    /** Folder mask resource name, used together generate a new folder icon */
    public final String mFolderMask;
    /** Folder upon resource name, used together generate a new folder icon */
    public final String mFolderUpon;
    /**
     * "Magic number" used to scale folder icons to be the right size when resizing icons from an
     * icon pack
     */
    public final float mFolderScale;
    /** Folder layout */
    public final int mFolderLayout;
    /** true if the theme supports custom item icons */
    final boolean mSupportsCustomIcons;
    /**
     * Bitmaps loaded from the icon pack, used when randomly mixing different icons.
     */
    private final List<Bitmap> mIconBackBitmaps;
    private final List<Bitmap> mIconMaskBitmaps;
    private final List<Bitmap> mIconUponBitmaps;
    /** Folder back bitmap, used together generate a new folder icon */
    public final Bitmap mFolderBackBitmap;
    /** Folder mask, used together generate a new folder icon */
    public final Bitmap mFolderMaskBitmap;
    /** Folder upon bitmap, used together generate a new folder icon */
    public final Bitmap mFolderUponBitmap;
    /**
     * true if the theme supports custom folder icons, that is if at least one of the folder
     * bitmaps back, mask and upon could be loaded
     */
    public final boolean mSupportsCustomFolderIcon;
    /** Icon generator that can use resources from the icon pack when generating icons. */
    public final IconGenerator mIconGenerator;
    /**
     * Application context
     */
    public final Context mContext;
    private final Random mRandom;
    /** The icon size that all icons should have */
    public final int mIconSize;
    /** Resources from the icon pack, this is to extract icons when generating icons */
    public final Resources mResources;

    /**
     * Constructor.
     * @param resources Resources object
     * @param packageName Package name
     * @param iconMap Icon map
     * @param iconBackList List of icon back resources
     * @param iconMaskList List of icon mask resources
     * @param iconUponList List of icon upon resources
     * @param iconScale Icon scale. "Magic" number to adjust size
     * @param folderBack Folder back
     * @param folderMask Folder mask
     * @param folderUpon Folder upon
     * @param folderScale Folder scale. "Magic" number to adjust size
     * @param folderLayout Folder layout algorithm
     */
    public IconPack(Context context, Resources resources, String packageName,
            Map<ComponentName, String> iconMap, ArrayList<String> iconBackList,
            ArrayList<String> iconMaskList, ArrayList<String> iconUponList, float iconScale,
            int iconSize, String folderBack, String folderMask, String folderUpon,
            float folderScale, int folderLayout) {
        // The application context is stored so the pack does not keep a shorter-lived context
        // alive.
        mContext = context.getApplicationContext();
        mResources = resources;
        mPackageName = packageName;
        mIconMap = iconMap;
        mIconBacks = iconBackList;
        mIconMasks = iconMaskList;
        mIconUpons = iconUponList;
        mIconScale = iconScale;
        mFolderBack = folderBack;
        mFolderMask = folderMask;
        mFolderUpon = folderUpon;
        mFolderScale = folderScale;
        mRandom = new Random();

        mIconSize = iconSize;
        // Converts the target icon size to the density used when loading every pack bitmap below.
        int appIconDpi = IconUtilities.getAppIconDpi(iconSize);
        // These loads call instance methods that read mPackageName and mResources, so those fields
        // must be assigned before this point.
        mIconBackBitmaps = loadIconsFromResources(iconBackList, appIconDpi);
        mIconMaskBitmaps = loadIconsFromResources(iconMaskList, appIconDpi);
        mIconUponBitmaps = loadIconsFromResources(iconUponList, appIconDpi);
        // Based on the bitmaps that actually loaded, not on the names. A pack whose layer names
        // all fail to resolve reports no custom icon support.
        mSupportsCustomIcons =
                !mIconBackBitmaps.isEmpty()
                || !mIconMaskBitmaps.isEmpty()
                || !mIconUponBitmaps.isEmpty();
        mFolderBackBitmap = loadIconFromResources(folderBack, appIconDpi);
        mFolderMaskBitmap = loadIconFromResources(folderMask, appIconDpi);
        mFolderUponBitmap = loadIconFromResources(folderUpon, appIconDpi);
        mSupportsCustomFolderIcon =
                mFolderBackBitmap != null
                || mFolderMaskBitmap != null
                || mFolderUponBitmap != null;
        mFolderLayout = folderLayout;
        mIconGenerator = new IconGenerator();
    }

    /**
     * Load icon pack.
     * @param context A context
     * @param packageName Icon pack package name
     * @return Icon pack or null if it could not be loaded
     */
    public static IconPack load(Context context, String packageName, int size) {
        XmlResourceParser parser = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            // In safe mode no icon pack is loaded.
            if (packageManager.isSafeMode()) {
                return null;
            }

            String currentThemePackageName = ThemeUtils.getCurrentThemePackageName(context);
            String iconPackXmlResourceName = null;
            // The theme's own icon pack XML name is used only when the requested package is the
            // current theme. Failing to read it aborts loading instead of falling back.
            if (currentThemePackageName != null
                && currentThemePackageName.equals(packageName)) {
                try {
                    iconPackXmlResourceName =
                            ResourceUtils.getString(context, R.string.theme_icon_pack);
                } catch (Exception e) {
                    return null;
                }
            }
            // A null or empty name falls back to the conventional "appfilter" XML resource.
            if (TextUtils.isEmpty(iconPackXmlResourceName)) {
                iconPackXmlResourceName = "appfilter";
            }
            Resources resources = packageManager.getResourcesForApplication(packageName);
            int appfilterId =
                    resources.getIdentifier(iconPackXmlResourceName, "xml", packageName);
            // A package without the expected XML resource is not an icon pack.
            if (appfilterId == 0) {
                return null;
            }
            parser = resources.getXml(appfilterId);
            if (parser != null) {
                Map<ComponentName, String> icons = new HashMap<ComponentName, String>();
                ArrayList<String> iconBackList = new ArrayList<String>();
                ArrayList<String> iconMaskList = new ArrayList<String>();
                ArrayList<String> iconUponList = new ArrayList<String>();
                String folderBack = null;
                String folderMask = null;
                String folderUpon = null;
                float iconScale = 1.0f;
                float folderScale = 1.0f;
                // 1 for the "stack" layout, 0 for "grid" and anything else
                int folderLayout = 0;
                int eventType;
                // Unknown tags fall through the switch and are ignored.
                while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        String tag = parser.getName();
                        switch (tag) {
                            case "item":
                                // A broken item is skipped, the rest of the pack is still loaded
                                try {
                                    String component =
                                            parser.getAttributeValue(null, "component");
                                    String drawable = parser.getAttributeValue(null, "drawable");
                                    // Takes the text between the first '{' and the last '}' and
                                    // splits it on '/'. For example
                                    // "ComponentInfo{com.example/com.example.Main}" gives two
                                    // parts. A missing attribute or missing braces throws, and the
                                    // catch below handles it.
                                    String[] components = Pattern.compile("/").split(
                                            component.substring(component.indexOf('{') + 1,
                                                    component.lastIndexOf('}')));

                                    // Anything other than exactly a package and a class is logged
                                    // and skipped. Trailing empty parts are dropped by split, so
                                    // "{pkg/}" has length 1.
                                    if (components.length == 2) {
                                        ComponentName cmp = new ComponentName(components[0],
                                                components[1]);
                                        // A duplicate component keeps its first drawable unless
                                        // that drawable does not resolve in the pack, in which
                                        // case the later entry replaces it. A later valid entry
                                        // never overrides an earlier valid one.
                                        if (!icons.containsKey(cmp)) {
                                            icons.put(cmp, packageName + ":drawable/" + drawable);
                                        } else {
                                            if (resources.getIdentifier(icons.get(cmp), null, null)
                                                    == 0) {
                                                icons.put(cmp,
                                                        packageName + ":drawable/" + drawable);
                                            }
                                        }
                                    } else {
                                        Log.w("IconPack", "Problem Loading item: " + component);
                                    }
                                } catch (Exception e) {
                                    // The component is read again here because the local variable
                                    // is out of scope in the catch.
                                    Log.w("IconPack", "Problem Loading item: "
                                            + parser.getAttributeValue(null, "component"));
                                }
                                break;
                            case "iconback":
                                addAttributes(parser, iconBackList);
                                break;
                            case "iconmask":
                                addAttributes(parser, iconMaskList);
                                break;
                            case "iconupon":
                                addAttributes(parser, iconUponList);
                                break;
                            case "scale":
                                // parseFloatAttribute gives 1 for a missing or unparseable value.
                                // Zero, negative and NaN fail this test and keep the current
                                // scale.
                                float scale = parseFloatAttribute(parser, "factor");
                                if (scale > 0) {
                                    iconScale = scale;
                                }
                                break;
                            case "folder":
                                // Each folder tag overwrites all three names, so the last tag
                                // wins. An attribute absent from that tag resets its name to null.
                                folderBack = parser.getAttributeValue(null, "back");
                                folderMask = parser.getAttributeValue(null, "mask");
                                folderUpon = parser.getAttributeValue(null, "upon");
                                float fScale = parseFloatAttribute(parser, "scale");
                                if (fScale > 0) {
                                    folderScale = fScale;
                                }
                                String layout = parser.getAttributeValue(null, "layout");
                                // Without a layout attribute, the value from an earlier folder tag
                                // or the grid default stays.
                                if (layout != null) {
                                    switch (layout) {
                                        case "stack":
                                            folderLayout = 1;
                                            break;
                                        case "grid":
                                        default:
                                            folderLayout = 0;
                                            break;
                                    }
                                }
                                break;
                        }
                    }
                }
                // A pack is returned only if it supplies at least one item, icon layer or folder
                // resource. A file holding only a scale tag yields null.
                if (!icons.isEmpty() || !iconBackList.isEmpty() || !iconMaskList.isEmpty() ||
                        !iconUponList.isEmpty() || folderBack != null || folderMask != null ||
                        folderUpon != null) {
                    return new IconPack(context, resources, packageName, icons, iconBackList,
                            iconMaskList, iconUponList, iconScale, size,
                            folderBack, folderMask, folderUpon, folderScale, folderLayout);
                }
            }
        } catch (Exception e) {
            // Any failure, including an uninstalled package, is logged and ends in a null result.
            Log.e("IconPack", "Error loading icon pack: " + packageName + e);
        } finally {
            // Runs on every path, including the early returns above, so the parser is always
            // released.
            if (parser != null) {
                parser.close();
            }
        }

        return null;
    }

    /**
     * Read an xml tag similar to <item icon="myicon_back" />
     *
     * @param parser xml parser
     * @param list list to add attribute value to.
     */
    private static void addAttributes(XmlResourceParser parser, ArrayList<String> list) {
        // Every non-empty attribute value is added regardless of the attribute's name, so one tag
        // can contribute several resources.
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String value = parser.getAttributeValue(i);
            if (value != null && !value.isEmpty()) {
                list.add(value);
            }
        }
    }

    /**
     * Parse float attribute.
     *
     * @param parser The xml parser
     * @param attribute Attribute to get
     * @return The float value, or 1f if value is not set e.g. "" or anything else
     * that cannot be converted to float in some other way
     */
    private static float parseFloatAttribute(XmlResourceParser parser, String attribute) {
        String valueStr = parser.getAttributeValue(null, attribute);
        if (valueStr == null) {
            // Missing or unparseable values give 1, the neutral scale.
            return 1f;
        }
        try {
            return Float.valueOf(valueStr);
        } catch (NumberFormatException e) {
            return 1f;
        }
    }

    /**
     * Load an icon from an icon pack.
     *
     * @param resourceName Name of the resource where the icon is defined
     * @return Bitmap or null if the icon does not exist in the icon pack
     */
    private Bitmap loadIconFromResources(String resourceName, int size) {
        Bitmap icon = null;
        if (resourceName != null) {
            Drawable drawable = loadDrawable(mPackageName + ":drawable/" + resourceName, size);
            // Only BitmapDrawable results are used. Any other drawable type counts as missing and
            // gives null.
            if (drawable instanceof BitmapDrawable) {
                icon = ((BitmapDrawable) drawable).getBitmap();
            }
        }
        return icon;
    }

    /**
     * Load all icons from an icon pack.
     *
     * @param iconResourceNameList List of names of resources where all icons are defined
     * @return List of bitmaps
     */
    private ArrayList<Bitmap> loadIconsFromResources(ArrayList<String> iconResourceNameList,
            int size) {
        ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
        // Names that do not resolve or are not bitmaps are dropped, so bitmap positions can shift
        // relative to the name list. Random mixing indexes these bitmap lists, not the names.
        for (int i = 0; i < iconResourceNameList.size(); i++) {
            Bitmap icon = loadIconFromResources(iconResourceNameList.get(i), size);
            if (icon != null) {
                bitmaps.add(icon);
            }
        }
        return bitmaps;
    }

    /**
     * Load a drawable from an icon pack resource path.
     *
     * @param resourceName reference that points to a drawable that exists in the resources
     * @return Drawable or null if the resource does not exist or could not be loaded
     */
    public final Drawable loadDrawable(String resourceName, int size) {
        try {
            // resourceName is a fully qualified "package:drawable/name" reference, which is why
            // type and package are passed as null. An unknown name yields 0.
            int id = mResources.getIdentifier(resourceName, null, null);
            if (id == 0) {
                return null;
            }

            // The size argument is passed as the density for selecting the drawable variant.
            return ResourcesCompat.getDrawableForDensity(mResources, id, size, null);
        } catch (OutOfMemoryError e) {
            Log.e("IconPack", "loadDrawable error", e);
        }
        return null;
    }

    /**
     * Get the icon resource name in the icon pack for a item
     *
     * @param item get icon resource from this item
     * @return Resource name of icon or null if item does not have an icon in the icon pack
     */
    public final String getIconResourceName(Item item) {
        String resource = null;
        if (item instanceof ActivityItem) {
            ComponentName component = new ComponentName(item.getPackageName(),
                    item.getClassName());
            resource = mIconMap.get(component);
        } else if (item instanceof ShortcutItem) {
            ShortcutItem shortcutItem = (ShortcutItem) item;
            // Only launcher shortcuts have a component to look up. Other shortcuts, and items
            // missing a package or class, get null.
            if (shortcutItem.isLauncherShortcut()) {
                String packageName = shortcutItem.mPackageName;
                String className = shortcutItem.getClassName();
                if (packageName != null && className != null) {
                    ComponentName componentName = new ComponentName(packageName, className);
                    resource = mIconMap.get(componentName);
                }
            }
        }
        return resource;
    }

    /**
     * Generate an icon for an item using resources from this icon pack.
     *
     * @param source Icon to mix with icon pack resource icons
     * @return Icon
     */
    public final Bitmap generateIcon(Bitmap source, int customSize, int iconScaleEffectAlpha) {
        // One random index is shared by back, mask and upon, so layers at the same position are
        // combined. A shorter list falls back to its first bitmap: with 3 backs and 1 mask, index
        // 2 gives back[2] and mask[0].
        int iconMixType = getRandomIconIndex();
        Bitmap icon = getAvailableIcon(mIconBackBitmaps, iconMixType);
        Bitmap mask = getAvailableIcon(mIconMaskBitmaps, iconMixType);
        Bitmap upon = getAvailableIcon(mIconUponBitmaps, iconMixType);
        return mIconGenerator.generateIcon(source, icon, mask, upon, customSize, mIconScale,
                iconScaleEffectAlpha);
    }

    /**
     * Generate an icon for an item using resources from this icon pack.
     *
     * @param source See if an icon can be extracted of this
     * @param customSize Size of icon
     * @return Icon
     */
    public final Bitmap generateIcon(Drawable source, int customSize) {
        int iconMixType = getRandomIconIndex();
        Bitmap back = getAvailableIcon(mIconBackBitmaps, iconMixType);
        Bitmap mask = getAvailableIcon(mIconMaskBitmaps, iconMixType);
        Bitmap upon = getAvailableIcon(mIconUponBitmaps, iconMixType);
        int eleAlpha = 1;
        float scale = mIconScale;

        // With no layer available the source is only rendered at the requested size, without icon
        // pack treatment.
        if (back == null && mask == null && upon == null) {
            return IconUtilities.createIconBitmap(mContext, customSize, customSize, source,
                    eleAlpha, true);
        } else {
            Bitmap sourceBitmap =
                    IconUtilities.getBitmapFromDrawable(source, customSize, customSize);
            return mIconGenerator.generateIcon(sourceBitmap, back, mask, upon,
                    customSize, scale, eleAlpha);
        }
    }

    /**
     * Select a bitmap from a list by index, falling back to the first bitmap if the index is
     * out of range.
     *
     * @param bitmaps bitmap list to choose from
     * @param index index to select which bitmap
     * @return bitmap that can be used when generating a icon
     */
    private static Bitmap getAvailableIcon(List<Bitmap> bitmaps, int index) {
        if (bitmaps != null && !bitmaps.isEmpty()) {
            if (index < bitmaps.size()) {
                return bitmaps.get(index);
            } else {
                return bitmaps.get(0);
            }
        }

        return null;
    }

    /**
     * The bitmap list is a list of bitmaps from each of the 3 arrays back, upon, mask in an icon
     * pack. This maps a random int to an index in a bitmap list.
     *
     * @return int to be used when generating icons. An int between 0 and the largest size of the
     *         three bitmap lists (back, mask and upon)
     */
    private int getRandomIconIndex() {
        int backSize = mIconBackBitmaps.size();
        int maskSize = mIconMaskBitmaps.size();
        int uponSize = mIconUponBitmaps.size();
        int size = Math.max(backSize, Math.max(maskSize, uponSize));
        // Random.nextInt throws for a bound of 0, so no layers at all maps to index 0.
        // getAvailableIcon then returns null for every empty list.
        return size == 0 ? 0 : mRandom.nextInt(size);
    }

    /**
     * Check if the active theme has a reference to an icon pack within the theme.
     *
     * @param context a {@link Context}
     * @param themePackage the package of the theme to check
     * @return true if the theme has an icon pack reference, false otherwise
     */
    public static boolean themeHasIconPack(Context context, String themePackage) {
        // A non-zero id means the package resolves and contains the icon pack XML resource.
        return getThemeIconPackResId(context, themePackage) != 0;
    }

    /**
     * @param context a {@link Context}
     * @param iconPack the package of the theme to check
     * @return the resource id to use when parsing the theme for an icon pack, zero if for example
     *         the theme does not exist.
     */
    private static int getThemeIconPackResId(Context context, String iconPack) {
        try {
            PackageManager packageManager = context.getPackageManager();
            // Unlike load, the theme's XML name is read whatever package is passed. Only
            // NameNotFoundException is caught here; any other exception reaches the caller.
            String iconPackXmlResourceName =
                    ResourceUtils.getString(context, R.string.theme_icon_pack);
            if (TextUtils.isEmpty(iconPackXmlResourceName)) {
                iconPackXmlResourceName = "appfilter";
            }
            Resources resources = packageManager.getResourcesForApplication(iconPack);
            int appfilterId = resources.getIdentifier(iconPackXmlResourceName, "xml", iconPack);
            return appfilterId;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
