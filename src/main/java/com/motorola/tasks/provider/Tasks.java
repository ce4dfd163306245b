package com.motorola.tasks.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.TimeZone;

/**
 * Contract constants shared by the tasks provider and its clients. Every content URI below is
 * built from AUTHORITY, so the values here must match what the provider registers and matches.
 */
public final class Tasks {

    /**
     * Holds only constants, so it is never instantiated.
     */
    private Tasks() {
    }

    public static final String CALLER_IS_SYNCADAPTER = "caller_is_syncadapter";

    public static final String AUTHORITY = "com.motorola.blur.tasks.provider";

    public static final String ACTION_TASKS_LIST_MAIN = "com.motorola.tasks.TASK_LIST_MAIN";
    public static final String ACTION_TASKS_NEW_TASK = "com.motorola.tasks.NEW_TASK";

    public static final String ACTION_TASKS_APPWIDGET_UPDATE = "com.motorola.tasks.APPWIDGET_UPDATE";

    /*
     * Account type used for local tasks not belonging to any account.
     */
    public static final String LOCAL_ACCOUNT_TYPE = "com.motorola.blur.tasks";

    /**
     * Goes with LOCAL_ACCOUNT_TYPE as the name and type pair for local tasks. Both strings may
     * already be stored in rows, so keep them unchanged.
     */
    public static final String LOCAL_ACCOUNT_NAME = "Phone";

    /*****************************************
     * Interfaces. Columns of the Entities
     *****************************************/
    public interface SyncType {
        /**
         * Stored in FolderColumns.SYNC_TYPE, so the numbers are persisted and must not be
         * renumbered.
         */
        public static final int NEVER_SYNC = 0;
        public static final int GOOGLE_SYNC = 1;
        public static final int ACTIVE_SYNC = 2;
    }

    /**
     * EVENT_ID has the same column name as AlertsColumns.EVENT_ID, and TAG_ID the same as
     * Events.TAGGED_ID. Renaming one column without the others splits them.
     */
    public interface AssociationsColumns {
        public static final String TAG_ID = "tag_id";
        public static final String EVENT_ID = "event_id";
    }

    /**
     * FolderColumns extends this, so Folders, Events and Alerts all expose these names. The
     * _SYNC_DATA constant maps to the column "_sync_local_id", not "_sync_data".
     */
    public interface SyncColumns {

        /**
         * Event's unique identifier given by the server (e.g. Google sync id)
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String _SYNC_ID = "_sync_id";

        /**
         * Generic column for use by sync adapters. The content provider stores
         * this information on behalf of the sync adapter but does not
         * interpret it in any way.
         */
        public static final String _SYNC_DATA = "_sync_local_id";

        /**
         * The time that the event was last sync'd with the server.
         * <P>
         * Type: INTEGER (long)
         * </P>
         */
        public static final String _SYNC_TIME = "_sync_time";

        /**
         * The version of the event from the server.
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String _SYNC_VERSION = "_sync_version";

        /**
         * Used to indicate that local, unsynced, changes are present. There
         * should be an index on this column.
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String _SYNC_DIRTY = "_sync_dirty";

        /**
         * A bookkeeping counter for use by the sync adapter.
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String _SYNC_MARK = "_sync_mark";
    }

    /**
     * Row layout for the widgets table, reachable under its own CONTENT_URI.
     */
    public static final class Widgets implements BaseColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/widgets");
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/widgets";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/widgets";

        public static final String WIDGET_ID = "widget_id";
        public static final String DATA = "data";
        public static final String SELECTED_FOLDER = "selected_folder";
    }

    /**
     * Also implements TagsColumns, so tag names such as NAME resolve through Associations.
     */
    public static final class Associations implements BaseColumns, AssociationsColumns,
            TagsColumns {

        public static final Uri CONTENT_URI = Uri
                .parse("content://" + AUTHORITY + "/associations");

        /**
         * The content type for remote association directories.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/associations";

        /**
         * The content type for a single remote association item.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/associations";

    }

    /**
     * _SYNC_ACCOUNT and _SYNC_ACCOUNT_TYPE repeat the strings in FolderColumns. Keep the values
     * equal, and don't let one class implement both interfaces. An unqualified reference to a name
     * inherited twice does not compile.
     */
    public interface TagsColumns {

        /**
         * The name of this part of the task
         * <P>
         * Type: TEXT (name of the part)
         * </P>
         */
        public static final String NAME = "name";

        /**
         * Whether the part is not associated to any task
         * <p>
         * Type: INTEGER
         * </p>
         */
        public static final String IS_UNTAGGED = "is_untagged";

        /**
         * Account that created the part
         * <P>
         * Type: STRING
         * </P>
         */
        public static final String _SYNC_ACCOUNT = "account_name";

        /**
         * Account that created the part
         * <P>
         * Type: STRING
         * </P>
         */
        public static final String _SYNC_ACCOUNT_TYPE = "account_type";

        /**
         * The account that was used to sync the part to the device.
         * <P>
         * Type: STRING
         * </P>
         * @deprecated use {@link #_SYNC_ACCOUNT} instead
         */
        @Deprecated
        public static final String ACCOUNT_ID = "account_id";
    }

    public static final class Tags implements BaseColumns, TagsColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/tags");

        /**
         * The content type for remote tags directories.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/tags";

        /**
         * The content type for a single remote tag item.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/tags";

        /**
         * Possible value for IS_UNTAGGED
         */
        public static final int VALUE_IS_UNTAGGED = 1;
        /**
         * Only 1 and 0 are defined for IS_UNTAGGED.
         */
        public static final int VALUE_NOT_UNTAGGED = 0;
    }

    /**
     * Mixed naming: some columns are camelCase, others snake_case. Queries must use the strings
     * exactly as written.
     */
    public interface AlertsColumns {

        public static final String ALARM_TIME = "alarmTime";

        public static final String CREATION_TIME = "creationTime";

        public static final String EVENT_ID = "event_id";

        public static final String STATE = "state";

        public static final String MINUTES = "minutes";

        public static final String BEGIN = "begin";

        public static final String END = "end";

        public static final String NOTIFY_TIME = "notifyTime";

    }

    /**
     * Exposes alert, event and folder column names through one class. A constant name added to
     * more than one of these interfaces makes unqualified use through Alerts ambiguous.
     */
    public static final class Alerts implements BaseColumns, AlertsColumns, EventsColumns,
            FolderColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/alerts");

        /**
         * The content type for remote alert directories.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/alerts";

        /**
         * The content type for a single remote alert item.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/alerts";

        /**
         * Three distinct alert states, 0 to 2. Don't renumber values that are already stored.
         */
        public static final int SCHEDULED = 0;
        public static final int FIRED = 1;
        public static final int DISMISSED = 2;

    }

    /**
     * Extending SyncColumns gives every folder-column class the _SYNC_* names as well.
     */
    public interface FolderColumns extends SyncColumns {

        /**
         * The name of this part of the task
         * <P>
         * Type: TEXT (name of the part)
         * </P>
         */
        public static final String DISPLAY_NAME = "displayName";

        public static final String COLOR = "color";

        /**
         * Separate from SYNC_TYPE, which holds SyncType values.
         */
        public static final String SYNC_STATE = "sync_state";

        public static final String SELECTED = "selected";

        /**
         * Account that created the part
         * <P>
         * Type: STRING
         * </P>
         */
        public static final String _SYNC_ACCOUNT = "account_name";

        /**
         * Account that created the part
         * <P>
         * Type: STRING
         * </P>
         */
        public static final String _SYNC_ACCOUNT_TYPE = "account_type";

        /*
         * Sync type of the folder, one of the SyncType values.
         */
        public static final String SYNC_TYPE = "sync_type";
    }

    /**
     * LOCAL_ACCOUNT_ID below is static but not final, so any code can reassign it at runtime.
     */
    public static final class Folders implements BaseColumns, FolderColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/folders");

        /**
         * The content type for remote folder directories.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/folders";

        /**
         * The content type for a single remote folder item.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/folder";

        /**
         * @deprecated use {@link #_SYNC_ACCOUNT} & {@link #_SYNC_ACCOUNT_TYPE}
         * instead
         */
        @Deprecated
        public static int LOCAL_ACCOUNT_ID = 99;

    }

    /**
     * Implemented by Events and Alerts. Several column names here differ from the constant names,
     * for example DTSTART maps to "utc_start".
     */
    public interface EventsColumns {

        /**
         * The name of the event
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String TITLE = "title";

        /**
         * The description of the event
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String DESCRIPTION = "description";

        /**
         * The Unique Identification number of the event.
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String UID = "uid";

        /**
         * The CalReminder Uri which should be used for extracting the items for
         * reminding in the calendar module
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String TASKIFY_URI = "taskify_uri";

        /**
         * The starting time of the event
         * <P>
         * Type: TEXT (In the format "YYYYMMDD" defined in the
         * StringTime.STRING_DATE_FORMAT)
         * </P>
         */
        public static final String DTSTART = "utc_start";

        /**
         * If this event occurs more than once, the start time of the first
         * event.
         * <P>
         * Type: TEXT (In the format "YYYYMMDD" defined in the
         * StringTime.STRING_DATE_FORMAT)
         * </P>
         */
        public static final String RSTART = "rstart";

        /**
         * Whether the event will be regenerated if deleted.
         * <P>
         * Type: TEXT (TRUE/FALSE)
         * </P>
         */
        public static final String REGENERATE = "regenerate";

        /**
         * The recurrence rule for the event as defined in RFC2445
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String RRULE = "rrule";

        /**
         * The timezone for an AS event.
         * <P>
         * Type: TEXT The Timezone ID is formatted as the last part of a tzId,
         * after the "/" in the value of the PARAMETER. For instance,
         * "America/Los_Angeles".
         * </P>
         */
        public static final String TIMEZONE = "timezone";

        /**
         * The starting time of the event
         * <P>
         * Type: TEXT The default time will be 00:00:00 and the timezone used
         * will be the timezone field of its corresponding tag. We can convert
         * this string time to a concrete time that the user can understand by
         * using {@link android.java.text.format.StringTime}
         * {@link android.java.text.format.StringTime#setTimeTimezoneString} and
         * give the time zone string in the TIMEZONE column.
         * </P>
         */
        public static final String AS_DTSTART = "start_date";

        /**
         * The ending time of the event
         * <P>
         * Type: TEXT The default time will be 00:00:00 and the timezone used
         * will be the timezone field of its corresponding tag. We can convert
         * this string time to a concrete time that the user can understand by
         * using {@link android.java.text.format.StringTime}
         * {@link android.java.text.format.StringTime#setTimeTimezoneString} and
         * give the time zone string in the TIMEZONE column. If EndDate != end of
         * the last deadoccur value, then the occurrences between the EndDate
         * and the final deadoccur value are exceptions.
         * </P>
         */
        public static final String AS_DTEND = "end_date";

        /**
         * The list of exceptions and deletions of instances of a repeating task
         * empty if there are no such occurrences. This is a list of dates
         * extracted from the XML: EXDATE tags where the type is "Date", "Date-Time"
         * or "UTC Date-Time". Or EXDATE tags that are tab-separated times in HHMMSS format
         * These dates (times) will not occur on the Task associated with this entry.
         * <P>
         * Type: TEXT (e.g.
         * "20031114|20031117|20031118|20031202|T082000|T083000|T084500")
         * </P>
         */
        public static final String DEAD_OCCUR = "deadoccur";

        public static final String DTSTAMP = "dtstamp";

        /**
         * Whether the task is completed.
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String IS_COMPLETED = "is_completed";

        /**
         * This is the Date/Time when the task is completed.
         * If the task is not completed this field will be zero or null
         * <P>
         * Type: INTEGER CalMedia time (from CalCore, a long)
         * </P>
         */
        public static final String DTCOMPLETED = "completed_date";

        /**
         * The percentage of the task completed. 0-10
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String PER_COMPLETE = "percentage_complete";

        /**
         * The priority of the task
         * <P>
         * Type: INTEGER 1 - high 3 - normal 5 - low
         * </P>
         */
        public static final String PRIORITY = "priority";

        /**
         * With repeating events, this is the time the reminder should be set to
         * go off.
         * <P>
         * Type: INTEGER CalMedia time (from CalCore, a long)
         * </P>
         */
        public static final String REMINDER_TIME = "reminder_time";

        /**
         * The status of the reminder
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String REMINDER_STATUS = "reminder_status";

        /**
         * The sensitivity of the task. 0 - normal 1 - personal 2 - private 3 -
         * confidential
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String SENSITIVITY = "sensitivity";

        /**
         * 1 if the event has a starred status.
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String STARRED = "starred";

        /**
         * 1 if the event is deleted.
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String DELETED = "deleted";

        /**
         * 1 if the event has formatted text/HTML, 0 if it uses plain text.
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String RTF = "rtf";

    }

    /**
     * Implements FolderColumns, so event rows also carry folder, account and sync column names.
     */
    public static final class Events implements BaseColumns, EventsColumns, FolderColumns {

        /**
         * This utility class cannot be instantiated
         */
        private Events() {
        }

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/events");

        /**
         * A separate path from CONTENT_URI. Its directory type is TAGGED_CONTENT_TYPE, not
         * CONTENT_TYPE.
         */
        public static final Uri TAGGED_CONTENT_URI = Uri.parse("content://" + AUTHORITY
                + "/tagged_events");

        /**
         * The content type for remote tasks directories.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/task";

        /**
         * The content type for a single remote task item.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/task";

        public static final String TAGGED_CONTENT_TYPE = "vnd.android.cursor.dir/tagged_task";

        /**
         * Same column string as AssociationsColumns.TAG_ID.
         */
        public static final String TAGGED_ID = "tag_id";

        /**
         * The string form of "no date". It uses dashes, so compare against this exact text rather
         * than the YYYYMMDD form described for DTSTART.
         */
        public static final String STRING_VALUE_NO_DATE = "1970-01-01";

        /**
         * The numeric "no date" sentinel: 0x1000000000000000 - 1 = 0x0FFFFFFFFFFFFFFF =
         * 1152921504606846975. It is positive and below Long.MAX_VALUE. Read as milliseconds, it
         * sorts after any realistic timestamp.
         */
        public static final long VALUE_NO_DATE = 0x1000000000000000L -1;

        /**
         * Whether the point occurred. When it is done, set to
         * {@value #VALUE_COMPLETED}. Not done is {@value #VALUE_NOT_COMPLETED}.
         */
        public static final int VALUE_COMPLETED = 1;
        /**
         * Values for IS_COMPLETED.
         */
        public static final int VALUE_NOT_COMPLETED = 0;

        /**
         * STARRED Starred or not. Possible values
         */
        public static final int VALUE_STARRED = 1;
        public static final int VALUE_NOT_STARRED = 0;

        /**
         * Percentage completed: 10 is done, 0 is nothing done, 5 is half
         * done
         */
        public static final int VALUE_PERCENTAGE_START = 0;
        /**
         * The scale runs 0 to 10, not 0 to 100. For example, 70% is stored as 7 and half done as
         * 5.
         */
        public static final int VALUE_PERCENTAGE_END = 10;

        /**
         * Priority Priority 1-5, so that 1 is Urgent and 5 is Low
         */
        public static final int VALUE_PRIORITY_HIGH = 1;
        /**
         * Only odd priorities are named. Rows may still hold 2 or 4 inside the 1 to 5 range.
         */
        public static final int VALUE_PRIORITY_NORMAL = 3;
        public static final int VALUE_PRIORITY_LOW = 5;

        /**
         * Value choices for Sensitivity
         */
        public static final int VALUE_SENSITIVITY_NORMAL = 0;
        /**
         * Values for SENSITIVITY, from 0 (normal) up to 3 (confidential).
         */
        public static final int VALUE_SENSITIVITY_PERSONAL = 1;
        public static final int VALUE_SENSITIVITY_PRIVATE = 2;
        public static final int VALUE_SENSITIVITY_CONFIDENTIAL = 3;

        /**
         * Possible values for the dirty flag. Defines states in which the task
         * is interesting for the sync adapter or not.
         */
        public static final int VALUE_DIRTY_FLAG_CLEAN = 0;
        /**
         * PENDING is a third state besides clean and dirty. A test like dirty != 0 counts it as
         * dirty.
         */
        public static final int VALUE_DIRTY_FLAG_DIRTY = 1;
        public static final int VALUE_DIRTY_FLAG_PENDING = 2;

        /*
         * Possible values for Alarm Constants. These indicate the state of an
         * alarm entry and specifically whether that alarm needs to be raised, or
         * has been raised and still needs a notification clear or is fully done.
         */
        public static final int VALUE_ALARM_TO_RAISE = 0;
        /**
         * RAISED Constants used to reflect various points of interaction between
         * the calendar notification thread, AAPs and supportive utilities. It is
         * {@value #VALUE_ALARM_RAISED}
         * @deprecated alarm states are now stored in the alarm table
         */
        @Deprecated
        public static final int VALUE_ALARM_RAISED = 1;

        /**
         * CLEAR Constants used to reflect various points of interaction between
         * the calendar notification thread, AAPs and supportive utilities. It is
         * {@value #VALUE_ALARM_NOTI_CLEAR}. It indicates that the alarm has already
         * been raised and the notification cleared and no further action is
         * required for this alarm point.
         * @deprecated alarm states are now stored in the alarm table
         */
        @Deprecated
        public static final int VALUE_ALARM_NOTI_CLEAR = 2;

        /**
         * NONE Constants used to reflect various points of interaction between
         * the calendar notification thread, AAPs and supportive utilities. It is
         * {@value #VALUE_ALARM_NONE}. It indicates that the "reminder time" of
         * the task has been set to zero, meaning that there is no alarm at all.
         * No further actions are required on reminder alarms for this task.
         */
        public static final int VALUE_ALARM_NONE = 3;

        /**
         * Read once when the class is initialized, from the default zone's offset at that time. It
         * does not follow later zone changes. For example, UTC+5:30 gives 19800000. The field is
         * static but not final, so callers can overwrite it.
         */
        public static long OFFSET_TIME_IN_MILLSECONDS =
                TimeZone.getDefault().getOffset(System.currentTimeMillis());

    }
}
