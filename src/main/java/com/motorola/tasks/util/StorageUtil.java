/*
 * Ends a SQLite transaction and handles a full disk: if ending fails with SQLiteFullException, the
 * error is logged, a storage-full broadcast goes out, ending is tried once more, and the same
 * exception is rethrown to the caller.
 */
package com.motorola.tasks.util;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;

public class StorageUtil {

    private final static String TAG = StorageUtil.class.getSimpleName();

    private static final String ACTION_DEVICE_STORAGE_FULL = "com.motorola.blur.service.blur.Actions.DEVICE_STORAGE_FULL";


    /**
     * The intent carries only the action string and no extras or target, so any receiver
     * registered for that action gets it.
     */
    public static final void sendStorageFullIntent(Context context) {
        Intent fullStorageIntent = new Intent(ACTION_DEVICE_STORAGE_FULL);
        context.sendBroadcast(fullStorageIntent);
    }

    public static void endTransaction(SQLiteDatabase db, Context context) {
        try {
            // A null database, or one with no open transaction, makes the call a no-op.
            if (db != null && db.inTransaction()) {
                db.endTransaction();
            }

        } catch (SQLiteFullException se) {
            Logger.e(TAG, se, "Storage is full.");
            sendStorageFullIntent(context);
            try {
                db.endTransaction();
            } catch (SQLiteException | IllegalStateException ex) {
                // ignored, also when the transaction is already gone; the original exception is
                // rethrown below
            }
            throw se;
        }
    }
}
