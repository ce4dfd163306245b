/*
 * Static helpers for the task app: column-index constants that must match the projection arrays,
 * SQL sort and filter clauses, and functions that query the task content provider for folders,
 * accounts and events. The main flow is task completion. setTaskCompleted reads a row with
 * EVENT_PROJECTION and either marks it done, or, for a live recurring row, inserts a completed
 * copy and moves the original row to its next occurrence. It then requests a sync for ActiveSync
 * rows. Other helpers classify taskify strings, build readable recurrence text, format dates, keep
 * two warning-dialog flags in shared preferences and pass fragments to activities that implement
 * FragmentInstallable; every member is static, so there is no instance state.
 */
package com.motorola.tasks;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;

import com.motorola.tasks.provider.Tasks;
import com.motorola.tasks.rrule.EventRecurrence;
import com.motorola.tasks.rrule.TaskRecurrence;
import com.motorola.tasks.rrule.TaskRecurrenceProcessor;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

public class TaskUtility {
    private static final String TAG = "TaskUtility";

    /**
     * Name of the preferences file that getShowWarningDialog and setShowWarningDialog read and
     * write.
     */
    public static final String SHARED_PREFS_NAME = "com.motorola.blur.tasks_preferences";
    /**
     * Marks ids made on the device: makeLocalServerId writes this prefix and isLocalServerId tests
     * for it.
     */
    public static final String LOCAL_SERVER_ID_PREFIX = "easblur_";

    /**
     * Negative sentinel tag ids, kept distinct from each other and from INVALID_TAG_ID (-2) below
     * so that no real tag id is mistaken for one of them.
     */
    public static final int ALL_TAG_ID = -1;
    public static final int SEARCH_TAG_ID = -3;

    /**
     * Values returned by getTaskifyType; NORMAL_TYPE is the result when no suffix, scheme or
     * authority rule matches.
     */
    public static final int EMAIL_TYPE = 1;
    public static final int CALL_TYPE = 2;
    public static final int CALENDAR_TYPE = 3;
    public static final int EVERNOTE_TYPE = 4;
    public static final int NORMAL_TYPE =0;
    public static final int NOTE_TAKING_TYPE = 5;
    public static final int BROWSER_TYPE = 6;

    //events cursor position definition. Should be consistent with EVENT_PROJECTION.
    public static final int EVENT_ID_INDEX = 0;
    /**
     * copyValuesFromEventCursor and setTaskCompleted read by these fixed positions and not by
     * getColumnIndex, so their cursors must come from a query with EVENT_PROJECTION itself, not a
     * subset or reordering of it.
     */
    public static final int EVENT_TITLE_INDEX = 1;
    public static final int EVENT_DTEND_INDEX = 2;
    public static final int EVENT_STARRED_INDEX = 3;
    public static final int EVENT_COMPLETE_INDEX = 4;
    public static final int EVENT_REMINDER_INDEX = 5;
    public static final int EVENT_PRIORITY_INDEX = 6;
    public static final int EVENT_DESCRIPTION_INDEX = 7;
    public static final int EVENT_TASKIFY_INDEX = 8;
    public static final int EVENT_COLOR_INDEX = 9;
    public static final int EVENT_RRULE_INDEX = 10;
    public static final int EVENT_REGENERATE_INDEX = 11;
    public static final int EVENT_DEAD_OCCUR_INDEX = 12;
    public static final int EVENT_SYNC_TYPE_INDEX = 13;
    public static final int EVENT_RSTART_INDEX = 14;
    public static final int EVENT_FOLDER_ID_INDEX = 15;
    public static final int EVENT_ACCOUNT_NAME_INDEX = 16;
    public static final int EVENT_ACCOUNT_TYPE_INDEX = 17;
    public static final int EVENT_DTSTART_INDEX = 18;
    public static final int EVENT_REMINDER_TIME_INDEX = 19;

    /**
     * Positions within TAGS_PROJECTION, in the same order as its columns.
     */
    public static final int TAGS_ID_INDEX = 0;
    public static final int TAGS_NAME_INDEX = 1;
    public static final int TAGS_IS_UNTAGGED_INDEX = 2;
    public static final int TAGS_ACCOUNT_NAME_INDEX = 3;
    public static final int TAGS_ACCOUNT_NAME_TYPE_INDEX = 4;

    /**
     * Positions within ASSOCIATIONS_GROUP_PROJECTION: the tag id, then the count aliased c.
     */
    public static final int ASSOCIATIONS_TAGS_ID_INDEX = 0;
    public static final int ASSOCIATIONS_TAGS_GROUP_INDEX = 1;

    /**
     * Positions within ASSOCIATIONS_OVERDUE_PROJECTION, which has the same shape as the group
     * projection.
     */
    public static final int ASSOCIATIONS_OVERDUE_ID_INDEX = 0;
    public static final int ASSOCIATIONS_OVERDUE_GROUP_INDEX = 1;

    /**
     * Raw SQL selection that keeps only starred rows.
     */
    public static final String FILTER_BY_STARRED = "starred = 1";

    /**
     * Integer division by 60000 sorts by whole minute when utc_end holds integers, so tasks due in
     * the same minute tie and fall to the next key: 120000 and 179999 both give 2, and priority
     * then orders them.
     */
    public static final String SORT_BY_DATE = "utc_end / 60000";
    public static final String SORT_BY_PRIORITY = "priority";
    public static final String SORT_BY_DATE_PRIORITY = SORT_BY_DATE + "," + SORT_BY_PRIORITY;
    public static final String SORT_BY_PRIORITY_DATE = SORT_BY_PRIORITY + "," + SORT_BY_DATE;
    /**
     * Groups rows by completion state first, then by due minute, then by priority.
     */
    public static final String SORT_BY_COMPLETED_DATE_PRIORITY = "is_completed" + " , " + SORT_BY_DATE + " , " + SORT_BY_PRIORITY;
    /**
     * Orders by the untagged flag, then by tag name, so untagged rows form their own group apart
     * from the named tags.
     */
    public static final String SORT_BY_TAG_DATE_PRIORITY = "is_untagged" + ", " + "name" + ", " + SORT_BY_DATE + " , " + SORT_BY_PRIORITY;
    public static final String SORT_BY_TAG = "is_untagged" + ", " + "name";
    /**
     * Sentinels for lookups that found nothing; getLocalTaskFolderId returns INVALID_FOLDER_ID
     * when no folder row matches.
     */
    public static final int INVALID_TAG_ID = -2;
    public static final int INVALID_FOLDER_ID = -1;
    public static final int INVALID_TASK_ID = -1;

    /**
     * Query modes; QUERY_MODE_INVALID has the highest value, one past the last real mode.
     */
    public static final int QUERY_MODE_ALL_TASKS_BY_DATE = 0;
    public static final int QUERY_MODE_OVER_DUE_TASKS = 1;
    public static final int QUERY_MODE_DUE_TODAY_TASKS = 2;
    public static final int QUERY_MODE_STARRED_TASKS = 3;
    public static final int QUERY_MODE_ALL_TASKS_BY_PRIORITY = 4;
    public static final int QUERY_MODE_ALL_TASKS_DASHBOARD = 5;
    public static final int QUERY_MODE_TASKS_BY_TAG = 6;
    public static final int QUERY_MODE_INVALID = 7;

    /**
     * Selectors for getShowWarningDialog and setShowWarningDialog, each mapped to one of the two
     * preference keys below.
     */
    public static final int REGENERATE_EDIT = 0;
    public static final int REGENERATE_COMPLETE= 1;

    private static final String KEY_REGENERATE_EDIT_WARNING = "show_regenerate_edit_warning";
    private static final String KEY_REGENERATE_COMPLETE_WARNING = "show_regenerate_complete_warning";

    /**
     * Projection used where only the row id is needed, as in getLocalTaskFolderId, which reads
     * column 0.
     */
    private static final String[] ID_ONLY_PROJECTION = new String[] {"_id"};

    /**
     * The order of these columns is what the EVENT_*_INDEX constants refer to.
     * isExchangeRegenerateTask(Cursor) looks its columns up by name instead, so it works with any
     * projection that holds those four columns.
     */
    public static final String[] EVENT_PROJECTION = new String[] { "_id",        //0
                                                                   "title",      //1
                                                                   "utc_end",    //2
                                                                   "starred",    //3
                                                                   "is_completed", //4
                                                                   "reminder_status", //5
                                                                   "priority",   //6
                                                                   "description",//7
                                                                   "taskify_uri", //8
                                                                   "color",           //9
                                                                   "rrule",           //10
                                                                   "regenerate",      //11
                                                                   "deadoccur",       //12
                                                                   "sync_type",       //13
                                                                   "rstart",           //14
                                                                   "folder_id",        //15
                                                                   "account_name",     //16
                                                                   "account_type", //17
                                                                   "utc_start",    //18
                                                                   "reminder_time" //19
                                                                   };

    /**
     * Column order here must match the TAGS_*_INDEX constants.
     */
    public static final String[] TAGS_PROJECTION = new String[] { "_id",         //0
                                                                  "name",           //1
                                                                  "is_untagged",     //2
                                                                  "account_name",    //3
                                                                  "account_type"};   //4

    /**
     * Only positions 0 and 1 of the association projections have index constants in this class;
     * name, event_id and is_untagged are read elsewhere by position or name.
     */
    public static final String[] ASSOCIATIONS_PROJECTION = new String[] {
                                                                   "_id",              //0
                                                                   "tag_id",           //1
                                                                   "name",             //2
                                                                   "event_id",         //3
                                                                   "is_untagged"       //4
     };

    /**
     * The aggregate is aliased c so callers can read or order by that short name.
     */
    public static final String[] ASSOCIATIONS_GROUP_PROJECTION = new String[] {
                                                                   "tag_id",    //0
                                                                   "count(event_id) as c" //1
     };

    /**
     * Same shape as the group projection; the spaces around the count expression do not change the
     * SQL.
     */
    public static final String[] ASSOCIATIONS_OVERDUE_PROJECTION = new String[] {
                                                                   "tag_id",    //0
                                                                   " count(event_id) as c " //1
    };

    /**
     * Selection with two placeholders, filled by account name and then account type in every
     * caller here.
     */
    private static final String ACCOUNT_WHERE = "account_name=? AND account_type=?";

    /**
     * Get a string of associated tags for event
     * @param context The context that called this method
     * @param eventID the event that need to get tags
     * @return string of tags for event
     */
    public static String getTagStringsByEventID(Context context, int eventID){
        // An empty list yields the localized no-tag label and not the empty string that
        // getAppendedTagsFromArray would return for it.
        ArrayList<TagInformation> tags = TagInformation.getTagsByEventId(context,eventID);
        if(tags.isEmpty()) {
            return context.getString(R.string.no_tag_label);
        } else {
            return TaskUtility.getAppendedTagsFromArray(tags);
        }
    }
    /**
     * Show alert dialog
     * @param activity The activity that will display this alert
     * @param title Dialog title
     * @param message Dialog message
     */
    public static void showAlertDialog(Context activity, String title, String message) {
        // Builds a one-button, cancelable alert; it returns at once and the dialog is shown
        // asynchronously.
        AlertDialog.Builder ad = new AlertDialog.Builder(activity);
        ad.setIconAttribute(android.R.attr.alertDialogIcon);
        ad.setTitle(title);
        ad.setMessage(message);
        // The listener does nothing; the dialog closes through the default button handling, and
        // setCancelable lets the back key close it as well.
        ad.setNegativeButton(R.string.OK,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });
        ad.setCancelable(true);
        ad.show();
    }
    /**
     * Create an arbitrary local server id. It is effectively a UUID with a prefix
     */
    public static String makeLocalServerId() {
        // The result is the prefix followed by the 36-character text form of a random UUID, so
        // isLocalServerId accepts it.
        return LOCAL_SERVER_ID_PREFIX + UUID.randomUUID().toString();
    }

    /**
     * Returns true if an event uid or an account server_id is of local origin.
     */
    public static boolean isLocalServerId(String serverId) {
        // A null id counts as local, so rows that never got a server id are treated as made on the
        // device.
        return serverId == null || serverId.startsWith(LOCAL_SERVER_ID_PREFIX) ;
    }

    /**
     * Append the tags into one comma separated string
     */
    public static String getAppendedTagsFromArray(ArrayList<TagInformation> tagArray){
        // Joins the names with ", " and no trailing separator: tags Work and Home give "Work,
        // Home", and a null or empty list gives "".
        StringBuilder bld = new StringBuilder();
        if (tagArray != null && !tagArray.isEmpty()) {

            for(int i=0;i<tagArray.size();i++){
                // The last element is appended without a separator, so a single tag gives just its
                // name.
                if(i==(tagArray.size()-1)){
                        bld.append(tagArray.get(i).getName());
                }else{
                    bld.append(tagArray.get(i).getName());
                    bld.append(", ");
                }
            }
        }
        return bld.toString();
    }
    /**
     * Get the id of local folder
     * @param context
     * @return the id of local folder, -1 means not found the local folder
     */
    public static int getLocalTaskFolderId(final Context context) {
        // Finds the folder owned by the local account; getLocalAccount builds a new, equal Account
        // for each of the two fields.
        String[] arg = new String[] { TaskUtility.getLocalAccount().name,
                TaskUtility.getLocalAccount().type };
        Cursor cursor = context.getContentResolver().query(
                Tasks.Folders.CONTENT_URI, ID_ONLY_PROJECTION, ACCOUNT_WHERE,
                arg, null);
        int id = INVALID_FOLDER_ID;
        // With no sort order, the first matching row is taken; a null or empty cursor leaves
        // INVALID_FOLDER_ID (-1).
        if (cursor != null && cursor.moveToFirst()) {
            id = cursor.getInt(0);
        }
        // Closed whether or not a row was found, so no cursor leaks on the not-found path.
        if (cursor != null) {
            cursor.close();
        }
        return id;
    }

    public static Account getLocalAccount() {
       // Returns a new Account on every call, built from the provider's local name and type.
       return new Account(Tasks.LOCAL_ACCOUNT_NAME, Tasks.LOCAL_ACCOUNT_TYPE);
    }

    /**
     * Compares only the account type, so any account with the local type counts as local whatever
     * its name; null gives false.
     */
    public static boolean isLocalAccount(Account acct) {
        if (acct == null) {
            return false;
        }
        return TextUtils.equals(acct.type, Tasks.LOCAL_ACCOUNT_TYPE);
    }

    /**
     * Get the account for input event id
     * @param eventId
     * @return The account of the input event, null means could not found
     */
    public static Account getAccountByEventId(final Context context, int eventId) {
        // Queries the single event row by id and reads just its two account columns.
        Uri uri = ContentUris.withAppendedId(Tasks.Events.CONTENT_URI, eventId);
        final String[] PROJECTION = new String[] {
                "account_name",
                "account_type"
        };
        Account act = null;
        Cursor cursor = context.getContentResolver().query(uri, PROJECTION, null, null,
                null);
        if (cursor != null && cursor.moveToFirst()) {
            String name = cursor.getString(0);
            String type = cursor.getString(1);
            // A null name or type gives null, the same result as a missing row, because an Account
            // needs both.
            if( name != null && type != null) {
                act = new Account(name, type);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return act;
    }

    /**
     * Delete not used files
     * @param taskifyUrl
     * @return true if the file was deleted
     */
    public static boolean delSDFile(String taskifyUrl){
        boolean isdelete = false;
        Uri uri =Uri.parse(taskifyUrl);
        String path = uri.getPath();
        Log.d(TAG, "the file path is " +path);
        if(path!=null){
            File file = new File(path);
            if(file !=null && file.exists() && !file.isDirectory()){
                isdelete = file.delete();
                if(isdelete){
                    Log.d(TAG,"the file named "+path+" delete sucessfully");
                }else{
                    Log.d(TAG,"the file named "+path+" delete failed");
                }
            }else{
                isdelete =false;
            }
        }
        return isdelete;
    }

    /**
     * Get the tel number from tel: type uri
     * @param url the tel: type uri
     * @return the part after the first ':', or an empty string
     */
    public static String getTelNumberFromUri(String url){
        // Splitting with limit 2 splits only at the first colon: "tel:123:45" gives "123:45", and
        // a string with no colon gives "".
        String splitPattern=":";
        String []  splitString;
        String number="";
        splitString=url.split(splitPattern,2);
        if(splitString!=null&&splitString.length>1&&splitString[1]!=null){
            number=splitString[1];
        }
        return number;
    }

    /**
     * Get the taskify type of the input taskify string
     * @param taskify A string read from db
     * @return Type could be eml/note/tel/web/calendar/evernote/normal type
     */
    public static int getTaskifyType(String taskify){

        int taskifyType = NORMAL_TYPE;
        Log.d(TAG,"in get taskfify type");
        if(taskify !=null){
            String postfix = null;
            int index = taskify.lastIndexOf(".");
            if(index>=0) {
                postfix = taskify.substring(index);
            }
            if(postfix!=null && postfix.equals(".eml")){
                taskifyType = EMAIL_TYPE;
            }
            else if(postfix!=null && postfix.equals(".png")){
                taskifyType = NOTE_TAKING_TYPE;
            }
            else{
                // Reached only for strings that don't end in .eml or .png; URI checks run in order
                // tel, http or https, calendar authority, then evernote, and the first match wins.
                Uri uri = Uri.parse(taskify);
                String uriSchema = uri.getScheme();
                String uriAuthor = uri.getAuthority();
                Log.d(TAG,"What scheme now:"+uriSchema);
                if(uriSchema!=null &&uriSchema.equals("tel")){
                    taskifyType = CALL_TYPE;
                }
                else if(uriSchema!=null && (uriSchema.equals("https")|| uriSchema.equals("http"))) {
                      taskifyType = BROWSER_TYPE;
                }
                else if(uriAuthor!=null && uriAuthor.equals("com.android.calendar")){
                      taskifyType = CALENDAR_TYPE;
                 }else if(uriSchema!=null && uriSchema.equals("evernote")){
                      taskifyType = EVERNOTE_TYPE;
                }
            }
        }
        return taskifyType;
    }

    /**
     * Looks up the sync type of the account's folder and passes it on; a null account does
     * nothing.
     */
    public static void sendSyncBroadcast(Context ctx, Account account) {
        if (account != null) {
            int syncType = getSyncTypeByAccount(ctx, account);
            sendSyncBroadcast(ctx, syncType, account);
        }
    }

    /**
     * Only the ActiveSync type requests a sync; every other sync type returns without effect.
     */
    public static void sendSyncBroadcast(Context ctx, int syncType, Account account) {
        // 2 is the ActiveSync (exchange) sync type
        if (syncType == Tasks.SyncType.ACTIVE_SYNC) {
            Bundle extras = new Bundle();
            // Marks the request as user-initiated, so the sync framework runs it as a manual sync
            // for this account and authority.
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            ContentResolver.requestSync(account, Tasks.AUTHORITY, extras);
            Log.d(TAG, "send task sync account:" + account);
        }
    }

    /**
     * True only when the URI is non-null, names an existing row, and that row meets all four
     * conditions in the cursor overload.
     */
    public static boolean isExchangeRegenerateTask(Context context, Uri uri) {
        if (uri == null) {
            return false;
        }
        boolean result = false;
        Cursor cursor = context.getContentResolver().query(uri, EVENT_PROJECTION,
                null, null, null);
        // The cursor overload reads the current row, so the cursor must be moved to the first row
        // before the call.
        if (cursor != null && cursor.moveToFirst()) {
            result = isExchangeRegenerateTask(cursor);
        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    public static boolean isExchangeRegenerateTask(Cursor cursor) {
        boolean rt = false;
        // Columns are looked up by name, so this works on any cursor positioned on a row that
        // holds sync_type, rrule, deadoccur and regenerate.
        if (cursor != null && cursor.getCount() != 0) {
            int syncTypeColumn = cursor.getColumnIndex("sync_type");
            int ruleColumn = cursor.getColumnIndex("rrule");
            int deadColumn = cursor.getColumnIndex("deadoccur");
            int regenerateColumn = cursor.getColumnIndex("regenerate");
            int syncType = cursor.getInt(syncTypeColumn);
            String rrule = cursor.getString(ruleColumn);
            int deadOccur = cursor.getInt(deadColumn);
            int regenerate = cursor.getInt(regenerateColumn);
            // 1. exchange account
            // 2. repeat rule
            // 3. not a dead occurrence
            // 4. regenerate
            if (syncType == Tasks.SyncType.ACTIVE_SYNC
                    && rrule != null && deadOccur == 0
                    && regenerate == 1) {
                rt = true;
            }
        }
        return rt;
    }

    public static int getSyncTypeByAccount(Context ctx, Account account) {
        // Returns 0 when no folder row matches the account; with no sort order, the first matching
        // folder's sync type is used.
        int syncType = 0;
        final String[] PROJECTION = new String[] { "sync_type" };
        String[] args= new String[] {account.name, account.type};
        Cursor cursor = ctx.getContentResolver().query(Tasks.Folders.CONTENT_URI, PROJECTION,
                ACCOUNT_WHERE, args, null);
        if (cursor != null && cursor.moveToFirst()) {
            syncType = cursor.getInt(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return syncType;
    }

    /**
     * Amount taken off the HSV saturation, which Android keeps in the range 0 to 1.
     */
    private static final float SATURATION_ADJUST = 0.3f;

    /**
     * Lowers the saturation and keeps hue and value: saturation 0.8 becomes 0.5, and 0.2 clamps to
     * 0, which gives grey. The one-argument HSVToColor returns an opaque color, so any input alpha
     * is dropped.
     */
    public static int getDisplayColorFromColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);

        hsv[1] = Math.max(hsv[1] - SATURATION_ADJUST, 0.0f);

        return Color.HSVToColor(hsv);
    }

    /**
     * Judge if show dialog for regenerate confirm
     * @param context
     * @return true if show dialog for regenerate task confirm, false else.
     */
    public static boolean getShowWarningDialog(Context context, int type) {
      // Both warnings default to true, so each dialog shows until setShowWarningDialog stores
      // false.
      SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
      String key = null;
      if (type == REGENERATE_EDIT) {
          key = KEY_REGENERATE_EDIT_WARNING;
      } else if (type == REGENERATE_COMPLETE) {
          key =  KEY_REGENERATE_COMPLETE_WARNING;
      }
      return prefs.getBoolean(key, true);
    }

    public static void setShowWarningDialog(Context context, int type, boolean show) {
      SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
      String key = null;
      Log.d(TAG, "set warning type:" + type);
      if (type == REGENERATE_EDIT) {
          key = KEY_REGENERATE_EDIT_WARNING;
      } else if (type == REGENERATE_COMPLETE) {
          key =  KEY_REGENERATE_COMPLETE_WARNING;
      }
      // A type other than the two REGENERATE constants writes nothing; apply stores the change in
      // memory at once and writes to disk asynchronously.
      if (key != null) {
          SharedPreferences.Editor editor = prefs.edit();
          editor.putBoolean(key, show);
          editor.apply();
      }
    }

    /**
     * Convert internal recurrence day to its day of week name
     * @param day Internal recurrence day
     * @return the name of the day of week
     */
    private static String dayToString(int day) {
        // Turns the recurrence day into a Calendar day and asks DateUtils for its full localized
        // name; an unknown day throws from dayToUtilDay.
        return DateUtils.getDayOfWeekString(dayToUtilDay(day),DateUtils.LENGTH_LONG);
    }

    /**
     * Convert internal recurrence day to day of week defined in java Calendar
     * @param day Recurrence day
     * @return Constant defined in Calendar class for days of week
     */
    private static int dayToUtilDay(int day) {
        // Only these seven values are accepted; any other value throws IllegalArgumentException,
        // which goes up through dayToString into getRecurrenceString.
        switch (day) {
        case 65536:
            return Calendar.SUNDAY;
        case 131072:
            return Calendar.MONDAY;
        case 262144:
            return Calendar.TUESDAY;
        case 524288:
            return Calendar.WEDNESDAY;
        case 1048576:
            return Calendar.THURSDAY;
        case 2097152:
            return Calendar.FRIDAY;
        case 4194304:
            return Calendar.SATURDAY;
        default:
            throw new IllegalArgumentException("bad day argument: " + day);
        }

    }

    private static String getNumericDate(Context ctx, long time) {
        // Formats the date alone, in numeric form, following the device locale.
        int flags = DateUtils.FORMAT_NUMERIC_DATE;
        return DateUtils.formatDateTime(ctx, time, flags );
    }

    /**
     * Builds the text in up to four parts: a frequency phrase, the effective date, the until date
     * and, on a new line, the remaining occurrence count. Each later part is appended only when
     * the frequency phrase is non-null, so a freq outside 4 to 7 returns null.
     */
    public static String getRecurrenceString(Context ctx, TaskRecurrence rec) {
        Resources r = ctx.getResources();
        int regenerate = rec.regenerate;
        int interval = rec.rule.interval;
        // A zero or negative interval is treated as 1, so the plural forms below get quantity 1,
        // never 0.
        interval = interval > 0 ? interval : 1;
        Log.d(TAG, "interval" + interval);

        String[] ordinals = r.getStringArray(R.array.ordinal_labels);
        String repeatString = null;
        // Regenerating rules are described only by frequency and interval; byday, bymonthday and
        // bysetpos are not read on this path.
        if (regenerate == 1) {
            switch (rec.rule.freq) {
            case 4: // daily
                repeatString = r.getQuantityString(R.plurals.regenerate_daily, interval, interval);
                break;
            case 5: // weekly
                repeatString = r.getQuantityString(R.plurals.regenerate_weekly, interval, interval);
                break;
            case 6: // monthly
                repeatString = r.getQuantityString(R.plurals.regenerate_monthly, interval,interval);
                break;
            case 7: // yearly
                repeatString = r.getQuantityString(R.plurals.regenerate_yearly, interval, interval);
                break;
            }
        } else {
            EventRecurrence recurrence = rec.rule;
            switch (recurrence.freq) {
            case 4: // daily
                repeatString = r.getString(R.string.daily);
                break;
            case 5: { // weekly
                // Checked before the day list, so a rule covering the weekdays gets the
                // every-weekday text and not a list of five names.
                if (recurrence.repeatsOnEveryWeekDay()) {
                    repeatString = r.getString(R.string.every_weekday);
                } else {
                    String format = r.getString(R.string.weekly);
                    StringBuilder days = new StringBuilder();

                    // Do one less item; the last one is appended without a separator.
                    int lastIndex = recurrence.bydayCount - 1;

                    // With three byday entries, the first two names are each followed by a comma
                    // with no space and the third ends the list. With no entries, the start date's
                    // weekday is used; with neither, repeatString stays null and the method
                    // returns null.
                    if (lastIndex >= 0) {
                        for (int i = 0; i < lastIndex; i++) {
                            days.append(dayToString(recurrence.byday[i]));
                            days.append(",");
                        }
                        days.append(dayToString(recurrence.byday[lastIndex]));
                        repeatString = String.format(format, days.toString());
                    } else if (recurrence.startDate != null) {
                        // The start date's Time weekday is turned into the day form dayToString
                        // accepts.
                        int day = EventRecurrence.timeDay2Day(recurrence.startDate.weekDay);
                        repeatString = String.format(format, dayToString(day));
                    }
                }
                break;
            }
            case 6: { // monthly
                if (recurrence.repeatsMonthlyOnDayCount()) {
                    // Since this is the repeatsMonthlyDayCount() case, byday is
                    // an array with a single entry.
                    int daypos = 0;
                    // The ordinal comes from bydayNum[0], such as 2 for the second weekday of the
                    // month, or from bysetpos[0] when that number is 0.
                    if (recurrence.bydayCount > 0) {
                        Log.d(TAG, "byDayNum:" + recurrence.bydayNum[0]);
                        if(recurrence.bydayNum[0]!=0) {
                            daypos = recurrence.bydayNum[0];
                        }else {
                            if(recurrence.bysetposCount>0)
                                daypos = recurrence.bysetpos[0];
                        }
                    }
                    // Maps the ordinal to an index into ordinals: 1 to 4 become 0 to 3, -1 becomes
                    // 4 and anything else becomes 0. So bydayNum 3 gives index 2, and
                    // ordinal_labels needs at least five entries for the -1 case.
                    if(daypos>0 && daypos <=4) {
                        daypos = daypos -1;
                    }else if(daypos == -1){
                        daypos = 4;
                    }else {
                        Log.d(TAG, "other case daypos:" + daypos);
                        daypos = 0;
                    }
                    // The weekday always comes from the first byday entry.
                    int day = recurrence.byday[0];
                    Log.d(TAG, "monthly:daypos" +daypos + "day:"+dayToString(day));
                    repeatString = r.getString(R.string.monthly_on_day_count);
                    repeatString = String.format(repeatString, ordinals[daypos],
                            dayToString(day));
                } else {
                    // Exactly one month day gives the specific-day text, for example day 15; zero
                    // or several give the plain monthly text.
                    if (recurrence.bymonthdayCount == 1) {
                        int dayNum = recurrence.bymonthday[0];
                        repeatString = r.getString(R.string.monthly_on_day);
                        repeatString = String.format(repeatString, dayNum);
                    } else
                        repeatString = r.getString(R.string.monthly);
                }
                break;
            }
            case 7: // yearly
                repeatString = r.getString(R.string.yearly_plain);
                break;
            }
        }
        // The effective date comes from the rule's start date, formatted numerically with
        // toMillis(true), which ignores the DST flag.
        Time start = rec.rule.startDate;
        String startString = null;
        if (start != null) {
             String format = r.getString(R.string.effective_date);
             String numericDate = getNumericDate(ctx, start.toMillis(true));
             startString = String.format(format, numericDate);
        }
        if(repeatString != null && startString != null)
          repeatString +=  " " + startString;

        String untilString = null;
        // The until string is parsed into a Time created in UTC and formatted with the same
        // numeric date format as the start.
        Time until = new Time(Time.TIMEZONE_UTC);
        if (rec.rule.until != null) {
            until.parse(rec.rule.until);
            String format = r.getString(R.string.until_date);
            String numericDate = getNumericDate(ctx, until.toMillis(true));
            untilString = String.format(format, numericDate);
        }

        if(repeatString != null && untilString != null)
          repeatString += " " + untilString;

        String occString = null;
        // Shows the count less one: COUNT=5 shows 4, and a count of 1 or less adds nothing.
        // setTaskCompleted lowers the stored count by one for each completed occurrence.
        if (rec.rule.count > 1) {
            String format = r.getString(R.string.occurence_number);
            int numOccurrences = rec.rule.count - 1;
            occString = String.format(format, numOccurrences);
        }

        // The occurrence count goes on its own line, while start and until are joined with spaces.
        if(repeatString != null && occString != null)
          repeatString += "\n" + occString;

        return repeatString;
    }

    /**
     * Formats the date part (abbreviated weekday and month, with year) and the time part
     * separately, then joins them with ", ".
     */
    public static String formatDateTimeString(Context ctx,long mills ){
        final int flags = DateUtils.FORMAT_ABBREV_MONTH|DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_SHOW_YEAR|DateUtils.FORMAT_ABBREV_WEEKDAY| DateUtils.FORMAT_SHOW_WEEKDAY;
        final int timeFlag = DateUtils.FORMAT_SHOW_TIME;
        String dateTimeString = DateUtils.formatDateTime(ctx, mills, flags)+ ", " + DateUtils.formatDateTime(ctx,mills,timeFlag);
        return dateTimeString;
    }

    /**
     * Same date part as formatDateTimeString, with no time.
     */
    public static String formatDateString(Context ctx, long mills){
        final int flags = DateUtils.FORMAT_ABBREV_MONTH|DateUtils.FORMAT_SHOW_YEAR|DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_WEEKDAY|DateUtils.FORMAT_SHOW_WEEKDAY;
        String date = DateUtils.formatDateTime(ctx, mills, flags);
        return date;
    }

    /**
     * Truncates to midnight in the default time zone: 15:30 on a day gives 00:00 that day.
     * normalize(true) ignores the DST flag when recomputing the fields.
     */
    private static long convertMillsToDateOnly(long mills) {
        Time time = new Time();
        time.set(mills);
        time.hour = 0;
        time.minute = 0;
        time.second = 0;
        time.normalize(true);
        return time.toMillis(true);
    }

    /**
     * Clears every recurrence column, so the row is stored as a one-off task.
     */
    private static void addNonRecurrenceRule(ContentValues values) {
        values.putNull("rrule");
        values.putNull("rstart");
        values.put("regenerate", 0);
        values.put("deadoccur", 0);
    }

    /**
     * Marks the row complete with the end percentage and the current time as completion date.
     */
    private static void addCompletedValues(ContentValues values) {
        values.put("is_completed", Tasks.Events.VALUE_COMPLETED);
        values.put("percentage_complete", Tasks.Events.VALUE_PERCENTAGE_END);
        values.put("completed_date",System.currentTimeMillis());
    }

    /**
     * Reads by EVENT_PROJECTION positions, so the cursor must come from that projection.
     * Description is put only when non-null, and taskify_uri, color and the rule columns are not
     * copied here.
     */
    private static void copyValuesFromEventCursor(Cursor cursor, ContentValues values) {
        values.put("title", cursor.getString(TaskUtility.EVENT_TITLE_INDEX));
        values.put("folder_id",cursor.getInt(EVENT_FOLDER_ID_INDEX));
        values.put("starred", cursor.getInt(TaskUtility.EVENT_STARRED_INDEX));
        values.put("utc_start", cursor.getLong(TaskUtility.EVENT_DTSTART_INDEX));
        values.put("utc_end", cursor.getLong(TaskUtility.EVENT_DTEND_INDEX));
        values.put("priority", cursor.getInt(TaskUtility.EVENT_PRIORITY_INDEX));
        values.put("reminder_status", cursor.getInt(TaskUtility.EVENT_REMINDER_INDEX));
        values.put("reminder_time", cursor.getLong(TaskUtility.EVENT_REMINDER_TIME_INDEX));
        String description = cursor.getString(TaskUtility.EVENT_DESCRIPTION_INDEX);
        if (description != null) {
            values.put("description", description);
        }
    }

    /**
     * For the completed copy: a regenerating source gives a copy with no rule, while any other
     * source keeps its rule and rstart but gets deadoccur 1. setTaskCompleted and
     * isExchangeRegenerateTask both skip rows with deadoccur set.
     */
    private static void setRepeatRuleForInstance(Cursor cursor, ContentValues values){
        int regenerate = cursor.getInt(TaskUtility.EVENT_REGENERATE_INDEX);
        if (regenerate == 1) {
            addNonRecurrenceRule(values);
        } else {
            values.put("rrule", cursor.getString(TaskUtility.EVENT_RRULE_INDEX));
            values.put("rstart", cursor.getLong(TaskUtility.EVENT_RSTART_INDEX));
            values.put("regenerate", 0);
            values.put("deadoccur", 1);
        }

    }

    /**
     * A null cursor does nothing, and a missing row only closes the cursor; no sync request is
     * sent in either case.
     */
    public static void setTaskCompleted(Context ctx, int eventID) {
        ContentResolver cr = ctx.getContentResolver();
        final Uri uri = ContentUris.withAppendedId(Tasks.Events.CONTENT_URI, eventID);
        final Cursor cursor = cr.query(uri, TaskUtility.EVENT_PROJECTION, null, null, null);
        if (cursor != null) {
            if (!cursor.moveToFirst()) {
                cursor.close();
            } else {
                final ContentValues values = new ContentValues();
                String rrule = cursor.getString(TaskUtility.EVENT_RRULE_INDEX);
                long rstart = cursor.getLong(TaskUtility.EVENT_RSTART_INDEX);
                int regenerate = cursor.getInt(TaskUtility.EVENT_REGENERATE_INDEX);
                int deadOccur = cursor.getInt(TaskUtility.EVENT_DEAD_OCCUR_INDEX);
                int folderId = cursor.getInt(TaskUtility.EVENT_FOLDER_ID_INDEX);
               int sync_type = cursor.getInt(TaskUtility.EVENT_SYNC_TYPE_INDEX);
               String accountName = cursor.getString(TaskUtility.EVENT_ACCOUNT_NAME_INDEX);
               String accountType = cursor.getString(TaskUtility.EVENT_ACCOUNT_TYPE_INDEX);
               // Only a live recurring row, with a rule and not a dead occurrence, takes the
               // recurrence path; one-off rows and dead occurrences are simply marked complete
               // below.
               if (rrule != null && deadOccur == 0) {
                    Time rstartT = new Time();
                    rstartT.set(rstart);
                    Log.d(TAG, "rule:" + rrule + "rstart:" + rstartT.format2445() + "regenerate:" + regenerate);
                    TaskRecurrence trc = new TaskRecurrence(rrule,rstartT,regenerate);
                    long duedate = cursor.getLong(TaskUtility.EVENT_DTEND_INDEX);
                    // A regenerating rule counts its next date from today, any other rule from the
                    // current due date; both are truncated to midnight before the lookup.
                    if (trc.regenerate == 1) {
                        duedate = System.currentTimeMillis();
                    }
                    duedate = convertMillsToDateOnly(duedate);
                    TaskRecurrenceProcessor trp = new TaskRecurrenceProcessor();
                    long next = trp.getNextOccurence(trc, duedate);
                    // A non-positive result means the series has no further occurrence, so the row
                    // itself is completed and its rule is removed.
                    if (next <= 0) {
                        addNonRecurrenceRule(values);
                        addCompletedValues(values);
                        values.put("reminder_status", Tasks.Events.VALUE_ALARM_NONE);
                        cr.update(uri, values, null, null);
                        Log.d(TAG, "complete the last instance");
                    } else {
                        Time nextT = new Time();
                        nextT.set(next);
                        Log.d(TAG, "next time:" + nextT.format2445());
                        // Otherwise a completed copy of this occurrence is inserted as a new row,
                        // and the original row carries the series on.
                        final ContentValues insertValues = new ContentValues();
                        copyValuesFromEventCursor(cursor, insertValues);
                        insertValues.put("reminder_status", Tasks.Events.VALUE_ALARM_NONE);
                        addCompletedValues(insertValues);
                        setRepeatRuleForInstance(cursor,insertValues);
                        Uri newUri = cr.insert(Tasks.Events.CONTENT_URI, insertValues);
                        if(newUri!=null){
                            Log.d(TAG, "insert uri:" + newUri);
                            // Tags are read from the original event id and saved onto the new
                            // row's id, so the completed copy keeps the same tags.
                            ArrayList<TagInformation> tags = TagInformation.getTagsByEventId(ctx, eventID);
                            int newEventId = (int) ContentUris.parseId(newUri);
                            TagInformation.saveTagInfomation(ctx,newEventId,tags);
                        }
                        // The original row's due moves to the next occurrence, and its start
                        // keeps its distance before the due date, or takes the due date when there
                        // is no start. Its completion percentage is reset.
                        long start = cursor.getLong(TaskUtility.EVENT_DTSTART_INDEX);
                        // For example, a start of 08:00 and a due time of 10:00 give a new start
                        // two hours before next.
                        values.put("utc_start", start > 0 && start != Tasks.Events.VALUE_NO_DATE
                                ? next - (cursor.getLong(TaskUtility.EVENT_DTEND_INDEX) - start)
                                : next);
                        values.put("utc_end", next);
                        values.put("percentage_complete", Tasks.Events.VALUE_PERCENTAGE_START);

                        // decrease the count of repeat rule.
                        if (trc.rule.count > 1) {
                            // COUNT=3 becomes 2 and is written back as the rule string; a count of
                            // 1 or no count leaves the rule as it was.
                            trc.rule.count--;
                            values.put("rrule", trc.rule.toString());
                        }
                        // The original row is updated only after the copy has been inserted.
                        cr.update(uri, values, null, null);
                    }

                } else {
                    values.put("is_completed", Tasks.Events.VALUE_COMPLETED);
                    values.put("percentage_complete", Tasks.Events.VALUE_PERCENTAGE_END);
                    values.put("reminder_status", Tasks.Events.VALUE_ALARM_NONE);
                    values.put("completed_date",System.currentTimeMillis());
                    cr.update(uri, values,null,null);
                }
                // Runs on both completion paths, using the sync type read from the row, so only
                // ActiveSync rows request a sync; the cursor is closed afterwards.
                Account accont = new Account(accountName, accountType);
                sendSyncBroadcast(ctx, sync_type, accont);
                cursor.close();
            }
        }
    }

    /**
     * Does nothing when the fragment's activity is null or doesn't implement FragmentInstallable.
     */
    public static void installFragment(Fragment fragment) {
        Activity activity = fragment.getActivity();
        if (activity instanceof FragmentInstallable) {
            ((FragmentInstallable)activity).onInstallFragment(fragment);
        }
    }

    /**
     * Same guard as installFragment, but calls the uninstall callback.
     */
    public static void uninstallFragment(Fragment fragment) {
        Activity activity = fragment.getActivity();
        if (activity instanceof FragmentInstallable) {
            ((FragmentInstallable)activity).onUninstallFragment(fragment);
        }
    }

    public static boolean isTwoPanelConfig(Context ctx) {
        // The value comes from resources, so the device configuration's resource qualifiers decide
        // it.
        return ctx.getResources().getBoolean(R.bool.use_two_pane);
    }

    public static boolean isShowCompletedTask(Context ctx) {
        // Defaults to true, so completed tasks are shown until the preference is turned off.
        SharedPreferences prefs = GeneralPreferences.getSharedPreferences(ctx);
        return prefs.getBoolean("preference_show_completed", true);
    }

}
