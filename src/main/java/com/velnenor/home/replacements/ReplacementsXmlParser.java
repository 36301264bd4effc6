package com.velnenor.home.replacements;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.velnenor.home.customization.CustomizationUtils;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.WidgetItem;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Generic parser for XML files containing "settings groups" with settings that can be used to
 * find and replace Items.
 *
 * It also contains logic to perform the actual replacing, by adding all found replacing Items to a
 * map, containing old-to-new relationships between the found items and the items that are meant to
 * replace them.
 *
 * The XML file containing replacement data must be in following format:
 *
 * <p>
 * Example:
 * <pre>{@code
 * <settings>
 *     <groups type="replace-activities">
 *         <group>
 *             <setting key="package-name-old">com.package.subpackage.appone.old</setting>
 *             <setting key="name-old">AppOneActivity</setting>
 *             <setting key="package-name">com.package.subpackage.appone.new</setting>
 *             <setting key="name">.AppOneActivity</setting>
 *         </group>
 *     </groups>
 * </settings>
 * }</pre>
 * Group types ({@code type} attributes of <groups> tags) decide which kinds of items a group may
 * replace: "replace-activities" only replaces activity items and
 * "replace-any-widget-with-app-widget" only replaces widget items.
 */
public final class ReplacementsXmlParser {

    private final Context mContext;

    public ReplacementsXmlParser(Context context) {
        mContext = context;
    }

    /**
     * Find replacements from xml file.
     *
     * @param currentItems list of items that may be replaced by the ones listed
     *                     in the replacement list.
     * @param xmlId id for the resource replacement XML file.
     * @return a mapping of old-to-new Items.
     */
    public Map<Item, Item> parseReplacementsFromXML(List<Item> currentItems, int xmlId)
            throws XmlPullParserException {
        Map<Item, Item> foundItems = new HashMap<>();
        XmlResourceParser parser;
        try {
            Resources resources = mContext.getResources();
            parser = resources.getXml(xmlId);
            try {
                if (parser == null) {
                    throw new XmlPullParserException("Error: Could not get XML resource parser",
                            null, null);
                }

                // A freshly obtained resource parser must be at START_DOCUMENT; any other state
                // means it was already consumed.
                if (parser.getEventType() != XmlPullParser.START_DOCUMENT) {
                    throw new XmlPullParserException("Error: Wrong XML parser state", null, null);
                }

                // An optional second START_DOCUMENT event is skipped, and the first real element
                // must be <settings>.
                int type = parser.next();
                if (type == XmlPullParser.START_DOCUMENT) {
                    type = parser.next();
                }

                if (type != XmlPullParser.START_TAG || !parser.getName().equals("settings")) {
                    throw new XmlPullParserException(
                            "Error: Missing expected <settings> tag in replacement xml file", null,
                            null);
                }

                // Stacks hold the open <groups> types and <group> elements so that nesting works.
                // The current type and group are always the top of their stacks, or null when the
                // stack is empty.
                Stack<String> g = new Stack<>();
                Stack<SettingsGroup> s = new Stack<>();
                SettingsGroup currentSettingsGroup = null;
                String currentGroup = null;

                while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                    if (type == XmlPullParser.START_TAG) {
                        String name = parser.getName();
                        if ("setting".equals(name)) {
                            // found a setting from an xml file
                            String key = parser.getAttributeValue(null, "key");
                            if (key != null) {
                                // nextText() leaves the parser on the setting's END_TAG. A setting
                                // outside any group is read and then dropped.
                                String value = parser.nextText();

                                if (currentSettingsGroup != null) {
                                    currentSettingsGroup.settings.put(key, value);
                                }
                            }
                            // A <setting> without a key is not advanced past its start tag, so
                            // this check throws and the whole file fails.
                            parser.require(XmlPullParser.END_TAG, null, "setting");
                        } else if ("group".equals(name)) {
                            // found a setting group from an xml file
                            currentSettingsGroup = new SettingsGroup(currentGroup);
                            s.push(currentSettingsGroup);
                        } else if ("groups".equals(name)) {
                            // new group started
                            currentGroup = parser.getAttributeValue(null, "type");
                            g.push(currentGroup);
                        } else {
                            Log.w("ReplacementsXmlParser", "Ignoring unknown tag: " + name);
                        }
                    } else if (type == XmlPullParser.END_TAG) {
                        String name = parser.getName();

                        if ("group".equals(name)) {
                            SettingsGroup endSettingsGroup = null;
                            if (!s.empty()) {
                                endSettingsGroup = s.pop();
                            }

                            if (null != endSettingsGroup) { // end of a group
                                // A group is applied when it closes. A later group that matches
                                // the same item replaces the earlier mapping in the map.
                                handleSettingsGroup(endSettingsGroup, currentItems, foundItems);
                                if (!s.empty()) {
                                    currentSettingsGroup = s.peek();
                                } else {
                                    currentSettingsGroup = null;
                                }
                            } else {
                                // A </group> with no open group makes the file invalid.
                                throw new XmlPullParserException("Incorrect XML format");
                            }
                        } else if ("groups".equals(name) && !g.empty()) {
                            g.pop();
                            if (!g.empty()) {
                                currentGroup = g.peek();
                            } else {
                                currentGroup = null;
                            }
                        }
                    }
                }
            } catch (IOException e) {
                throw new XmlPullParserException(
                        "Failed to read replacement XML file " + e.toString(), parser, e);
            } catch (XmlPullParserException e) {
                throw new XmlPullParserException(
                        "Replacement XML parsing failed " + e.toString(), parser, e);
            } catch (Throwable e) {
                throw new XmlPullParserException(
                        "Replacement failed " + e.toString(), parser, e);
            } finally {
                // The parser is closed on every path, including failures.
                if (parser != null) {
                    parser.close();
                }
            }
        } catch (Resources.NotFoundException e) {
            throw new XmlPullParserException(
                    "Failed to read replacement XML file " + e.toString(), null, e);
        }
        return foundItems;
    }

    /**
     * Handle tags from provided {@link SettingsGroup}.
     */
    private static void handleSettingsGroup(
            SettingsGroup endSettingsGroup, List<Item> currentItems, Map<Item, Item> foundItems) {
        final String packageNameOld = endSettingsGroup.settings.get("package-name-old");
        final String nameOld =
                CustomizationUtils.getQualifiedName(
                        endSettingsGroup.settings.get("name-old"), packageNameOld);
        // A group without an old package or old name cannot match any item, so it is ignored.
        if (packageNameOld == null || nameOld == null) {
            return;
        }

        // Only these two group types produce mappings; a group of any other type, or with no type,
        // adds nothing.
        final boolean replaceAnyWidgetWithAppWidget =
                "replace-any-widget-with-app-widget".equals(endSettingsGroup.type);
        final boolean replaceActivities =
                "replace-activities".equals(endSettingsGroup.type);

        for (Item item : currentItems) {
            // skip items that aren't the one being replaced
            String clsName = ReplacementManager.getClassNameFromItem(item);
            String pkgName = item.getPackageName();

            if (clsName == null || pkgName == null
                    || !packageNameOld.equals(pkgName)
                    || !nameOld.equals(clsName)) {
                continue;
            }

            // this is the item we want to replace, let's find the
            // one we want to replace it with
            String packageNameNew = endSettingsGroup.settings.get("package-name");
            String nameNew = CustomizationUtils.getQualifiedName(
                    endSettingsGroup.settings.get("name"), packageNameNew);
            // A group that names an old item but no new package or name leaves that item unmapped.
            if (packageNameNew == null || nameNew == null) {
                continue;
            }

            // Handle any widget type as an App widget:
            if (replaceAnyWidgetWithAppWidget
                    && (item instanceof WidgetItem || item instanceof AdvWidgetItem)) {
                // as replacement, simply hard-code a WidgetItem
                Item newWidget = new WidgetItem(packageNameNew, nameNew, (byte) 0);
                foundItems.put(item, newWidget);
            } else if (replaceActivities && item instanceof ActivityItem) {
                // Built without a user; the replacement manager attaches the old item's user
                // later.
                ActivityItem act = new ActivityItem(packageNameNew, nameNew);
                foundItems.put(item, act);
            }
        }
    }

    /**
     * A class to hold settings.
     */
    private static final class SettingsGroup {

        /**
         * Keyed by the setting's key attribute; when a key repeats within a group, the last value
         * wins.
         */
        public final HashMap<String, String> settings;
        public final String type;

        public SettingsGroup(String type) {
            settings = new HashMap<>();
            this.type = type;
        }
    }
}
