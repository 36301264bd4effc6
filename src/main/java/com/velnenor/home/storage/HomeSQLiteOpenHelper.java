/*
 * Creates, wipes and migrates the home SQLite database that holds page items, folder contents, app
 * statistics, badges, search genres, dismissed recommendations and page grid data. onCreate builds
 * the current schema through setUpAll, onDowngrade rebuilds it from scratch through clear, and
 * onUpgrade walks an older file up one version at a time until it matches DATABASE_VERSION. When
 * any upgrade statement throws SQLiteException, the upgrade falls back to clear, so existing data
 * is dropped rather than left half migrated. The mNewDatabase flag records whether onCreate ran
 * for the current open.
 */
package com.velnenor.home.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.UserManager;
import android.util.Log;

/**
 * Home database helper.
 */
public final class HomeSQLiteOpenHelper extends SQLiteOpenHelper {

    /**
     * Database version.
     */
    /* package */ static final int DATABASE_VERSION = 11;

    /**
     * File name passed to the base helper; changing it makes the helper open a different, empty
     * database rather than the existing one.
     */
    private static final String DATABASE_NAME = "home_database.db";
    private final Context mContext;

    /**
     * The public constructor always uses DATABASE_NAME; the private one takes the name as a
     * parameter.
     */
    public HomeSQLiteOpenHelper(Context context) {
        this(DATABASE_NAME, context);
    }

    /**
     * @param name the name of the database
     */
    private HomeSQLiteOpenHelper(String name, Context context) {
        // The base helper receives the NoLocaleSqliteContext wrapper, while mContext keeps the
        // caller's context for the UserManager lookup during the version 3 upgrade.
        super(new NoLocaleSqliteContext(context), name, null, DATABASE_VERSION);
        mContext = context;
    }

    /**
     * Drops every trigger and table named here, including shortcut_table and settings_table, which
     * setUpAll does not recreate, and then rebuilds only the current tables. IF EXISTS lets this
     * run on a file at any older version, where some of these objects may be missing.
     */
    private static void clear(final SQLiteDatabase db) {
        // Drop all items.
        db.execSQL("DROP TRIGGER IF EXISTS delete_id_folder_trigger");
        db.execSQL("DROP TRIGGER IF EXISTS  remove_shortcut_in_folder_item_trigger ");
        db.execSQL("DROP TRIGGER IF EXISTS  remove_shortcut_in_application_item_trigger ");
        db.execSQL("DROP TRIGGER IF EXISTS item_removed_trigger");

        // Tables must be dropped before setUpAll runs, because its CREATE TABLE statements have no
        // IF NOT EXISTS and would fail on a table that is still present.
        db.execSQL("DROP TABLE IF EXISTS application_table");
        db.execSQL("DROP TABLE IF EXISTS folders_table");
        db.execSQL("DROP TABLE IF EXISTS statistics_table");
        db.execSQL("DROP TABLE IF EXISTS badge_table");

        db.execSQL("DROP TABLE IF EXISTS shortcut_table");
        db.execSQL("DROP TABLE IF EXISTS settings_table");
        db.execSQL("DROP TABLE IF EXISTS popular_genres_table");
        db.execSQL("DROP TABLE IF EXISTS dismissed_recommendations_table");
        db.execSQL("DROP TABLE IF EXISTS page_view_data_table");

        // recreate all tables.
        setUpAll(db);
    }

    /**
     * Builds the schema for DATABASE_VERSION in one pass; each upgrade step below has to arrive at
     * the same columns, or upgraded and fresh databases will differ.
     */
    private static void setUpAll(final SQLiteDatabase db) {
        // table to hold the arranged applications on the pages
        db.execSQL("CREATE TABLE application_table ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "page_index INTEGER, page_position INTEGER, name TEXT, "
                + "package_name TEXT, intent TEXT, page_view TEXT, cellx INTEGER, celly INTEGER, "
                + "spanx INTEGER, spany INTEGER, item_type TEXT, "
                + "item_id TEXT DEFAULT -1, arbitrary_data TEXT DEFAULT NULL, "
                + "image BLOB DEFAULT NULL, package_resource_name TEXT DEFAULT NULL, "
                + "icon_resource_name TEXT DEFAULT NULL, "
                + "user_serial_number INTEGER);");

        // table to hold the folders on that belong to the pages
        db.execSQL("CREATE TABLE folders_table ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, folder_id INTEGER, page_index INTEGER, "
                + "page_position INTEGER, name TEXT, "
                + "package_name TEXT, intent TEXT, page_view TEXT, cellx INTEGER, celly INTEGER, "
                + "spanx INTEGER, spany INTEGER, item_type TEXT, "
                + "item_id TEXT DEFAULT -1, image BLOB DEFAULT NULL, "
                + "package_resource_name TEXT DEFAULT NULL, icon_resource_name TEXT DEFAULT NULL, "
                + "user_serial_number INTEGER DEFAULT -1);");

        // table to hold the statistics on the most use app
        db.execSQL("CREATE TABLE statistics_table ("
                + "_id INTEGER PRIMARY KEY UNIQUE, "
                + "name TEXT, package_name TEXT, user_serial_number INTEGER DEFAULT -1, "
                + "start_count INTEGER, UNIQUE (name, package_name, user_serial_number) ON "
                + "CONFLICT REPLACE);");

        // table to hold the badge of all apps
        db.execSQL("CREATE TABLE badge_table ("
                + "_id INTEGER PRIMARY KEY UNIQUE, "
                + "name TEXT, package_name TEXT, badge TEXT, badge_image_resource_name TEXT, UNIQUE "
                + "(name, package_name) ON CONFLICT REPLACE);");

        // table for recording the popular search genres
        db.execSQL("CREATE TABLE popular_genres_table ("
                + "_id INTEGER PRIMARY KEY, "
                + "genre TEXT NOT NULL UNIQUE, "
                + "clicks INTEGER DEFAULT 0)");

        // table for keeping track of dismissed apps
        db.execSQL("CREATE TABLE dismissed_recommendations_table ("
                + "_id INTEGER PRIMARY KEY, "
                + "package_name TEXT NOT NULL UNIQUE)");

        // table for storing cell data for every page view
        db.execSQL("CREATE TABLE page_view_data_table ("
                + "_id INTEGER PRIMARY KEY, "
                + "page_view TEXT NOT NULL UNIQUE, "
                + "columns INTEGER, "
                + "rows INTEGER, "
                + "cell_width_port INTEGER, "
                + "cell_height_port INTEGER, "
                + "cell_width_land INTEGER, "
                + "cell_height_land INTEGER, "
                + "cells INTEGER DEFAULT 0);");

        // Deleting an application_table row also deletes every folders_table row whose folder_id
        // equals that row's _id, so removing a folder item clears its contents without a second
        // delete.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS delete_id_folder_trigger AFTER DELETE ON "
                + "application_table "
                + "BEGIN  DELETE FROM folders_table WHERE folder_id = old._id; END;");
    }

    /**
     * Runs only when the file has no schema yet; it marks the database as new before building the
     * tables.
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {
        mNewDatabase = true;
        setUpAll(db);
    }

    /**
     * Wipes the database when downgrading.
     */
    @Override
    public void onDowngrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        Log.w("HomeSQLiteOpenHelper", "Database downgrade from: "
                + oldVersion + " to " + newVersion + ". Wiping database.");
        // Any downgrade discards all stored data; no step tries to keep rows that an older schema
        // could read.
        clear(db);
    }

    /**
     * The if blocks each migrate one version and then raise oldVersion, so a single call passes
     * through every later block. For example, from version 8 it creates page_view_data_table, then
     * adds its cells column at 9, then adds badge_image_resource_name at 10.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, int oldVersion, final int newVersion) {
        // newVersion is only logged; the blocks compare against fixed version numbers.
        Log.d("HomeSQLiteOpenHelper", "Database upgrade from " + oldVersion + " to " + newVersion);
        try {
            // A version 1 file is rebuilt from scratch rather than migrated.
            if (oldVersion == 1) {
                clear(db);
                oldVersion++;
            }

            else if (oldVersion == 2) {
                // add image data to application_table.
                db.execSQL("ALTER TABLE application_table"
                        + " ADD COLUMN image BLOB");
                db.execSQL("ALTER TABLE application_table"
                        + " ADD COLUMN package_resource_name TEXT");
                db.execSQL("ALTER TABLE application_table"
                        + " ADD COLUMN icon_resource_name TEXT");

                // Copies each shortcut's bitmap from shortcut_table into the matching
                // application_table row, matched on item_id equal to shortcut_table._id and
                // item_type 'ShortcutItem'. The EXISTS clause limits the update to rows that have
                // a match, so other rows keep NULL instead of receiving the result of an empty
                // subquery.
                db.execSQL("UPDATE application_table SET image = "
                        + "(SELECT shortcut_table.bitmap_blob"
                        + " FROM shortcut_table "
                        + "WHERE application_table.item_id=shortcut_table._id "
                        + "AND application_table.item_type='ShortcutItem') "
                        + "WHERE "
                        + "EXISTS (SELECT 1 FROM shortcut_table "
                        + "WHERE application_table.item_id=shortcut_table._id "
                        + "AND application_table.item_type='ShortcutItem')");

                // Uses the same item_id join, so it has to run before item_id is reset to -1
                // below; after that reset no row would match.
                db.execSQL("UPDATE application_table SET "
                        + "package_resource_name = "
                        + "(SELECT shortcut_table.package_resource_name "
                        + "FROM shortcut_table "
                        + "WHERE application_table.item_id=shortcut_table._id "
                        + "AND application_table.item_type='ShortcutItem') "
                        + "WHERE "
                        + "EXISTS (SELECT 1 FROM shortcut_table "
                        + "WHERE application_table.item_id=shortcut_table._id "
                        + "AND application_table.item_type='ShortcutItem');");

                // Last column copied through the item_id join for application_table; the item_id
                // reset follows it.
                db.execSQL("UPDATE application_table SET "
                        + "icon_resource_name = "
                        + "(SELECT shortcut_table.icon_resource_name "
                        + "FROM shortcut_table "
                        + "WHERE application_table.item_id=shortcut_table._id "
                        + "AND application_table.item_type='ShortcutItem') "
                        + "WHERE "
                        + "EXISTS (SELECT 1 FROM shortcut_table "
                        + "WHERE application_table.item_id=shortcut_table._id "
                        + "AND application_table.item_type='ShortcutItem');");

                // make all shortcut items have an id of -1.
                db.execSQL("UPDATE application_table SET "
                        + "item_id = -1 "
                        + "WHERE application_table.item_type='ShortcutItem';");

                // add image data to folders_table.
                db.execSQL("ALTER TABLE folders_table ADD COLUMN image BLOB;");
                db.execSQL("ALTER TABLE folders_table ADD COLUMN package_resource_name TEXT;");
                db.execSQL("ALTER TABLE folders_table ADD COLUMN icon_resource_name TEXT;");

                // Repeats the three shortcut copies for folders_table, again before that table's
                // item_id reset.
                db.execSQL("UPDATE folders_table SET image = "
                        + "(SELECT shortcut_table.bitmap_blob"
                        + " FROM shortcut_table "
                        + "WHERE folders_table.item_id=shortcut_table._id "
                        + "AND folders_table.item_type='ShortcutItem') "
                        + "WHERE "
                        + "EXISTS (SELECT 1 FROM shortcut_table "
                        + "WHERE folders_table.item_id=shortcut_table._id "
                        + "AND folders_table.item_type='ShortcutItem');");

                // Same join as the image copy above, applied to package_resource_name.
                db.execSQL("UPDATE folders_table SET "
                        + "package_resource_name = "
                        + "(SELECT shortcut_table.package_resource_name "
                        + "FROM shortcut_table "
                        + "WHERE folders_table.item_id=shortcut_table._id "
                        + "AND folders_table.item_type='ShortcutItem') "
                        + "WHERE "
                        + "EXISTS (SELECT 1 FROM shortcut_table "
                        + "WHERE folders_table.item_id=shortcut_table._id "
                        + "AND folders_table.item_type='ShortcutItem');");

                // Same join again, for icon_resource_name.
                db.execSQL("UPDATE folders_table SET "
                        + "icon_resource_name = "
                        + "(SELECT shortcut_table.icon_resource_name "
                        + "FROM shortcut_table "
                        + "WHERE folders_table.item_id=shortcut_table._id "
                        + "AND folders_table.item_type='ShortcutItem') "
                        + "WHERE "
                        + "EXISTS (SELECT 1 FROM shortcut_table "
                        + "WHERE folders_table.item_id=shortcut_table._id "
                        + "AND folders_table.item_type='ShortcutItem');");

                // make all shortcut items have an id of -1.
                db.execSQL("UPDATE folders_table SET "
                        + "item_id = -1 "
                        + "WHERE folders_table.item_type='ShortcutItem';");

                // remove all triggers connected to shortcut_table, since the table should be removed.
                db.execSQL("DROP TRIGGER IF EXISTS remove_shortcut_in_folder_item_trigger");
                // Triggers tied to shortcut_table are dropped before the table itself, once all of
                // its data has been copied out.
                db.execSQL("DROP TRIGGER IF EXISTS remove_shortcut_in_application_item_trigger");
                // remove shortcut_table.
                db.execSQL("DROP TABLE IF EXISTS shortcut_table");

                // Moves the version to 3 so the user serial number step below runs in the same
                // call.
                oldVersion++;
            }

            // Version where we need to add user_serial_numbers
            if (oldVersion == 3) {

                // The serial number comes from the user that owns this process and is written into
                // every existing row below.
                final UserManager userManager =
                        (UserManager) mContext.getSystemService(Context.USER_SERVICE);

                final long thisUserSerialNumber =
                        userManager.getSerialNumberForUser(android.os.Process.myUserHandle());

                // Add column to all database tables and set it to this user's serial number.
                db.execSQL("ALTER TABLE application_table" +
                        " ADD COLUMN user_serial_number INTEGER DEFAULT -1;");
                // Tags every existing application_table row with the current user's serial number,
                // replacing the -1 default the new column just gave them.
                db.execSQL("UPDATE application_table" +
                        " SET user_serial_number = " +
                        thisUserSerialNumber + ";");

                db.execSQL("ALTER TABLE folders_table" +
                        " ADD COLUMN user_serial_number INTEGER DEFAULT -1;");
                db.execSQL("UPDATE folders_table" +
                        " SET user_serial_number = " +
                        thisUserSerialNumber + ";");


                // Add a new column for user_serial_number
                db.execSQL("CREATE TABLE new_statistics_table (" +
                        "_id INTEGER PRIMARY KEY UNIQUE, " +
                        "name TEXT, package_name TEXT, user_serial_number INTEGER DEFAULT -1, " +
                        "start_count INTEGER, UNIQUE (name, package_name, user_serial_number) ON " +
                        "CONFLICT REPLACE);");

                // Copy data to the new table from the old table
                db.execSQL("INSERT INTO new_statistics_table (_id, name, package_name, start_count)" +
                        " SELECT _id, name, package_name, start_count FROM " +
                        "statistics_table");

                // Set the user serial number for all entries to this user
                db.execSQL("UPDATE new_statistics_table" +
                        " SET user_serial_number = " +
                        thisUserSerialNumber + ";");

                // statistics_table is rebuilt, not altered, because its UNIQUE constraint has to
                // include user_serial_number. The copy above leaves that column at -1 until the
                // UPDATE sets it, and only then is the old table dropped and the new one renamed
                // into its place.
                db.execSQL("DROP TABLE statistics_table");
                // The new table takes the old name, so statements elsewhere that use
                // statistics_table keep working after the upgrade.
                db.execSQL("ALTER TABLE new_statistics_table" +
                        " RENAME TO " +
                        "statistics_table");

                // Statistics rows now have the current user's serial number; the version moves on
                // to 4.
                oldVersion++;
            }

            // Version 4 needs no schema change; the increment only passes control to the next
            // block.
            if (oldVersion == 4) {
                // No upgrade code
                oldVersion++;
            }

            // Rebuilds badge_table empty, without badge_image_resource_name; the version 10 block
            // adds that column, so the result matches setUpAll.
            if (oldVersion == 5) {
                db.execSQL("DROP TABLE badge_table");
                db.execSQL("CREATE TABLE badge_table ("
                        + "_id INTEGER PRIMARY KEY UNIQUE, "
                        + "name TEXT, package_name TEXT, badge TEXT, UNIQUE "
                        + "(name, package_name) ON CONFLICT REPLACE);");
                oldVersion++;
            }

            // Creates popular_genres_table with the same columns as setUpAll.
            if (oldVersion == 6) {
                // Create a table for the popular genre statistics
                db.execSQL("CREATE TABLE popular_genres_table ("
                        + "_id INTEGER PRIMARY KEY, "
                        + "genre TEXT NOT NULL UNIQUE, "
                        + "clicks INTEGER DEFAULT 0)");
                oldVersion++;
            }

            if (oldVersion == 7) {
                // Create a table for tracking dismissed apps
                db.execSQL("CREATE TABLE dismissed_recommendations_table ("
                        + "_id INTEGER PRIMARY KEY, "
                        + "package_name TEXT NOT NULL UNIQUE)");
                oldVersion++;
            }

            // Creates page_view_data_table without the cells column, which the version 9 block
            // adds.
            if (oldVersion == 8) {
                // Create a table for storing cell data for every page view
                db.execSQL("CREATE TABLE page_view_data_table ("
                        + "_id INTEGER PRIMARY KEY, "
                        + "page_view TEXT NOT NULL UNIQUE, "
                        + "columns INTEGER, "
                        + "rows INTEGER, "
                        + "cell_width_port INTEGER, "
                        + "cell_height_port INTEGER, "
                        + "cell_width_land INTEGER, "
                        + "cell_height_land INTEGER);");
                oldVersion++;
            }
            // Adds cells with default 0 and then sets every existing row to 0 explicitly.
            if (oldVersion == 9) {
                db.execSQL("ALTER TABLE page_view_data_table"
                        + " ADD COLUMN cells INTEGER DEFAULT 0;");
                db.execSQL("UPDATE page_view_data_table"
                        + " SET cells = 0;");
                oldVersion++;
            }
            // Last step, matching DATABASE_VERSION 11, so oldVersion is not raised here. A new
            // version needs a block after this one and a matching change in setUpAll.
            if (oldVersion == 10) {
                db.execSQL("ALTER TABLE badge_table "
                        + "ADD COLUMN badge_image_resource_name TEXT;");
            }

        } catch (final SQLiteException e) {
            // Any failed step leaves the schema partly migrated, so the whole database is rebuilt
            // instead.
            Log.e("HomeSQLiteOpenHelper", "onUpgrade: SQLiteException, upgrading db. " + e);
            try {
                // If rebuilding also fails, the error is only logged, so the database may be left
                // without some tables.
                clear(db);
            } catch (final SQLiteException exception) {
                Log.e("HomeSQLiteOpenHelper", "onUpgrade: SQLiteException, failed to create db. ",
                        exception);
            }
        }
    }

    /**
     * Set to true only in onCreate; when an existing file is opened, upgraded or downgraded, it
     * keeps its default of false.
     */
    volatile boolean mNewDatabase;
}
