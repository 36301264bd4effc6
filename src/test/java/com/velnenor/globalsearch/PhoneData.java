/*
 * Keeps an in-memory SQLite database whose tables copy the column names read from the contacts,
 * call log, SMS and MMS providers. It registers one read-only Provider per authority, all over
 * that same database. Tests fill the database with the add methods, which insert rows directly.
 * The data is then read back through content URIs, which Provider maps to a table by authority and
 * first path segment. Insert, update and delete through the providers throw.
 */
package com.velnenor.globalsearch;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import org.robolectric.android.controller.ContentProviderController;

import java.util.List;

/**
 * The phone's contacts, call log and messages for tests: the providers of the authorities
 * com.android.contacts, call_log, sms, mms and mms-sms, registered under Robolectric and backed
 * by one SQLite database. Each query runs the caller's own selection, arguments and sort order on
 * the table its URI names, as the platform's providers do.
 */
public final class PhoneData {

    /**
     * create(null) opens an in-memory database that lives as long as this object, and every
     * Provider is given this one instance.
     */
    private final SQLiteDatabase mDb = SQLiteDatabase.create(null);
    /**
     * Contacts get explicit ids counted from 1, so a contact's rows in contacts, data and phones
     * all share its id; the other tables let SQLite assign _id.
     */
    private long mNextContactId = 1;

    public PhoneData() {
        mDb.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT,"
                + " photo_uri TEXT, photo_thumb_uri TEXT, lookup TEXT, starred INTEGER)");
        // Holds one row per number, with no key, and is joined to contacts for the phone lookup
        // URI.
        mDb.execSQL("CREATE TABLE phones (contact_id INTEGER, number TEXT)");
        // One row per data item, as ContactsContract.Data: the name, then each phone number.
        mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER,"
                + " display_name TEXT, photo_uri TEXT)");
        mDb.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, date INTEGER, number TEXT,"
                + " type INTEGER)");
        mDb.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT,"
                + " type INTEGER, date INTEGER, body TEXT)");
        mDb.execSQL("CREATE TABLE mms (_id INTEGER PRIMARY KEY, thread_id INTEGER, date INTEGER,"
                + " msg_box INTEGER)");
        mDb.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY, mid INTEGER, ct TEXT, text TEXT)");
        mDb.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY, recipient_ids TEXT)");
        mDb.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY, address TEXT)");
        for (String authority : new String[] {"com.android.contacts", "call_log", "sms", "mms",
                "mms-sms"}) {
            // Each authority gets its own Provider over the shared database, so a row added once
            // can be read through any URI that maps to its table.
            ContentProviderController.of(new Provider(mDb)).create(authority);
        }
    }

    /** Adds a contact with its phone numbers; returns its id. */
    public long addContact(String name, boolean starred, String... numbers) {
        long id = mNextContactId++;
        ContentValues contact = new ContentValues();
        contact.put("_id", id);
        contact.put("display_name", name);
        // The lookup key comes from the id, so contact 3 gets key3.
        contact.put("lookup", "key" + id);
        contact.put("starred", starred ? 1 : 0);
        mDb.insert("contacts", null, contact);
        ContentValues data = new ContentValues();
        data.put("contact_id", id);
        data.put("display_name", name);
        mDb.insert("data", null, data);
        for (String number : numbers) {
            ContentValues phone = new ContentValues();
            phone.put("contact_id", id);
            phone.put("number", number);
            mDb.insert("phones", null, phone);
            // The same values as the name row are inserted again, so a contact with two numbers
            // has three data rows, each with its id and name but no number.
            mDb.insert("data", null, data);
        }
        return id;
    }

    /** Adds a call of the given CallLog.Calls type. */
    public void addCall(String number, long date, int type) {
        ContentValues call = new ContentValues();
        call.put("number", number);
        call.put("date", date);
        call.put("type", type);
        mDb.insert("calls", null, call);
    }

    /** Adds an SMS of the given Telephony.Sms type (1 inbox, 2 sent); returns its id. */
    public long addSms(long threadId, String address, int type, long date, String body) {
        ContentValues sms = new ContentValues();
        sms.put("thread_id", threadId);
        sms.put("address", address);
        sms.put("type", type);
        sms.put("date", date);
        sms.put("body", body);
        // insert returns the new row id, which equals _id for an INTEGER PRIMARY KEY, or -1 if the
        // insert fails.
        return mDb.insert("sms", null, sms);
    }

    /**
     * Adds a conversation with its recipients' addresses, as the canonical addresses list them.
     * Returns the thread id.
     */
    public long addThread(String... addresses) {
        StringBuilder ids = new StringBuilder();
        for (String address : addresses) {
            ContentValues canonical = new ContentValues();
            canonical.put("address", address);
            long id = mDb.insert("canonical_addresses", null, canonical);
            // Ids are joined with single spaces, so on a fresh database two addresses give "1 2".
            // The same address given twice gets two canonical rows.
            ids.append(ids.length() == 0 ? "" : " ").append(id);
        }
        ContentValues thread = new ContentValues();
        thread.put("recipient_ids", ids.toString());
        return mDb.insert("threads", null, thread);
    }

    /** Adds an MMS with a text part; the date is in seconds, as MMS dates are. */
    public long addMms(long threadId, long dateSeconds, int messageBox, String text) {
        ContentValues mms = new ContentValues();
        mms.put("thread_id", threadId);
        mms.put("date", dateSeconds);
        mms.put("msg_box", messageBox);
        long id = mDb.insert("mms", null, mms);
        ContentValues part = new ContentValues();
        // The part points at its message through mid and has a text/plain content type.
        part.put("mid", id);
        part.put("ct", "text/plain");
        part.put("text", text);
        mDb.insert("part", null, part);
        return id;
    }

    private static final class Provider extends ContentProvider {
        private final SQLiteDatabase mDb;

        Provider(SQLiteDatabase db) {
            mDb = db;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                String sortOrder) {
            List<String> path = uri.getPathSegments();
            String first = path.isEmpty() ? "" : path.get(0);
            String table;
            String where = null;
            String[] whereArgs = new String[0];
            switch (uri.getAuthority() + "/" + first) {
                case "com.android.contacts/data":
                    table = "data";
                    break;
                case "com.android.contacts/contacts":
                    table = "contacts";
                    break;
                case "com.android.contacts/phone_lookup_enterprise":
                    table = "contacts JOIN phones ON phones.contact_id = contacts._id";
                    where = "phones.number = ?";
                    // The number is the second path segment, in its decoded form.
                    whereArgs = new String[] {path.get(1)};
                    break;
                case "call_log/calls":
                    table = "calls";
                    break;
                case "sms/":
                    table = "sms";
                    break;
                case "sms/inbox":
                    table = "sms";
                    where = "type = 1";
                    break;
                case "sms/sent":
                    table = "sms";
                    where = "type = 2";
                    break;
                case "mms/part":
                    table = "part";
                    break;
                case "mms-sms/conversations":
                    table = "threads";
                    break;
                case "mms-sms/canonical-addresses":
                    table = "canonical_addresses";
                    break;
                default:
                    if ("mms".equals(uri.getAuthority()) && TextUtils.isDigitsOnly(first)) {
                        table = "mms";
                        where = "_id = ?";
                        whereArgs = new String[] {first};
                        break;
                    }
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }
            if (where != null) {
                // The caller's selection is put in parentheses so an OR inside it cannot escape
                // the added condition, and the URI's arguments go after the caller's. On
                // sms/inbox, caller "address = ?" with ["123"] becomes "(address = ?) AND type =
                // 1" with ["123"].
                selection = selection == null ? where : "(" + selection + ") AND " + where;
                String[] args = selectionArgs == null ? new String[0] : selectionArgs;
                selectionArgs = new String[args.length + whereArgs.length];
                System.arraycopy(args, 0, selectionArgs, 0, args.length);
                System.arraycopy(whereArgs, 0, selectionArgs, args.length, whereArgs.length);
            }
            // For the join, _id is qualified as contacts._id and aliased back to _id, so the
            // cursor column keeps its plain name. A null projection returns every column of both
            // tables.
            if (projection != null && table.startsWith("contacts JOIN")) {
                String[] qualified = new String[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    qualified[i] = "_id".equals(projection[i]) ? "contacts._id AS _id"
                            : projection[i];
                }
                projection = qualified;
            }
            // The limit query parameter becomes the SQL LIMIT; without it the value is null and
            // all rows are returned.
            return mDb.query(table, projection, selection, selectionArgs, null, null, sortOrder,
                    uri.getQueryParameter("limit"));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes through the provider are refused, so data goes in only through the add methods.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection,
                String[] selectionArgs) {
            throw new UnsupportedOperationException();
        }
    }
}
