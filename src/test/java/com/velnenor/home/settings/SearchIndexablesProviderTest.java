/*
 * Queries the app's settings search provider through the content resolver and checks its raw rows.
 * Each row has a title, an icon that loads, and an intent that resolves to an activity of the app
 * and names a picker. The rows come in the order grid size, transition, widget, shortcut. The XML
 * resource path returns no cursor, and any other path throws.
 */
package com.velnenor.home.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The rows the system settings search shows for the home screen's pickers. */
@RunWith(RobolectricTestRunner.class)
public class SearchIndexablesProviderTest {

    /**
     * Every query URI is this base plus a table name: indexables_raw, indexables_xml_res, or an
     * unknown name.
     */
    private static final String BASE =
            "content://com.velnenor.home.settings.searchindexablesprovider/settings/";

    @Test
    public void rowsOpenThePickers() {
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        List<Integer> states = new ArrayList<>();
        // try-with-resources closes the cursor even when an assertion inside fails.
        try (Cursor cursor = resolver.query(Uri.parse(BASE + "indexables_raw"), null, null, null,
                null)) {
            assertEquals(4, cursor.getCount());
            while (cursor.moveToNext()) {
                assertNotNull(cursor.getString(cursor.getColumnIndex("title")));
                assertNotNull(context.getDrawable(cursor.getInt(cursor.getColumnIndex("iconResId"))));
                // The row's intent reaches an activity of this app ...
                Intent intent = new Intent(cursor.getString(cursor.getColumnIndex("intentAction")))
                        .setComponent(new ComponentName(
                                cursor.getString(cursor.getColumnIndex("intentTargetPackage")),
                                cursor.getString(cursor.getColumnIndex("intentTargetClass"))));
                // The intent's text is the failure message, naming the row whose target did not
                // resolve.
                assertNotNull(intent.toString(),
                        context.getPackageManager().resolveActivity(intent, 0));
                // ... which opens the picker the row names.
                states.add(SystemSettingsRequestedState.getRequestedStateFromIntent(intent));
            }
        }
        assertEquals(List.of(SystemSettingsRequestedState.GRID_SIZE_PICKER,
                SystemSettingsRequestedState.TRANSITION_PICKER,
                SystemSettingsRequestedState.WIDGET_PICKER,
                SystemSettingsRequestedState.SHORTCUT_PICKER), states);
        // No XML resources are indexed, and the provider answers null rather than an empty cursor.
        assertNull(resolver.query(Uri.parse(BASE + "indexables_xml_res"), null, null, null, null));
        assertThrows(IllegalArgumentException.class,
                () -> resolver.query(Uri.parse(BASE + "other"), null, null, null, null));
    }
}
