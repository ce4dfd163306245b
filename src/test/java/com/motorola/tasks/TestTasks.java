/*
 * Helpers that let the tests store tasks through the app's content provider and fix the default
 * time zone for each test.
 */
package com.motorola.tasks;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.motorola.tasks.provider.Tasks;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.RuntimeEnvironment;

import java.util.TimeZone;

/**
 * Stores tasks through the app's provider for the tests.
 */
public final class TestTasks {

    private TestTasks() {
    }

    /**
     * The Robolectric application, used for the content resolver and settings.
     */
    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Inserts a task of the phone's own folder; keysAndValues are column, value pairs.
     */
    public static long insertTask(String title, Object... keysAndValues) {
        // folder_id is put before the pairs, so a pair naming folder_id replaces the local folder.
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("folder_id", TaskUtility.getLocalTaskFolderId(context()));
        // Reads pairs two at a time, so keysAndValues needs an even length. Long and Integer
        // values stay numeric, null becomes SQL null and anything else is stored as its toString
        // text.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object value = keysAndValues[i + 1];
            String key = (String) keysAndValues[i];
            if (value == null) {
                values.putNull(key);
            } else if (value instanceof Long) {
                values.put(key, (Long) value);
            } else if (value instanceof Integer) {
                values.put(key, (Integer) value);
            } else {
                values.put(key, value.toString());
            }
        }
        Uri uri = context().getContentResolver().insert(Tasks.Events.CONTENT_URI, values);
        return ContentUris.parseId(uri);
    }

    /**
     * A rule that sets the default time zone for each test and restores it after.
     */
    public static TestRule timeZone(final String id) {
        // ExternalResource runs after even when the test fails, so the saved default zone is
        // always put back.
        return new ExternalResource() {
            private TimeZone mSaved;

            @Override
            protected void before() {
                mSaved = TimeZone.getDefault();
                TimeZone.setDefault(TimeZone.getTimeZone(id));
            }

            @Override
            protected void after() {
                TimeZone.setDefault(mSaved);
            }
        };
    }
}
