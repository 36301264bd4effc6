package com.velnenor.home.customization;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;

import java.util.HashMap;

/**
 * Base class for customizations that are parsed from xml resources.
 */
public abstract class CustomizationBase extends CustomizationParserBase implements Customization {

    public CustomizationBase(Context context) {
        super(context);
    }

    @Override
    public void preCustomization(int customizationsCompleted) {
        // No pre-customization action by default
    }

    @Override
    public boolean applyCustomization() {
        // Both parsers are closed when applying finishes, even on an exception. Java skips close()
        // for a resource that is null, so a subclass may return null from either getter.
        try (XmlResourceParser defaultParser = getDefaultResource()) {
            try (XmlResourceParser customParser = getCustomSettingsResource()) {
                // The defaults are parsed before the custom settings.
                boolean success = applyCustomization(defaultParser);
                // "&=" rather than "&&" means the custom settings are still applied when the
                // defaults fail. The result is false if either pass fails.
                success &= applyCustomization(customParser);
                return success;
            }
        }
    }

    @Override
    public void finalizeCustomization() {
        // No finalize action by default
    }

    /**
     * A null parser counts as success, so a customization without a defaults or custom file still
     * reports success.
     */
    private boolean applyCustomization(XmlResourceParser parser) {
        if (parser == null) {
            // Allow attempt to apply defaults without having defaults specified.
            return true;
        }

        return parseCustomizationXml(parser, new CustomizationParser.ParseListener() {
            @Override
            public void parseStartGroups(String tag, XmlResourceParser xrp) {
            }

            @Override
            public boolean handleSettingsGroup(String key, String locationKey, HashMap<String, String> settings) {
                // Both callbacks forward to the outer overridable hooks, so subclasses override
                // those instead of the listener. The base hooks return false.
                return CustomizationBase.this.handleSettingsGroup(key, settings);
            }

            @Override
            public boolean handleSetting(String key, String value) {
                return CustomizationBase.this.handleSetting(key, value);
            }
        });
    }

    protected boolean handleSettingsGroup(String key, HashMap<String, String> values) {
        return false;
    }

    protected boolean handleKey(String key, HashMap<String, String> values) {
        return false;
    }

    protected boolean handleSetting(String key, String value) {
        return false;
    }

    @Override
    public void postCustomization() {
        // No post-customization action by default
    }

    /**
     * Returns null instead of throwing when the resource is missing, and logs a warning tagged
     * with the subclass name. applyCustomization then treats that null as success.
     */
    protected final XmlResourceParser getXmlResource(int resource) {
        XmlResourceParser parser;
        try {
            parser = mContext.getResources().getXml(resource);
        } catch (Resources.NotFoundException e) {
            Log.w(getClass().getSimpleName(), "Failed to find customization xml file", e);
            parser = null;
        }
        return parser;
    }

    /**
     * Get the resource where the defaults for the customization are defined
     * @return The XmlResourceParser to parse the defaults, or null if there are no defaults.
     */
    protected abstract XmlResourceParser getDefaultResource();

    /**
     * Get the resource parser containing custom settings
     * @return The XmlResourceParser to parse supported settings, or null if there are none.
     */
    protected abstract XmlResourceParser getCustomSettingsResource();

    /**
     * Get if group support custom settings
     * @param groupName Name of group
     * @return true if the group is supported
     */
    protected abstract boolean supportsGroup(String groupName);

    /**
     * Get if container package support Google Play
     * @param packageName Package name
     * @return true if supported
     */
    protected abstract boolean supportsGooglePlayContainer(String packageName);
}
