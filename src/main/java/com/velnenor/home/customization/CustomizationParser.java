package com.velnenor.home.customization;

import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads customization XML files in the "settings groups" format, the same format as the
 * replacement files:
 *
 * <pre>{@code
 * <settings>
 *     <setting key="stk-usim-name-display-enabled">true</setting>
 *     <groups type="activities">
 *         <group>
 *             <setting key="package-name">com.android.settings</setting>
 *             <setting key="name">.Settings</setting>
 *             <setting key="pane">0</setting>
 *         </group>
 *     </groups>
 * </settings>
 * }</pre>
 *
 * A setting outside any group is a single setting. The settings of a group are collected and
 * handed over together, with the type of the enclosing groups tag, when the group closes. A
 * groups tag may carry further attributes, which the listener reads when the groups start, and a
 * "location" attribute, which is handed over with each of its groups.
 */
public final class CustomizationParser {

    /**
     * Receives what the parser reads.
     */
    public interface ParseListener {

        /**
         * Called at a groups start tag, with the parser on that tag.
         */
        void parseStartGroups(String groupName, XmlResourceParser parser);

        /**
         * @return true if the group was used.
         */
        boolean handleSettingsGroup(String groupName, String locationKey,
                HashMap<String, String> settings);

        /**
         * @return true if the setting was used.
         */
        boolean handleSetting(String key, String value);
    }

    private CustomizationParser() {
    }

    /**
     * Reads the whole file and reports its settings and groups to the listener.
     *
     * @throws XmlPullParserException if the file is not in the settings groups format.
     * @throws IOException if the file can't be read.
     */
    public static void parse(XmlResourceParser parser, ParseListener listener)
            throws XmlPullParserException, IOException {
        int type = parser.getEventType();
        while (type != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
            type = parser.next();
        }
        if (type != XmlPullParser.START_TAG || !"settings".equals(parser.getName())) {
            throw new XmlPullParserException("Missing expected <settings> tag", parser, null);
        }

        String groupName = null;
        String locationKey = null;
        HashMap<String, String> group = null;
        while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (type == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if ("setting".equals(name)) {
                    String key = parser.getAttributeValue(null, "key");
                    String value = parser.nextText();
                    if (key == null) {
                        throw new XmlPullParserException("Setting without key", parser, null);
                    }
                    if (group != null) {
                        group.put(key, value);
                    } else {
                        listener.handleSetting(key, value);
                    }
                } else if ("group".equals(name)) {
                    if (group != null) {
                        throw new XmlPullParserException("Nested group", parser, null);
                    }
                    group = new HashMap<>();
                } else if ("groups".equals(name)) {
                    groupName = parser.getAttributeValue(null, "type");
                    locationKey = parser.getAttributeValue(null, "location");
                    listener.parseStartGroups(groupName, parser);
                }
            } else if (type == XmlPullParser.END_TAG) {
                String name = parser.getName();
                if ("group".equals(name)) {
                    if (group == null) {
                        throw new XmlPullParserException("Unexpected end of group", parser, null);
                    }
                    if (groupName != null) {
                        listener.handleSettingsGroup(groupName, locationKey, group);
                    }
                    group = null;
                } else if ("groups".equals(name)) {
                    groupName = null;
                    locationKey = null;
                }
            }
        }
    }
}
