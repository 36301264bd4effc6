/*
 * Stores and reads home screen data in SQLite: items per page view in application_table, folder
 * contents, grid sizes per page view, badges, launch statistics, dismissed recommendations and
 * genre click counts. Every public method except isNewDatabase is synchronized and either loops or
 * calls a private overload that carries a try counter. Each attempt gets the writable database and
 * wraps writes in a transaction ended by endTransactionSafely. On a handled read-only or
 * can't-open error, handleFatalDatabaseException closes the database, and most paths rethrow the
 * third failure. Write paths snapshot Item.mStorageId values and restore them when their
 * transaction does not commit.
 */
package com.velnenor.home.storage;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteReadOnlyDatabaseException;
import android.os.UserHandle;
import android.os.UserManager;
import android.util.Log;

import com.velnenor.home.badge.BadgeData;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.statistics.StatisticsItem;
import com.velnenor.home.statistics.TrackingUtil;
import com.velnenor.home.util.LayoutUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A database wrapper helper class.
 * A wrapper around the default SQLiteOpenHelper in order to reboot the database instances if they
 * have been broken.
 */
public final class HomeDatabaseWrapper implements Storage {
    private static final String TAG = "HomeDatabaseWrapper";

    /**
     * Supplies the database for every operation; each attempt calls getWritableDatabase on it
     * again instead of keeping a database field, so after handleFatalDatabaseException closes an
     * instance the next attempt starts from a new call. Its mNewDatabase flag backs isNewDatabase.
     */
    private final HomeSQLiteOpenHelper mHomeSQLiteOpenHelper;
    /**
     * Turns items into ContentValues for application_table and folders_table, and its mSerializers
     * map, keyed by the value stored in the item_type column, rebuilds items from rows in
     * createItemFromCursor.
     */
    private final ItemSerializerFactory mItemSerializerFactory;
    /**
     * Translates between UserHandle and the long serial numbers kept in user_serial_number
     * columns; statistics rows store the serial, and a stored -1 is read back as a null user.
     */
    private final UserManager mUserManager;

    /**
     * Kept for Resources in getGridData, where stored dp sizes become pixels, and passed to
     * GridSerializer when grid values are built from a GridData.
     */
    private final Context mContext;

    /**
     * Column names shared across tables. FIELD_NAME holds the activity class name in
     * statistics_table and badge_table, and FIELD_ID is the key matched against Item.mStorageId,
     * which inserts fill with the returned row id.
     */
    private static final String FIELD_ID = "_id";
    private static final String FIELD_PAGE_VIEW = "page_view";
    private static final String FIELD_PAGE_INDEX = "page_index";
    private static final String FIELD_PAGE_POSITION = "page_position";
    private static final String FIELD_ITEM_TYPE = "item_type";
    private static final String FIELD_NAME = "name";
    private static final String FIELD_PACKAGE_NAME = "package_name";
    private static final String FIELD_INTENT = "intent";
    private static final String FIELD_CELLX = "cellx";
    private static final String FIELD_CELLY = "celly";
    private static final String FIELD_SPANX = "spanx";
    private static final String FIELD_SPANY = "spany";
    private static final String FIELD_ITEM_ID = "item_id";
    private static final String FIELD_ARBITRARY_DATA = "arbitrary_data";
    private static final String FIELD_IMAGE = "image";
    private static final String FIELD_PACKAGE_RESOURCE_NAME = "package_resource_name";
    private static final String FIELD_ICON_RESOURCE_NAME = "icon_resource_name";
    private static final String FIELD_USER_SERIAL_NUMBER = "user_serial_number";
    private static final String FIELD_START_COUNT = "start_count";
    private static final String FIELD_FOLDER_ID = "folder_id";
    private static final String FIELD_BADGE = "badge";
    private static final String FIELD_BADGE_IMAGE_RESOURCE_NAME = "badge_image_resource_name";

    /**
     * Columns read for "apptray" rows; unlike the desktop set it leaves out intent, spans, image
     * and icon resource names.
     */
    private static final String[] APP_TRAY_PROJECTION = new String[] {
        FIELD_ID, FIELD_PAGE_VIEW, FIELD_PAGE_INDEX, FIELD_PAGE_POSITION, FIELD_ITEM_TYPE,
        FIELD_NAME, FIELD_PACKAGE_NAME, FIELD_CELLX, FIELD_CELLY, FIELD_ITEM_ID,
        FIELD_ARBITRARY_DATA, FIELD_USER_SERIAL_NUMBER };

    /**
     * Used for both "desktop" and "search_suggestions" rows; the widest set, with spans, intent,
     * arbitrary data, image and icon resources.
     */
    private static final String[] DESKTOP_PROJECTION = new String[] {
        FIELD_ID, FIELD_ITEM_TYPE, FIELD_PAGE_INDEX, FIELD_PAGE_POSITION, FIELD_NAME,
        FIELD_PACKAGE_NAME, FIELD_INTENT, FIELD_PAGE_VIEW, FIELD_CELLX, FIELD_CELLY, FIELD_SPANX,
        FIELD_SPANY, FIELD_ITEM_ID, FIELD_ARBITRARY_DATA, FIELD_IMAGE,
        FIELD_PACKAGE_RESOURCE_NAME, FIELD_ICON_RESOURCE_NAME, FIELD_USER_SERIAL_NUMBER};

    /**
     * The desktop set plus folder_id and minus arbitrary_data; the literal "folder_id" equals
     * FIELD_FOLDER_ID, the column getFolderItems filters on.
     */
    private static final String[] FOLDERS_PROJECTION = new String[] {
        FIELD_ID, "folder_id", FIELD_ITEM_TYPE, FIELD_PAGE_INDEX, FIELD_PAGE_POSITION, FIELD_NAME,
        FIELD_PACKAGE_NAME, FIELD_INTENT, FIELD_PAGE_VIEW, FIELD_CELLX, FIELD_CELLY, FIELD_SPANX,
        FIELD_SPANY, FIELD_ITEM_ID, FIELD_IMAGE, FIELD_PACKAGE_RESOURCE_NAME,
        FIELD_ICON_RESOURCE_NAME, FIELD_USER_SERIAL_NUMBER};

    private static final String[] STATISTICS_PROJECTION = new String[] {
        FIELD_PACKAGE_NAME, FIELD_NAME, FIELD_USER_SERIAL_NUMBER, FIELD_START_COUNT };

    private static final String[] BADGE_PROJECTION = new String[] {
        FIELD_PACKAGE_NAME, FIELD_NAME, FIELD_BADGE, FIELD_BADGE_IMAGE_RESOURCE_NAME };

    /**
     * Stage rows: the app tray set plus intent, image and both icon resource columns, but without
     * spans.
     */
    private static final String[] STAGE_PROJECTION = new String[]{FIELD_ID, FIELD_PAGE_VIEW,
        FIELD_PAGE_INDEX, FIELD_PAGE_POSITION, FIELD_ITEM_TYPE, FIELD_ITEM_ID, FIELD_NAME,
        FIELD_PACKAGE_NAME, FIELD_CELLX, FIELD_CELLY, FIELD_INTENT, FIELD_ARBITRARY_DATA,
        FIELD_IMAGE, FIELD_PACKAGE_RESOURCE_NAME, FIELD_ICON_RESOURCE_NAME,
        FIELD_USER_SERIAL_NUMBER};

    private static final String[] POPULAR_APP_GENRE_PROJECTION = new String[] { "genre" };
    private static final String[] DISMISSED_RECOMMENDATIONS_PROJECTION = new String[] {
        FIELD_PACKAGE_NAME };

    /**
     * Shared by getGridData and getNumberOfCellsOnPage, which each read only some of these columns
     * from the first row matching a page view; getGridData treats the four cell sizes as dp
     * values.
     */
    private static final String[] PAGE_VIEW_DATA_PROJECTION = new String[]{"page_view",
        "columns", "rows", "cells", "cell_width_port", "cell_height_port", "cell_width_land",
        "cell_height_land" };

    public HomeDatabaseWrapper(Context context,
            HomeSQLiteOpenHelper homeSQLiteOpenHelper,
            ItemSerializerFactory itemSerializerFactory) {
        mHomeSQLiteOpenHelper = homeSQLiteOpenHelper;
        mItemSerializerFactory = itemSerializerFactory;
        // Looked up once and reused for every serial number conversion in the statistics methods.
        mUserManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        mContext = context;
    }

    /**
     * Builds an Item from the cursor's current row: the item_type value selects a serializer,
     * which reads the remaining columns. Returns null when no serializer is registered for that
     * value or the serializer itself returns null, so getFolderItems and getPageViewItems check
     * for null and skip the row rather than fail the whole read.
     */
    private Item createItemFromCursor(Cursor cursor) {
        int colIndex = cursor.getColumnIndex(FIELD_ITEM_TYPE);
        String className = cursor.getString(colIndex);
        Item item;
        ItemSerializerFactory.Serializer serializer =
            mItemSerializerFactory.mSerializers.get(className);
        if (serializer != null) {
            item = serializer.createItem(cursor);
        } else {
            Log.w("ItemSerializerFactory", "serializer is null for class name " + className);
            item = null;
        }

        if (item == null) {
            String info = DatabaseUtils.dumpCurrentRowToString(cursor);
            Log.e(TAG, info);
            // The exception only carries the row dump, made from the cursor's current row, to
            // TrackingUtil; it is never thrown, so the caller still gets null.
            NullPointerException e = new NullPointerException(info);
            TrackingUtil.trackNonFatalException(Thread.currentThread(), e);
        }

        return item;
    }

    /**
     * Delete a badge with the specified package name and activity name from the database.
     *
     * @param packageName The package name of the badge to delete.
     * @param activityName The activity name of the badge to delete.
     * @param numberOfTries the amount of tries to execute the method.
     * @return the amount of rows deleted.
     */
    private int deleteBadge(String packageName, String activityName,
            int numberOfTries) {
        // Deletes every badge_table row whose package and activity name both match, inside its own
        // transaction. On a read-only or can't-open error it recurses with the try count raised,
        // so tries 0, 1 and 2 run and handleFatalDatabaseException rethrows on try 2; a full
        // database is logged and 0 is returned when the delete is what failed.
        int numRows = 0;
        // Declared outside the try so the catch blocks can pass it to
        // handleFatalDatabaseException; it stays null when getWritableDatabase itself throws, and
        // the close is then skipped.
        SQLiteDatabase db = null;
        try {
            db = mHomeSQLiteOpenHelper.getWritableDatabase();

            db.beginTransaction();
            try {
                numRows = db.delete("badge_table",
                        FIELD_PACKAGE_NAME + " =? AND " + FIELD_NAME + " =?",
                        new String[] {packageName, activityName});
                db.setTransactionSuccessful();
            } finally {
                // Runs even when delete throws; if setTransactionSuccessful was not reached,
                // ending the transaction rolls it back, and an error while ending it closes the
                // database instead of propagating.
                endTransactionSafely(db);
            }
        } catch (SQLiteFullException e) {
            Log.e(TAG, "Database full: " + e.getMessage());
        } catch (SQLiteReadOnlyDatabaseException e) {
            handleFatalDatabaseException(db, e, numberOfTries);
            // The retry's count is returned directly, so the 0 from this failed attempt is not
            // used.
            return deleteBadge(packageName, activityName, ++numberOfTries);
        } catch (SQLiteCantOpenDatabaseException e) {
            handleFatalDatabaseException(db, e, numberOfTries);
            return deleteBadge(packageName, activityName, ++numberOfTries);
        }
        return numRows;
    }

    /**
     * Delete an item from the folders table.
     *
     * @param item The item to delete.
     * @param numberOfTries the amount of tries to execute the method.
     */
    private synchronized void deleteFolderItem(Item item, int numberOfTries) {
        // Removes the folders_table row whose _id equals item.mStorageId, with the same recursive
        // retry as deleteBadge but discarding the retry's result since nothing is returned. The
        // nested call takes the same instance lock its public wrapper holds, which Java allows
        // without blocking.
        SQLiteDatabase db = null;
        try {
            db = mHomeSQLiteOpenHelper.getWritableDatabase();

            db.beginTransaction();
            try {
                int rowsDeleted = db.delete("folders_table",
                        FIELD_ID + " = ?",
                        new String[] { String.valueOf(item.mStorageId) });
                // Only an actual deletion marks the item with -1 as its storage id; when no row
                // matched, the id is left as it was.
                if (rowsDeleted > 0) {
                    item.mStorageId = -1L;
                }
                db.setTransactionSuccessful();
            } finally {
                endTransactionSafely(db);
            }
        } catch (SQLiteFullException e) {
            Log.e(TAG, "Database full: " + e.getMessage());
        } catch (SQLiteReadOnlyDatabaseException e) {
            handleFatalDatabaseException(db, e, numberOfTries);
            deleteFolderItem(item, ++numberOfTries);
        } catch (SQLiteCantOpenDatabaseException e) {
            handleFatalDatabaseException(db, e, numberOfTries);
            deleteFolderItem(item, ++numberOfTries);
        }
    }

    /**
     * Delete an item from the application table.
     *
     * @param item The item to delete.
     * @param numberOfTries the amount of tries to execute the method.
     * @return the amount of rows deleted.
     */
    private int deletePageViewItem(Item item, int numberOfTries) {
        // Like deleteFolderItem but against application_table, and it returns the delete count,
        // which stays 0 after a full-database error or when no row has the item's id.
        SQLiteDatabase db = null;
        int rowsDeleted = 0;
        try {
            db = mHomeSQLiteOpenHelper.getWritableDatabase();

            db.beginTransaction();
            try {
                rowsDeleted = db.delete("application_table",
                        FIELD_ID + " = ?",
                        new String[] { String.valueOf(item.mStorageId) });
                if (rowsDeleted > 0) {
                    item.mStorageId = -1L;
                }
                db.setTransactionSuccessful();
            } finally {
                endTransactionSafely(db);
            }
        } catch (SQLiteFullException e) {
            Log.e(TAG, "Database full: " + e.getMessage());
        } catch (SQLiteReadOnlyDatabaseException e) {
            handleFatalDatabaseException(db, e, numberOfTries);
            return deletePageViewItem(item, ++numberOfTries);
        } catch (SQLiteCantOpenDatabaseException e) {
            handleFatalDatabaseException(db, e, numberOfTries);
            return deletePageViewItem(item, ++numberOfTries);
        }
        return rowsDeleted;
    }

    /**
     * Insert or update an item. Returns the number of items stored.
     *
     * @param db The database to update.
     * @param items the items to insert.
     * @return An estimation of the number of inserted items
     */
    private long doInsertOrUpdatePageViewItems(SQLiteDatabase db, List<Item> items) {
        // Writes each item into application_table inside the caller's transaction: a stored item
        // updates its row by _id, any other is inserted and gets the new row id as mStorageId.
        // Example: three items, two stored and one new; if one update matches no row, the result
        // is 2 and a warning is logged.
        long rowIDCount = 0;
        for (Item item : items) {
            // This method neither begins nor ends a transaction; insertPageViewItems and
            // syncPageViewItems call it inside theirs, so an exception here rolls back every item
            // written before it.
            ContentValues values = mItemSerializerFactory.createContentValueFromItem(item);
            if (item.isStored()) {
                int count = db.update("application_table", values,
                        FIELD_ID + " = ?",
                        new String[] { String.valueOf(item.mStorageId) });
                // Any count other than one, including several rows sharing the id, is logged and
                // left out of the total.
                if (count != 1) {
                    Log.w(TAG, "Updating of item data for " + item.toString() + " failed");
                } else {
                    rowIDCount += count;
                }
            } else {
                long rowId = db.insert("application_table", null, values);
                if (rowId == -1) {
                    Log.w(TAG, "Inserting item data for " + item.toString() + " failed");
                } else {
                    // Assigned before the commit; the callers snapshot ids beforehand and put them
                    // back if the transaction does not commit, so the item does not keep the id of
                    // a rolled-back row.
                    item.mStorageId = rowId;
                    rowIDCount++;
                }
            }
        }
        return rowIDCount;
    }

    /**
     * Ends the current transaction, closing the database if that fails. This method expects
     * {@link SQLiteDatabase#beginTransaction()} to have been called before.
     *
     * @param db the SQLiteDatabase
     */
    private static void endTransactionSafely(SQLiteDatabase db) {
        // A failure while ending the transaction is logged, reported to TrackingUtil and answered
        // by closing the database, so it never reaches the caller; a close that also fails is only
        // logged. The caller then returns whatever it had counted, and the next operation fetches
        // the database from the helper again.
        try {
            db.endTransaction();
        } catch (SQLiteException exception) {
            Log.e(TAG, "Could not end transaction, closing database. ", exception);
            TrackingUtil.trackNonFatalException(Thread.currentThread(), exception);
            try {
                db.close();
            } catch (SQLiteException closeException) {
                Log.w(TAG, "Could not close database. ", closeException);
            }
        }
    }

    /**
     * Read the statistics data stored in the SQLite Database.
     *
     * @param numberOfTries the amount of tries to execute the method.
     * @return The list of statistics.
     */
    private List<StatisticsItem> getApplicationStatistics(int numberOfTries) {
        // Reads every statistics_table row into a StatisticsItem. A can't-open error lets
        // handleFatalDatabaseException close the database, and the loop starts over with a fresh
        // list so rows from the failed pass are not duplicated; try 2 rethrows. A full database is
        // logged and the rows collected so far are returned.
        while (true) {
            List<StatisticsItem> statisticsList = new ArrayList<StatisticsItem>();
            SQLiteDatabase db = null;
            try {
                db = mHomeSQLiteOpenHelper.getWritableDatabase();
                Cursor cursor = db.query("statistics_table",
                        STATISTICS_PROJECTION, null, null,
                        null, null, null);
                if (cursor != null) {
                    try {
                        while (cursor.moveToNext()) {
                            int rowIndex = cursor.getColumnIndex(FIELD_PACKAGE_NAME);
                            String packageName = cursor.getString(rowIndex);
                            rowIndex = cursor.getColumnIndex(FIELD_NAME);
                            String className = cursor.getString(rowIndex);
                            rowIndex = cursor.getColumnIndex(FIELD_START_COUNT);
                            int startCount = cursor.getInt(rowIndex);
                            rowIndex = cursor.getColumnIndex(FIELD_USER_SERIAL_NUMBER);
                            long userid = cursor.getLong(rowIndex);
                            // A serial of -1 becomes a null user without a lookup; any other
                            // serial goes to UserManager.getUserForSerialNumber, which gives null
                            // for a serial with no matching user.
                            UserHandle user = (userid != -1) ?
                                    mUserManager.getUserForSerialNumber(userid) :
                                    null;

                            StatisticsItem item = new StatisticsItem(packageName,
                                    className, user, startCount);
                            statisticsList.add(item);
                        }
                    } finally {
                        cursor.close();
                    }
                }
            } catch (SQLiteFullException e) {
                Log.e(TAG, "Database full: " + e.getMessage());
            } catch (SQLiteCantOpenDatabaseException e) {
                handleFatalDatabaseException(db, e, numberOfTries);
                ++numberOfTries;
                continue;
            }
            return statisticsList;
        }
    }

    /**
     * Read all the badges stored in the database.
     *
     * @param numberOfTries the amount of tries to execute the method.
     * @return The list of badges. Never null.
     */
    private Map<Item, BadgeData> getBadges(int numberOfTries) {
        // Reads every badge_table row into a map whose ActivityItem keys all carry the current
        // process's user handle. Unlike the other readers it handles can't-open errors itself:
        // tries 0 and 1 close the database and recurse with a new map, while try 2 logs, reports
        // and returns the map as it stands instead of throwing.
        Map<Item, BadgeData> badges = new HashMap<Item, BadgeData>();
        // Set in every branch and acted on only after the try, so the recursive call runs after
        // the cursor is closed.
        boolean executeRecursively;
        SQLiteDatabase db = null;
        try {
            db = mHomeSQLiteOpenHelper.getWritableDatabase();
            Cursor cursor = null;
            try {
                cursor = db.query("badge_table", BADGE_PROJECTION,
                        null, null, null, null, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        int rowIndex = cursor.getColumnIndex(FIELD_PACKAGE_NAME);
                        String packageName = cursor.getString(rowIndex);
                        rowIndex = cursor.getColumnIndex(FIELD_NAME);
                        String className = cursor.getString(rowIndex);
                        ActivityItem item = new ActivityItem(packageName, className,
                                android.os.Process.myUserHandle());

                        int columnBadge = cursor.getColumnIndex(FIELD_BADGE);
                        int columnBadgeImageResourceName = cursor
                                .getColumnIndex(FIELD_BADGE_IMAGE_RESOURCE_NAME);

                        String badgeString = cursor.getString(columnBadge);
                        // A null image resource column is read as null explicitly; the badge
                        // column text becomes a count through BadgeSerializer.getBadgeCount, the
                        // text insertBadge writes from mBadgeCount.
                        String badgeImageResourceName = cursor.isNull(columnBadgeImageResourceName)
                                ? null : cursor.getString(columnBadgeImageResourceName);

                        int badge = BadgeSerializer.getBadgeCount(badgeString);

                        // HashMap.put means a later row whose ActivityItem equals an earlier key
                        // replaces that entry.
                        badges.put(item, BadgeData.createSonyBadge(badge, badgeImageResourceName,
                                item.mPackageName, item.mClassName, item.mUser));
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            executeRecursively = false;
        } catch (SQLiteFullException e) {
            Log.e(TAG, "Database full: " + e.getMessage());
            executeRecursively = false;
        } catch (SQLiteCantOpenDatabaseException e) {
            if (numberOfTries < 2) {
                Log.w(TAG, "database(" + numberOfTries + "): " + e.getMessage());
                executeRecursively = true;
                if (db != null) {
                    // Closed here directly because this method does not go through
                    // handleFatalDatabaseException.
                    db.close();
                }
            } else {
                Log.e(TAG, "database operation failed", e);
                TrackingUtil.trackNonFatalException(Thread.currentThread(), e);
                executeRecursively = false;
            }
        }
        return executeRecursively ? getBadges(numberOfTries + 1) : badges;
    }

    /**
     * Get the dismissed recommendations from the database.
     *
     * @param numberOfTries the amount of tries to execute the method.
     * @return the list of dismissed recommendations.
     */
    private List<String> getDismissedRecommendations(int numberOfTries) {
        // Returns the package_name of every dismissed_recommendations_table row in query order.
        // Only a can't-open error is handled, by closing through handleFatalDatabaseException and
        // looping with the try count raised; any other SQLite exception, a full database included,
        // leaves the method. The try-with-resources block closes the cursor before the list is
        // returned.
        while (true) {
            SQLiteDatabase db = null;
            try {
                db = mHomeSQLiteOpenHelper.getWritableDatabase();
                List<String> recommendations = new ArrayList<String>();
                try (
                        Cursor cursor = db.query(
                                "dismissed_recommendations_table",
                                DISMISSED_RECOMMENDATIONS_PROJECTION,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null);
                ) {
                    // Looked up once before the loop, as the projection holds this single column.
                    int index = cursor.getColumnIndex(FIELD_PACKAGE_NAME);
                    while (cursor.moveToNext()) {
                        recommendations.add(cursor.getString(index));
                    }
                }
                return recommendations;
            } catch (SQLiteCantOpenDatabaseException e) {
                handleFatalDatabaseException(db, e, numberOfTries);
                ++numberOfTries;
            }
        }
    }

    /**
     * Read all the items in a folder from the database.
     *
     * @param folder The folder to read items from.
     * @param numberOfTries the amount of tries to execute the method.
     * @return The list of items. Never null.
     */
    private List<Item> getFolderItems(FolderItem folder, int numberOfTries) {
        // Loads the folders_table rows whose folder_id equals the folder's storage id, ordered by
        // page_position, and rebuilds each through createItemFromCursor, skipping rows that yield
        // null. Example: a folder with mStorageId 12 gets only rows with folder_id 12. A
        // can't-open error restarts with an empty list; a full database returns what was read.
        while (true) {
            List<Item> itemList = new ArrayList<Item>();
            SQLiteDatabase db = null;
            try {
                db = mHomeSQLiteOpenHelper.getWritableDatabase();
                Cursor cursor = null;
                try {
                    cursor = db.query("folders_table", FOLDERS_PROJECTION,
                            FIELD_FOLDER_ID + " = ?", new String[]{String.valueOf(folder
                                        .mStorageId)}, null, null, FIELD_PAGE_POSITION);

                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            Item item = createItemFromCursor(cursor);
                            if (item != null) {
                                itemList.add(item);
                            }
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } catch (SQLiteFullException e) {
                Log.e(TAG, "Database full: " + e.getMessage());
            } catch (SQLiteCantOpenDatabaseException e) {
                handleFatalDatabaseException(db, e, numberOfTries);
                ++numberOfTries;
                continue;
            }
            return itemList;
        }
    }

    /**
     * Read grid data for a view, from the database.
     *
     * @param pageView The page view to read from.
     * @param numberOfTries the amount of tries to execute the method.
     * @return The grid data.
     */
    private GridData getGridData(String pageView, int numberOfTries) {
        // Reads the first page_view_data_table row for the page view and builds GridData from its
        // column and row counts and its portrait and landscape cell sizes, each converted by
        // LayoutUtils.dpToPx with the current Resources. Returns null when no row exists or after
        // a full-database error; read-only and can't-open errors close the database and loop,
        // rethrown on try 2.
        while (true) {
            SQLiteDatabase db = null;
            GridData result = null;
            try {
                db = mHomeSQLiteOpenHelper.getWritableDatabase();
                Cursor cursor = db.query("page_view_data_table",
                        PAGE_VIEW_DATA_PROJECTION, "page_view = ?", new String[]{pageView},
                        null, null, null);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            Resources res = mContext.getResources();
                            // getColumnIndexOrThrow turns a missing column into an
                            // IllegalArgumentException instead of a -1 index.
                            int rows = cursor.getInt(cursor.getColumnIndexOrThrow("rows"));
                            int columns = cursor.getInt(cursor.getColumnIndexOrThrow("columns"));
                            int portCellWidth = cursor.getInt(cursor.getColumnIndexOrThrow(
                                    "cell_width_port"));
                            portCellWidth = LayoutUtils.dpToPx(res, portCellWidth);
                            int portCellHeight = cursor.getInt(cursor.getColumnIndexOrThrow(
                                    "cell_height_port"));
                            portCellHeight = LayoutUtils.dpToPx(res, portCellHeight);
                            int landCellWidth = cursor.getInt(cursor.getColumnIndexOrThrow(
                                    "cell_width_land"));
                            landCellWidth = LayoutUtils.dpToPx(res, landCellWidth);
                            int landCellHeight = cursor.getInt(cursor.getColumnIndexOrThrow(
                                    "cell_height_land"));
                            landCellHeight = LayoutUtils.dpToPx(res, landCellHeight);
                            // GridData takes columns before rows, the reverse of the order they
                            // were read in.
                            result = new GridData(columns, rows, portCellWidth, portCellHeight,
                                    landCellWidth, landCellHeight);
                        }
                    } finally {
                        cursor.close();
                    }
                }
            } catch (SQLiteFullException e) {
                Log.e(TAG, "Database full: " + e.getMessage());
            } catch (SQLiteReadOnlyDatabaseException | SQLiteCantOpenDatabaseException e) {
                handleFatalDatabaseException(db, e, numberOfTries);
                ++numberOfTries;
                continue;
            }
            return result;
        }
    }

    /**
     * Read the number of cells on the specified page.
     *
     * @param pageView The page view of the operation.
     * @param numberOfTries the amount of tries to execute the method.
     * @return The number of cells on the given view. Zero if the view is not found.
     */
    private int getNumberOfCellsOnPage(String pageView, int numberOfTries) {
        // Same lookup as getGridData but reads only the cells column of the first matching row,
        // returning 0 when no row exists or the database is full; the result is reset to 0 on each
        // loop pass so a failed pass leaves nothing behind.
        while (true) {
            SQLiteDatabase db = null;
            int result = 0;
            try {
                db = mHomeSQLiteOpenHelper.getWritableDatabase();
                Cursor cursor = db.query("page_view_data_table",
                        PAGE_VIEW_DATA_PROJECTION, "page_view = ?", new String[]{pageView}, null,
                        null, null);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            int columnCellsIndex = cursor.getColumnIndexOrThrow("cells");
                            result = cursor.getInt(columnCellsIndex);
                        }
                    } finally {
                        cursor.close();
                    }
                }
            } catch (SQLiteFullException e) {
                Log.e(TAG, "Database full: " + e.getMessage());
            } catch (SQLiteReadOnlyDatabaseException | SQLiteCantOpenDatabaseException e) {
                handleFatalDatabaseException(db, e, numberOfTries);
                ++numberOfTries;
                continue;
            }
            return result;
        }
    }

    /**
     * Read all items from the database on the given layer.
     *
     * @param pageView The layer to read from.
     * @param numberOfTries the amount of tries to execute the method.
     * @return The list of items. Never null.
     */
    private List<Item> getPageViewItems(String pageView, int numberOfTries) {
        // Loads application_table rows for one page view and rebuilds them with
        // createItemFromCursor, dropping rows that give null. "desktop" and "search_suggestions"
        // share one projection, "apptray" and "stage" have their own, and any other name passes a
        // null projection, which SQLiteDatabase.query treats as all columns. Only can't-open
        // errors are retried.
        while (true) {
            List<Item> itemList = new ArrayList<Item>();
            SQLiteDatabase db = null;
            try {
                db = mHomeSQLiteOpenHelper.getWritableDatabase();

                String[] projection;
                switch (pageView) {
                    case "apptray":
                        projection = APP_TRAY_PROJECTION;
                        break;
                    case "desktop":
                    case "search_suggestions":
                        projection = DESKTOP_PROJECTION;
                        break;
                    case "stage":
                        projection = STAGE_PROJECTION;
                        break;
                    default:
                        projection = null;
                }

                Cursor cursor = null;
                String orderBy = null;
                if ("apptray".equals(pageView)) {
                    // Only the app tray gets an ORDER BY, first by page_index then page_position;
                    // for every other page view no order is requested.
                    orderBy = FIELD_PAGE_INDEX + "," + FIELD_PAGE_POSITION;
                }

                try {
                    cursor = db.query("application_table", projection,
                            FIELD_PAGE_VIEW + " = ?", new String[]{pageView}, null, null, orderBy);

                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            Item item = createItemFromCursor(cursor);
                            if (item != null) {
                                itemList.add(item);
                            }
                        }
                    } else {
                        // A null cursor is logged with the page view and order and reported as a
                        // non-fatal exception; the empty list is still returned.
                        String info = "DB query failure. page view name: " + pageView
                                + ", order: " + orderBy;
                        Log.e(TAG, info);
                        NullPointerException e = new NullPointerException(info);
                        TrackingUtil.trackNonFatalException(Thread.currentThread(), e);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } catch (SQLiteCantOpenDatabaseException e) {
                handleFatalDatabaseException(db, e, numberOfTries);
                ++numberOfTries;
                continue;
            }
            return itemList;
        }
    }

    /**
     * Handle exceptions where it can cause the database to malfunction.
     *
     * @param db The {@link SQLiteDatabase} instance to close.
     * @param exception The database exception to handle.
     * @param numberOfTries The number of times it has tried to recover.
     */
    private static void handleFatalDatabaseException(SQLiteDatabase db,
            SQLiteException exception, int numberOfTries) {
        // Allows recovery only for tries 0 and 1: it logs a warning and closes the database so the
        // caller's next attempt fetches it again. From try 2 on it rethrows the same exception,
        // ending the retry loop or recursion that called it. Example: insertStatisticsItem failing
        // three times with a read-only error closes and retries on tries 0 and 1, then throws to
        // the public caller on try 2.
        boolean recoveryAllowed = numberOfTries < 2;
        if (recoveryAllowed) {
            Log.w(TAG, "database(" + numberOfTries + "): " + exception.getMessage());
            if (db != null) {
                db.close();
            }
        } else {
            throw exception;
        }
    }

    /**
     * Add items to a layer in the database.
     *
     * @param pageView The layer to add to.
     * @param items The list of items to add.
     * @param gridData The grid data to store. Or null.
     * @param numberOfTries the amount of tries to execute the method.
     * @return The number of items added.
     */
    private long insertPageViewItems(String pageView, List<Item> items,
            ContentValues gridData, int numberOfTries) {
        // Writes all items, plus the page's grid values when given, in one transaction so all of
        // it commits or none does. Storage ids are snapshotted first; if the transaction ends
        // without committed set, restoreStorageIds undoes the ids the inserts assigned. Handled
        // errors recurse with the same items, whose ids are then the originals again, and a full
        // database returns 0.
        long rowIDCount = 0;
        SQLiteDatabase db = null;
        long[] itemIds = getStorageIds(items);
        boolean committed = false;
        try {
            db = mHomeSQLiteOpenHelper.getWritableDatabase();

            db.beginTransaction();
            try {
                rowIDCount += doInsertOrUpdatePageViewItems(db, items);
                if (gridData != null) {
                    updatePageViewData(db, pageView, gridData);
                }
                db.setTransactionSuccessful();
                // Set only after setTransactionSuccessful, so any exception before this point
                // leaves it false and triggers the id restore in finally.
                committed = true;
            } finally {
                endTransactionSafely(db);
                if (!committed) {
                    // Without this, an item whose insert was rolled back would carry that insert's
                    // row id into the retry instead of the id it started with.
                    restoreStorageIds(items, itemIds);
                }
            }
        } catch (SQLiteFullException e) {
            Log.e(TAG, "Database full: " + e.getMessage());
        } catch (SQLiteReadOnlyDatabaseException | SQLiteCantOpenDatabaseException e) {
            handleFatalDatabaseException(db, e, numberOfTries);
            return insertPageViewItems(pageView, items, gridData, ++numberOfTries);
        }

        return rowIDCount;
    }

    /**
     * Write an item to the data storage.
     *
     * @param item the item to write
     * @param numberOfTries the amount of tries to execute the method.
     */
    private long insertStatisticsItem(StatisticsItem item, int numberOfTries) {
        // Inserts one statistics row for the item's package, class, user serial and start count
        // with CONFLICT_REPLACE, so a row clashing with a uniqueness constraint is replaced rather
        // than rejected. Returns the new row id, or -1 when the insert fails or the database is
        // full; read-only and can't-open errors retry recursively.
        SQLiteDatabase db = null;
        long rowId = -1;
        try {
            db = mHomeSQLiteOpenHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                values.put(FIELD_PACKAGE_NAME, item.packageName);
                values.put(FIELD_NAME, item.className);
                // The user is stored as its serial number, which getApplicationStatistics turns
                // back into a UserHandle.
                values.put(FIELD_USER_SERIAL_NUMBER,
                        mUserManager.getSerialNumberForUser(item.user));
                values.put(FIELD_START_COUNT, item.startCount);
                rowId = db.insertWithOnConflict("statistics_table", null, values,
                        SQLiteDatabase.CONFLICT_REPLACE);
                if (rowId == -1) {
                    Log.w(TAG, "Inserting of statistics data for " + item.packageName + " failed");
                }
                db.setTransactionSuccessful();
            } finally {
                endTransactionSafely(db);
            }
        } catch (SQLiteFullException e) {
            Log.e(TAG, "Database full: " + e.getMessage());
        } catch (SQLiteReadOnlyDatabaseException | SQLiteCantOpenDatabaseException e) {
            handleFatalDatabaseException(db, e, numberOfTries);
            return insertStatisticsItem(item, ++numberOfTries);
        }
        return rowId;
    }

    /**
     * Syncs items to a layer in the database. Stored existing items are deleted from the
     * database before the new items are inserted or updated.
     *
     * @param pageView The layer to sync items for.
     * @param items The list of new items.
     * @param existingItems The list of current items.
     * @param gridData The grid data to store. Or null.
     * @param numberOfTries the amount of tries to execute the method.
     */
    private void syncPageViewItems(String pageView,
            List<Item> items,
            List<Item> existingItems,
            ContentValues gridData,
            int numberOfTries) {
        // Within one transaction, deletes the rows of every stored item in existingItems, then
        // inserts or updates items and, when given, the grid values. Both lists' ids are
        // snapshotted at the top of each pass and restored if the transaction does not commit, so
        // a retry starts from the caller's ids. Example: existing A with id 5 and new B; A's row
        // is deleted and A set to -1, B inserted; on rollback A returns to 5 and B to its old id.
        while (true) {
            SQLiteDatabase db = null;
            long[] existingIds = getStorageIds(existingItems);
            long[] itemIds = getStorageIds(items);
            boolean committed = false;
            try {
                db = mHomeSQLiteOpenHelper.getWritableDatabase();

                db.beginTransaction();
                try {
                    for (Item item : existingItems) {
                        if (item.isStored()) {
                            // Each successful delete marks the item with -1 before the new items
                            // are written.
                            int rowsDeleted = db.delete("application_table",
                                    FIELD_ID + " = ?",
                                    new String[] { String.valueOf(item.mStorageId) });
                            if (rowsDeleted > 0) {
                                item.mStorageId = -1L;
                            }
                        }
                    }
                    doInsertOrUpdatePageViewItems(db, items);
                    if (gridData != null) {
                        updatePageViewData(db, pageView, gridData);
                    }
                    db.setTransactionSuccessful();
                    committed = true;
                } finally {
                    endTransactionSafely(db);
                    if (!committed) {
                        restoreStorageIds(existingItems, existingIds);
                        restoreStorageIds(items, itemIds);
                    }
                }
            } catch (SQLiteFullException e) {
                Log.e(TAG, "Database full: " + e.getMessage());
                // A full database ends the loop and the method returns quietly, after finally has
                // restored both lists' ids.
                break;
            } catch (SQLiteReadOnlyDatabaseException | SQLiteCantOpenDatabaseException e) {
                handleFatalDatabaseException(db, e, numberOfTries);
                ++numberOfTries;
                continue;
            }
            return;
        }
    }

    /**
     * Copies each item's mStorageId into an array in list order, the snapshot restoreStorageIds
     * writes back after a transaction that did not commit.
     */
    private static long[] getStorageIds(List<Item> items) {
        long[] ids = new long[items.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = items.get(i).mStorageId;
        }
        return ids;
    }

    /**
     * Writes the snapshot back by index, so the list must hold the same items in the same order as
     * when it was taken; a shorter list throws IndexOutOfBoundsException and extra items past the
     * snapshot are left alone.
     */
    private static void restoreStorageIds(List<Item> items, long[] ids) {
        for (int i = 0; i < ids.length; i++) {
            items.get(i).mStorageId = ids[i];
        }
    }

    /**
     * Updates the page view's row in page_view_data_table and falls back to an insert whenever the
     * update did not touch exactly one row. Example: a page view with no row yet gives count 0, so
     * the values are inserted. It runs inside the caller's transaction and never begins one
     * itself.
     */
    private static void updatePageViewData(SQLiteDatabase db, String pageView,
            ContentValues gridData) {
        int count = db.update("page_view_data_table", gridData,
                "page_view = ?", new String[]{pageView});
        if (count != 1) {
            long rowId = db.insert("page_view_data_table", null, gridData);
            if (rowId == -1) {
                Log.w(TAG, "Insertion of value failed: " + gridData);
            }
        }
    }

    /**
     * Update an item in the database. Updates the same row as the specified item.
     *
     * @param item The new item data.
     * @param numberOfTries the amount of tries to execute the method.
     * @return The number of rows changed.
     */
    private int updateItem(Item item, int numberOfTries) {
        // Rewrites the application_table row whose _id equals item.mStorageId with the
        // serializer's current values and returns the number of rows changed, 0 when none matched
        // or the database is full. Unlike doInsertOrUpdatePageViewItems it never inserts, so an
        // item with no matching row stays unsaved.
        int rowsUpdated = 0;
        SQLiteDatabase db = null;
        try {
            db = mHomeSQLiteOpenHelper.getWritableDatabase();

            db.beginTransaction();
            try {
                ContentValues values = mItemSerializerFactory.createContentValueFromItem(item);
                rowsUpdated = db.update("application_table", values,
                        "_id = ?", new String[] { String.valueOf(item.mStorageId) });
                db.setTransactionSuccessful();
            } finally {
                endTransactionSafely(db);
            }
        } catch (SQLiteFullException e) {
            Log.e(TAG, "Database full: " + e.getMessage());
        } catch (SQLiteReadOnlyDatabaseException | SQLiteCantOpenDatabaseException e) {
            handleFatalDatabaseException(db, e, numberOfTries);
            return updateItem(item, ++numberOfTries);
        }
        return rowsUpdated;
    }

    /**
     * Removes the page view's rows from application_table, folders_table and page_view_data_table
     * in one transaction, so a failure leaves all three as they were. Read-only and can't-open
     * errors retry in place; a full database breaks out and returns without an error.
     */
    @Override
    public synchronized void clearPageView(String pageView) {
        int numberOfRetries = 0;
        while (true) {
            SQLiteDatabase db = null;
            try {
                db = mHomeSQLiteOpenHelper.getWritableDatabase();

                db.beginTransaction();
                try {
                    db.delete("application_table", FIELD_PAGE_VIEW + " = ?",
                            new String[] { pageView });
                    db.delete("folders_table", FIELD_PAGE_VIEW + " = ?",
                            new String[] { pageView });
                    db.delete("page_view_data_table", FIELD_PAGE_VIEW + " = ?",
                            new String[] { pageView });
                    db.setTransactionSuccessful();
                } finally {
                    endTransactionSafely(db);
                }
            } catch (SQLiteFullException e) {
                Log.e(TAG, "Database full: " + e.getMessage());
                break;
            } catch (SQLiteReadOnlyDatabaseException | SQLiteCantOpenDatabaseException e) {
                handleFatalDatabaseException(db, e, numberOfRetries);
                ++numberOfRetries;
                continue;
            }
            return;
        }
    }

    /**
     * Public entry points like this one start the private overload at try 0 and hold the instance
     * lock for the whole retry sequence.
     */
    @Override
    public synchronized int deleteBadge(String packageName, String activityName) {
        return deleteBadge(packageName, activityName, 0);
    }

    @Override
    public synchronized void deleteFolderItem(Item item) {
        deleteFolderItem(item, 0);
    }

    @Override
    public synchronized int deletePageViewItem(Item item) {
        return deletePageViewItem(item, 0);
    }

    /**
     * Deletes the package's statistics rows for one user, matched by the serial number UserManager
     * gives for the handle; rows of the same package under other serials stay.
     */
    @Override
    public synchronized void deleteStatistics(String packageName, UserHandle userHandle) {
        int numberOfRetries = 0;
        while (true) {
            SQLiteDatabase db = null;
            try {
                db = mHomeSQLiteOpenHelper.getWritableDatabase();
                // Looked up after the database is obtained but before beginTransaction, so an
                // exception from the lookup never leaves a transaction open.
                long serialNumber = mUserManager.getSerialNumberForUser(userHandle);
                db.beginTransaction();
                try {
                    String selection = FIELD_PACKAGE_NAME + "=? AND "
                            + FIELD_USER_SERIAL_NUMBER + "=?";
                    String[] selectionArgs = new String[] {packageName,
                            Long.toString(serialNumber)};
                    db.delete("statistics_table", selection, selectionArgs);
                    db.setTransactionSuccessful();
                } finally {
                    endTransactionSafely(db);
                }
            } catch (SQLiteFullException e) {
                Log.e(TAG, "Database full: " + e.getMessage());
                break;
            } catch (SQLiteReadOnlyDatabaseException | SQLiteCantOpenDatabaseException e) {
                handleFatalDatabaseException(db, e, numberOfRetries);
                ++numberOfRetries;
                continue;
            }
            return;
        }
    }

    /**
     * Matches by package and class name only, so rows for that activity are removed for every user
     * serial and the item's user is not consulted.
     */
    @Override
    public synchronized void deleteStatisticsItem(StatisticsItem item) {
        int numberOfRetries = 0;
        while (true) {
            SQLiteDatabase db = null;
            try {
                db = mHomeSQLiteOpenHelper.getWritableDatabase();
                db.beginTransaction();
                try {
                    String selection = FIELD_PACKAGE_NAME + "=? AND " + FIELD_NAME + " =?";
                    String[] selectionArgs = new String[] {item.packageName, item.className};
                    db.delete("statistics_table", selection, selectionArgs);
                    db.setTransactionSuccessful();
                } finally {
                    endTransactionSafely(db);
                }
            } catch (SQLiteFullException e) {
                Log.e(TAG, "Database full: " + e.getMessage());
                break;
            } catch (SQLiteReadOnlyDatabaseException | SQLiteCantOpenDatabaseException e) {
                handleFatalDatabaseException(db, e, numberOfRetries);
                ++numberOfRetries;
                continue;
            }
            return;
        }
    }

    @Override
    public synchronized List<StatisticsItem> getApplicationStatistics() {
        return getApplicationStatistics(0);
    }

    /**
     * Can't-open errors never escape this call; after the third one a map is returned, possibly
     * empty.
     */
    @Override
    public synchronized Map<Item, BadgeData> getBadges() {
        return getBadges(0);
    }

    /**
     * A full database is not caught on this path, so it reaches the caller.
     */
    @Override
    public synchronized List<String> getDismissedRecommendations() {
        return getDismissedRecommendations(0);
    }

    @Override
    public synchronized List<Item> getFolderItems(FolderItem folder) {
        return getFolderItems(folder, 0);
    }

    /**
     * Returns null when the page view has no stored grid row.
     */
    @Override
    public synchronized GridData getGridData(String pageView) {
        return getGridData(pageView, 0);
    }

    @Override
    public synchronized int getNumberOfCellsOnPage(String pageView) {
        return getNumberOfCellsOnPage(pageView, 0);
    }

    @Override
    public synchronized List<Item> getPageViewItems(String pageView) {
        return getPageViewItems(pageView, 0);
    }

    /**
     * Uses a plain insert with no conflict algorithm and ignores its result, so a rejected row
     * goes unreported. The count is stored as text and the drawable resource name may be null.
     */
    @Override
    public synchronized void insertBadge(BadgeData badgeData) {
        int numberOfRetries = 0;
        while (true) {
            SQLiteDatabase db = null;
            try {
                db = mHomeSQLiteOpenHelper.getWritableDatabase();

                db.beginTransaction();
                try {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(FIELD_PACKAGE_NAME, badgeData.mPackageName);
                    contentValues.put(FIELD_NAME, badgeData.mActivityName);
                    contentValues.put(FIELD_BADGE, String.valueOf(badgeData.mBadgeCount));
                    contentValues.put(FIELD_BADGE_IMAGE_RESOURCE_NAME,
                            badgeData.mBadgeDrawableResName);

                    db.insert("badge_table", null, contentValues);
                    db.setTransactionSuccessful();
                } finally {
                    endTransactionSafely(db);
                }
            } catch (SQLiteFullException e) {
                Log.e(TAG, "Database full: " + e.getMessage());
                break;
            } catch (SQLiteReadOnlyDatabaseException | SQLiteCantOpenDatabaseException e) {
                handleFatalDatabaseException(db, e, numberOfRetries);
                ++numberOfRetries;
                continue;
            }
            return;
        }
    }

    /**
     * Adds the package name with CONFLICT_IGNORE, so an insert that breaks a table constraint is
     * skipped without an error and without a log entry.
     */
    @Override
    public synchronized void insertDismissedRecommendation(String packageName) {
        int numberOfRetries = 0;
        while (true) {
            SQLiteDatabase db = null;
            try {
                db = mHomeSQLiteOpenHelper.getWritableDatabase();

                db.beginTransaction();
                try {
                    ContentValues values = new ContentValues();
                    values.put(FIELD_PACKAGE_NAME, packageName);
                    db.insertWithOnConflict("dismissed_recommendations_table",
                            null, values, SQLiteDatabase.CONFLICT_IGNORE);
                    db.setTransactionSuccessful();
                } finally {
                    endTransactionSafely(db);
                }
            } catch (SQLiteFullException e) {
                Log.e(TAG, "Database full: " + e.getMessage());
                break;
            } catch (SQLiteReadOnlyDatabaseException | SQLiteCantOpenDatabaseException e) {
                handleFatalDatabaseException(db, e, numberOfRetries);
                ++numberOfRetries;
                continue;
            }
            return;
        }
    }

    /**
     * Writes each item into folders_table tagged with the folder's storage id, updating stored
     * items by _id and inserting the rest, all in one transaction. Example: folder id 12 and two
     * new items; both rows get folder_id 12 and the items take the returned row ids, which the
     * snapshot undoes if the transaction does not commit.
     */
    @Override
    public synchronized void insertFolderItems(FolderItem folder, List<Item> items) {
        int numberOfRetries = 0;
        while (true) {
            SQLiteDatabase db = null;
            long[] itemIds = getStorageIds(items);
            boolean committed = false;
            try {
                db = mHomeSQLiteOpenHelper.getWritableDatabase();

                db.beginTransaction();
                try {
                    for (Item item : items) {
                        ContentValues values = mItemSerializerFactory
                                .createContentValueFromItem(item);
                        if (values == null) {
                            // Thrown inside the transaction so nothing is committed and the ids
                            // are restored; no catch below handles it, so it reaches the caller.
                            throw new NullPointerException("ContentValues is null");
                        }
                        // getFolderItems finds these rows again by this value, so the folder must
                        // already have its storage id.
                        values.put(FIELD_FOLDER_ID, (Long) folder.mStorageId);
                        if (item.isStored()) {
                            int count = db.update("folders_table", values,
                                    "_id = ?", new String[] { String.valueOf(item.mStorageId) });
                            // An update matching no row only logs; the item keeps its id and is
                            // not inserted instead.
                            if (count <= 0) {
                                Log.w(TAG, "Updating item data for " + item.toString() + " failed");
                            }
                        } else {
                            // CONFLICT_REPLACE lets the new row take the place of one it clashes
                            // with instead of failing, and the returned id becomes the item's
                            // storage id.
                            long rowId = db.insertWithOnConflict("folders_table",
                                    null, values, SQLiteDatabase.CONFLICT_REPLACE);
                            if (rowId == -1) {
                                Log.w(TAG, "Inserting item data for " + item.toString() + " failed");
                            } else {
                                item.mStorageId = rowId;
                            }
                        }
                    }
                    db.setTransactionSuccessful();
                    committed = true;
                } finally {
                    endTransactionSafely(db);
                    if (!committed) {
                        restoreStorageIds(items, itemIds);
                    }
                }
            } catch (SQLiteFullException e) {
                Log.e(TAG, "Database full: " + e.getMessage());
                break;
            } catch (SQLiteReadOnlyDatabaseException | SQLiteCantOpenDatabaseException e) {
                handleFatalDatabaseException(db, e, numberOfRetries);
                ++numberOfRetries;
                continue;
            }
            return;
        }
    }

    /**
     * Writes the items without touching page_view_data_table.
     */
    @Override
    public synchronized long insertPageViewItems(String pageView, List<Item> items) {
        return insertPageViewItems(pageView, items, (ContentValues) null, 0);
    }

    /**
     * Grid values built by GridSerializer from the cell count are written in the same transaction
     * as the items.
     */
    @Override
    public synchronized long insertPageViewItems(String pageView, List<Item> items,
            int numberOfCells) {
        ContentValues values = GridSerializer.createContentValues(pageView, numberOfCells);
        return insertPageViewItems(pageView, items, values, 0);
    }

    /**
     * Grid values come from the GridData and the context; updatePageViewData then updates or
     * inserts the page view's row.
     */
    @Override
    public synchronized long insertPageViewItems(String pageView, List<Item> items,
            GridData gridData) {
        ContentValues values = GridSerializer.createContentValues(mContext, pageView, gridData);
        return insertPageViewItems(pageView, items, values, 0);
    }

    @Override
    public synchronized long insertStatisticsItem(StatisticsItem item) {
        return insertStatisticsItem(item, 0);
    }

    /**
     * Not synchronized: it only reads the helper's mNewDatabase flag and opens no database.
     */
    @Override
    public boolean isNewDatabase() {
        return mHomeSQLiteOpenHelper.mNewDatabase;
    }

    /**
     * Replaces a page view's stored items in one transaction and leaves its grid row unchanged.
     */
    @Override
    public synchronized void syncPageViewItems(String pageView, List<Item> items,
            List<Item> existingItems) {
        syncPageViewItems(pageView, items, existingItems, (ContentValues) null, 0);
    }

    /**
     * The overloads taking a cell count or a GridData also write the page view's grid values in
     * the same transaction as the deletes and inserts.
     */
    @Override
    public synchronized void syncPageViewItems(String pageView, List<Item> items,
            List<Item> existingItems, int numberOfCells) {
        ContentValues values = GridSerializer.createContentValues(pageView, numberOfCells);
        syncPageViewItems(pageView, items, existingItems, values, 0);
    }

    @Override
    public synchronized void syncPageViewItems(String pageView, List<Item> items,
            List<Item> existingItems, GridData gridData) {
        ContentValues values = GridSerializer.createContentValues(mContext, pageView, gridData);
        syncPageViewItems(pageView, items, existingItems, values, 0);
    }

    /**
     * Counts a click for a genre in popular_genres_table with two statements in one transaction:
     * UPDATE OR IGNORE adds one to clicks of an existing row, then an insert with CONFLICT_IGNORE
     * adds a row with clicks 1. Example: a new genre gets no update and a row with 1; a genre at 4
     * goes to 5, and the insert is skipped when it clashes with that row.
     */
    @Override
    public synchronized void updateGenre(String genre) {
        int numberOfRetries = 0;
        while (true) {
            SQLiteDatabase db = null;
            try {
                db = mHomeSQLiteOpenHelper.getWritableDatabase();

                db.beginTransaction();
                try {
                    // The update must run before the insert; in the other order a new genre would
                    // be inserted with 1 and then raised to 2.
                    db.execSQL(
                            "UPDATE OR IGNORE "
                            + "popular_genres_table"
                            + " SET clicks = clicks + 1 WHERE genre=?",
                            new String[] {genre});
                    ContentValues values = new ContentValues();
                    values.put("genre", genre);
                    values.put("clicks", 1);
                    db.insertWithOnConflict("popular_genres_table",
                            null, values, SQLiteDatabase.CONFLICT_IGNORE);
                    db.setTransactionSuccessful();
                } finally {
                    endTransactionSafely(db);
                }
            } catch (SQLiteFullException e) {
                Log.e(TAG, "Database full: " + e.getMessage());
                break;
            } catch (SQLiteReadOnlyDatabaseException | SQLiteCantOpenDatabaseException e) {
                handleFatalDatabaseException(db, e, numberOfRetries);
                ++numberOfRetries;
                continue;
            }
            return;
        }
    }

    /**
     * Returns the private overload's count, 0 when the item's storage id matches no
     * application_table row or the database is full.
     */
    @Override
    public synchronized int updateItem(Item item) {
        return updateItem(item, 0);
    }
}
