/*
 * Fills a task list from a provider cursor, one row view per task, with group headers laid out by
 * query mode. Header positions come from arrays carried in the cursor's extras bundle.
 * initSectionArrayFromCursor turns these into a map from each group's first row to its title, and
 * bindView looks each row's position up there. Completion ticks made in the list are kept by task
 * id and override the cursor's value until the content reloads. Accepted completions are passed on
 * to the fragment's callback.
 */
package com.motorola.tasks;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.motorola.tasks.provider.Tasks;

import java.util.HashMap;

public class TaskListFragmentAdapter extends CursorAdapter implements
TaskListItemData.Callback {
    // Column indices in the task list cursor.
    public static final int EVENT_ID_INDEX = 0;
    public static final int EVENT_TITLE_INDEX = 1;
    public static final int EVENT_DTEND_INDEX = 2;
    public static final int EVENT_STARRED_INDEX = 3;
    public static final int EVENT_COMPLETE_INDEX = 4;
    public static final int EVENT_REMINDER_INDEX = 5;
    public static final int EVENT_PRIORITY_INDEX = 6;

    private static final String TAG = "TasksListAdapter";

    protected LayoutInflater mInflater = null;
    Context mContext = null;
    /**
     * Id of the task whose details view is shown selected; -1 means none.
     */
    private int mSelectedTask = -1;
    /**
     * A TaskUtility QUERY_MODE value that picks how sections are built and looked up, so it must
     * be set before initSectionArrayFromCursor runs.
     */
    private int mMode = 0;

    /**
     * Cursor position of the first row of each group mapped to its SectionDataElement; rows at
     * other positions get no header.
     */
    private HashMap<Integer,Object> mSectionMap =
        new HashMap<Integer,Object>();

    /**
     * Task id mapped to 0 or 1, the completion state the user set in the list, read by bindView
     * ahead of the cursor.
     */
    private HashMap<Integer,Object> mCheckedStatusMap =
        new HashMap<Integer,Object>();

    /**
     * One group header: its row count, the date or tag string it came from, the priority value for
     * priority groups, and the shown text.
     */
    private class SectionDataElement {
        private int mCount = 0;
        private String mOrigStr = null;
        private int mOrigData = 0;
        private String mTitle = null;

        public SectionDataElement(int count, String origStr, int origData, String title) {
            this.mCount = count;
            this.mOrigStr = origStr;
            this.mOrigData = origData;
            this.mTitle = title;
        }
    }

    TaskListFragment.Callback mFragmentCallback;

    public TaskListFragmentAdapter(Context context, Cursor c, int queryMode,
            TaskListFragment.Callback callback) {
        super(context, c);
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
        mMode = queryMode;
        mFragmentCallback = callback;
        // Sections are built from this first cursor, which therefore must not be null.
        initSectionArrayFromCursor(c);
    }

    /**
     * Mode and maps are reset before super.changeCursor, since that call notifies the list and
     * rebinding reads both.
     */
    public void changeCursor(Cursor c, int querMode) {
        mMode = querMode;
        mCheckedStatusMap.clear();
        initSectionArrayFromCursor(c);
        super.changeCursor(c);
    }



    private void initSectionArrayFromCursor(Cursor c) {
        // Cleared first so an early return, a missing bundle or a mode without groups leaves no
        // stale headers.
        mSectionMap.clear();
        int currentPos = 0;
        String title = null;

        Bundle bundle = c.getExtras();

        if (bundle != null) {

            switch (mMode) {
                case TaskUtility.QUERY_MODE_ALL_TASKS_BY_DATE:
                case TaskUtility.QUERY_MODE_STARRED_TASKS: {
                    if (bundle.containsKey("DATE_VALUE_SPEC")) {
                        String[] dateSpecs = bundle
                                .getStringArray("DATE_VALUE_SPEC");
                        int[] countsSpecs = bundle
                                .getIntArray("DATE_COUNT_SPEC");
                        // Both arrays must exist with equal lengths; otherwise no headers are
                        // shown at all.
                        if (dateSpecs == null || countsSpecs == null
                                || dateSpecs.length != countsSpecs.length) {
                            Log.e(TAG, "Invalid sectionarray for date list");
                            return;
                        }

                        for (int i = 0; i < dateSpecs.length; i++) {
                            if (dateSpecs[i].equals(Tasks.Events.STRING_VALUE_NO_DATE)) {
                                title = mContext.getString(R.string.no_date) + " (" + countsSpecs[i]
                                        + ")";
                            } else {
                                title = dateSpecs[i];
                                title += (" (" + countsSpecs[i] + ")");
                            }
                            SectionDataElement data = new SectionDataElement(countsSpecs[i],
                                    dateSpecs[i], 0, title);
                            mSectionMap.put(currentPos, data);
                            // Groups must follow the arrays' order and sizes. With dates {"A","B"}
                            // and counts {3,2}, "A (3)" is keyed at 0 and "B (2)" at 3, so rows 1,
                            // 2 and 4 get no header.
                            currentPos += countsSpecs[i];
                        }
                    }
                    break;
                }
                case TaskUtility.QUERY_MODE_TASKS_BY_TAG: {
                    if (bundle.containsKey("TAG_VALUE_SPEC")) {
                        String[] tagSpecs = bundle
                                .getStringArray("TAG_VALUE_SPEC");
                        int[] countsSpecs = bundle
                                .getIntArray("TAG_COUNT_SPEC");
                        if (tagSpecs == null || countsSpecs == null
                                || tagSpecs.length != countsSpecs.length) {
                            Log.e(TAG, "Invalid sectionarray for priority list");
                            return;
                        }

                        for (int i = 0; i < tagSpecs.length; i++) {
                            // A null tag groups tasks without a tag under the untagged label.
                            if (tagSpecs[i] == null) {
                                title = mContext.getString(R.string.untagged);
                            } else {
                                title = tagSpecs[i];
                            }
                            // Tag headers take their brackets from resources, while date and
                            // priority headers use a literal " (" and ")".
                            title += (mContext.getString(R.string.left_bracket) + countsSpecs[i] +
                                    mContext.getString(R.string.right_bracket));
                            SectionDataElement data = new SectionDataElement(countsSpecs[i],
                                    tagSpecs[i], 0, title);
                            mSectionMap.put(currentPos, data);
                            currentPos += countsSpecs[i];
                        }
                    }
                    break;
                }
                case TaskUtility.QUERY_MODE_ALL_TASKS_BY_PRIORITY: {
                    if (bundle.containsKey("PRIORITY_VALUE_SPEC")) {
                        int[] prioritySpecs = bundle
                                .getIntArray("PRIORITY_VALUE_SPEC");
                        int[] countsSpecs = bundle
                                .getIntArray("PRIORITY_COUNT_SPEC");
                        if (prioritySpecs == null || countsSpecs == null
                                || prioritySpecs.length != countsSpecs.length) {
                            Log.e(TAG, "Invalid sectionarray for priority list");
                            return;
                        }

                        for (int i = 0; i < prioritySpecs.length; i++) {

                            switch (prioritySpecs[i]) {
                                case Tasks.Events.VALUE_PRIORITY_HIGH: {
                                    title = mContext.getString(R.string.priority_high);
                                    break;
                                }
                                case Tasks.Events.VALUE_PRIORITY_NORMAL:
                                default: {
                                    // Any other value shows as normal, as in the editor.
                                    title = mContext.getString(R.string.priority_normal);
                                    break;
                                }
                                case Tasks.Events.VALUE_PRIORITY_LOW: {
                                    title = mContext.getString(R.string.priority_low);
                                    break;
                                }
                            }
                            
                            title += (" (" + countsSpecs[i] + ")");

                            // Priority groups keep no source string; the numeric priority is
                            // stored instead.
                            SectionDataElement data = new SectionDataElement(countsSpecs[i], null,
                                    prioritySpecs[i], title);
                            mSectionMap.put(currentPos, data);
                            currentPos += countsSpecs[i];
                        }
                    }
                    break;
                }
                // These lists need no section map; getSectionViewTitle builds their single header
                // at row 0.
                case TaskUtility.QUERY_MODE_OVER_DUE_TASKS:
                case TaskUtility.QUERY_MODE_DUE_TODAY_TASKS: {

                    break;
                }
            }
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return mInflater.inflate(R.layout.task_list_fragment_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // A fresh item on every bind keeps nothing from the recycled view's earlier row.
        TaskListItemData itemData = new TaskListItemData();
        itemData.mID = cursor.getInt(EVENT_ID_INDEX);
        itemData.mTitle = cursor.getString(EVENT_TITLE_INDEX);
        itemData.mDueDate = cursor.getLong(EVENT_DTEND_INDEX);
        itemData.mCallback = this;
        // A tick made in the list wins over the complete column until onContentChanged or
        // changeCursor clears the map.
        Integer checkedStatus = (Integer) mCheckedStatusMap.get(itemData.mID);
        if (checkedStatus != null) {
            itemData.mIsComplete = checkedStatus.intValue();
        } else {
            itemData.mIsComplete = cursor.getInt(EVENT_COMPLETE_INDEX);
        }
        itemData.mColor = cursor.getInt(TaskUtility.EVENT_COLOR_INDEX);
        String rrule = cursor.getString(TaskUtility.EVENT_RRULE_INDEX);
        int deadoccur = cursor.getInt(TaskUtility.EVENT_DEAD_OCCUR_INDEX);
        // Repeat is flagged only when the row has a rule and its dead-occur column is 0.
        itemData.mIsRepeat = (rrule != null && deadoccur == 0) ? 1 : 0;
        if(TaskUtility.isExchangeRegenerateTask(cursor)) {
            itemData.mIsExchangeRegenerate = 1;
        } else {
            itemData.mIsExchangeRegenerate = 0;
        }
        itemData.mStarred = cursor.getInt(EVENT_STARRED_INDEX);
        itemData.mPriority = cursor.getInt(EVENT_PRIORITY_INDEX);
        itemData.mRemindStatus = cursor.getInt(EVENT_REMINDER_INDEX);
        // Tag names come from a separate lookup per bound row, not from the cursor.
        itemData.mTagName = TaskUtility.getTagStringsByEventID(mContext, itemData.mID);
        itemData.mDescription = cursor.getString(TaskUtility.EVENT_DESCRIPTION_INDEX);

        // Compare day numbers of the due date and of now, shifted by the provider's offset. A due
        // date of 0 is shown as no due date, so it is never overdue.
        if (itemData.mDueDate != 0
                && (itemData.mDueDate + Tasks.Events.OFFSET_TIME_IN_MILLSECONDS) / 86400000L
                < (System.currentTimeMillis() + Tasks.Events.OFFSET_TIME_IN_MILLSECONDS) / 86400000L) {
            // With an offset of 0, a due date of 90,000,000 ms lies in day 1 and a current time of
            // 180,000,000 ms in day 2, so 1 < 2 marks it overdue; an earlier time on the same day
            // does not.
            itemData.mIsOverDue = 1;
        } else {
            itemData.mIsOverDue = 0;
        }

        // Uses the row's cursor position, matching the keys of mSectionMap.
        itemData.mSectionTitle = getSectionViewTitle(view, cursor.getPosition());
        String taskifyUri = cursor.getString(TaskUtility.EVENT_TASKIFY_INDEX);
        
        // A null or empty URI counts as a plain task; otherwise any type other than NORMAL_TYPE
        // marks it taskify.
        if ((null != taskifyUri) && (0 != taskifyUri.length())) {
            int taskifyType = TaskUtility.getTaskifyType(taskifyUri);
            if (TaskUtility.NORMAL_TYPE != taskifyType) {
                itemData.mIsTaskify = true;
            } else {
                itemData.mIsTaskify = false;
            }
        } else {
            itemData.mIsTaskify = false;
        }

        // Only TaskListItemView rows are bound and marked selected.
        if (view instanceof TaskListItemView) {
            TaskListItemView itemview = (TaskListItemView) view;
            itemview.bind(itemData);
            View detailView = itemview.findViewById(R.id.tasks_list_details);
            if (itemData.mID == mSelectedTask) {
                detailView.setSelected(true);
            } else {
                detailView.setSelected(false);
            }
        }

    }

    /**
     * onContentChanged reloads the data and also drops the completion overrides.
     */
    public void refresh() {
        onContentChanged();
    }

    public long getId(int position) {
        // getItem returns the adapter's own cursor moved to that position, so this moves the
        // shared cursor too.
        Cursor item = (Cursor) getItem(position);
        return item.getLong(EVENT_ID_INDEX);// index for _ID parameter
    }

    @Override
    protected void onContentChanged() {
        super.onContentChanged();
        // Cleared after the reload so rows show the provider's completion state again.
        mCheckedStatusMap.clear();
    }

    private String getSectionViewTitle(View v, int position) {
        String title = null;

        switch (mMode) {
            case TaskUtility.QUERY_MODE_ALL_TASKS_BY_DATE:
            case TaskUtility.QUERY_MODE_TASKS_BY_TAG:
            case TaskUtility.QUERY_MODE_ALL_TASKS_BY_PRIORITY:
            case TaskUtility.QUERY_MODE_STARRED_TASKS: {
                SectionDataElement de = (SectionDataElement) mSectionMap
                        .get(position);
                if (de != null) {
                    title = de.mTitle;
                }
                break;
            }

            // One header at row 0 with the total row count, its word taken from a plural resource
            // chosen by that count.
            case TaskUtility.QUERY_MODE_OVER_DUE_TASKS: {
                if (position == 0) {
                    int cursorCount = getCursor().getCount();
                    title = mContext.getResources().getQuantityString(R.plurals.Overdue_list, cursorCount);
                    title = title + " (" + cursorCount + ")";
                }
                break;
            }
            // Likewise a single header at row 0 carrying the total count.
            case TaskUtility.QUERY_MODE_DUE_TODAY_TASKS: {
                if (position == 0) {
                    int cursorCount = getCursor().getCount();
                    title = mContext.getString(R.string.due_today);
                    title = title + " (" + cursorCount + ")";
                }
                break;
            }
        }

        return title;
    }

    public void setSelectedTask(int taskId) {
        mSelectedTask = taskId;
        // force the listview to update when the task id changes.
        notifyDataSetChanged();
    }

    public int getSelectedTask() {
        return mSelectedTask;
    }

    public int getSelectedTaskPosition() {
        int position = -1;
        if (mSelectedTask != -1) {
            Cursor c = getCursor();
            if (c != null && c.getCount() != 0) {
                // Starting before the first row lets the first moveToNext land on row 0; -1 is
                // returned when nothing is selected, the cursor is null or empty, or no row
                // matches, and the cursor is left at the match or past the end.
                c.moveToPosition(-1);
                while (c.moveToNext()) {
                    if (c.getInt(EVENT_ID_INDEX) == mSelectedTask) {
                        position = c.getPosition();
                        break;
                    }
                }
            }
        }
        return position;
    }

    /**
     * Stores 1 or 0 for the task id, replacing an earlier value only when it differs.
     */
    public void setItemCheckedStatus(int id, boolean isChecked) {
        Integer status;
        Integer checkedStatus = (Integer) mCheckedStatusMap.get(id);
        if (isChecked) {
            status = 1;
        } else {
            status = 0;
        }

        if (checkedStatus != null) {
            if (checkedStatus.intValue() != status.intValue()) {
                mCheckedStatusMap.remove(id);
                mCheckedStatusMap.put(id, status);
            }
        } else {
            mCheckedStatusMap.put(id, status);
        }
        
        // force to refresh when there is tag action
        if (mMode == TaskUtility.QUERY_MODE_TASKS_BY_TAG) {
            refresh();
            Log.e(TAG, "refresh");
        }
    }

    @Override
    public void onCompleteOpAccepted(long id) {
        // Forwards the acceptance to the fragment as onAdvancingOpAccepted with the same id.
        mFragmentCallback.onAdvancingOpAccepted(id);
    }
}
