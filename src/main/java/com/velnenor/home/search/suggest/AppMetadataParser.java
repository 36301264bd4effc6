package com.velnenor.home.search.suggest;

import android.util.Log;

import com.velnenor.home.search.entry.SuggestionEntry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads recommendations from the JSON of the app metadata API, which is also the form the
 * suggestion cache stores: {"content": [{"packageName", "title", "genre", "rating",
 * "links": [{"rel": "iconUrl", "href"}]}]}.
 */
final class AppMetadataParser {

    private AppMetadataParser() {
    }

    /**
     * @param json The JSON text.
     * @return The recommendations in the order given; entries without a package name or a title
     *         are skipped, and text that is no such JSON gives an empty list.
     */
    static List<SuggestionEntry> parse(String json) {
        List<SuggestionEntry> result = new ArrayList<>();
        try {
            JSONArray content = new JSONObject(json).getJSONArray("content");
            for (int i = 0; i < content.length(); i++) {
                JSONObject app = content.getJSONObject(i);
                String packageName = app.optString("packageName");
                String title = app.optString("title");
                if (packageName.isEmpty() || title.isEmpty()) {
                    continue;
                }
                String iconUrl = null;
                JSONArray links = app.optJSONArray("links");
                if (links != null) {
                    for (int j = 0; j < links.length(); j++) {
                        JSONObject link = links.optJSONObject(j);
                        if (link != null && "iconUrl".equals(link.optString("rel"))) {
                            iconUrl = link.optString("href", null);
                            break;
                        }
                    }
                }
                result.add(new SuggestionEntry(packageName, title, app.optString("genre"),
                        (float) app.optDouble("rating", 0), iconUrl));
            }
        } catch (JSONException e) {
            Log.w("AppMetadataParser", "Could not parse app metadata", e);
        }
        return result;
    }
}
