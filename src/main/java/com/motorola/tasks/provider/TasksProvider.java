/*
 * Serves task data from one SQLite database through a content provider: each URI is matched to a
 * table code, and query, insert, update and delete each branch on that code. Events are always
 * read joined to their folders, associations to tags, and alerts to events and folders, with
 * projection maps that qualify column names the joined tables share. Writes from ordinary callers
 * mark events dirty, and synced events are only flagged deleted, while the
 * Tasks.CALLER_IS_SYNCADAPTER query parameter skips that marking and also shows hidden rows.
 * Changes to completion or reminder fields keep the alerts table in step and then reschedule the
 * next alarm. Schema creation, the versioned upgrade chain and the seeded local folder and
 * untagged tag are handled through the base class hooks.
 */
package com.motorola.tasks.provider;

import android.accounts.Account;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.MergeCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.motorola.tasks.GeneralPreferences;
import com.motorola.tasks.TaskAlarmAdapter;
import com.motorola.tasks.TaskNotificationService;
import com.motorola.tasks.TaskUtility;
import com.motorola.tasks.util.DatabaseContentProvider;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.UUID;

public class TasksProvider extends DatabaseContentProvider {
    private static final String LOG_TAG = "TasksProvider";

    private static final String DATABASE_NAME = "tasks.db";

    /**
     * Every step in upgradeDatabase's chain ends with oldVersion at 301, the value here; a new
     * schema change needs both a higher number and a matching step in that chain, and
     * bootstrapDatabase must create the same final schema.
     */
    private static final int DATABASE_VERSION = 301;

    /**
     * Binds an account name and then a type, in that order, for folder and tag lookups; tags and
     * folders are paired only through this account pair, never through an id.
     */
    private static final String ACCOUNT_WHERE = "account_name=? AND account_type=?";

    /**
     * Added after a join condition, so it starts with AND. It hides events flagged deleted and
     * events whose folder has selected cleared; queryInternal adds it only for callers that are
     * not the sync adapter.
     */
    private static final String SELECTION_EVENTS_VISIBLE = " AND events.deleted = 0 AND folders.selected = 1";

    /**
     * Passes the file name and DATABASE_VERSION to the base class, which owns the helper behind
     * mDbHelper.
     */
    public TasksProvider() {
        super(DATABASE_NAME, DATABASE_VERSION);
    }

    /**
     * Subquery for event updates, so a caller's selection may name folder columns such as
     * account_name; only events whose _id shows up in this joined result are updated, which also
     * leaves out events whose folder_id matches no folder.
     */
    private static String EVENT_JOIN_QUERY = "select events._id as _id from events"
            + " inner join folders on events.folder_id = folders._id";

    /**
     * Subquery for association deletes; it lets the caller's selection test tag columns such as
     * name, and associations whose tag row no longer exists are never matched.
     */
    private static String ASSOCIATION_JOIN_QUERY = "select associations._id as _id from associations"
            + " inner join tags on associations.tag_id = tags._id";

    /**
     * Reaches events through their associations, so a selection here may test tag, event and
     * folder columns together; an event with no association cannot be matched.
     */
    private static String TAGGED_EVENT_JOIN_QUERY = "select events._id as _id from associations"
            + " inner join  events on associations.event_id = events._id"
            + " inner join folders on events.folder_id = folders._id";

    /**
     * Written to folders.color for the seeded local folder, and during the version 4 upgrade to
     * every folder.
     */
    private static int LOCAL_TASK_COLOR = 0xFF2E8B57;

    /**
     * Display name for the local folder; it is concatenated straight into SQL text between single
     * quotes, so it must not itself contain a single quote.
     */
    private static String LOCAL_TASK_NAME = "Phone task";

    /**
     * Single-column projection used wherever only row ids are needed: deletion loops, existence
     * checks and counts.
     */
    private static final String[] ID_ONLY_PROJECTION = new String[] {
            "_id"
    };

    /**
     * Maps each authority path to a code below; the '#' segments only match digits, so a path such
     * as events/abc falls through to NO_MATCH and the unknown-URI exceptions.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Each collection code has a single-row code one higher; TAGGED_EVENTS has no id form.
     */
    private static final int EVENTS = 1;
    private static final int EVENT_ID = 2;
    private static final int TAGS = 3;
    private static final int TAG_ID = 4;
    private static final int ASSOCIATIONS = 5;
    private static final int ASSOCIATION_ID = 6;
    private static final int FOLDERS = 7;
    private static final int FOLDER_ID = 8;
    private static final int TAGGED_EVENTS = 9;
    private static final int ALERTS = 10;
    private static final int ALERT_ID = 11;
    private static final int WIDGETS = 12;
    private static final int WIDGETS_ID = 13;

    /**
     * Translate caller column names into SQL expressions for the joined queries; _id and the sync
     * columns exist in more than one joined table, so they are qualified with a table name and
     * aliased back to the plain name.
     */
    private static HashMap<String, String> sEventsProjectionMap;
    private static HashMap<String, String> sTaggedEventsProjectionMap;
    private static HashMap<String, String> sAssociationsProjectionMap;
    private static HashMap<String, String> sAlertsProjectionMap;
    private static HashMap<String, String> sWidgetsProjectionMap;

    static {
        // Paths are relative to Tasks.AUTHORITY; tagged_events is only served by query and update,
        // as insert and delete have no case for it and throw IllegalArgumentException.
        sUriMatcher.addURI(Tasks.AUTHORITY, "events", EVENTS);
        sUriMatcher.addURI(Tasks.AUTHORITY, "events/#", EVENT_ID);
        sUriMatcher.addURI(Tasks.AUTHORITY, "tags", TAGS);
        sUriMatcher.addURI(Tasks.AUTHORITY, "tags/#", TAG_ID);
        sUriMatcher.addURI(Tasks.AUTHORITY, "folders", FOLDERS);
        sUriMatcher.addURI(Tasks.AUTHORITY, "folders/#", FOLDER_ID);
        sUriMatcher.addURI(Tasks.AUTHORITY, "associations", ASSOCIATIONS);
        sUriMatcher.addURI(Tasks.AUTHORITY, "associations/#", ASSOCIATION_ID);
        sUriMatcher.addURI(Tasks.AUTHORITY, "tagged_events", TAGGED_EVENTS);
        sUriMatcher.addURI(Tasks.AUTHORITY, "alerts", ALERTS);
        sUriMatcher.addURI(Tasks.AUTHORITY, "alerts/#", ALERT_ID);
        sUriMatcher.addURI(Tasks.AUTHORITY, "widgets", WIDGETS);
        sUriMatcher.addURI(Tasks.AUTHORITY, "widgets/#", WIDGETS_ID);

        sEventsProjectionMap = new HashMap<String, String>();
        sEventsProjectionMap.put("_id", "events._id AS _id");
        sEventsProjectionMap.put("title", "title");
        sEventsProjectionMap.put("description", "description");
        sEventsProjectionMap.put("utc_start", "utc_start");
        sEventsProjectionMap.put("utc_end", "utc_end");
        sEventsProjectionMap.put("timezone", "timezone");
        sEventsProjectionMap.put("start_date", "start_date");
        sEventsProjectionMap.put("end_date", "end_date");
        sEventsProjectionMap.put("is_completed", "is_completed");
        sEventsProjectionMap.put("percentage_complete", "percentage_complete");
        sEventsProjectionMap.put("completed_date", "completed_date");
        sEventsProjectionMap.put("reminder_status", "reminder_status");
        sEventsProjectionMap.put("reminder_time", "reminder_time");
        sEventsProjectionMap.put("priority", "priority");
        sEventsProjectionMap.put("starred", "starred");
        sEventsProjectionMap.put("sensitivity", "sensitivity");
        sEventsProjectionMap.put("rrule", "rrule");
        sEventsProjectionMap.put("regenerate", "regenerate");
        sEventsProjectionMap.put("rstart", "rstart");
        sEventsProjectionMap.put("deadoccur", "deadoccur");
        sEventsProjectionMap.put("rtf", "rtf");
        sEventsProjectionMap.put("uid", "uid");
        sEventsProjectionMap.put("dtstamp", "dtstamp");
        sEventsProjectionMap.put("folder_id", "folder_id");
        sEventsProjectionMap.put("deleted", "deleted");
        sEventsProjectionMap.put("taskify_uri", "taskify_uri");
        sEventsProjectionMap.put("account_name", "account_name");
        sEventsProjectionMap.put("account_type", "account_type");
        sEventsProjectionMap.put("displayName", "displayName");
        sEventsProjectionMap.put("sync_type", "sync_type");
        sEventsProjectionMap.put("sync_state", "sync_state");
        sEventsProjectionMap.put("color", "color");
        sEventsProjectionMap.put("selected", "selected");
        sEventsProjectionMap.put("_sync_id", "events._sync_id AS _sync_id");
        sEventsProjectionMap.put("_sync_time", "events._sync_time AS _sync_time");
        sEventsProjectionMap.put("_sync_version", "events._sync_version AS _sync_version");
        sEventsProjectionMap.put("_sync_local_id", "events._sync_local_id AS _sync_local_id");
        sEventsProjectionMap.put("_sync_mark", "events._sync_mark AS _sync_mark");
        sEventsProjectionMap.put("_sync_dirty", "events._sync_dirty AS _sync_dirty");

        // Starts from the event map and adds tag and association columns; account_name and
        // account_type are taken from folders here, because tags also has both columns and the
        // names would be ambiguous in the four-table join.
        sTaggedEventsProjectionMap = new HashMap<String, String>(sEventsProjectionMap);
        sTaggedEventsProjectionMap.put("name", "name");
        sTaggedEventsProjectionMap.put("is_untagged", "is_untagged");
        sTaggedEventsProjectionMap.put("account_name", "folders.account_name AS account_name");
        sTaggedEventsProjectionMap.put("account_type", "folders.account_type AS account_type");
        sTaggedEventsProjectionMap.put("event_id", "event_id");
        sTaggedEventsProjectionMap.put("tag_id", "tag_id");

        // In the association join only tags has account columns, so they map unqualified; _id is
        // qualified because tags also has one.
        sAssociationsProjectionMap = new HashMap<String, String>();
        sAssociationsProjectionMap.put("_id", "associations._id AS _id");
        sAssociationsProjectionMap.put("event_id", "event_id");
        sAssociationsProjectionMap.put("tag_id", "tag_id");
        sAssociationsProjectionMap.put("name", "name");
        sAssociationsProjectionMap.put("is_untagged", "is_untagged");
        sAssociationsProjectionMap.put("account_name", "account_name");
        sAssociationsProjectionMap.put("account_type", "account_type");

        // Copies the event map and then replaces _id, so alert rows keep the alert's own id
        // instead of the event's; event_id comes from alerts, the only joined table with that
        // column.
        sAlertsProjectionMap = new HashMap<String, String>(sEventsProjectionMap);
        sAlertsProjectionMap.put("_id", "alerts._id AS _id");
        sAlertsProjectionMap.put("event_id", "event_id");
        sAlertsProjectionMap.put("begin", "begin");
        sAlertsProjectionMap.put("end", "end");
        sAlertsProjectionMap.put("alarmTime", "alarmTime");
        sAlertsProjectionMap.put("creationTime", "creationTime");
        sAlertsProjectionMap.put("notifyTime", "notifyTime");
        sAlertsProjectionMap.put("state", "state");
        sAlertsProjectionMap.put("minutes", "minutes");

        // Widgets are read from one table, so every name maps to itself.
        sWidgetsProjectionMap = new HashMap<String, String>();
        sWidgetsProjectionMap.put("_id", "_id");
        sWidgetsProjectionMap.put("widget_id", "widget_id");
        sWidgetsProjectionMap.put("data", "data");
        sWidgetsProjectionMap.put("selected_folder", "selected_folder");
    }

    /**
     * Runs at provider start: if no folder row carries the local account pair, the local folder
     * and an untagged tag are inserted again, so a deleted local folder comes back on the next
     * start.
     */
    @Override
    protected boolean onCreateInternal() {

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int localFolderId = getLocalTaskFolderId(db);
        if (localFolderId < 0) {
            Log.e(LOG_TAG, "no local folder");
            createLocalTaskAccount(db);
        }
        return true;
    }

    /**
     * Returns the id of the first folder row with the local account pair, or -1 when none exists;
     * when several rows match, only the one SQLite returns first is used.
     */
    private int getLocalTaskFolderId(SQLiteDatabase db) {
        String[] arg = new String[] {
                Tasks.LOCAL_ACCOUNT_NAME, Tasks.LOCAL_ACCOUNT_TYPE
        };
        int id = -1;
        Cursor cursor = db.query("folders", ID_ONLY_PROJECTION, ACCOUNT_WHERE, arg,
                null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            id = cursor.getInt(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return id;
    }

    /**
     * Builds the full current schema in one pass for a new file, so it has to match what the
     * upgrade chain produces from older files; the two triggers and the seed rows come after every
     * CREATE TABLE they depend on.
     */
    @Override
    protected void bootstrapDatabase(SQLiteDatabase db) {
        Log.d(LOG_TAG, "create database");
        // utc_start and utc_end default to the same large value that the date-count and dashboard
        // queries treat as no date, so an event inserted without a due time lands in the no-date
        // groups.
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY,"
                + "title TEXT,description TEXT,utc_start"
                + " LONG NOT NULL DEFAULT 1152921504606846975,utc_end"
                + " LONG NOT NULL DEFAULT 1152921504606846975,timezone"
                + " TEXT,start_date LONG,end_date LONG,"
                + "is_completed INTEGER NOT NULL DEFAULT 0,"
                + "percentage_complete INTEGER NOT NULL DEFAULT 0,"
                + "completed_date LONG,"
                + "reminder_status INTEGER NOT NULL DEFAULT 3,reminder_time LONG,"
                + "priority INTEGER NOT NULL DEFAULT 3,"
                + "starred INTEGER NOT NULL DEFAULT 0,sensitivity"
                + " INTEGER NOT NULL DEFAULT 0,rrule"
                + " TEXT,rstart LONG,regenerate"
                + " INTEGER NOT NULL DEFAULT 0,deadoccur"
                + " INTEGER NOT NULL DEFAULT 0,rtf TEXT,uid TEXT,"
                + "dtstamp LONG,folder_id INTEGER,"
                + "taskify_uri TEXT,_sync_id TEXT,_sync_time"
                + " TEXT,_sync_version TEXT,_sync_local_id"
                + " INTEGER,_sync_mark INTEGER,_sync_dirty"
                + " INTEGER,deleted INTEGER NOT NULL DEFAULT 0,"
                + "account_id INTEGER" + ");");

        // selected defaults to 1, so a new folder's events are visible until a caller clears it;
        // SELECTION_EVENTS_VISIBLE and the selected-triggered alarm reschedule both rely on this
        // column.
        db.execSQL("CREATE TABLE folders ("
                + "_id INTEGER PRIMARY KEY,"
                + "account_name TEXT,"
                + "account_type TEXT,"
                + "_sync_id TEXT,"
                + "_sync_time TEXT,"
                + "_sync_version TEXT,"
                + "_sync_local_id INTEGER,"
                + "_sync_mark INTEGER,"
                + "_sync_dirty INTEGER,"
                + "sync_type INTEGER NOT NULL DEFAULT 0,"
                + "color INTEGER,"
                + "displayName TEXT,"
                + "sync_state INTEGER NOT NULL DEFAULT 0"
                + ","
                + "selected INTEGER NOT NULL DEFAULT 1"
                + ");");

        // Each account should own one row with is_untagged set to 1; deleteTagById refuses to
        // remove it and moves events that lose their last tag onto it.
        db.execSQL("CREATE TABLE tags ("
                + "_id INTEGER PRIMARY KEY,"
                + "name TEXT,"
                + "account_id INTEGER,"
                + "is_untagged INTEGER NOT NULL DEFAULT 0,"
                + "account_name TEXT,"
                + "account_type TEXT"
                + ");");

        // Links events and tags many-to-many with no foreign keys; rows are removed by the events
        // trigger, by deleteTagById and by explicit deletes.
        db.execSQL("CREATE TABLE associations"
                + " (_id INTEGER PRIMARY KEY,"
                + "event_id INTEGER,"
                + "tag_id INTEGER" + ");");

        // One row per pending reminder of an event; alarmTime and state are set by
        // InsertNewToAlert and UpdateAlertTime.
        db.execSQL("CREATE TABLE alerts (_id"
                + " INTEGER PRIMARY KEY,event_id INTEGER,"
                + "begin LONG,end LONG,"
                + "alarmTime LONG,creationTime LONG,"
                + "notifyTime LONG,state INTEGER,"
                + "minutes INTEGER" + ");");

        // Includes selected_folder, which older files only get from the version 5 upgrade, so
        // fresh and upgraded files end with the same columns.
        db.execSQL("CREATE TABLE widgets"
                + " (_id INTEGER PRIMARY KEY,"
                + "widget_id INTEGER,"
                + "data BLOB,"
                + "selected_folder TEXT" + " );");

        // Deleting a folder fires folder_cleanup_delete, which deletes its events; each of those
        // deletes then fires events_cleanup_delete, so one folder delete clears events,
        // associations and alerts together.
        createEventDeleteTrigger(db);
        createFolderDeleteTrigger(db);
        createLocalTaskAccount(db);
    }

    /**
     * Walks oldVersion forward step by step: each block sets oldVersion to its target so the next
     * if sees the new value. Example: from 4 the version 5, 105 and 301 steps run in turn; from
     * 201 only the separate branch runs. Version 1 or below drops and rebuilds at once, and values
     * matching no step, such as 150, pass through with nothing changed. Any SQLiteException during
     * the steps drops everything, rebuilds and returns false, losing all data.
     */
    @Override
    protected boolean upgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(LOG_TAG, "Upgrading database from version " +
                oldVersion + " to " + newVersion);
        if (oldVersion <= 1) {
            Log.w(LOG_TAG, "Destroying all old data.");
            dropAll(db);
            bootstrapDatabase(db);
            return true;
        }

        try {
            // Versions 2 to 105 take the step chain; 201 is handled below and has its own path.
            if (oldVersion <= 105) {
                if (oldVersion == 2) {
                    upgradeGingerbreadDatabaseToVersion3(db);
                    oldVersion = 3;
                    Log.d(LOG_TAG, "Updated to version3, add widget table");
                }
                if (oldVersion == 3) {
                    upgradeGingerbreadDatabaseToVersion4(db);
                    oldVersion = 4;
                    Log.d(LOG_TAG, "Updated to version201, change version");
                }
                if (oldVersion == 4) {
                    upgradeGingerbreadDatabaseToVersion5(db);
                    oldVersion = 5;
                }
                if (oldVersion == 5) {
                    upgradeGingerbreadDatabaseToVersion105(db);
                    oldVersion = 105;
                }
                // After this block oldVersion is 301, so the 201 check below cannot match the same
                // file.
                if (oldVersion == 105) {
                    upgradeGingerbreadDatabaseToVersion301(db);
                    oldVersion = 301;
                }
            }

            // Version 201 files get the same folder, event, tag and widget changes as the version
            // 4 and 5 steps.
            if (oldVersion == 201) {
                upgradeHoneycombDatabaseToVersion301(db);
            }

        } catch (SQLiteException e) {
            Log.e(LOG_TAG, "onUpgrade: SQLiteException, recreating db. " + e);
            dropAll(db);
            bootstrapDatabase(db);
            return false;
        }

        return true;
    }

    /**
     * Drops the tables and triggers of every schema version, including the accounts table and
     * accounts triggers that bootstrapDatabase never creates; IF EXISTS lets it run against any of
     * them.
     */
    private void dropAll(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS events");
        db.execSQL("DROP TABLE IF EXISTS accounts");
        db.execSQL("DROP TABLE IF EXISTS tags");
        db.execSQL("DROP TABLE IF EXISTS associations");
        db.execSQL("DROP TABLE IF EXISTS alerts");
        db.execSQL("DROP TABLE IF EXISTS folders");
        db.execSQL("DROP TABLE IF EXISTS widgets");
        db.execSQL("DROP TRIGGER IF EXISTS events_cleanup_delete");
        db.execSQL("DROP TRIGGER IF EXISTS accounts_cleanup_delete");
        db.execSQL("DROP TRIGGER IF EXISTS accounts_insert");
        db.execSQL("DROP TRIGGER IF EXISTS folder_cleanup_delete");
    }

    /**
     * Creates widgets without selected_folder; the version 5 step adds that column afterwards.
     */
    private void upgradeGingerbreadDatabaseToVersion3(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE widgets"
                + " (_id INTEGER PRIMARY KEY,"
                + "widget_id INTEGER,"
                + "data BLOB" + " );");
    }

    /**
     * Turns the old accounts table into folders and adds the columns that folders, events and tags
     * now have; every statement after the rename assumes the rename succeeded, and any failure
     * sends upgradeDatabase to its rebuild path.
     */
    private void upgradeGingerbreadDatabaseToVersion4(SQLiteDatabase db) {

        db.execSQL("ALTER TABLE accounts RENAME TO folders;");

        String FOLDERS_ADDCOLUMN = "ALTER TABLE folders ADD COLUMN ";
        db.execSQL(FOLDERS_ADDCOLUMN + "sync_type INTEGER NOT NULL DEFAULT 0;");
        db.execSQL(FOLDERS_ADDCOLUMN + "displayName TEXT;");
        db.execSQL(FOLDERS_ADDCOLUMN + "color INTEGER;");
        db.execSQL(FOLDERS_ADDCOLUMN + "selected INTEGER NOT NULL DEFAULT 1;");
        db.execSQL(FOLDERS_ADDCOLUMN + "sync_state INTEGER NOT NULL DEFAULT 0;");

        String EVENTS_ADDCOLUMN = "ALTER TABLE events ADD COLUMN ";
        db.execSQL(EVENTS_ADDCOLUMN + "rstart LONG;");
        db.execSQL(EVENTS_ADDCOLUMN + "regenerate INTEGER NOT NULL DEFAULT 0;");
        db.execSQL(EVENTS_ADDCOLUMN + "deadoccur INTEGER NOT NULL DEFAULT 0;");
        db.execSQL(EVENTS_ADDCOLUMN + "deleted INTEGER NOT NULL DEFAULT 0;");

        // The taskify column may already exist; the probe query fails if it does not
        try {
            db.rawQuery("select taskify_uri from events", null).close();
        } catch (SQLiteException e) {
            Log.e(LOG_TAG, "taskify does not exist" + e);
            db.execSQL(EVENTS_ADDCOLUMN + "taskify_uri TEXT;");
        }

        // folder_id takes the old account_id values; renaming a table keeps its row ids, so each
        // event still points at the same row now that accounts is called folders.
        db.execSQL(EVENTS_ADDCOLUMN + "folder_id INTEGER;");
        db.execSQL("UPDATE events set folder_id = account_id;");

        String TAGS_ADDCOLUMN = "ALTER TABLE tags ADD COLUMN ";
        db.execSQL(TAGS_ADDCOLUMN + "account_name TEXT;");
        db.execSQL(TAGS_ADDCOLUMN + "account_type TEXT;");

        // The old triggers are dropped before the current ones are created, because CREATE TRIGGER
        // without IF NOT EXISTS fails if events_cleanup_delete is still present.
        db.execSQL("DROP TRIGGER IF EXISTS events_cleanup_delete");
        db.execSQL("DROP TRIGGER IF EXISTS accounts_cleanup_delete");
        db.execSQL("DROP TRIGGER IF EXISTS accounts_insert");

        createFolderDeleteTrigger(db);
        createEventDeleteTrigger(db);

        // These updates have no WHERE clause, so every existing folder gets the local display name
        // and color, and every tag gets the local account name and type literals.
        db.execSQL("UPDATE folders set displayName = '"
                + LOCAL_TASK_NAME + "';");
        db.execSQL("UPDATE folders set color = "
                + LOCAL_TASK_COLOR + ";");
        db.execSQL("UPDATE tags set account_name = 'Phone';");
        db.execSQL("UPDATE tags set account_type = 'com.motorola.blur.tasks';");
    }

    /**
     * Adding selected_folder is followed by clearing the whole table, so every widget has to be
     * set up again after this step.
     */
    private void upgradeGingerbreadDatabaseToVersion5(SQLiteDatabase db) {
        String WIDGETS_ADDCOLUMN = "ALTER TABLE widgets ADD COLUMN ";
        db.execSQL(WIDGETS_ADDCOLUMN + "selected_folder TEXT;");
        db.execSQL("DELETE from widgets");
    }

    /**
     * Changes nothing in the schema; its block only moves oldVersion from 5 to 105.
     */
    private void upgradeGingerbreadDatabaseToVersion105(SQLiteDatabase db) {
        Log.d(LOG_TAG, "upgrade database version to 105");
    }

    /**
     * Changes nothing in the schema; its block only moves oldVersion from 105 to 301.
     */
    private void upgradeGingerbreadDatabaseToVersion301(SQLiteDatabase db) {
        Log.d(LOG_TAG, "upgrade Gingerbread database version to 301");
    }

    /**
     * Honeycomb database upgrade
     */
    private void upgradeHoneycombDatabaseToVersion301(SQLiteDatabase db) {
        Log.d(LOG_TAG, "change DB version from honeycomb to 301");

        // Runs the version 4 and then version 5 steps; nothing here creates widgets, so the
        // version 5 step needs the widgets table to exist already.
        upgradeGingerbreadDatabaseToVersion4(db);
        upgradeGingerbreadDatabaseToVersion5(db);

    }

    /**
     * Removes a folder's events in the same statement as the folder, with no deleted flag left for
     * the sync adapter, whoever made the delete.
     */
    private void createFolderDeleteTrigger(SQLiteDatabase db) {
        db.execSQL("CREATE TRIGGER folder_cleanup_delete"
                + " DELETE ON folders BEGIN"
                + " DELETE FROM events"
                + " WHERE folder_id = old._id;"
                + "END");
    }

    /**
     * Keeps associations and alerts from outliving their event, whether the event goes through an
     * explicit delete or through the folder trigger.
     */
    private void createEventDeleteTrigger(SQLiteDatabase db) {
        db.execSQL("CREATE TRIGGER events_cleanup_delete DELETE ON events"
                + " BEGIN DELETE FROM associations"
                + " WHERE event_id = old._id;"
                + "DELETE FROM alerts"
                + " WHERE event_id = old._id;"
                + "END");
    }

    /**
     * Seeds one folder with sync_type 0 and one tag with is_untagged set, both with the same
     * account name and type literals; selected and sync_state take their column defaults.
     * deleteTagById and createUntaggedByFoderInfo pair tags with folders only through this shared
     * account pair.
     */
    private void createLocalTaskAccount(SQLiteDatabase db) {
        db.execSQL("INSERT INTO folders ( "
                + "account_name,"
                + "account_type,"
                + "displayName,"
                + "sync_type,"
                + "color)"
                + "VALUES ('Phone','"
                + "com.motorola.blur.tasks','" + LOCAL_TASK_NAME + "',"
                + "0,"
                + LOCAL_TASK_COLOR + ")");

        // Inserted without a name, so the untagged tag is told apart by is_untagged alone.
        db.execSQL("INSERT INTO tags ( "
                + "account_name,"
                + "account_type,"
                + "is_untagged)"
                + "VALUES ('Phone','"
                + "com.motorola.blur.tasks',1)");
    }

    /**
     * Reads a boolean query parameter from the uri.
     *
     * @param uri to query.
     * @param paramName parameter in uri to query.
     * @param defaultValue default value if parameter isn't in uri.
     * @return boolean value representing the parameter.
     */
    private boolean readBooleanQueryParameter(Uri uri, String paramName,
            boolean defaultValue) {
        String flag = uri.getQueryParameter(paramName);
        // Any present value other than 'false' or '0', in any letter case, counts as true; for
        // example 'no' or 'TRUE' both give true, while a missing parameter gives defaultValue.
        return flag == null
                ? defaultValue
                : !"false".equals(flag.toLowerCase())
                        && !"0".equals(flag.toLowerCase());
    }

    /**
     * Collection deletes turn the selection into ids first and then delete row by row through the
     * same helpers as the single-id forms, so per-row rules such as soft deletion, the untagged
     * fallback and last-folder tag removal apply to each row. Id forms throw when a selection is
     * given. The returned count is whatever the helpers report, which for flagged-deleted events
     * counts updated rows.
     */
    @Override
    public int deleteInternal(SQLiteDatabase db, Uri uri, String selection,
            String[] selectionArgs) {
        int count;
        Cursor cursor = null;
        boolean callerIsSyncAdapter = readBooleanQueryParameter(uri,
                Tasks.CALLER_IS_SYNCADAPTER, false);
        switch (sUriMatcher.match(uri)) {
            case EVENTS: {
                count = 0;
                try {
                    // Goes through queryInternal with the same uri, so an ordinary caller's
                    // selection may use folder columns but only reaches visible events; hidden
                    // events are not deleted by a collection delete.
                    cursor = queryInternal(db, uri, ID_ONLY_PROJECTION, selection,
                            selectionArgs, null);
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            int id = cursor.getInt(0);
                            count += deleteEventInternal(db, id, callerIsSyncAdapter);
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                // Removed or flagged events may have had pending alerts, so the next alarm is
                // rescheduled even when nothing matched.
                scheduleNextAlarm();
                break;
            }
            case EVENT_ID: {
                // Segment 1 is the numeric id from 'events/#'; digits beyond int range make
                // parseInt throw NumberFormatException.
                String eventId = uri.getPathSegments().get(1);
                if (selection != null) {
                    throw new UnsupportedOperationException(LOG_TAG
                            + "selection not supported for delete uri:" + uri);
                }
                count = deleteEventInternal(db, Integer.parseInt(eventId),
                        callerIsSyncAdapter);
                scheduleNextAlarm();
                break;
            }
            case TAGS: {
                // Every matching tag goes through deleteTagById, so the untagged tag is skipped
                // and counts 0, and events losing their last tag are moved to it.
                cursor = db.query("tags", ID_ONLY_PROJECTION, selection,
                        selectionArgs, null, null, null, null);
                count = 0;
                try {
                    while (cursor.moveToNext()) {
                        int tagid = cursor.getInt(0);
                        count += deleteTagById(db, tagid);
                    }
                } finally {
                    cursor.close();
                }
                break;
            }
            case TAG_ID: {
                String tagId = uri.getPathSegments().get(1);
                if (selection != null) {
                    throw new UnsupportedOperationException(LOG_TAG
                            + "selection not supported for delete uri:" + uri);
                }
                count = deleteTagById(db, Long.parseLong(tagId));
                break;
            }
            case ASSOCIATIONS: {
                String selectionLocal = null;

                // The caller's selection is put inside the join subquery, so it may test tag
                // columns; its arguments still bind in order because the subquery holds the only
                // placeholders. Example: selection "name=?" with args ["Work"] deletes every
                // association whose _id is in the Work tag's join rows.
                if (TextUtils.isEmpty(selection)) {
                    selectionLocal = "_id in ("
                        + ASSOCIATION_JOIN_QUERY + ")";
                } else {
                    selectionLocal = "_id in ("
                        + ASSOCIATION_JOIN_QUERY + " where " + selection + ")";
                }
                Log.i(LOG_TAG, "delete associations selection:" + selectionLocal);
                count = db.delete("associations", selectionLocal,
                        selectionArgs);
                break;
            }
            case ASSOCIATION_ID: {
                String associationId = uri.getPathSegments().get(1);
                if (selection != null) {
                    throw new UnsupportedOperationException(LOG_TAG
                            + "selection not supported for delete uri:" + uri);
                }
                // Single associations, alerts and widgets are removed directly by id, with no
                // extra bookkeeping or notification.
                count = db.delete("associations",
                        "_id=" + associationId, null);
                break;
            }
            case FOLDERS: {
                count = 0;
                try {
                    // deleteFolderInternal runs for every matching folder, and the folder trigger
                    // then deletes that folder's events outright, for ordinary callers too.
                    cursor = db.query("folders", ID_ONLY_PROJECTION, selection,
                            selectionArgs, null, null, null);
                    while (cursor.moveToNext()) {
                        int id = cursor.getInt(0);
                        count += deleteFolderInternal(db, id, callerIsSyncAdapter);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                break;
            }
            case FOLDER_ID: {
                String folderId = uri.getPathSegments().get(1);
                if (selection != null) {
                    throw new UnsupportedOperationException(LOG_TAG
                            + "selection not supported for delete uri:" + uri);
                }
                count = deleteFolderInternal(db, Integer.parseInt(folderId),
                        callerIsSyncAdapter);
                break;
            }
            // Plain table deletes with the caller's selection; no alarm reschedule follows, unlike
            // event deletes.
            case ALERTS: {
                count = db.delete("alerts", selection, selectionArgs);
                break;
            }
            case ALERT_ID: {
                String alertId = uri.getPathSegments().get(1);
                if (selection != null) {
                    throw new UnsupportedOperationException(LOG_TAG
                            + "selection not supported for delete uri:" + uri);
                }
                count = db.delete("alerts",
                        "_id=" + alertId, null);
                break;
            }
            case WIDGETS: {
                count = db.delete("widgets", selection, selectionArgs);
                break;
            }
            case WIDGETS_ID: {
                String widgetsId = uri.getPathSegments().get(1);
                if (selection != null) {
                    throw new UnsupportedOperationException(LOG_TAG
                            + "selection not supported for delete uri:" + uri);
                }
                count = db.delete("widgets",
                        "_id=" + widgetsId, null);
                break;
            }
            default: {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }
        return count;
    }

    /**
     * Sync adapters always delete the row. For others the event is read back through queryInternal
     * without the adapter flag, so a hidden event reads nothing and the defaults (syncType 0, null
     * _sync_id) decide the branch. Events in NEVER_SYNC folders, or with a _sync_id that
     * TaskUtility.isLocalServerId accepts, are deleted; ACTIVE_SYNC events are flagged deleted and
     * dirty so the sync adapter can send the removal; any other sync type is left as is and counts
     * 0.
     */
    private int deleteEventInternal(SQLiteDatabase db, int id, boolean callerIsAdapter) {
        int count;
        String eventWhere = "_id=" + id;
        if (callerIsAdapter) {
            count = db.delete("events", eventWhere, null);
        } else {
            // The id URI reuses the EVENT_ID query path, so the folder's sync_type arrives through
            // the events-folders join.
            Uri uri = ContentUris.withAppendedId(Tasks.Events.CONTENT_URI, id);
            int syncType = 0;
            String syncID = null;
            String taskifyUri = null;
            Cursor cursor = queryInternal(db, uri,
                    new String[] { "sync_type", "_sync_id", "taskify_uri" }, null,
                    null, null);
            if (cursor != null && cursor.moveToFirst()) {
                syncType = cursor.getInt(0);
                syncID = cursor.getString(1);
                taskifyUri = cursor.getString(2);
            }
            if (cursor != null) {
                cursor.close();
            }
            // Email-type taskify links name a file that is removed here, before the delete branch
            // is chosen, so even an event that is only flagged deleted loses its file.
            if (taskifyUri != null
                    && TaskUtility.getTaskifyType(taskifyUri) == TaskUtility.EMAIL_TYPE) {
                TaskUtility.delSDFile(taskifyUri);
            }
            // Local tasks are removed at once; remote ones are only marked deleted for the sync adapter
            if (syncType == Tasks.SyncType.NEVER_SYNC
                    || TaskUtility.isLocalServerId(syncID)) {
                count = db.delete("events", eventWhere, null);
            } else {
                if (syncType == Tasks.SyncType.ACTIVE_SYNC) {
                    ContentValues values = new ContentValues();
                    values.put("deleted", 1);
                    values.put("_sync_dirty", Tasks.Events.VALUE_DIRTY_FLAG_DIRTY);
                    count = db.update("events", values, eventWhere, null);
                } else {
                    count = 0;
                }
            }
        }
        return count;
    }

    /**
     * Returns 0 when the id has no folder row. Otherwise it counts the folders with the same
     * account pair before deleting, and tags, which are keyed by account, go only with the last
     * one. Example: an account with folders 4 and 7 keeps its tags when 4 is deleted; deleting 7
     * afterwards finds one folder, removes the tags and notifies Tags observers.
     */
    private int deleteFolderInternal(SQLiteDatabase db, int id,
            boolean callerIsAdapter) {
        String account = null;
        String accountType = null;

        String where = "_id=" + id;

        String[] PROJECTION = new String[] {
                "account_name", "account_type"
        };

        Cursor cursor = db.query("folders", PROJECTION, "_id=" + id,
                null, null, null, null);

        boolean found = cursor != null && cursor.moveToFirst();
        if (found) {
            account = cursor.getString(0);
            accountType = cursor.getString(1);
        }
        if (cursor != null) {
            cursor.close();
        }
        if (!found) {
            return 0;
        }

        String[] args = new String[] {
                account, accountType
        };
        cursor = db.query("folders", ID_ONLY_PROJECTION, ACCOUNT_WHERE, args,
                null, null, null);

        boolean mutiple = false;
        // The count is taken before the delete, so a count of 1 means this folder is the only one
        // left for the account.
        if (cursor != null && cursor.getCount() > 1) {
            mutiple = true;
        }
        if (cursor != null) {
            cursor.close();
        }
        // The folder trigger removes this folder's events and, through them, their associations
        // and alerts.
        int count = db.delete("folders", where, null);
        // Tags belong to the account, so they go only with its last folder
        if (!mutiple) {
            db.delete("tags", ACCOUNT_WHERE, args);
            getContext().getContentResolver().notifyChange(Tasks.Tags.CONTENT_URI, null);
        }
        return count;
    }

    /**
     * Returns 0 without changes for a missing tag, for the untagged tag, for a tag whose account
     * name or type is null, and when the account has no untagged tag. Otherwise every association
     * of the tag is removed, and an event left with none is linked to the untagged tag. Example:
     * event 12 tagged Work and Home keeps only Home after Work is deleted, while event 13 tagged
     * only Work is moved to untagged.
     */
    private int deleteTagById(SQLiteDatabase db, long tagId) {
        String where = "tag_id=" + tagId;
        String[] projection = new String[] {
                "_id", "event_id"
        };

        String tagWhere = "_id = " + tagId;
        Account account = null;
        String[] TAG_PROJECTION = new String[] {
                "account_name", "account_type",
                "is_untagged"
        };

        Cursor tagCursor = db.query("tags", TAG_PROJECTION, tagWhere,
                null, null, null, null);
        try {
            if (!tagCursor.moveToFirst()) {
                return 0;
            }
            String name = tagCursor.getString(0);
            String type = tagCursor.getString(1);

            if (name != null && type != null) {
                account = new Account(name, type);
            }
            if (tagCursor.getInt(2) == Tasks.Tags.VALUE_IS_UNTAGGED) {
                Log.e(LOG_TAG, "can not delete the untagged tag");
                return 0;
            }
        } finally {
            tagCursor.close();
        }
        if (account == null) {
            Log.e(LOG_TAG, "error in get the account info of the tag id:" + tagId);
            return 0;
        }

        // Finds the untagged tag of the same account; if there is more than one, the first row
        // returned is used.
        tagWhere = ACCOUNT_WHERE + " AND is_untagged=1";
        String[] args = new String[] {
                account.name, account.type
        };

        tagCursor = db.query("tags", new String[] {
            "_id"
        }, tagWhere, args, null, null, null);
        int untaggedId;
        try {
            if (!tagCursor.moveToNext()) {
                return 0;
            }
            untaggedId = tagCursor.getInt(0);
        } finally {
            tagCursor.close();
        }

        // Events left without any tag are moved to the account's untagged tag
        boolean isAssociationsChanged = false;
        Cursor cursor = db.query("associations", projection, where, null,
                    null, null, null);
        try {
            while (cursor.moveToNext()) {
                int association_id = cursor.getInt(0);
                int event_id = cursor.getInt(1);
                // Each association is deleted before the event's remaining associations are
                // counted, so the count reflects the event's tags after this one is gone.
                db.delete("associations", "_id = "
                        + String.valueOf(association_id), null);
                isAssociationsChanged = true;
                String whereInner = "event_id = " + event_id;
                Cursor cursorInner = db.query("associations", ID_ONLY_PROJECTION,
                        whereInner, null, null, null, null);
                if (cursorInner.getCount() == 0) {
                    ContentValues values = new ContentValues();
                    values.put("event_id", event_id);
                    values.put("tag_id", untaggedId);
                    db.insert("associations", "event_id", values);
                }
                cursorInner.close();
            }

        } finally {
            cursor.close();
        }

        // The tag row is removed only after its associations are rewritten; no trigger cleans
        // associations up after a tag delete.
        int count = db.delete("tags", "_id =" + tagId, null);

        // Only association observers are notified, and only when at least one association was
        // removed; the tag URI itself is not notified here.
        if (isAssociationsChanged) {
            getContext().getContentResolver().notifyChange(
                    Tasks.Associations.CONTENT_URI, null);
        }

        return count;
    }

    /**
     * Only event URIs have MIME types; every other path, including ones the matcher knows, throws
     * IllegalArgumentException.
     */
    @Override
    public String getType(Uri uri) {
        String type;
        switch(sUriMatcher.match(uri)) {
            case EVENTS: {
                type = Tasks.Events.CONTENT_TYPE;
                break;
            }
            case EVENT_ID: {
                type = Tasks.Events.CONTENT_ITEM_TYPE;
                break;
            }
            default: {
                throw new IllegalArgumentException("Unknown URL " + uri);
            }
        }
        return type;
    }

    /**
     * Returns -1 for a negative id or a folder that does not exist, otherwise that folder's
     * sync_type; id 0, which insertInternal passes for a null folder_id, only matches if a folder
     * row was given that id.
     */
    private int getSyncType(SQLiteDatabase db, int folderId) {
        int syncType;

        if (folderId < 0) {
            Log.e(LOG_TAG, "folderId is invalid:" + folderId);
            return -1;
        }
        syncType = -1;
        Cursor cursor = null;
        try {
            cursor = db.query("folders", new String[] {
                    "sync_type"
            }, "_id =" + folderId, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                syncType = cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return syncType;
    }

    /**
     * Works on a copy of the caller's values, so defaults added here never reach the caller's
     * object. Returns the request URI with the new row id appended, or null when the insert yields
     * no positive row id. Only events are validated for a known folder indirectly; the other
     * tables accept whatever keys pass their required-field checks.
     */
    @Override
    public Uri insertInternal(SQLiteDatabase db, Uri uri, ContentValues values) {

        long rowId = -1;
        ContentValues updatedValues = new ContentValues(values);
        boolean callerIsSyncAdapter = readBooleanQueryParameter(uri,
                Tasks.CALLER_IS_SYNCADAPTER, false);

        switch (sUriMatcher.match(uri)) {
            case EVENTS: {
                // folder_id must be present but may hold null; a null or unknown folder gives sync
                // type -1, so no local _sync_id is generated and the row is still inserted.
                if (!updatedValues.containsKey("title") || !updatedValues.containsKey("folder_id")) {
                    throw new RuntimeException("title and folder_id are required when insert task ");
                }

                Integer folderIdValue = updatedValues.getAsInteger("folder_id");
                int fid = folderIdValue == null ? 0 : folderIdValue.intValue();
                int sync_type = getSyncType(db, fid);
                if (!callerIsSyncAdapter) {
                    updatedValues.put("_sync_dirty", Tasks.Events.VALUE_DIRTY_FLAG_DIRTY);
                }
                // Only ordinary inserts into ACTIVE_SYNC folders get a _sync_id from
                // TaskUtility.makeLocalServerId; deleteEventInternal deletes outright any event
                // whose _sync_id TaskUtility.isLocalServerId accepts.
                if (!callerIsSyncAdapter && sync_type == Tasks.SyncType.ACTIVE_SYNC) {
                    updatedValues.put("_sync_id", TaskUtility.makeLocalServerId());
                }
                // uid defaults to an upper-cased random UUID and dtstamp to the insert time in
                // milliseconds; values the caller supplies are kept as given, even null.
                if (!updatedValues.containsKey("uid")) {
                    updatedValues.put("uid", UUID.randomUUID().toString().toUpperCase());
                }

                if (!updatedValues.containsKey("dtstamp")) {
                    updatedValues.put("dtstamp", System.currentTimeMillis());
                }

                // The default is the device zone ID at insert time, for example
                // "America/New_York".
                if (!updatedValues.containsKey("timezone")) {
                    updatedValues.put("timezone", TimeZone.getDefault().getID());
                }

                // title is required above, so the values are never empty and the nullColumnHack is
                // never needed.
                rowId = db.insert("events", "title", updatedValues);
                // A new event may need an alert row; TryInsertToAlertTable decides from the stored
                // completion and reminder fields, and the next alarm is then recomputed.
                if(rowId > 0) {
                    TryInsertToAlertTable(db, rowId);
                    scheduleNextAlarm();
                }
                break;
            }
            case TAGS: {
                // Tags need both account fields, since they are matched to folders and to the
                // untagged tag only through that pair.
                if (!updatedValues.containsKey("account_name")
                        || !updatedValues.containsKey("account_type")) {
                    throw new RuntimeException(
                            "account name and account type are required when insert tag ");
                }
                rowId = db.insert("tags", "name", updatedValues);
                break;
            }
            case ASSOCIATIONS: {
                if (!updatedValues.containsKey("event_id")
                        || !updatedValues.containsKey("tag_id")) {
                    throw new RuntimeException(
                            "event id and tag id are "
                                    + " required when insert associations ");
                }
                // name and is_untagged are tags columns that the association projection exposes;
                // they are removed so a row read from that URI can be inserted back without naming
                // columns the associations table lacks.
                if (updatedValues.containsKey("name")) {
                    updatedValues.remove("name");
                }
                if (updatedValues.containsKey("is_untagged")) {
                    updatedValues.remove("is_untagged");
                }
                Integer eventIdValue = updatedValues.getAsInteger("event_id");
                int eid = eventIdValue == null ? 0 : eventIdValue.intValue();
                rowId = db.insert("associations", "tag_id",
                        updatedValues);
                // Changing an event's tags counts as changing the event, so an ordinary caller's
                // association insert marks it dirty for the sync adapter.
                if (!callerIsSyncAdapter) {
                    setDirtyFlagForEvent(db, eid);
                }
                break;
            }
            // A missing color or displayName is only logged and the folder is still inserted.
            case FOLDERS: {
                if (!updatedValues.containsKey("account_name")
                        || !updatedValues.containsKey("account_type")) {
                    throw new RuntimeException("name and type are "
                            + " required when insert folder ");
                }
                if (!updatedValues.containsKey("color")
                        || !updatedValues.containsKey("displayName")) {
                    Log.e(LOG_TAG,
                            " color and displayName should be stored when insert the folder");
                }

                // Runs before the folder insert, so the account's tag exists by the time the
                // folder row does.
                createUntaggedByFoderInfo(db, updatedValues);
                rowId = db.insert("folders", "account_name", updatedValues);
                break;
            }
            // Alert rows are inserted as given, with no alarm reschedule.
            case ALERTS: {
                rowId = db.insert("alerts", "event_id", updatedValues);
                break;
            }
            // Single-row URIs cannot be insert targets; only the collection paths accept inserts.
            case EVENT_ID:
            case TAG_ID:
            case ASSOCIATION_ID:
            case FOLDER_ID:
            case ALERT_ID: {
                throw new UnsupportedOperationException("Cannot insert into that URL: " + uri);
            }
            case WIDGETS: {
                rowId = db.insert("widgets",
                        "widget_id", updatedValues);
                break;
            }
            default: {
                throw new IllegalArgumentException("Unknown URL " + uri);
            }
        }
        // SQLite reports a failed insert as -1, which maps to a null URI here.
        return rowId > 0 ? ContentUris.withAppendedId(uri, rowId) : null;
    }

    /**
     * Marks one event dirty without touching any other column; an id with no row updates nothing.
     */
    private void setDirtyFlagForEvent(SQLiteDatabase db, int eventId) {
        ContentValues values = new ContentValues();
        values.put("_sync_dirty", Tasks.Events.VALUE_DIRTY_FLAG_DIRTY);
        db.update("events", values, "_id=" + eventId, null);
    }

    /**
     * Checks for any tag with the account pair, not specifically an untagged one, so an account
     * that already has ordinary tags gets no new untagged tag here.
     */
    private void createUntaggedByFoderInfo(SQLiteDatabase db, ContentValues values) {
        String name = values.getAsString("account_name");
        String type = values.getAsString("account_type");
        Cursor cursor = null;
        String[] args = new String[] {
                name, type
        };
        boolean exist = false;
        try {
            cursor = db.query("tags", ID_ONLY_PROJECTION, ACCOUNT_WHERE, args,
                    null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                exist = true;
                Log.d(LOG_TAG, "the untagged tag already exits, name:" + name + " type:" + type);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (!exist) {
            ContentValues tagValues = new ContentValues();
            tagValues.put("account_name", name);
            tagValues.put("account_type", type);
            tagValues.put("is_untagged", Tasks.Tags.VALUE_IS_UNTAGGED);
            db.insert("tags", "account_name", tagValues);
        }
    }

    /**
     * Picks tables, join conditions and a projection map by URI code, then uses the same builder
     * for the main query and every count query, so counts cover exactly the rows the main query
     * could return. With GetDashboardSectionCount=true the dashboard cursor replaces the normal
     * query entirely; otherwise GetPriorityCount, GetDateCount and GetTagCount each add grouped
     * counts as cursor extras. Ordinary callers never see events flagged deleted.
     */
    @Override
    public Cursor queryInternal(SQLiteDatabase db, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String[] getCountColumns;
        String[] columnName;
        Cursor getCountCursor = null;
        Cursor rtCursor = null;
        boolean callerIsSyncAdapter = readBooleanQueryParameter(uri,
                Tasks.CALLER_IS_SYNCADAPTER, false);

        switch (sUriMatcher.match(uri)) {
            case EVENTS: {
                qb.setTables("events,folders");
                qb.setProjectionMap(sEventsProjectionMap);
                // appendWhere joins text with no separator, which is why every later fragment
                // begins with " AND".
                qb.appendWhere("events.folder_id = folders._id");
                if (!callerIsSyncAdapter) {
                    qb.appendWhere(SELECTION_EVENTS_VISIBLE);
                }
                break;
            }
            case EVENT_ID: {
                String eventId = uri.getPathSegments().get(1);
                qb.setTables("events,folders");
                qb.setProjectionMap(sEventsProjectionMap);
                qb.appendWhere("events.folder_id = folders._id");
                qb.appendWhere(" AND events._id = "
                        + eventId);
                if (!callerIsSyncAdapter) {
                    qb.appendWhere(SELECTION_EVENTS_VISIBLE);
                }
                break;
            }

            // No projection map, so caller column names go to SQLite unchanged.
            case TAGS: {
                qb.setTables("tags");
                break;
            }
            case TAG_ID: {
                String tagID = uri.getPathSegments().get(1);
                qb.setTables("tags");
                qb.appendWhere("_id = " + tagID);
                break;
            }
            case ASSOCIATIONS: {
                qb.setTables("associations,tags");
                qb.setProjectionMap(sAssociationsProjectionMap);
                qb.appendWhere("associations.tag_id = tags._id");
                break;
            }
            case ASSOCIATION_ID: {
                String associationID = uri.getPathSegments().get(1);
                qb.setTables("associations,tags");
                qb.setProjectionMap(sAssociationsProjectionMap);
                qb.appendWhere("associations.tag_id = tags._id");
                qb.appendWhere(" AND associations._id = " + associationID);
                break;
            }
            case FOLDERS: {
                qb.setTables("folders");
                break;
            }
            case FOLDER_ID: {
                String folderId = uri.getPathSegments().get(1);
                qb.setTables("folders");
                qb.appendWhere("_id = " + folderId);
                break;
            }
            // An event appears once for each tag it carries, so a count over this URI counts
            // event-tag pairs, not events.
            case TAGGED_EVENTS: {
                qb.setTables("associations,tags,events,folders");
                qb.setProjectionMap(sTaggedEventsProjectionMap);
                qb.appendWhere(" associations.event_id = events._id ");
                qb.appendWhere(" AND associations.tag_id = tags._id ");
                qb.appendWhere(" AND events.folder_id = folders._id ");
                if (!callerIsSyncAdapter) {
                    qb.appendWhere(SELECTION_EVENTS_VISIBLE);
                }
                break;
            }
            // Alerts of events in unselected folders still come back, since only the deleted flag
            // is filtered here.
            case ALERTS: {
                qb.setTables("alerts,events,folders");
                qb.setProjectionMap(sAlertsProjectionMap);
                qb.appendWhere("alerts.event_id = events._id");
                qb.appendWhere(" AND events.folder_id = folders._id ");
                if (!callerIsSyncAdapter) {
                    qb.appendWhere(" AND events.deleted = 0");
                }
                break;
            }
            case ALERT_ID: {
                String alertID = uri.getPathSegments().get(1);
                qb.setTables("alerts,events,folders");
                qb.setProjectionMap(sAlertsProjectionMap);
                qb.appendWhere("alerts.event_id = events._id");
                qb.appendWhere(" AND events.folder_id = folders._id ");
                qb.appendWhere(" AND alerts._id = "
                        + alertID);
                if (!callerIsSyncAdapter) {
                    qb.appendWhere(" AND events.deleted = 0");
                }
                break;
            }
            case WIDGETS : {
                qb.setTables("widgets");
                qb.setProjectionMap(sWidgetsProjectionMap);
                break;
            }
            case WIDGETS_ID : {
                String widgetsID = uri.getPathSegments().get(1);
                qb.setTables("widgets");
                qb.setProjectionMap(sWidgetsProjectionMap);
                qb.appendWhere("_id = " + widgetsID);
                break;
            }
            default: {
                throw new IllegalArgumentException("Unknown URL " + uri);
            }
        }

        // Compared to exactly "true"; values such as "TRUE" or "1" fall through to the normal
        // query, unlike the parsing in readBooleanQueryParameter.
        String qpDashBoard = uri.getQueryParameter("GetDashboardSectionCount");
        if ( qpDashBoard != null && qpDashBoard.equals("true")) {
            rtCursor = getDashBoardEventCursor(qb, db, projection, selection,
                    selectionArgs, sortOrder);
        } else {
            rtCursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);

            String qp = "";
            if (rtCursor != null) {
                qp = uri.getQueryParameter("GetPriorityCount");
            } else {
                // A null main cursor is returned at once, with no count queries run.
                return rtCursor;
            }
            // Optional group counts are handed back through the cursor extras
            if (qp != null && qp.equals("true")) {
                // Groups the same selection by priority, in ascending order; the two arrays line
                // up by index, so priorities [1, 3] with counts [2, 5] mean two rows of priority 1
                // and five of priority 3.
                final String PRIORITY_UNIQUE = "priority";
                getCountColumns = new String[] {
                        PRIORITY_UNIQUE,
                        "count(" + PRIORITY_UNIQUE + ") as c"
                };
                final String getCountGroupBy = PRIORITY_UNIQUE;
                final String SORT_BY_PRIORITY = "priority ASC";
                getCountCursor = qb.query(db, getCountColumns, selection, selectionArgs,
                        getCountGroupBy, null, SORT_BY_PRIORITY);
                if (getCountCursor != null && getCountCursor.getCount() > 0) {
                    int groupCount = getCountCursor.getCount();
                    int[] prioritySpecs = new int[groupCount];
                    int[] countsSpecs = new int[groupCount];
                    for (int i = 0; i < groupCount; i++) {
                        getCountCursor.moveToNext();
                        prioritySpecs[i] = getCountCursor.getInt(0);
                        countsSpecs[i] = getCountCursor.getInt(1);
                    }
                    final Bundle bundle = new Bundle();
                    bundle.putIntArray("PRIORITY_VALUE_SPEC", prioritySpecs);
                    bundle.putIntArray("PRIORITY_COUNT_SPEC", countsSpecs);
                    // Each count flag wraps the cursor again, so when several flags are set the
                    // outermost wrapper's bundle is the one getExtras returns.
                    rtCursor = new CursorWrapper(rtCursor) {
                            @Override
                            public Bundle getExtras() {
                                return bundle;
                            }
                    };
                }
                if (getCountCursor != null) {
                    getCountCursor.close();
                }
            }

            qp = uri.getQueryParameter("GetDateCount");
            if (qp != null && qp.equals("true")) {
                // Buckets rows by the local calendar day of utc_end, divided by 1000 because
                // SQLite date() takes seconds; rows holding the no-date value form their own 'no
                // date' group.
                final String DATE_UNIQUE =
                        "case when utc_end =1152921504606846975" +
                        " then 'no date' else date(utc_end/1000,'unixepoch', 'localtime') end as day";
                getCountColumns = new String[] {
                        DATE_UNIQUE,
                        "count(*) as c"
                };
                final String getCountGroupBy = "day";
                // Uses the caller's sortOrder, so the day groups come back in whatever order that
                // clause gives over the grouped rows.
                getCountCursor = qb.query(db, getCountColumns, selection, selectionArgs,
                        getCountGroupBy, null, sortOrder);
                if (getCountCursor != null && getCountCursor.getCount() > 0) {
                    int groupCount = getCountCursor.getCount();
                    String[] DateSpecs = new String[groupCount];
                    int[] countsSpecs = new int[groupCount];
                    Date date = null;
                    SimpleDateFormat sdfSource = new SimpleDateFormat("yyyy-MM-dd");
                    int flags = DateUtils.FORMAT_SHOW_DATE;
                    for (int i = 0; i < groupCount; i++) {
                        getCountCursor.moveToNext();
                        String dayDesc = getCountCursor.getString(0);
                        // 'no date' groups get Tasks.Events.STRING_VALUE_NO_DATE; parsed days are
                        // formatted with DateUtils in the device's date style.
                        if (dayDesc.equals("no date")) {

                            date = null;
                        } else {
                            try {
                                date = sdfSource.parse(dayDesc);
                            } catch (ParseException pe) {
                                Log.e(LOG_TAG, "Parse Exception : " + pe);
                            }
                        }

                        if (date != null) {
                            DateSpecs[i] = DateUtils.formatDateTime(getContext(), date.getTime(), flags);
                        } else {
                            DateSpecs[i] = Tasks.Events.STRING_VALUE_NO_DATE;
                        }
                        countsSpecs[i] = getCountCursor.getInt(1);
                    }
                    final Bundle bundle = new Bundle();
                    bundle.putStringArray("DATE_VALUE_SPEC", DateSpecs);
                    bundle.putIntArray("DATE_COUNT_SPEC", countsSpecs);
                    rtCursor = new CursorWrapper(rtCursor) {
                            @Override
                            public Bundle getExtras() {
                                return bundle;
                            }
                    };
                }
                if (getCountCursor != null) {
                    getCountCursor.close();
                }
            }

            qp = uri.getQueryParameter("GetTagCount");
            if (qp != null && qp.equals("true")) {
                // Groups by tag name followed by account name, with the untagged tag's name
                // replaced by '' so all of an account's untagged rows form one group. Example:
                // account A with tags Work and Home plus untagged gives the keys HomeA, WorkA and
                // A.
                final String TAG_UNIQUE =
                        "(case tags.is_untagged " +
                        "when " + Tasks.Tags.VALUE_IS_UNTAGGED + " then '' " +
                        "else tags.name end) || " +
                        "tags.account_name";

                // Returned columns are tag name, group size and account name; the association and
                // tagged-event maps resolve account_name to one table each.
                String TAG_ACCOUNT = "account_name";
                columnName = new String[] {
                        "name",
                        "count(*) as c",
                        TAG_ACCOUNT
                };
                // is_untagged is 0 by default and 1 for the seeded tag, so within each account
                // ordinary tags sort before the untagged one.
                final String getCountGroupBy = TAG_UNIQUE;
                final String SORT_BY_TAG = "tags.account_name"
                        + ", tags.is_untagged"
                        + ", tags.name";
                getCountCursor = qb.query(db, columnName, selection, selectionArgs,
                        getCountGroupBy, null, SORT_BY_TAG);
                if (getCountCursor != null && getCountCursor.getCount() > 0) {
                    int groupCount = getCountCursor.getCount();
                    String[] TagSpecs = new String[groupCount];
                    String[] AccountSpecs = new String[groupCount];
                    int[] countsSpecs = new int[groupCount];
                    for (int i = 0; i < groupCount; i++) {
                        getCountCursor.moveToNext();
                        TagSpecs[i] = getCountCursor.getString(0);
                        countsSpecs[i] = getCountCursor.getInt(1);
                        AccountSpecs[i] = getCountCursor.getString(2);

                    }
                    final Bundle bundle = new Bundle();
                    bundle.putStringArray("TAG_VALUE_SPEC", TagSpecs);
                    bundle.putIntArray("TAG_COUNT_SPEC", countsSpecs);
                    bundle.putStringArray("TAG_ACCOUNT_SPEC", AccountSpecs);
                    rtCursor = new CursorWrapper(rtCursor) {
                            @Override
                            public Bundle getExtras() {
                                return bundle;
                            }
                    };
                }
                if (getCountCursor != null) {
                    getCountCursor.close();
                }
            }
        }
        return rtCursor;
    }

    /**
     * Returns the open tasks that match the selection in the first two non-empty sections
     * (overdue, due today, upcoming, no date), with section names and sizes in the extras.
     */
    private Cursor getDashBoardEventCursor(SQLiteQueryBuilder qb, SQLiteDatabase db, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {

        // The default order sorts by due time at whole-minute resolution, then by priority; two
        // tasks due 20 seconds apart in the same minute are ordered by priority.
        String sort = sortOrder != null ? sortOrder : "utc_end/" + DateUtils.MINUTE_IN_MILLIS + ",priority";
        // Day number of now after adding OFFSET_TIME_IN_MILLSECONDS; each section compares the
        // event's day number computed the same way, so the offset moves where one day ends and the
        // next begins.
        long nowday = (System.currentTimeMillis() + Tasks.Events.OFFSET_TIME_IN_MILLSECONDS)
                / DateUtils.DAY_IN_MILLIS;
        String wheres[] = new String[4];
        // A negative day difference is overdue, zero is due today and positive is upcoming;
        // 86400000 is the same day length as DateUtils.DAY_IN_MILLIS used for nowday.
        wheres[0] = "( (utc_end + " + Tasks.Events.OFFSET_TIME_IN_MILLSECONDS + ")/86400000 - " + nowday + ")" + " < 0";
        wheres[1] = "((utc_end + " + Tasks.Events.OFFSET_TIME_IN_MILLSECONDS + ")/86400000 - " + " " + nowday + ")" + " = 0";
        wheres[2] = "((utc_end + " + Tasks.Events.OFFSET_TIME_IN_MILLSECONDS + ")/86400000 - " + " " + nowday + ")" + " > 0" + " and utc_end != 1152921504606846975";
        // The no-date value is kept out of upcoming by the test above and forms its own section
        // here.
        wheres[3] = "utc_end = 1152921504606846975";
        String section[] = new String[4];
        section[0] = "overdue";
        section[1] = "duetoday";
        section[2] = "upcoming";
        section[3] = "nodate";
        // Only open tasks count, and the caller's selection is put in parentheses so an OR inside
        // it cannot escape the is_completed test.
        String completed = "is_completed = 0"
                + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
        Cursor cursors[] = new Cursor[2];
        int tempCountSpec[] = new int[2];
        String temCategorySpec[] = new String[2];
        int valid = 0;
        Cursor tempCursor;
        // Stops once two sections have rows. Example: no overdue tasks, 3 due today and 9 upcoming
        // gives all 3 today rows and 5 upcoming rows, with counts [3, 9]; no-date is then never
        // queried.
        for (int i = 0; i < 4 && valid <= 1; i++) {
            String limit = i > 1 ? "5" : "6";
            // This unlimited query only measures the section size; the limited query built next
            // supplies the rows.
            tempCursor = qb.query(db, null, wheres[i] + " AND " + completed, selectionArgs, null, null, null);

            if (tempCursor != null && tempCursor.getCount() > 0) {
                cursors[valid] = qb.query(db, projection, wheres[i] + " AND " + completed, selectionArgs, null, null, sort, limit);
                tempCountSpec[valid] = tempCursor.getCount();
                temCategorySpec[valid] = section[i];
                valid++;
            }
            if (tempCursor != null) {
                tempCursor.close();
            }
        }

        Cursor rtCursor;
        // With no open task in any section, an empty overdue query is returned so callers still
        // get a cursor, without the category extras.
        if (valid == 0) {
            rtCursor = qb.query(db, null, wheres[0] + " AND " + completed, selectionArgs, null, null, null);
        } else {
            String CategorySpec[] = new String[valid];
            int CountSpec[] = new int[valid];
            for (int i = 0; i < valid; i++) {
                CategorySpec[i] = temCategorySpec[i];
                CountSpec[i] = tempCountSpec[i];
            }
            // MergeCursor joins the sections in section order. The counts are full section sizes,
            // not the rows present, which are capped at 6 for the first two sections and 5 for the
            // others; a reader must apply the same caps to find where a section ends.
            rtCursor = new MergeCursor(cursors);
            final Bundle bundle = new Bundle();
            bundle.putStringArray("CATEGORY_VALUE_SPEC", CategorySpec);
            bundle.putIntArray("CATEGORY_COUNT_SPEC", CountSpec);
            rtCursor = new CursorWrapper(rtCursor) {
                @Override
                public Bundle getExtras() {
                    return bundle;
                }
            };
        }
        return rtCursor;
    }

    /**
     * Event updates strip account columns, which belong to folders in the joined read, mark events
     * dirty for ordinary callers and keep alerts in step when completion or reminder fields
     * change. Collection updates find events through a join subquery, single-id updates by id
     * alone, and neither adds the visible-only filter that reads use, so hidden events can still
     * be updated.
     */
    @Override
    public int updateInternal(SQLiteDatabase db, Uri uri, ContentValues values,
            String selection, String[] selectionArgs) {
        int count = 0;
        ContentValues updatedValues = new ContentValues(values);
        boolean callerIsSyncAdapter = readBooleanQueryParameter(uri,
                Tasks.CALLER_IS_SYNCADAPTER, false);
        String selectionLocal = null;
        ArrayList<Integer> changdEventIds = new ArrayList<Integer>();
        boolean updateAlert;
        switch (sUriMatcher.match(uri)) {
            case EVENTS: {

                if (TextUtils.isEmpty(selection)) {
                    selectionLocal = "_id"
                            + " in (" + EVENT_JOIN_QUERY + ")";
                } else {
                    selectionLocal = "_id"
                            + " in (" + EVENT_JOIN_QUERY + " where " + selection + ")";

                }
                Log.d(LOG_TAG, "update events selection:" + selectionLocal);

                // account_name and account_type appear in event reads through the folder join but
                // are not events columns, so values read from an event row can be written back.
                if (updatedValues.containsKey("account_name")) {
                    updatedValues.remove("account_name");
                }
                if (updatedValues.containsKey("account_type")) {
                    updatedValues.remove("account_type");
                }
                if (!callerIsSyncAdapter) {
                    updatedValues.put("_sync_dirty", Tasks.Events.VALUE_DIRTY_FLAG_DIRTY);
                }

                // Ids are collected before the update because the update may change the very
                // fields the selection tests; for example, setting is_completed=1 where
                // is_completed=0 would match nothing afterwards.
                updateAlert = isNeedUpdateAlerts(updatedValues);
                if(updateAlert)
                    getUpdatedEventsIds(db, selectionLocal, selectionArgs, changdEventIds);

                // selectionArgs bind into the subquery text, the only place placeholders occur.
                count = db.update("events", updatedValues,
                        selectionLocal, selectionArgs);
                // The alert refresh runs on a background thread, and that thread also reschedules
                // the alarm once it has ids to process.
                if(updateAlert)
                    UpdateAlertsFromChangedEventIds(db, changdEventIds);
                break;
            }
            case EVENT_ID: {
                String eventId = uri.getPathSegments().get(1);
                if (selection != null) {
                    throw new UnsupportedOperationException(LOG_TAG
                            + "selection not supported for update uri:" + uri);
                }
                if (updatedValues.containsKey("account_name")) {
                    updatedValues.remove("account_name");
                }
                if (updatedValues.containsKey("account_type")) {
                    updatedValues.remove("account_type");
                }
                if (!callerIsSyncAdapter) {
                    updatedValues.put("_sync_dirty", Tasks.Events.VALUE_DIRTY_FLAG_DIRTY);
                }

                count = db.update("events", updatedValues,
                        "_id=" + eventId, null);

                // A single event's alerts are refreshed inline, and the alarm is rescheduled right
                // away.
                if(isNeedUpdateAlerts(updatedValues)) {
                    UpdateAlertTable(db, Long.parseLong(eventId));
                    scheduleNextAlarm();
                }
                break;
            }
            case TAGS: {
                count = db.update("tags", updatedValues, selection, selectionArgs);
                break;
            }
            case TAG_ID: {
                String tagId = uri.getPathSegments().get(1);
                if (selection != null) {
                    throw new UnsupportedOperationException(LOG_TAG
                            + "selection not supported for update uri:" + uri);
                }
                count = db.update("tags", updatedValues,
                        "_id=" + tagId, null);
                break;
            }
            case ASSOCIATIONS:
            case ASSOCIATION_ID: {
                throw new UnsupportedOperationException(LOG_TAG
                        + "not supported for update associations:" + uri);
            }
            // Toggling selected changes which events count as visible, so alarms are rescheduled;
            // other folder changes leave them alone.
            case FOLDERS: {
                count = db.update("folders", updatedValues, selection,
                        selectionArgs);
                Log.d("TaskProvider", "in folders update");
                if(updatedValues.containsKey("selected")) {
                    Log.d("TaskProvider","update the alarm in TaskProvider");
                    scheduleNextAlarm();
                }
                break;
            }
            case FOLDER_ID: {
                String folderId = uri.getPathSegments().get(1);
                if (selection != null) {
                    throw new UnsupportedOperationException(LOG_TAG
                            + "selection not supported for update uri:" + uri);
                }
                count = db.update("folders", updatedValues,
                        "_id=" + folderId, null);
                Log.d("TaskProvider", "in folders_id update");
                if(updatedValues.containsKey("selected")) {
                    Log.d("TaskProvider","update the alarm in TaskProvider");
                    scheduleNextAlarm();
                }
                break;
            }
            // Updates the events matched through their tags; the target is always the events
            // table.
            case TAGGED_EVENTS: {
                String tagged_events_selection = null;

                if (TextUtils.isEmpty(selection)) {
                    tagged_events_selection = "_id"
                        + " in (" + TAGGED_EVENT_JOIN_QUERY + ")";
                } else {
                    tagged_events_selection = "_id"
                        + " in (" + TAGGED_EVENT_JOIN_QUERY + " where " + selection + ")";
                }
                Log.i(LOG_TAG, "update tagged events selection:" + tagged_events_selection);
                if (updatedValues.containsKey("account_name")) {
                    updatedValues.remove("account_name");
                }
                if (updatedValues.containsKey("account_type")) {
                    updatedValues.remove("account_type");
                }
                // tag_id is removed because events has no such column, so an event's tags cannot
                // be changed through this URI.
                if (updatedValues.containsKey("tag_id")) {
                    updatedValues.remove("tag_id");
                }

                if (!callerIsSyncAdapter) {
                    updatedValues.put("_sync_dirty", Tasks.Events.VALUE_DIRTY_FLAG_DIRTY);
                }

                updateAlert = isNeedUpdateAlerts(updatedValues);
                if(updateAlert)
                    getUpdatedEventsIds(db, tagged_events_selection, selectionArgs, changdEventIds);

                count = db.update("events", updatedValues,
                        tagged_events_selection, selectionArgs);

                if(updateAlert)
                    UpdateAlertsFromChangedEventIds(db, changdEventIds);
                break;
            }
            // Alert and widget updates go straight to their tables with no alarm reschedule.
            case ALERTS: {
                count = db.update("alerts", updatedValues, selection, selectionArgs);
                break;
            }
            case ALERT_ID: {
                String alertId = uri.getPathSegments().get(1);
                if (selection != null) {
                    throw new UnsupportedOperationException(LOG_TAG
                            + "selection not supported for update uri:" + uri);
                }
                count = db.update("alerts", updatedValues,
                        "_id=" + alertId, null);
                break;
            }
            case WIDGETS: {
                count = db.update("widgets", updatedValues, selection, selectionArgs);
                break;
            }
            case WIDGETS_ID: {
                String widgetsId = uri.getPathSegments().get(1);
                if (selection != null) {
                    throw new UnsupportedOperationException(LOG_TAG
                            + "selection not supported for update uri:" + uri);
                }
                count = db.update("widgets", updatedValues,
                        "_id=" + widgetsId, null);
                break;
            }
            default: {
                throw new IllegalArgumentException("Unknown URL " + uri);
            }
        }
        return count;
    }

    /**
     * Completed events, or events whose reminder_status is VALUE_ALARM_NONE, lose all their
     * alerts. Otherwise a negative or VALUE_NO_DATE reminder_time changes nothing; an existing
     * alert gets the new time, and a new alert is made only for a future time. Example: moving a
     * reminder from 9:00 to 10:00 tomorrow updates the existing alarmTime, while setting it an
     * hour in the past with no alert inserts nothing.
     */
    private void UpdateAlertTable(SQLiteDatabase db, long eventId) {
        String query = "SELECT events.is_completed,events.reminder_status"
                + ",events.reminder_time FROM events"
                + "  WHERE events._id = " + eventId;
        Cursor cursor = db.rawQuery(query, null);

        if (cursor != null) {

            if (cursor.moveToFirst()) {
                int completedIndex = cursor.getColumnIndex("is_completed");
                int statusIndex = cursor.getColumnIndex("reminder_status");
                int timeIndex = cursor.getColumnIndex("reminder_time");
                int completed = cursor.getInt(completedIndex);
                int status = cursor.getInt(statusIndex);
                long time = cursor.getLong(timeIndex);

                if (completed == Tasks.Events.VALUE_COMPLETED || status == Tasks.Events.VALUE_ALARM_NONE) {

                    db.delete("alerts", "event_id = "
                            + eventId, null);

                    cursor.close();
                    Log.d(LOG_TAG, "delete original alert:" + eventId);
                    Log.d(LOG_TAG, "completed:" + completed + "status:" + status);
                } else {
                    // A null reminder_time reads back as 0 from getLong, which is not negative, so
                    // it goes on to the alert lookup.
                    if (time < 0 || time == Tasks.Events.VALUE_NO_DATE) {
                        cursor.close();
                        return;
                    }

                    String alertQuery = "SELECT _id,alarmTime"
                        + " from alerts where event_id = " + eventId;

                    int existAlertId = -1;
                    Cursor alertCursor = db.rawQuery(alertQuery, null);

                    // Only the first alert row is used when an event has several.
                    if (alertCursor != null && alertCursor.moveToFirst()) {
                        int idIndex = alertCursor.getColumnIndex("_id");
                        existAlertId = alertCursor.getInt(idIndex);
                    }

                    if (existAlertId > 0) {
                        UpdateAlertTime(db, existAlertId, time);
                    } else if(time > System.currentTimeMillis()){
                        InsertNewToAlert(db, eventId, time);
                    }
                    if (alertCursor != null) {
                        alertCursor.close();
                    }
                    cursor.close();
                }
            } else {
                cursor.close();
            }
        }
    }

    /**
     * Called right after an insert, so the event row is expected to exist. An alert is added
     * unless the event is completed, has no alarm, or its reminder time is already past. A null
     * reminder_time reads as 0 and counts as past, while VALUE_NO_DATE never counts as past, so
     * such an event still gets an alert holding that time.
     */
    private void TryInsertToAlertTable(SQLiteDatabase db, long eventId) {
        String query = "SELECT events.is_completed,events.reminder_status"
                + ",events.reminder_time FROM events"
                + "  WHERE events._id = " + eventId;
        Cursor cursor = db.rawQuery(query, null);

        if (cursor != null) {
            cursor.moveToFirst();

            int completedIndex = cursor.getColumnIndex("is_completed");
            int statusIndex = cursor.getColumnIndex("reminder_status");
            int timeIndex = cursor.getColumnIndex("reminder_time");
            int completed = cursor.getInt(completedIndex);
            int status = cursor.getInt(statusIndex);
            long time = cursor.getLong(timeIndex);

            // The past-time test is the only one that excludes VALUE_NO_DATE; the other two
            // conditions skip the alert on their own.
            if (completed == Tasks.Events.VALUE_COMPLETED || status == Tasks.Events.VALUE_ALARM_NONE
                    || (time < System.currentTimeMillis() && time != Tasks.Events.VALUE_NO_DATE)) {
                cursor.close();
                Log.d(LOG_TAG, "ignore insert to alert");
                Log.d(LOG_TAG, "completed:" + completed + "status:" + status + "time:" + time);
            } else {
                InsertNewToAlert(db, eventId, time);
                cursor.close();
            }
        }
    }

    /**
     * begin, end, notifyTime and minutes are stored as 0; alarmTime carries the reminder time,
     * creationTime the insert moment, and state starts as SCHEDULED.
     */
    private void InsertNewToAlert(SQLiteDatabase db, long eventId, long time) {
        ContentValues value = new ContentValues();
        value.put("event_id", eventId);
        value.put("begin", 0);
        value.put("end", 0);
        value.put("alarmTime", time);
        value.put("creationTime", System.currentTimeMillis());
        value.put("notifyTime", 0);
        value.put("state", Tasks.Alerts.SCHEDULED);
        value.put("minutes", 0);

        db.insert("alerts", "event_id", value);
        Log.d(LOG_TAG, "insert to alert,eventId:" + eventId + "time:" + time);
    }

    /**
     * state goes back to SCHEDULED only for a future time; a past time keeps whatever state the
     * alert had, so an alert is not re-armed for a time that has passed.
     */
    private void UpdateAlertTime(SQLiteDatabase db, long alertId, long time) {
        ContentValues value = new ContentValues();

        if (time > System.currentTimeMillis()) {
            value.put("state", Tasks.Alerts.SCHEDULED);
        }
        value.put("alarmTime", time);
        db.update("alerts", value, "_id = " + alertId, null);

        Log.d(LOG_TAG, "update alert,alertId:" + alertId + "time:" + time);
    }

    /**
     * Only key presence matters, so writing the same value again still triggers an alert refresh.
     */
    private boolean isNeedUpdateAlerts(ContentValues values) {
        return (values.containsKey("is_completed")
                || values.containsKey("reminder_status")
                || values.containsKey("reminder_time"));
    }

    /**
     * Does nothing when the alert type preference is "2"; for any other stored value, including
     * the default "1", it clears the current notification with ALERT_OFF and asks TaskAlarmAdapter
     * to schedule.
     */
    private void scheduleNextAlarm() {

        Context context = getContext();

        SharedPreferences alertPrefs = GeneralPreferences.getSharedPreferences(context);
        String alertType = alertPrefs.getString("preferences_alerts_type",
                "1");
        Log.d(LOG_TAG, "the alarm type is the reminder type is "
                + alertType);

        // The comparison is an exact string match, so the stored preference must be the literal
        // "2" to skip scheduling.
        if(!alertType.equals("2")) {
            TaskNotificationService.showNotification(context, TaskNotificationService.ALERT_OFF, null);
            TaskAlarmAdapter.scheduleAlarm(context);
        }
    }

    /**
     * Clears the list first so a reused list holds only this call's ids; ids of zero or less are
     * skipped.
     */
    private void getUpdatedEventsIds(SQLiteDatabase db, String selection, String[] selectionArgs,
            ArrayList<Integer> eventIds) {
        eventIds.clear();

        String sql = "SELECT _id from events  WHERE " + selection;
        Cursor cursor = db.rawQuery(sql, selectionArgs);

        if (cursor != null && cursor.getCount() > 0) {
            int idIndex = cursor.getColumnIndex("_id");
            int id;

            while (cursor.moveToNext()) {
                id = cursor.getInt(idIndex);
                if (id > 0)
                    eventIds.add(id);
            }
        }

        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * The new thread shares the database handle and the id list with the caller, and the caller
     * gets no signal when it finishes; only SQLException, IllegalArgumentException and
     * SecurityException are caught and logged.
     */
    private void UpdateAlertsFromChangedEventIds(final SQLiteDatabase db, final ArrayList<Integer> eventIds) {
        new Thread() {
            @Override
            public void run() {
                try {
                    Log.d(LOG_TAG, "start alert batch update");
                    android.os.Process
                            .setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    UpdateAlertsFromChangedEventIdsLocked(db, eventIds);
                } catch (SQLException e) {
                    Log.e(LOG_TAG, "runScheduleNextAlarm() failed", e);
                } catch (IllegalArgumentException e) {
                    Log.e(LOG_TAG, "UpdateAlertsLocked failed", e);
                } catch (SecurityException e) {
                    Log.e(LOG_TAG, "UpdateAlertsLocked failed", e);
                }
            }
        }.start();
    }

    /**
     * Runs all per-event alert updates in one transaction and reschedules the alarm before it
     * ends; the early return for an empty list still reaches endTransaction through finally, and
     * without setTransactionSuccessful nothing is committed.
     */
    private void UpdateAlertsFromChangedEventIdsLocked(SQLiteDatabase db, ArrayList<Integer> eventIds) {
        db.beginTransaction();

        try {
            if (eventIds == null || eventIds.isEmpty()) {
                Log.d(LOG_TAG, "ids is empty");
                return;
            }

            int count = eventIds.size();
            Log.d(LOG_TAG, "total updated count:" + count);
            for (int i = 0; i < count; i++) {
                int eventId = eventIds.get(i);
                UpdateAlertTable(db, eventId);
            }

            Log.d(LOG_TAG, "end alert batch update ");
            db.setTransactionSuccessful();
            scheduleNextAlarm();
        } finally {
            db.endTransaction();
        }
    }
}
