/*
 * Finds the config apk that answers the late-customization action, opens its late customization
 * XML resource and collects the package names and an optional folder name listed under
 * operator-activities groups. getLateCustomization drives the whole pass: it resolves the package,
 * looks up the XML by resource name and hands the parser and a private listener to
 * parseCustomizationXml. It then closes the parser and builds a LateCustomization from the fields
 * the listener filled in. A missing config apk or any failure while reading the resource yields
 * null instead of a result.
 */
package com.velnenor.home.customization;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Handles the logic around late customization XML parsing.
 */
public final class LateCustomizationParser extends CustomizationParserBase {

    private static final String TAG = "LateCustomizationParser";

    /**
     * Taken from the constructor's context; used both to find the config apk and to load that
     * apk's resources.
     */
    private final PackageManager mPackageManager;

    public LateCustomizationParser(Context context) {
        super(context);
        mPackageManager = context.getPackageManager();
    }

    /**
     * Get all the LateCustomization as defined in the customization XML files.
     *
     * @param installedClasses only packages in this set will be picked up, or all if null
     * @return the parsed data, or null if there is no config apk or parsing failed.
     */
    public LateCustomization getLateCustomization(Set<String> installedClasses) {
        // Set by either catch block and checked only after the finally block, so the parser is
        // closed before null is returned.
        boolean hasParsingFailed = false;
        // Created before the lookup so that its collected state can still be read after parsing
        // ends.
        ParseListener listener = new ParseListener(installedClasses);
        String packageName = ConfigUtil.getConfigApkPackageName(
                "com.velnenor.updatecenter.config.action.LATE_CMZ", mPackageManager);
        if (packageName == null) {
            Log.d(TAG, "No LateCustomization apk.");
            return null;
        }
        // Stays true only when the config apk has no late customization XML
        boolean noLateCustomizationXml = true;

        XmlResourceParser parserCarParser = null;
        try {
            Resources resources = mPackageManager
                    .getResourcesForApplication(packageName);
            int id = resources.getIdentifier(
                    "custom_operator_apps_late_customization", "xml", packageName);
            // getIdentifier returns 0 when no XML resource of that name exists; the flag then
            // stays true and a LateCustomization with an empty folder name and empty package set
            // is returned, not null.
            if (id != 0) {
                noLateCustomizationXml = false;
                parserCarParser = resources.getXml(id);
                if (parserCarParser != null) {
                    parseCustomizationXml(parserCarParser, listener);
                } else {
                    // A null parser is routed into the same failure path as malformed XML, so the
                    // caller receives null.
                    throw new XmlPullParserException(
                            "Error: Could not get XML resource parser", null, null);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "not finding resources for:" + packageName, e);
            hasParsingFailed = true;
        } catch (XmlPullParserException e) {
            Log.e(TAG, "alate customization XML parsing failed error", e);
            hasParsingFailed = true;
        } finally {
            // Closing in finally releases the parser after success and after either failure.
            if (parserCarParser != null) {
                parserCarParser.close();
            }
        }

        if (hasParsingFailed) {
            return null;
        }
        return new LateCustomization(listener.mFolderName, listener.mPackageNames,
                noLateCustomizationXml);
    }


    /**
     * Fills in fields while parseCustomizationXml walks the XML; getLateCustomization reads them
     * directly once parsing is done.
     */
    private static final class ParseListener implements CustomizationParser.ParseListener {

        /**
         * A set, so a package listed twice is kept only once.
         */
        final HashSet<String> mPackageNames = new HashSet<String>();
        private final Set<String> mAllowedPackages;
        /**
         * Stays empty until a folder-name attribute is seen; a later operator-activities group
         * with that attribute overwrites an earlier value.
         */
        String mFolderName = "";

        ParseListener(Set<String> allowedPackages) {
            mAllowedPackages = allowedPackages;
        }

        @Override
        public boolean handleSetting(String key, String value) {
            // Plain settings are not used here and are reported as not handled.
            return false;
        }

        @Override
        public boolean handleSettingsGroup(String key, String locationKey, HashMap<String, String> attrs) {
            // True only if at least one package-name was accepted; a group whose only package is
            // outside the allowed set returns false.
            boolean settingLoaded = false;
            if ("operator-activities".equals(key)) {
                for (Map.Entry<String, String> entry: attrs.entrySet()) {
                    final String value = entry.getValue();
                    if ("package-name".equals(entry.getKey())) {
                        // A null allowed set means every listed package is taken without
                        // filtering.
                        if (mAllowedPackages != null) {
                            if (mAllowedPackages.contains(value)) {
                                mPackageNames.add(value);
                                settingLoaded = true;
                            }
                        } else {
                            mPackageNames.add(value);
                            settingLoaded = true;
                        }
                    }
                }
            }
            return settingLoaded;
        }

        @Override
        public void parseStartGroups(String key, XmlResourceParser parser) {
            // Reads folder-name from the attributes of the element the parser is on at the start
            // of the group; a group without it leaves the previous value.
            if ("operator-activities".equals(key)) {
                String folderName = parser.getAttributeValue(null, "folder-name");
                if (folderName != null) {
                    mFolderName = folderName;
                }
            }
        }
    }

}
