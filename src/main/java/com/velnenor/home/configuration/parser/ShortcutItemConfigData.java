/*
 * Holds the parsed config for a shortcut, which comes in two forms. One is identified by an id and
 * a package and has no intent. The other, the legacy form, is defined by an intent and an optional
 * icon resource. The constructor splits the icon resource name to find its package, and
 * isItemConfigDataValid accepts data that fits exactly one of the two forms. equals and hashCode
 * cover every shortcut field, including the derived icon package, on top of the base fields.
 */
package com.velnenor.home.configuration.parser;

import android.content.Intent;

import com.velnenor.home.data.ItemLocation;

/**
 * Container class for Config data parsed for shortcut item.
 * @see ItemConfigData
 */
public final class ShortcutItemConfigData extends ItemConfigData {

    /**
     * Partial ID of Shortcut provided by the source providing the Shortcutinfo.
     */
    public final String mId;

    /**
     * The package name of the application providing the Shortcut.
     */
    public final String mPackageName;

    /**
     * The name of the Shortcut.
     */
    public final String mName;

    /**
     * The icon resource name, prefixed by its package name and ':'.
     */
    public final String mIconResourceName;

    /**
     * The package part of the icon resource name.
     */
    public final String mIconResourcePackageName;

    /**
     * The URI of the icon image.
     */
    public final String mIconImageUri;

    public ShortcutItemConfigData(ItemLocation itemLocation, String layerName, Intent intent,
            String name, String iconResourceName, String iconImageUri, String id,
            String packageName) {
        // No user handle is passed, so the base mUserHandle is null for shortcuts.
        super(itemLocation, layerName, null, intent);
        mPackageName = packageName;
        mId = id;
        mName = name;
        mIconResourceName = iconResourceName;
        if (iconResourceName != null) {
            // The package is the text before the first colon. For example, "pkg:icon" gives "pkg",
            // while a name with no colon leaves the package null.
            int splitterPos = iconResourceName.indexOf(':');
            mIconResourcePackageName = splitterPos != -1
                    ? iconResourceName.substring(0, splitterPos) : null;
        } else {
            mIconResourcePackageName = null;
        }

        mIconImageUri = iconImageUri;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        ShortcutItemConfigData that = (ShortcutItemConfigData) o;

        if (mId != null ? !mId.equals(that.mId) : that.mId != null) {
            return false;
        }
        if (mPackageName != null ? !mPackageName.equals(that.mPackageName)
                : that.mPackageName != null) {
            return false;
        }
        if (mName != null ? !mName.equals(that.mName) : that.mName != null) {
            return false;
        }
        if (mIconResourceName != null ? !mIconResourceName.equals(that.mIconResourceName)
                : that.mIconResourceName != null) {
            return false;
        }
        if (mIconResourcePackageName != null ? !mIconResourcePackageName.equals(
                that.mIconResourcePackageName) : that.mIconResourcePackageName != null) {
            return false;
        }
        return mIconImageUri != null ? mIconImageUri.equals(that.mIconImageUri)
                : that.mIconImageUri == null;
    }

    @Override
    public final int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (mId != null ? mId.hashCode() : 0);
        result = 31 * result + (mPackageName != null ? mPackageName.hashCode() : 0);
        result = 31 * result + (mName != null ? mName.hashCode() : 0);
        result = 31 * result + (mIconResourceName != null ? mIconResourceName.hashCode() : 0);
        result = 31 * result + (mIconResourcePackageName != null
                ? mIconResourcePackageName.hashCode() : 0);
        result = 31 * result + (mIconImageUri != null ? mIconImageUri.hashCode() : 0);
        return result;
    }

    @Override
    public final boolean isItemConfigDataValid() {
        boolean validShortcut = isValidShortcut();
        boolean validLegacyShortcut = isValidLegacyShortcut();
        // The two forms need opposite nullness of mId, so they can never both hold, and this
        // exclusive or is true whenever either form matches.
        return validLegacyShortcut ^ validShortcut;
    }

    public final boolean isValidLegacyShortcut() {
        // The legacy form needs no id and a non-null intent. The intent's component is not checked
        // here, unlike in the base validation.
        if (mId == null) {
            boolean validIntent = mIntent != null;
            // An icon name is optional, but if one is given it must contain a colon so that a
            // package was split out. For example, "icon" alone fails.
            boolean validIconName = mIconResourceName == null || mIconResourcePackageName != null;
            return validIntent && validIconName;
        }
        return false;
    }

    public final boolean isValidShortcut() {
        // The id-based form needs a package and must not carry an intent. An id together with an
        // intent matches neither form and is invalid.
        if (mId != null) {
            boolean validPackage = mPackageName != null;
            boolean validIntent = mIntent == null;
            return validPackage && validIntent;
        }
        return false;
    }

    @Override
    public final String toString() {
        return "ShortcutItemConfigData{" + "mId='" + mId + '\'' + ", mPackageName='" + mPackageName
                + '\'' + ", mName='" + mName + '\'' + ", mIconResourceName='" + mIconResourceName
                + '\'' + ", mIconResourcePackageName='" + mIconResourcePackageName + '\''
                + ", mIconImageUri='" + mIconImageUri + '\'' + "} " + super.toString();
    }
}
