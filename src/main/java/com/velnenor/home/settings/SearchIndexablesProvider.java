/*
 * Answers read-only queries that a static URI matcher routes. Only the raw-data path returns rows:
 * a four-row cursor describing the grid size, pane transition, widget and shortcut pickers, each
 * targeting this app's own package with ACTION_MAIN. The XML-resource, non-indexable-key and
 * site-map paths return null cursors, and unmatched URIs throw. Insert, delete and update always
 * throw. The column array fixes the cursor layout, while addRow fills only some columns by name
 * and leaves the rest null.
 */
package com.velnenor.home.settings;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.velnenor.home.R;

/**
 * Content provider that provides setting screen summaries to search
 * from the settings app. This will set the name and summary to show in the search result when
 * searching from the settings app.
 */
public class SearchIndexablesProvider extends ContentProvider {

    /**
     * Every path registered in the matcher below is bound to this authority, so query and getType
     * match only URIs that carry it.
     */
    private static final String AUTHORITY = "com.velnenor.home.settings.searchindexablesprovider";

    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int MATCH_RES_CODE = 1;
    private static final int MATCH_RAW_CODE = 2;
    private static final int MATCH_NON_INDEXABLES_KEYS = 3;
    private static final int MATCH_SITE_MAP_PAIRS = 4;
    /**
     * Fixes the column order of the raw cursor. addRow writes by column name, so reordering this
     * array moves columns without changing which values land where. Columns that addRow never
     * sets, such as summaryOff, user_id or payload, stay null.
     */
    private static final String[] INDEXABLES_RAW_COLUMNS = new String[] {
        "rank",
        "title",
        "summaryOn",
        "summaryOff",
        "entries",
        "keywords",
        "screenTitle",
        "className",
        "iconResId",
        "intentAction",
        "intentTargetPackage",
        "intentTargetClass",
        "key",
        "user_id",
        "payload_type",
        "payload"
    };

    static {
        sMatcher.addURI(AUTHORITY, "settings/indexables_xml_res", MATCH_RES_CODE);
        sMatcher.addURI(AUTHORITY, "settings/indexables_raw", MATCH_RAW_CODE);
        sMatcher.addURI(AUTHORITY, "settings/non_indexables_key", MATCH_NON_INDEXABLES_KEYS);
        sMatcher.addURI(AUTHORITY, "settings/site_map_pairs", MATCH_SITE_MAP_PAIRS);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // UriMatcher yields NO_MATCH for any unregistered path, which reaches the default case and
        // throws instead of returning an empty cursor.
        switch (sMatcher.match(uri)) {
            case MATCH_RES_CODE:
                return queryXmlResources(projection);

            case MATCH_RAW_CODE:
                return queryRawData(projection);

            case MATCH_NON_INDEXABLES_KEYS:
                return queryNonIndexableKeys(projection);

            case MATCH_SITE_MAP_PAIRS:
                return querySiteMapPairs(projection);

            default:
                throw new IllegalArgumentException("Unknown Uri " + uri);
        }
    }

    private Cursor queryXmlResources(String[] projection) {
        // Home does not provide any result using xml
        // for settings search
        return null;
    }

    private Cursor queryRawData(String[] projection) {
        // Passing a clone means the cursor never holds the shared static array. The 4 is only the
        // initial row capacity, matching the four rows added below.
        MatrixCursor cursor = new MatrixCursor(INDEXABLES_RAW_COLUMNS.clone(), 4);
        Resources res = getContext().getResources();

        // Ranks step down by one per row, from -100 to -103, so the pickers keep this relative
        // order.
        addRow(cursor.newRow(),
                "com.velnenor.home.GridSizePicker",
                -100,
                res.getString(R.string.settings_grid_size_title),
                res.getString(R.string.settings_grid_size_summary),
                R.drawable.grid_size);

        addRow(cursor.newRow(),
                "com.velnenor.home.PaneTransitionPicker",
                -101,
                res.getString(R.string.settings_pane_transitions_title),
                res.getString(R.string.settings_pane_transitions_summary),
                R.drawable.transitions);

        addRow(cursor.newRow(),
                "com.velnenor.home.WidgetPicker",
                -102,
                res.getString(R.string.settings_widgets_title),
                res.getString(R.string.settings_widgets_summary),
                R.drawable.widgets);

        addRow(cursor.newRow(),
                "com.velnenor.home.ShortcutPicker",
                -103,
                res.getString(R.string.settings_shortcuts_title),
                res.getString(R.string.settings_shortcuts_summary),
                R.drawable.shortcuts);

        return cursor;
    }

    private Cursor queryNonIndexableKeys(String[] projection) {
        // No need
        return null;
    }

    private Cursor querySiteMapPairs(String[] projection) {
        // No need
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // Site-map URIs match in query but have no case here, so getType throws for them just as
        // it does for unknown URIs.
        switch (sMatcher.match(uri)) {
            case MATCH_RES_CODE:
                return "vnd.android.cursor.dir/indexables_xml_res";

            case MATCH_RAW_CODE:
                return "vnd.android.cursor.dir/indexables_raw";

            case MATCH_NON_INDEXABLES_KEYS:
                return "vnd.android.cursor.dir/non_indexables_key";

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Insert not supported");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Delete not supported");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Update not supported");
    }

    /**
     * Fills one row by column name. The summary goes only to summaryOn, and the title is reused as
     * keywords. Because key equals targetClass, each row's key stays distinct only while the
     * target class names differ.
     */
    private void addRow(MatrixCursor.RowBuilder row, String targetClass, int rank, String title,
            String summary, int iconResId) {
        row.add("rank", rank)
            .add("title", title)
            .add("summaryOn", summary)
            .add("keywords", title)
            .add("iconResId", iconResId)
            .add("intentAction", Intent.ACTION_MAIN)
            .add("intentTargetPackage", getContext().getPackageName())
            .add("intentTargetClass", targetClass)
            // Each picker row uses its target class as its key
            .add("key", targetClass);
    }
}
