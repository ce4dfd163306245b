package com.motorola.tasks.util;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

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
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        Uri result;
        db.beginTransaction();
        try {
            result = insertInternal(db, uri, values);
            db.setTransactionSuccessful();
        } finally {
            StorageUtil.endTransaction(db, getContext());
        }
        if (result != null) {
            notifyChange(uri);
        }
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int count;
        db.beginTransaction();
        try {
            count = updateInternal(db, uri, values, selection, selectionArgs);
            db.setTransactionSuccessful();
        } finally {
            StorageUtil.endTransaction(db, getContext());
        }
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int count;
        db.beginTransaction();
        try {
            count = deleteInternal(db, uri, selection, selectionArgs);
            db.setTransactionSuccessful();
        } finally {
            StorageUtil.endTransaction(db, getContext());
        }
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
