/*
 * Parses a single XML resource into a map from activity to trigger package, for use as a
 * hidden-apps provider. Each hide element with both name and package-name becomes an ActivityItem
 * key, whose value is the element's trigger-package attribute. Parsing runs at most once. load and
 * getAllHiddenApps are synchronized on the instance, so a reader waits for any load in progress.
 */
package com.velnenor.home.hiddenapps;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.ArrayMap;

import com.velnenor.home.data.ActivityItem;

import java.io.IOException;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Is a {@link HiddenAppsProvider} that gets its underlying data from an XML file.
 */
public final class XmlHiddenAppsProvider extends HiddenAppsProvider {

    private final Context mContext;
    private final int mXmlResId;
    private final ArrayMap<ActivityItem, String> mHiddenApps = new ArrayMap<>();

    public XmlHiddenAppsProvider(Context context, int resId) {
        mContext = context;
        mXmlResId = resId;
    }

    @Override
    protected synchronized Map<ActivityItem, String> getAllHiddenApps() {
        return mHiddenApps;
    }

    @Override
    public synchronized void load() {
        if (mLoaded) {
            return;
        }
        // The try-with-resources block closes the parser on every exit path, including the early
        // return and exceptions.
        try (XmlResourceParser xrp = mContext.getResources().getXml(mXmlResId)) {
            if (xrp == null) {
                return;
            }
            while (xrp.next() != XmlResourceParser.END_DOCUMENT) {
                // Only start tags are examined. Tag names other than hide fall through the switch
                // and are ignored.
                if (xrp.getEventType() != XmlResourceParser.START_TAG) continue;
                switch (xrp.getName()) {
                    case "hide":
                        String name = xrp.getAttributeValue(null, "name");
                        String packageName = xrp.getAttributeValue(null, "package-name");
                        // Elements that lack name or package-name are silently skipped.
                        if (name != null && packageName != null) {
                            ActivityItem activityItem = new ActivityItem(packageName, name);
                            String ensuredKey = mHiddenApps.get(activityItem);
                            // Within one file the first occurrence of an item wins, and a later
                            // duplicate with a different trigger is ignored. The stored trigger is
                            // null when the attribute is absent.
                            if (ensuredKey == null) {
                                String triggerPackage =
                                                    xrp.getAttributeValue(null, "trigger-package");
                                mHiddenApps.put(activityItem, triggerPackage);
                            }
                        }
                        break;
                }
            }
        } catch (XmlPullParserException | IOException | Resources.NotFoundException e) {
            // Any parse or resource error is rethrown unchecked, and mLoaded stays false.
            throw new RuntimeException("Error parsing hidden apps xml!", e);
        }
        // This flag is set only after a full parse, so a load that failed can run again on a later
        // call.
        mLoaded = true;
    }
}
