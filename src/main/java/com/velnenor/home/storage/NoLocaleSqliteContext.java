package com.velnenor.home.storage;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

/**
 * A context that opens its databases without localized collators, so that no locale table is set
 * up and a change of the system locale never touches the database.
 */
public final class NoLocaleSqliteContext extends ContextWrapper {

    public NoLocaleSqliteContext(Context context) {
        super(context);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode,
            SQLiteDatabase.CursorFactory factory) {
        return super.openOrCreateDatabase(name, mode | Context.MODE_NO_LOCALIZED_COLLATORS,
                factory);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode,
            SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
        return super.openOrCreateDatabase(name, mode | Context.MODE_NO_LOCALIZED_COLLATORS,
                factory, errorHandler);
    }
}
