/*
 * Puts one SQLite database behind the ContentProvider calls. onCreate builds an open helper whose
 * create and upgrade callbacks go to the subclass's bootstrapDatabase and upgradeDatabase. Queries
 * go straight to queryInternal on the readable database. Insert, update and delete each run their
 * subclass hook inside one transaction through write, then notify observers of the uri only when
 * something changed. onCreate must run before any query or write, because mDbHelper is null until
 * then.
 */
package com.motorola.tasks.util;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.function.Function;

/**
 * A ContentProvider over one SQLite database. Subclasses create and upgrade the schema and
 * serve the uris; this class opens the database, runs each write in a transaction and tells
 * the observers of the written uri.
 */
public abstract class DatabaseContentProvider extends ContentProvider {

    private final String mDbName;

    private final int mDbVersion;

    protected SQLiteOpenHelper mDbHelper;

    public DatabaseContentProvider(String dbName, int dbVersion) {
        mDbName = dbName;
        mDbVersion = dbVersion;
    }

    @Override
    public boolean onCreate() {
        // SQLiteOpenHelper opens lazily, so schema creation or upgrade happens on the first
        // get*Database call rather than here. onCreateInternal therefore runs before any schema
        // work.
        mDbHelper = new SQLiteOpenHelper(getContext(), mDbName, null, mDbVersion) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                bootstrapDatabase(db);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                upgradeDatabase(db, oldVersion, newVersion);
            }
        };
        return onCreateInternal();
    }

    protected abstract boolean onCreateInternal();

    protected abstract void bootstrapDatabase(SQLiteDatabase db);

    protected abstract boolean upgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion);

    public abstract Cursor queryInternal(SQLiteDatabase db, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder);

    public abstract Uri insertInternal(SQLiteDatabase db, Uri uri, ContentValues values);

    public abstract int updateInternal(SQLiteDatabase db, Uri uri, ContentValues values,
            String selection, String[] selectionArgs);

    public abstract int deleteInternal(SQLiteDatabase db, Uri uri, String selection,
            String[] selectionArgs);

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return queryInternal(mDbHelper.getReadableDatabase(), uri, projection, selection,
                selectionArgs, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // A null uri from insertInternal counts as no insert and sends no notification, but the
        // transaction is still committed.
        Uri result = write(db -> insertInternal(db, uri, values));
        if (result != null) {
            notifyChange(uri);
        }
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = write(db -> updateInternal(db, uri, values, selection, selectionArgs));
        // A count of zero, for example an update whose selection matches no row, sends no change
        // notification.
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = write(db -> deleteInternal(db, uri, selection, selectionArgs));
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    /**
     * Runs a write in a transaction on the writable database.
     */
    private <T> T write(Function<SQLiteDatabase, T> write) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            T result = write.apply(db);
            // The transaction is marked successful only if apply returns normally. If it throws,
            // this line is skipped, the finally block ends the transaction without committing, and
            // the exception propagates to the caller.
            db.setTransactionSuccessful();
            return result;
        } finally {
            StorageUtil.endTransaction(db, getContext());
        }
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
