/*
 * Supplies the rows of a home-screen task list widget: for one widget id it reads that widget's
 * saved filters, queries the tasks provider into a cursor, and turns each row into a RemoteViews
 * list item. loadData runs on onCreate and again on each onDataSetChanged, closing and replacing
 * the previous cursor; getCount and getViewAt then read that shared cursor, and onDestroy closes
 * it. buildCursor turns the saved task and tag filter strings into a provider URI, selection and
 * sort order. The inner TaskWidgetItemData copies one row's columns, read through index constants
 * that mirror EVENT_PROJECTION, into display fields.
 */
package com.motorola.tasks.widget;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.motorola.tasks.R;
import com.motorola.tasks.TaskUtility;
import com.motorola.tasks.provider.Tasks;

class ListRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    static final String TAG = "TaskListRemoteViewsFactory";
    /**
     * Task filter used when no settings are stored for the widget; buildCursor parses it as an
     * integer query mode, so it must stay a numeric string.
     */
    public final static String DEFAULT_TASK_FILTER = "0";
    /**
     * Tag filter used when no settings are stored; buildCursor parses it into mTagId.
     */
    public final static String DEFAULT_TAG_FILTER = "-1";

    /**
     * Result of the last query, replaced by each loadData and read by getCount and getViewAt; it
     * can be null or closed if the provider returned null or onDestroy has run.
     */
    private Cursor mCursor;
    private Context mContext;
    /**
     * Both filter fields are recomputed from mData on every buildCursor, so these initial values
     * matter only before the first query.
     */
    private int mQueryMode = TaskUtility.QUERY_MODE_ALL_TASKS_BY_DATE;
    private int mTagId = TaskUtility.ALL_TAG_ID;
    private int mAppWidgetId;
    /**
     * The widget's saved filters; buildCursor dereferences it, so loadData must set it before
     * building a cursor.
     */
    private TaskWidgetPreferenceActivity.WidgetDataHolder mData = null;

    public ListRemoteViewsFactory(Context context, int widgetId) {
        mContext = context;
        mAppWidgetId = widgetId;
    }

    public void onCreate() {
        Log.d(TAG, "ListRemoteViewsFactory:onCreate");
        // Load data with set filter for the first time
        loadData();
    }

    /**
     * A closed cursor counts as invalid so that calls after onDestroy see no rows instead of
     * reading from a closed cursor.
     */
    private boolean isCursorValid() {
        return (mCursor != null) && !(mCursor.isClosed());
    }

    void loadData() {
        Log.d(TAG, "ListRemoteViewsFactory:loadData");
        mData = TaskWidgetPreferenceActivity.queryWidgetData(mContext, mAppWidgetId);
        // When no settings are found for this widget id, any stored record for it is deleted and a
        // holder with the app name and default filters is used instead, so a cursor is still
        // built.
        if (mData == null) {
            // Invalid data, use default filters
            Log.e(TAG, "Failed to load Task data with id of " + mAppWidgetId);
            TaskWidgetPreferenceActivity.deleteWidgetData(mContext, mAppWidgetId);
            mData = new TaskWidgetPreferenceActivity.WidgetDataHolder();
            mData.mWidgetName = mContext.getString(R.string.app_name);
            mData.mTaskFilter = DEFAULT_TASK_FILTER;
            mData.mTagsFilter = DEFAULT_TAG_FILTER;
        }
        // The old cursor is closed before the new query replaces it, so repeated data-set changes
        // do not leave cursors open.
        if (mCursor != null) {
            mCursor.close();
        }
        mCursor = buildCursor(mContext);
    }

    public void onDestroy() {
        if (mCursor != null) {
            mCursor.close();
        }
        Log.d(TAG, "ListRemoteViewsFactory:onDestroy");
    }

    public int getCount() {
        // Reports zero rows whenever there is no open cursor.
        return !isCursorValid() ? 0 : mCursor.getCount();
    }

    /*
     * Similar to getView of Adapter where instead of View
     * we return RemoteViews
     */
    @Override
    public RemoteViews getViewAt(int position) {
        Log.d(TAG, "ListRemoteViewsFactory:getViewAt");
        final RemoteViews rv;
        // If the cursor is unusable or cannot move to the position, the loading layout is returned
        // in place of an item.
        if (isCursorValid() && mCursor.moveToPosition(position)) {
            TaskWidgetItemData itemData = new TaskWidgetItemData(mCursor);
            Log.i(TAG, "ID = " + itemData.mID + "Tag = " + itemData.mTagName);
            Log.i(TAG, "mTitle = " + itemData.mTitle + "mDueDate = " + itemData.mDueDate);
            rv = new RemoteViews(mContext.getPackageName(), R.layout.widgetlistitemview);
            rv.setInt(R.id.tasks_list_details_color,
                    "setBackgroundColor", TaskUtility.getDisplayColorFromColor(itemData.mColor));
            // Only high and low priority show an icon; any other value uses INVISIBLE, which hides
            // the icon but keeps its space in the layout.
            if (Tasks.Events.VALUE_PRIORITY_HIGH == itemData.mPriority) {
                rv.setImageViewResource(R.id.tasks_list_widget_details_icon_priority,
                        R.drawable.ic_list_importance_high);
                rv.setViewVisibility(R.id.tasks_list_widget_details_icon_priority, View.VISIBLE);
            } else if (Tasks.Events.VALUE_PRIORITY_LOW == itemData.mPriority) {
                rv.setImageViewResource(R.id.tasks_list_widget_details_icon_priority,
                        R.drawable.ic_list_importance_low);
                rv.setViewVisibility(R.id.tasks_list_widget_details_icon_priority, View.VISIBLE);
            } else {
                rv.setViewVisibility(R.id.tasks_list_widget_details_icon_priority, View.INVISIBLE);
            }
            // The remaining indicator icons use GONE, so they take no space when hidden.
            if (1 == itemData.mIsRepeat) {
                rv.setViewVisibility(R.id.tasks_list_details_icon_repeat, View.VISIBLE);
            } else {
                rv.setViewVisibility(R.id.tasks_list_details_icon_repeat, View.GONE);
            }
            if (Tasks.Events.VALUE_STARRED == itemData.mStarred) {
                rv.setViewVisibility(R.id.tasks_list_widget_details_icon_started, View.VISIBLE);
            } else {
                rv.setViewVisibility(R.id.tasks_list_widget_details_icon_started, View.GONE);
            }
            if (itemData.mIsTaskify) {
                rv.setViewVisibility(R.id.tasks_list_widget_details_icon_taskify, View.VISIBLE);
            } else {
                rv.setViewVisibility(R.id.tasks_list_widget_details_icon_taskify, View.GONE);
            }
            if (Tasks.Events.VALUE_ALARM_TO_RAISE == itemData.mRemindStatus) {
                rv.setViewVisibility(R.id.tasks_list_widget_details_icon_reminder, View.VISIBLE);
            } else {
                rv.setViewVisibility(R.id.tasks_list_widget_details_icon_reminder, View.GONE);
            }
            rv.setTextViewText(R.id.tasks_list_widget_descriptions_data1, itemData.mTitle);
            // VALUE_NO_DATE marks a task without a due date
            if ((0 != itemData.mDueDate)
                    && (Tasks.Events.VALUE_NO_DATE != itemData.mDueDate)) {
                String descStr;
                // Overdue wording appears only for a task that is past its due day and not
                // completed; a completed past task shows the plain due-on text. Quantity 1 selects
                // the singular form of the plural resource.
                if ((1 == itemData.mIsOverDue)
                        && (Tasks.Events.VALUE_NOT_COMPLETED == itemData.mIsComplete)) {
                    descStr = mContext.getResources().getQuantityString(
                            R.plurals.Overdue_list, 1)
                            + ":  " + convertDateToString(mContext, itemData.mDueDate);
                } else {
                    descStr = mContext.getString(R.string.due_on) + "  "
                            + convertDateToString(mContext, itemData.mDueDate);
                }
                rv.setTextViewText(R.id.tasks_list_widget_descriptions_data2, descStr);
                rv.setViewVisibility(R.id.tasks_list_widget_descriptions_data2, View.VISIBLE);
            } else {
                // A due date of 0 or VALUE_NO_DATE hides the date line entirely.
                rv.setViewVisibility(R.id.tasks_list_widget_descriptions_data2, View.GONE);
            }
            // mTagName comes from TaskUtility.getTagStringsByEventID; a null result hides the tag
            // line.
            if (itemData.mTagName != null) {
                rv.setTextViewText(R.id.tasks_list_widget_descriptions_data3, itemData.mTagName);
                rv.setViewVisibility(R.id.tasks_list_widget_descriptions_data3, View.VISIBLE);
            } else {
                rv.setViewVisibility(R.id.tasks_list_widget_descriptions_data3, View.GONE);
            }
            // The task id becomes the last path segment, e.g. id 42 gives the events content URI
            // followed by /42.
            final Uri uri = Tasks.Events.CONTENT_URI.buildUpon()
                    .appendEncodedPath("" + itemData.mID).build();
            final Intent fillInIntent = new Intent();
            fillInIntent.setData(uri);
            // A fill-in intent only carries data; the host merges it with the pending intent
            // template set on the collection view, so a tap delivers this task's URI.
            rv.setOnClickFillInIntent(R.id.tasks_list_widget_details, fillInIntent);

        } else {
            rv = getLoadingView();
        }
        return rv;
    }

    /*
     * You can create a custom loading view for
     * while the items are loading
     */
    @Override
    public RemoteViews getLoadingView() {
        Log.d(TAG, "ListRemoteViewsFactory:getLoadingView");
        final RemoteViews views = new RemoteViews(mContext.getPackageName(),
                R.layout.widget_loading);
        return views;
    }

    /*
     * This allows for the use of multiple item view types
     */
    public int getViewTypeCount() {
        // Two layouts can be returned: the list item layout and the loading layout.
        return 2;
    }

    public long getItemId(int position) {
        return position;
    }

    public boolean hasStableIds() {
        return true;
    }

    /*
     * Update the list when notified that the dataSet changed
     */
    public void onDataSetChanged() {
        // The host calls this after the widget's data is reported changed; it may do slow work
        // synchronously, so the query runs here directly.
        Log.d(TAG, "ListRemoteViewsFactory:onDataSetChanged");
        loadData();
    }

    /**
     * Parses the saved mode and tag, picks the URI, selection and sort for that mode, and returns
     * the content resolver's cursor as given, possibly null.
     */
    private Cursor buildCursor(Context context) {
        Uri uri = null;
        String where = null;
        // Shared clause excluding completed tasks; every mode except overdue uses it, and overdue
        // uses is_completed = 0 instead.
        String strWhereCompleted = "is_completed != 1";
        String queryMode = mData.mTaskFilter;
        String queryTag = mData.mTagsFilter;
        String sort = null;

        Log.d(TAG, "buildCursor:queryMode = " + queryMode + "  queryTag = " + queryTag);

        // Get query mode
        try {
            // Any parse failure, including a null filter string, falls back to the by-date mode.
            mQueryMode = Integer.parseInt(queryMode);
        } catch (Exception e) {
            // Parse failed, set to default mode.
            mQueryMode = TaskUtility.QUERY_MODE_ALL_TASKS_BY_DATE;
        }

        // Get tag filter
        try {
            // An unparseable tag filter falls back to ALL_TAG_ID, which means no tag restriction.
            mTagId = Integer.parseInt(queryTag);
        } catch (Exception e) {
            // Parse failed, set to default tag.
            mTagId = TaskUtility.ALL_TAG_ID;
        }

        // Tag-filtered queries use a separate URI and also get a tag_id clause added before the
        // query.
        if (mTagId == TaskUtility.ALL_TAG_ID) {
            uri = Tasks.Events.CONTENT_URI;
        } else {
            uri = Tasks.Events.TAGGED_CONTENT_URI;
        }

        // nowday is today's day number after shifting by the offset; e.g. if the shifted time is
        // ten days and five hours in milliseconds, nowday is 10. The SQL clauses derive the same
        // day number from utc_end, so tasks are compared by whole days.
        long nowday = ((System.currentTimeMillis() + Tasks.Events.OFFSET_TIME_IN_MILLSECONDS) /
                DateUtils.DAY_IN_MILLIS);

        switch (mQueryMode) {
            case TaskUtility.QUERY_MODE_ALL_TASKS_BY_DATE:
                sort = TaskUtility.SORT_BY_DATE_PRIORITY;
                where = strWhereCompleted;
                break;
            // Overdue mode matches incomplete tasks whose due day number is below today's, e.g.
            // due day 9 matches when nowday is 10.
            case TaskUtility.QUERY_MODE_OVER_DUE_TASKS:

                where = "is_completed = 0 and " + "("
                        + "utc_end" + "+"
                        + Tasks.Events.OFFSET_TIME_IN_MILLSECONDS
                        + ")" + "/" + DateUtils.DAY_IN_MILLIS + " < " + nowday;
                sort = TaskUtility.SORT_BY_DATE_PRIORITY;
                break;
            // Due-today mode matches a due day number equal to nowday, still excluding completed
            // tasks.
            case TaskUtility.QUERY_MODE_DUE_TODAY_TASKS:
                where = "(" + "utc_end" + "+"
                        + Tasks.Events.OFFSET_TIME_IN_MILLSECONDS + ")" + "/"
                        + DateUtils.DAY_IN_MILLIS + " = " + nowday;
                where = where + " and " + strWhereCompleted;
                sort = TaskUtility.SORT_BY_COMPLETED_DATE_PRIORITY;
                break;
            case TaskUtility.QUERY_MODE_STARRED_TASKS:
                where = TaskUtility.FILTER_BY_STARRED;
                where = where + " and " + strWhereCompleted;
                sort = TaskUtility.SORT_BY_DATE_PRIORITY;
                break;
            case TaskUtility.QUERY_MODE_ALL_TASKS_BY_PRIORITY:
                sort = TaskUtility.SORT_BY_PRIORITY_DATE;
                where = strWhereCompleted;
                break;
            // Unknown modes list incomplete tasks with a null sort, leaving the order to the
            // provider.
            default:
                where = strWhereCompleted;
                sort = null;
                break;
        }

        if (mTagId == TaskUtility.ALL_TAG_ID) {
            final Cursor cursor = context.getContentResolver().query(uri, EVENT_PROJECTION,
                    where, null, sort);
            return cursor;
        } else {
            // The tag clause goes first; e.g. tag 3 in by-date mode gives "tag_id=3 AND
            // is_completed != 1".
            if (TextUtils.isEmpty(where)) {
                where = "tag_id" + "=" + mTagId;
            } else {
                where = "tag_id" + "=" + mTagId + " AND " + where;
            }
            Log.i(TAG, "sort:" + sort + "where :" + where);
            final Cursor cursor = context.getContentResolver().query(uri, EVENT_PROJECTION,
                    where, null, sort);
            return cursor;
        }
    }

    private String convertDateToString(Context context, long dueDate) {
        // Shows weekday, date and year with abbreviated month and weekday names; no time of day is
        // shown because FORMAT_SHOW_TIME is not set.
        final int flags = DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_SHOW_YEAR
                | DateUtils.FORMAT_SHOW_WEEKDAY
                | DateUtils.FORMAT_ABBREV_MONTH
                | DateUtils.FORMAT_ABBREV_WEEKDAY;
        return DateUtils.formatDateTime(context, dueDate, flags);
    }

    /**
     * Contains information about a task to display in a list view.
     */
    class TaskWidgetItemData {
        public int mID;
        public String mTitle;
        public String mTagName;
        public int mStarred;
        public int mIsComplete;
        public int mPriority;
        public int mRemindStatus;
        public long mDueDate;
        public int mIsOverDue;
        public String mSectionTitle;
        public boolean mIsTaskify;
        public int mColor;
        public int mIsRepeat;

        public TaskWidgetItemData() {
            mID = 0;
            mTitle = null;
            mTagName = null;
            mStarred = 0;
            mIsComplete = 0;
            mPriority = 0;
            mRemindStatus = 0;
            mDueDate = 0;
            mIsOverDue = 0;
            mSectionTitle = null;
            mIsTaskify = false;
            mColor = 0;
            mIsRepeat = 0;
        }

        /**
         * Reads the row at the cursor's current position, so the caller must move the cursor
         * first; it also calls TaskUtility once per row to fetch tag names.
         */
        public TaskWidgetItemData(Cursor cursor) {
            mID = 0;
            mTitle = null;
            mTagName = null;
            mStarred = 0;
            mIsComplete = 0;
            mPriority = 0;
            mRemindStatus = 0;
            mDueDate = 0;
            mIsOverDue = 0;
            mSectionTitle = null;
            mIsTaskify = false;
            mColor = 0;
            mIsRepeat = 0;
            mID = cursor.getInt(EVENT_ID_INDEX);
            mTitle = cursor.getString(EVENT_TITLE_INDEX);
            mDueDate = cursor.getLong(EVENT_DTEND_INDEX);
            mStarred = cursor.getInt(EVENT_STARRED_INDEX);
            mPriority = cursor.getInt(EVENT_PRIORITY_INDEX);
            mRemindStatus = cursor.getInt(EVENT_REMINDER_INDEX);
            mTagName = TaskUtility.getTagStringsByEventID(mContext, mID);
            mIsComplete = cursor.getInt(EVENT_COMPLETE_INDEX);
            // Compares whole day numbers as buildCursor does: due day 9 against today 10 sets the
            // flag, while a task due earlier today stays 0.
            if (((mDueDate + Tasks.Events.OFFSET_TIME_IN_MILLSECONDS) / DateUtils.DAY_IN_MILLIS)
                    < ((System.currentTimeMillis() + Tasks.Events.OFFSET_TIME_IN_MILLSECONDS) /
                            DateUtils.DAY_IN_MILLIS)) {
                mIsOverDue = 1;
            } else {
                mIsOverDue = 0;
            }
            // A null or empty taskify_uri means not taskified; otherwise any type other than
            // NORMAL_TYPE sets the flag.
            String strTaskify = cursor.getString(EVENT_TASKIFY_INDEX);
            if ((strTaskify != null) && (strTaskify.length() != 0)) {
                int taskifyType = TaskUtility.getTaskifyType(strTaskify);
                if (taskifyType != TaskUtility.NORMAL_TYPE) {
                    mIsTaskify = true;
                } else {
                    mIsTaskify = false;
                }
            } else {
                mIsTaskify = false;
            }
            mColor = cursor.getInt(EVENT_COLOR_INDEX);
            String rrule = cursor.getString(EVENT_RRULE_INDEX);
            int deadoccur = cursor.getInt(EVENT_DEADOCCUR_INDEX);
            // A row counts as repeating only when it has an rrule and deadoccur is 0.
            if ((rrule != null) && (deadoccur == 0)) {
                mIsRepeat = 1;
            } else {
                mIsRepeat = 0;
            }
        }
    }

    /**
     * Column order must match the index constants below; reordering one without the other makes
     * TaskWidgetItemData read the wrong columns.
     */
    private static final String[] EVENT_PROJECTION = new String[] {
            "_id", // 0
            "title", // 1
            "utc_end", // 2
            "starred", // 3
            "is_completed", // 4
            "reminder_status", // 5
            "priority", // 6
            "taskify_uri", // 7
            "color", // 8
            "rrule", // 9
            "deadoccur", // 10
    };

    private static final String[] ASSOCIATION_PROJECTION = new String[] {
            "name", // 0
            "is_untagged", // 1
    };

    private static final int EVENT_ID_INDEX = 0;
    private static final int EVENT_TITLE_INDEX = 1;
    private static final int EVENT_DTEND_INDEX = 2;
    private static final int EVENT_STARRED_INDEX = 3;
    private static final int EVENT_COMPLETE_INDEX = 4;
    private static final int EVENT_REMINDER_INDEX = 5;
    private static final int EVENT_PRIORITY_INDEX = 6;
    private static final int EVENT_TASKIFY_INDEX = 7;
    private static final int EVENT_COLOR_INDEX = 8;
    private static final int EVENT_RRULE_INDEX = 9;
    private static final int EVENT_DEADOCCUR_INDEX = 10;
}
