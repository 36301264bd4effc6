/*
 * Builds and holds an in-memory map from package name to a set of attributes that say whether a
 * package is listed as disableable or non-disableable, or holds the INTERNET permission.
 * loadPackageAttributes fills the map from string arrays in the com.android.settings resources and
 * from this app's own resources. It also marks system home apps, and can optionally tag every
 * package holding INTERNET. The rest of the code then queries the map through hasAttribute or
 * edits it with the add and remove methods. Every method that touches the map is synchronized on
 * this instance.
 */
package com.velnenor.home.model;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;

import com.velnenor.home.R;
import com.velnenor.home.util.CompatUtils;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads package information and acts as a mapping between a package name/application and its attributes.
 */
public final class PackageAttributes {

    /**
     * The Settings resource names depend on the platform version: Android P or higher uses the
     * Disableable/NonDisableable array names, while older releases use the whitelist/blacklist
     * names.
     */
    protected static final String RESOURCE_NAME_SETTINGS_MANUFACTURER_DISABLE_WHITELIST =
            CompatUtils.hasAndroidPOrHigher() ? "config_manufacturerDisableablePackages"
                    : "config_manufacturerDisableAppWhitelist";
    protected static final String RESOURCE_NAME_SETTINGS_OPERATOR_DISABLE_WHITELIST =
            CompatUtils.hasAndroidPOrHigher() ? "config_operatorDisableablePackages"
                    : "config_operatorDisableAppWhitelist";
    protected static final String RESOURCE_NAME_SETTINGS_MANUFACTURER_DISABLE_BLACKLIST =
            CompatUtils.hasAndroidPOrHigher() ? "config_manufacturerNonDisableablePackages"
                    : "config_manufacturerDisableAppBlacklist";
    protected static final String RESOURCE_NAME_SETTINGS_OPERATOR_DISABLE_BLACKLIST =
            CompatUtils.hasAndroidPOrHigher() ? "config_operatorNonDisableablePackages"
                    : "config_operatorDisableAppBlacklist";

    private final Context mContext;
    private final PackageManager mPackageManager;
    /**
     * Keys map only to non-empty sets, because a set is created holding its first attribute and
     * removeAttributeFromPackage drops a key once its set empties.
     */
    private Map<String, EnumSet<PackageAttribute>> mPackageAttributes;

    public PackageAttributes(Context context, PackageManager packageManager) {
        mContext = context;
        mPackageManager = packageManager;
        mPackageAttributes = new HashMap<String, EnumSet<PackageAttribute>>();
    }

    protected enum PackageAttribute {
        DISABLE_WHITE_LISTED,
        DISABLE_BLACK_LISTED,
        INTERNET_PERMISSION
    }

    /**
     * A null array, which is what getStringArrayFromSettings returns when lookup fails, adds
     * nothing. Duplicate names are harmless because EnumSet.add ignores an attribute already
     * present.
     */
    private synchronized void addAttributeToPackages(final String[] packages,
            final PackageAttribute attribute) {
        if (packages == null) {
            return;
        }
        for (String p : packages) {
            addAttributeToPackage(p, attribute);
        }
    }

    private static String[] getStringArrayFromSettings(Resources settingsResources,
            String resourceName) {
        try {
            // getIdentifier returns 0 when no array with that name exists, so a missing resource
            // and a NotFoundException both yield null.
            int settingsId = settingsResources.getIdentifier(resourceName, "array",
                    "com.android.settings");
            if (settingsId != 0) {
                return settingsResources.getStringArray(settingsId);
            }
        } catch (Resources.NotFoundException notFound) {
            // ignore
        }
        return null;
    }

    private void loadAllInternetPermissions() {
        String[] permissions = new String[]{android.Manifest.permission.INTERNET};
        // Each returned PackageInfo is tagged INTERNET_PERMISSION; a null list leaves the map
        // unchanged.
        List<PackageInfo> packages = mPackageManager.getPackagesHoldingPermissions(permissions,
                PackageManager.GET_PERMISSIONS);
        if (packages == null) {
            return;
        }
        for (PackageInfo packageInfo : packages) {
            addAttributeToPackage(packageInfo.packageName, PackageAttribute.INTERNET_PERMISSION);
        }
    }

    protected final synchronized void addAttributeToPackage(final String packageName,
            final PackageAttribute attribute) {
        EnumSet<PackageAttribute> attributes = mPackageAttributes.get(packageName);
        // The first attribute for a package creates its set; later ones are added to that same set
        // in place.
        if (attributes == null) {
            mPackageAttributes.put(packageName, EnumSet.of(attribute));
        } else {
            attributes.add(attribute);
        }
    }

    protected final synchronized boolean hasAttribute(final String packageName,
            final PackageAttribute attribute) {
        EnumSet<PackageAttribute> attributes = mPackageAttributes.get(packageName);
        // An unknown package has no set and so reports false for every attribute.
        return attributes != null && attributes.contains(attribute);
    }

    protected final synchronized void loadPackageAttributes(boolean loadInternetPermission) {
        try {
            // If com.android.settings can't be resolved, the whole try block is skipped, including
            // this app's own R.array.disable_blacklist. The home-activity step below still runs.
            Resources r = mPackageManager.getResourcesForApplication("com.android.settings");
            addAttributeToPackages(getStringArrayFromSettings(r,
                    RESOURCE_NAME_SETTINGS_MANUFACTURER_DISABLE_WHITELIST),
                    PackageAttribute.DISABLE_WHITE_LISTED);
            addAttributeToPackages(getStringArrayFromSettings(r,
                    RESOURCE_NAME_SETTINGS_OPERATOR_DISABLE_WHITELIST),
                    PackageAttribute.DISABLE_WHITE_LISTED);
            addAttributeToPackages(getStringArrayFromSettings(r,
                    RESOURCE_NAME_SETTINGS_MANUFACTURER_DISABLE_BLACKLIST),
                    PackageAttribute.DISABLE_BLACK_LISTED);
            addAttributeToPackages(getStringArrayFromSettings(r,
                    RESOURCE_NAME_SETTINGS_OPERATOR_DISABLE_BLACKLIST),
                    PackageAttribute.DISABLE_BLACK_LISTED);
            addAttributeToPackages(
                    mContext.getResources().getStringArray(R.array.disable_blacklist),
                    PackageAttribute.DISABLE_BLACK_LISTED);
        } catch (PackageManager.NameNotFoundException nnfe) {
            // ignore
        }
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> homeActivities = mPackageManager.queryIntentActivities(
                homeIntent, 0);
        for (ResolveInfo resolveInfo : homeActivities) {
            // Only home activities belonging to system apps are marked DISABLE_BLACK_LISTED; home
            // apps without FLAG_SYSTEM get no attribute here.
            if ((resolveInfo.activityInfo.applicationInfo.flags
                    & ApplicationInfo.FLAG_SYSTEM) != 0) {
                addAttributeToPackage(resolveInfo.activityInfo.applicationInfo.packageName,
                        PackageAttribute.DISABLE_BLACK_LISTED);
            }
        }

        // The INTERNET scan runs only when the caller asks for it, after all the list attributes
        // have been added.
        if (loadInternetPermission) {
            loadAllInternetPermissions();
        }
    }

    protected final synchronized void removeAttributeFromPackage(final String packageName,
            final PackageAttribute attribute) {
        EnumSet<PackageAttribute> attributes = mPackageAttributes.get(packageName);
        if (attributes != null) {
            attributes.remove(attribute);
            // Dropping the key once the set is empty keeps the rule that no key maps to an empty
            // set.
            if (attributes.isEmpty()) {
                mPackageAttributes.remove(packageName);
            }
        }
    }
}
