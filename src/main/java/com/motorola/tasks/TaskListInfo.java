package com.motorola.tasks;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.motorola.tasks.provider.Tasks;

/**
 * Defines the query parameters of a task list. A query parameter can be one of
 * following: 1. Search by tag name 2. Search by search string
 */
public class TaskListInfo implements Parcelable {

    // Parameters that define the type of task list to display
    long tagId = TaskUtility.ALL_TAG_ID;
    long queryMode = TaskUtility.QUERY_MODE_ALL_TASKS_BY_DATE;
    // The selected task.
    long selectedTask = -1;
    // The search string to search for in event titles/descriptions
    String searchText = null;
    /**
     * Not written to the parcel, so an unparcelled instance always has -1.
     */
    private long folderId = -1;

    public TaskListInfo() {
    }

    /**
     * The task id comes from the TASK_ID extra, or else from the last segment of the data URI. It
     * is kept only if the provider returns a row for it. Stored ids pass through an int cast.
     */
    public TaskListInfo(Context context, Intent intent) {
        final long folderID = intent.getLongExtra(TaskListMain.EXTRA_FOLDER_ID, -1);
        final long tagId = intent.getLongExtra(TaskListMain.EXTRA_TAG_ID, -1);
        long taskId = intent.getLongExtra(TaskListMain.EXTRA_TASK_ID, -1);
        if (-1 == taskId) {
            Uri uri = intent.getData();
            if (uri != null) {
                try {
                    taskId = Long.parseLong(uri.getLastPathSegment());
                } catch (NumberFormatException nfe) {
                    // Error parsing the task ID
                }
            }
        }

        if (-1 != taskId) {
            Uri taskUri = Tasks.Events.CONTENT_URI.buildUpon().appendEncodedPath(taskId + "").build();
            Cursor cursor = context.getContentResolver()
                    .query(taskUri, null, null, null, null);
            // Check if the task exists or not
            if (null == cursor || 0 == cursor.getCount()) {
                taskId = -1;
            }
            if (null != cursor) {
                cursor.close();
            }
        }
        if (folderID != -1) {
            folderId = (int) folderID;
        }
        if (tagId != -1) {
            this.tagId = (int) tagId;
        }
        if (taskId != -1) {
            selectedTask = (int) taskId;
        }

    }

    /**
     * A search is tag id -3 with a non-empty search string.
     */
    public boolean isSearch() {
        return tagId == TaskUtility.SEARCH_TAG_ID && !TextUtils.isEmpty(searchText);
    }

    /**
     * Fields must be read in the same order writeToParcel writes them.
     */
    private TaskListInfo(Parcel in) {
        tagId = in.readLong();
        queryMode = in.readLong();
        selectedTask = in.readLong();
        searchText = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(tagId);
        dest.writeLong(queryMode);
        dest.writeLong(selectedTask);
        dest.writeString(searchText);
    }

    public static final Parcelable.Creator<TaskListInfo> CREATOR
    = new Parcelable.Creator<TaskListInfo>() {
        @Override
        public TaskListInfo createFromParcel(Parcel in) {
            return new TaskListInfo(in);
        }

        @Override
        public TaskListInfo[] newArray(int size) {
            return new TaskListInfo[size];
        }
    };
}
