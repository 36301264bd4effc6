/*
 * Collects the package names of apps to auto-install from customization XML. Each public getter
 * first asks its config-APK lookup and, only when that returns null, reads a bundled XML resource
 * instead. Both lookups run parseCustomizationXml from the base class with a fresh ParseListener,
 * which gathers the package-name attributes of matching groups into a set that becomes the result.
 */
package com.velnenor.home.customization;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.velnenor.home.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Customization config file parser for auto-install.
 */
public class AutoInstallConfigParser extends CustomizationParserBase {
    private static final String TAG = "AutoInstallConfigParser";
    private final PackageManager mPackageManager;


    public AutoInstallConfigParser(Context context) {
        super(context);
        mPackageManager = context.getPackageManager();
    }

    @SuppressLint("ResourceType")
    public Set<String> getAutoInstallAppsPackageNames() {
        // Null here means the config package gave no usable result, so the bundled default list is
        // read; an empty set that parsed successfully is returned as is and does not trigger the
        // fallback.
        Set<String> packageNames = getAutoInstallAppsPackageNamesFromConfigApk();
        if (packageNames == null) {
            packageNames = getAutoInstallAppsPackageNamesFromInternalXml(R.xml.default_auto_install_packages);
        }
        return packageNames;
    }

    @SuppressLint("ResourceType")
    public Set<String> getGooglePlayAutoInstallAppsPackageNames() {
        Set<String> packageNames = getGooglePlayAutoInstallAppsPackageNamesFromConfigApk();
        if (packageNames == null) {
            packageNames = getAutoInstallAppsPackageNamesFromInternalXml(R.xml.default_google_play_auto_install_packages);
        }
        return packageNames;
    }

    private Set<String> getAutoInstallAppsPackageNamesFromConfigApk() {
        Set<String> packageNames = null;
        ParseListener parseListener = new ParseListener();

        // When this lookup yields null, the method only logs and returns null, so the caller falls
        // back to the bundled list.
        String autoInstallConfigApkPackageName = ConfigUtil.getConfigApkPackageName("com.velnenor.updatecenter.config.action.AUTO_INSTALL", mPackageManager);
        if (autoInstallConfigApkPackageName != null) {
            XmlResourceParser parser = null;
            try {
                Resources resources = mPackageManager.getResourcesForApplication(autoInstallConfigApkPackageName);
                // getIdentifier returns 0 when the package has no such XML resource, leaving
                // packageNames null.
                int configResource = resources.getIdentifier("sony_autoinstalls", "xml", autoInstallConfigApkPackageName);
                if (configResource != 0) {
                    parser = resources.getXml(configResource);
                    if (parser == null) {
                        throw new XmlPullParserException("Error: Could not get XML resource parser", null, null);
                    }
                    boolean success = parseCustomizationXml(parser, parseListener);
                    // A failed parse leaves packageNames null and discards any names the listener
                    // already collected, so a half-read config never replaces the default list.
                    if (success) {
                        packageNames = parseListener.getAutoInstallAppsPackageNames();
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "not finding resources for:" + autoInstallConfigApkPackageName, e);
            } catch (XmlPullParserException e) {
                Log.e(TAG, "auto install XML parsing failed error", e);
            } finally {
                // The parser is opened inside the try, so it is closed here on every exit path,
                // including after either caught exception.
                if (parser != null) {
                    parser.close();
                }
            }
        } else {
            Log.d(TAG, "No auto install config apk.");
        }

        return packageNames;
    }

    private Set<String> getGooglePlayAutoInstallAppsPackageNamesFromConfigApk() {
        return null;
    }

    @SuppressLint("ResourceType")
    private Set<String> getAutoInstallAppsPackageNamesFromInternalXml(int xml) {
        ParseListener parseListener = new ParseListener();

        // Try-with-resources closes the parser. Unlike the config path, the parse result is
        // ignored, and whatever names were collected before a failure are returned: possibly an
        // empty set, never null.
        try (XmlResourceParser parser = mContext.getResources().getXml(xml)) {
            if (parser == null) {
                throw new XmlPullParserException("Error: Could not get XML resource parser", null, null);
            }
            parseCustomizationXml(parser, parseListener);
        } catch (XmlPullParserException e) {
            Log.e(TAG, "auto install XML parsing failed error", e);
        }
        return parseListener.getAutoInstallAppsPackageNames();
    }

    /**
     * Receives parser callbacks and accumulates package names; one instance is used per parse, so
     * results from different sources never mix.
     */
    private static class ParseListener implements CustomizationParser.ParseListener {
        private HashSet<String> mAutoInstallAppsPackageNames = new HashSet<String>();

        @Override
        public boolean handleSetting(String name, String value) {
            return false;
        }

        @Override
        public boolean handleSettingsGroup(String groupName, String locationKey, HashMap<String, String> attributes) {
            // Both group names feed the same set, and the HashSet drops duplicates. Returns true
            // only if a package-name attribute was found; a matching group with only other
            // attributes adds nothing and returns false.
            boolean settingApplied = false;
            if ("sony-autoinstalls".equals(groupName)
                    || "google-play-autoinstalls".equals(groupName)) {
                for (Map.Entry<String, String> attribute : attributes.entrySet()) {
                    if ("package-name".equals(attribute.getKey())) {
                        mAutoInstallAppsPackageNames.add(attribute.getValue());
                        settingApplied = true;
                    }
                }
            }
            return settingApplied;
        }

        @Override
        public void parseStartGroups(String groupName, XmlResourceParser parser) {}

        private HashSet<String> getAutoInstallAppsPackageNames() {
            return mAutoInstallAppsPackageNames;
        }
    }
}
