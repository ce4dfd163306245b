/*
 * Shows tasks from the tasks content provider in a single-choice list, filtered by a tag id, a
 * query mode and, for searches, a search string. That state comes from the newInstance arguments
 * or from saved state in onCreate. rebuildCursor turns it into a URI, where clause and sort order,
 * runs the query and gives the cursor to the adapter, then refreshes the highlighted row, the
 * header and the action mode. Content observers are registered in onResume and removed in onPause;
 * they re-run that query when events, associations or tags change, and refresh the options menu
 * when tags or folders change. Long-pressing a row opens a contextual action mode for edit or
 * delete and, if the host's Callback agrees, drags the task's URI.
 */
package com.motorola.tasks;

import android.accounts.Account;
import android.app.Activity;
import android.app.ListFragment;
import android.content.ClipData;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.ActionMode;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.tasks.provider.Tasks.Associations;
import com.motorola.tasks.provider.Tasks.Events;
import com.motorola.tasks.provider.Tasks.Folders;
import com.motorola.tasks.provider.Tasks.Tags;

/**
 * Implements the listener interfaces itself, so long-clicks, drag events on the dragged row, tag
 * picks and delete notices all arrive on this fragment.
 */
public class TaskListFragment extends ListFragment implements AdapterView.OnItemLongClickListener,
        View.OnDragListener, TagPickerDialog.onTagPickListener, DeleteTaskHelper.OnDeleteListener {

    private static final String TAG = "TaskListFragment";

    /**
     * Key under which newInstance stores the TaskListInfo parcelable; initListInfoFromArgs reads
     * it only when there is no saved state.
     */
    private static final String ARG_LIST_INFO = "listInfo";

    private static final int LOADER_ID_TASK_LIST = 1;

    /**
     * Starts as the no-op callback and setCallback never stores null, so calls on mCallback need
     * no null check.
     */
    private Callback mCallback = EmptyCallback.INSTANCE;

    /**
     * ALL_TAG_ID and SEARCH_TAG_ID are special values that query the plain events URI; any other
     * value is a real tag id, which switches to the tagged URI and adds a tag_id clause.
     */
    private long mTagId = TaskUtility.ALL_TAG_ID;

    /**
     * One of the TaskUtility.QUERY_MODE_* values; rebuildCursor uses it to choose the where
     * clause, sort order and URI parameter, and forces it to by-date while searching.
     */
    private int mQueryMode = 0;

    /**
     * Used only when mTagId is SEARCH_TAG_ID, where it is wrapped in % signs for a LIKE match.
     */
    private String mQueryString = null;

    /**
     * Re-read from the preference on every rebuild; when false, completed tasks are filtered out
     * in most query modes.
     */
    private boolean mIsShowCompleted = true;

    /**
     * True from onResume to onPause; openTag, setQueryMode, setSelectedTask and UpdateListView run
     * queries or highlight rows only while it is set.
     */
    boolean mResumed = false;

    /**
     * Task id to highlight in the list, -1 for none; highlightSelectedTask matches it against the
     * adapter's row ids.
     */
    private long mTaskId = -1;

    /**
     * Task that owned the action mode when state was saved; the next rebuildCursor applies it to
     * the adapter and then resets it to -1, so it is applied once.
     */
    private long mRestoredActionModeTaskId = -1;

    private Activity mActivity = null;

    /**
     * Set in onItemLongClick only when the host accepts a drag; onDragStarted accepts drag events
     * only once it is non-null.
     */
    private TaskListItemView mDragView = null;

    private ListView mListView = null;

    private TaskListFragmentAdapter mListAdapter = null;

    /**
     * These header views live in the activity's layout, not the fragment's, and are looked up in
     * onActivityCreated.
     */
    private TextView mHeaderView = null;
    private TextView mHeaderCountView = null;

    /**
     * Non-null only while the contextual action mode is showing; set in onCreateActionMode and
     * cleared in onDestroyActionMode.
     */
    private ActionMode mActionMode;

    private final int MENU_EDIT_TASK = 2;

    private final int MENU_DELETE_TASK = 3;

    private final int MENU_VIEW_TASK = 5;

    private DeleteTaskHelper mDeleteHelper = null;

    /**
     * Created in onCreate and registered with descendant notification in onResume, so changes to
     * single rows under each URI also reach them.
     */
    private ContentObserver mDetailObserver = null;
    private ContentObserver mAssociationsObserver = null;
    private ContentObserver mTagsObserver = null;
    private ContentObserver mFoldersObserver = null;

    /*
     * Set up the fragment to display the list of given task list.
     * 
     * @param ltInfo The TaskList to be displayed.
     * 
     * @return A new instance of TaskListFragment.
     */
    static TaskListFragment newInstance(TaskListInfo ltInfo) {
        // Arguments survive re-creation of the fragment, but onCreate reads them only when there
        // is no saved state.
        TaskListFragment frag = new TaskListFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_LIST_INFO, ltInfo);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Log.d(TAG, "TaskListFragment onCreate");
        super.onCreate(savedInstanceState);

        // Cached activity used later by every query, observer and header lookup.
        mActivity = getActivity();

        // Without this the options-menu callbacks below are never called.
        setHasOptionsMenu(true);

        // Share ContentObserver in the TaskListFragment for all events in
        // detail pane
        mDetailObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                Log.d(TAG, "DetailObserver get a onchange event!");
                // Refreshes the list through UpdateListView, which rebuilds only once the adapter
                // exists and the fragment is resumed.
                UpdateListView();
            }
        };

        mAssociationsObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                Log.d(TAG, "AssociationsObserver get a onchange event!");
                // Association changes re-run the same list query so the rows reflect them.
                UpdateListView();
            }
        };

        mTagsObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                Log.d(TAG, "tags get a onchange event!");
                // If the tag being shown was deleted, fall back to all tasks and re-query;
                // otherwise the list itself is left as is.
                if(!checkIfTagIsValid()) {
                    mTagId = TaskUtility.ALL_TAG_ID;
                    UpdateListView();
                }
                // Makes onPrepareOptionsMenu run again so the view-by-tags item's visibility is
                // re-evaluated.
                mActivity.invalidateOptionsMenu();
            }
        };

        mFoldersObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                Log.d(TAG, "folders get a onchange event!");
                mActivity.invalidateOptionsMenu();
            }
        };

        // Saved state takes priority over the arguments, so tag, mode and search changes made
        // after creation survive re-creation.
        if (savedInstanceState != null) {
            restoreInstanceState(savedInstanceState);
        } else {
            initListInfoFromArgs();
        }
    }

    private boolean checkIfTagIsValid() {
        // The two special ids are always valid; a real tag id is valid only if a TagInformation
        // lookup by that id, cast to int, returns a tag.
        if(mTagId!=TaskUtility.ALL_TAG_ID && mTagId!=TaskUtility.SEARCH_TAG_ID) {
            TagInformation tag = TagInformation.getTagInfoByTagId(mActivity, (int)mTagId);
            if(tag == null)
                return false;
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "TaskListFragment onCreateView");

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.task_list_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "TaskListFragment onActivityCreated");
        super.onActivityCreated(savedInstanceState);

        mListView = getListView();
        // Single choice lets highlightSelectedTask mark exactly one row as checked.
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setOnItemLongClickListener(this);

        mHeaderView = (TextView) mActivity.findViewById(R.id.tasks_list_header);
        mHeaderCountView = (TextView) mActivity.findViewById(R.id.tasks_list_header_count);

        // Paired with uninstallFragment in onDestroyView; keep the two calls matched.
        TaskUtility.installFragment(this);
    }

    private void initListInfoFromArgs() {
        Bundle args = getArguments();
        // If the arguments or the parcel are missing, every field keeps its default: all tasks,
        // mode 0, no search and no selection.
        if (args != null) {
            TaskListInfo listInfo = args.getParcelable(ARG_LIST_INFO);
            if(listInfo!=null) {
                mTagId = listInfo.tagId;
                mQueryMode = (int)listInfo.queryMode;
                mQueryString = listInfo.searchText;
                mTaskId = listInfo.selectedTask;
                Log.d(TAG, "get list from args:" + listInfo.queryMode + "tagId:" + listInfo.tagId);
            }
        }
    }

    public TaskListInfo getListInfo() {
        // Builds a fresh TaskListInfo from the same four fields that initListInfoFromArgs reads,
        // so it can be passed to newInstance to reopen the same view.
        TaskListInfo listInfo = new TaskListInfo();

        listInfo.tagId = mTagId;
        listInfo.queryMode = mQueryMode;
        listInfo.searchText = mQueryString;
        listInfo.selectedTask = mTaskId;
        return listInfo;
    }

    @Override
    public void onStart() {
        Log.d(TAG, "TaskListFragment onStart");
        super.onStart();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "TaskListFragment onResume");

        super.onResume();
        mResumed = true;

        // While paused the tags observer is unregistered, so a tag deleted in the meantime is
        // caught here, before the query is built from it.
        if(!checkIfTagIsValid())
            mTagId = TaskUtility.ALL_TAG_ID;

        // Queries before the observers are registered, so the first load does not depend on any
        // change notification.
        rebuildCursor();
        // true asks for notifications on descendant URIs too, such as a single event's URI under
        // Events.CONTENT_URI.
        mActivity.getContentResolver().registerContentObserver(Events.CONTENT_URI, true, mDetailObserver);
        mActivity.getContentResolver().registerContentObserver(Associations.CONTENT_URI, true, mAssociationsObserver);
        mActivity.getContentResolver().registerContentObserver(Tags.CONTENT_URI, true, mTagsObserver);
        mActivity.getContentResolver().registerContentObserver(Folders.CONTENT_URI, true, mFoldersObserver);
    }

    @Override
    public void onPause() {
        Log.d(TAG, "TaskListFragment onPause");

        super.onPause();
        mResumed = false;
        // Unregistering here, together with mResumed being false, stops all list rebuilds while
        // the fragment is not in the foreground.
        mActivity.getContentResolver().unregisterContentObserver(mDetailObserver);
        mActivity.getContentResolver().unregisterContentObserver(mAssociationsObserver);
        mActivity.getContentResolver().unregisterContentObserver(mTagsObserver);
        mActivity.getContentResolver().unregisterContentObserver(mFoldersObserver);
    }

    @Override
    public void onStop() {
        Log.d(TAG, "TaskListFragment onStop");

        super.onStop();
    }

    @Override
    public void onDestroyView() {
        TaskUtility.uninstallFragment(this);

        // Ends the action mode before the view goes away, because its callbacks use mListView and
        // the adapter.
        finishActionMode();

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "TaskListFragment onDestroy");
        super.onDestroy();

        if (mListAdapter != null) {
            // Detaches the adapter from the last query's cursor.
            mListAdapter.changeCursor(null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "TaskListFragment onSaveInstanceState");
        super.onSaveInstanceState(outState);

        // These keys must match the ones read in restoreInstanceState.
        outState.putLong("tagId", mTagId);
        outState.putInt("queryMode", mQueryMode);
        outState.putString("searchString", mQueryString);
        outState.putLong("selectedTask", mTaskId);

        if (mListAdapter != null) {
            // Stores the adapter's selected task, which is -1 when no action mode is active.
            outState.putLong("action_mode_task", mListAdapter.getSelectedTask());
        }
    }

    private void restoreInstanceState(Bundle savedInstanceState) {
        // Only fills fields; the stored action-mode task is applied later, at the end of the next
        // rebuildCursor.
        mTagId = savedInstanceState.getLong("tagId");
        mQueryMode = savedInstanceState.getInt("queryMode");
        mQueryString = savedInstanceState.getString("searchString");
        mTaskId = savedInstanceState.getLong("selectedTask");
        mRestoredActionModeTaskId = savedInstanceState.getLong("action_mode_task");
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // A plain click ends any open action mode before the task is opened.
        finishActionMode();

        Log.d(TAG, "TaskListFragment onListItemClick" + id);

        // id is the adapter's row id for the clicked row; the host decides what viewing it means.
        mCallback.onViewTaskItem(id);

    }

    /**
     * Changing the tag drops the selection. When not resumed, only the fields change and the next
     * onResume runs the query.
     */
    public void openTag(long tagID, int queryMode) {

        Log.d(TAG, "TaskListFragment openTag " + tagID + ":" + queryMode);
        mTagId = tagID;
        mQueryMode = queryMode;
        mTaskId = -1;
        if (mResumed) {
            rebuildCursor();
            // Clears the checked position, which would otherwise point at a row of the old result.
            mListView.clearChoices();
        }
    }

    public void setQueryMode(int queryMode) {
        Log.d(TAG, "TaskListFragment setQueryMode " + queryMode);
        mQueryMode = queryMode;
        // Search results are always ordered by date (rebuildCursor forces that mode), so a mode
        // change during a search does not re-query.
        if (mResumed && mTagId != TaskUtility.SEARCH_TAG_ID) {
            rebuildCursor();
        }
    }

    /**
     * Only stores the text; it takes effect on the next rebuild, such as openTag with
     * SEARCH_TAG_ID.
     */
    public void setQueryString(String queryString) {
        Log.d(TAG, "TaskListFragment setQueryString " + queryString);
        mQueryString = queryString;
    }

    private void rebuildCursor() {
        // Builds the query from mTagId, mQueryMode, mQueryString and the show-completed
        // preference, then refreshes the adapter, highlight, header and action mode in that order.
        String sort = null, where = null;
        Uri uri = null;
        String[] selectargs = null;
        String strWhereCompleted = null;

        // Real tags query the tagged events URI; all-tasks and search use the plain events URI.
        if (mTagId != TaskUtility.ALL_TAG_ID && mTagId != TaskUtility.SEARCH_TAG_ID) {
            uri = Events.TAGGED_CONTENT_URI;
        } else {
            uri = Events.CONTENT_URI;
        }

        if(mTagId == TaskUtility.SEARCH_TAG_ID) {
            // Overwrites the field itself, so the by-date mode stays in effect after the search.
            mQueryMode = TaskUtility.QUERY_MODE_ALL_TASKS_BY_DATE;
        }

        mIsShowCompleted = TaskUtility.isShowCompletedTask(mActivity);
        Log.d(TAG, "rebuildCursor mIsShowCompleted = " + mIsShowCompleted);

        if(!mIsShowCompleted) {
            // Completion filter that most modes AND into their clause; the overdue mode already
            // requires is_completed = 0.
            strWhereCompleted= "is_completed != 1";
        }

        // Day number after shifting by the offset, using 86400000 ms per day; for example
        // 1,000,000,000 ms gives day 11, since the division drops the fraction.
        long nowday = (System.currentTimeMillis() + Events.OFFSET_TIME_IN_MILLSECONDS) / 86400000;
        // Each mode picks its own where clause and sort constant; some also add a count flag as a
        // URI query parameter.
        switch (mQueryMode) {
            case TaskUtility.QUERY_MODE_ALL_TASKS_BY_DATE:
                uri = uri.buildUpon().appendQueryParameter("GetDateCount", "true").build();
                if (strWhereCompleted != null)
                    where = strWhereCompleted;
                // A search replaces the where clause outright, dropping the completion filter, so
                // matches are shown whether completed or not.
                if(mTagId == TaskUtility.SEARCH_TAG_ID) {
                    where = "(title like ? or " + "description like ?)";
                    // For example "milk" becomes "%milk%", matching any title or description that
                    // contains it; it is bound as two selection arguments.
                    String likeStr = "%" + mQueryString + "%";
                    selectargs = new String[] {
                            likeStr, likeStr
                    };
                }

                sort = TaskUtility.SORT_BY_DATE_PRIORITY;
                break;
            case TaskUtility.QUERY_MODE_OVER_DUE_TASKS:
                where = "is_completed = 0 and (utc_end+" + Events.OFFSET_TIME_IN_MILLSECONDS + ")/86400000 < " + nowday;
                sort = TaskUtility.SORT_BY_DATE_PRIORITY;
                break;
            case TaskUtility.QUERY_MODE_DUE_TODAY_TASKS:
                where = "(utc_end+" + Events.OFFSET_TIME_IN_MILLSECONDS + ")/86400000 = " + nowday;
                if (strWhereCompleted != null)
                    where = where + " and " + strWhereCompleted;
                sort = TaskUtility.SORT_BY_COMPLETED_DATE_PRIORITY;
                break;
            case TaskUtility.QUERY_MODE_STARRED_TASKS:
                where = TaskUtility.FILTER_BY_STARRED;
                if (strWhereCompleted != null)
                    where = where + " and " + strWhereCompleted;
                uri = uri.buildUpon().appendQueryParameter("GetDateCount", "true").build();
                sort = TaskUtility.SORT_BY_DATE_PRIORITY;
                break;
            case TaskUtility.QUERY_MODE_ALL_TASKS_BY_PRIORITY:
                if (strWhereCompleted != null)
                    where = strWhereCompleted;
                sort = TaskUtility.SORT_BY_PRIORITY_DATE;
                uri = uri.buildUpon().appendQueryParameter("GetPriorityCount", "true").build();
                break;
            case TaskUtility.QUERY_MODE_TASKS_BY_TAG:
                if (strWhereCompleted != null)
                    where = strWhereCompleted;
                // This mode always uses the tagged URI, even when mTagId is one of the special
                // values.
                uri = Events.TAGGED_CONTENT_URI;
                sort = TaskUtility.SORT_BY_TAG_DATE_PRIORITY;
                uri = uri.buildUpon().appendQueryParameter("GetTagCount", "true").build();
                break;
        }

        Cursor cur = null;
        if (mTagId != TaskUtility.ALL_TAG_ID && mTagId != TaskUtility.SEARCH_TAG_ID) {

            // For a real tag, tag_id = id goes in front of any mode clause; selection args stay
            // null because only search uses them and search never has a real tag.
            if (TextUtils.isEmpty(where)) {
                where = "tag_id" + "=" + mTagId;
            } else {
                where = "tag_id" + "=" + mTagId + " AND " + where;
            }
            Log.i(TAG, "sort:" + sort + "where :" + where);

            cur = mActivity.getContentResolver().query(uri, TaskUtility.EVENT_PROJECTION, where, null,
                    sort);

        } else {
            cur = mActivity.getContentResolver().query(uri, TaskUtility.EVENT_PROJECTION, where, selectargs,
                    sort);
        }

        // The first rebuild creates and attaches the adapter. Later ones swap in the new cursor
        // and mode, and keep the old cursor if the query returned null.
        if (mListAdapter == null) {
            mListAdapter = new TaskListFragmentAdapter(mActivity, cur, mQueryMode, mCallback);
            setListAdapter(mListAdapter);
        } else if (cur != null) {
            mListAdapter.changeCursor(cur, mQueryMode);
        }

        // Row positions may have shifted, so the highlight and the header count are redone after
        // the data changes.
        highlightSelectedTask();
        setHeaderView();

        if (mRestoredActionModeTaskId != -1) {
            // The adapter's selection must be set before updateActionMode, which checks it to
            // decide whether to restart the action mode.
            mListAdapter.setSelectedTask((int)mRestoredActionModeTaskId);
            mRestoredActionModeTaskId = -1;
        }
        // Finishes, refreshes or starts the action mode to match the adapter's selected task.
        updateActionMode();
    }

    private void setHeaderView() {
        // Search shows the search text and result count; a real tag in single-pane layout shows
        // the tag and account; every other case hides the header.
        if (mTagId == TaskUtility.SEARCH_TAG_ID) {
            mHeaderView.setVisibility(View.VISIBLE);
            mHeaderCountView.setVisibility(View.VISIBLE);
            mHeaderView.setText(mActivity.getString(R.string.search_result, mQueryString));
            // The count shown is the adapter's row count after the rebuild.
            mHeaderCountView.setText(Integer.toString(mListAdapter.getCount()));
        } else if (!TaskUtility.isTwoPanelConfig(mActivity) && mTagId != TaskUtility.ALL_TAG_ID
                && mTagId != TaskUtility.INVALID_TAG_ID) {
            // Single-pane tag header: the tag name on the first line and its account on the
            // second.
            mHeaderView.setVisibility(View.VISIBLE);
            mHeaderCountView.setVisibility(View.VISIBLE);
            mHeaderCountView.setText(Integer.toString(mListAdapter.getCount()));

            // Set title string for the TaskList
            TagInformation tag = TagInformation.getTagInfoByTagId(mActivity, (int)mTagId);
            String tag_prompt = mActivity.getResources().getString(R.string.tag_header_title, tag.getName());
            Account act = tag.getAccount();
            SpannableStringBuilder tagBld = new SpannableStringBuilder();
            tagBld.append(tag_prompt);
            tagBld.append('\n');
            // A local account is shown by a localized label rather than by its account name.
            if (TaskUtility.isLocalAccount(act)) {
                tagBld.append(getString(R.string.name_local_tasks_account));
            } else {
                tagBld.append(act.name);
            }
            TextAppearanceSpan accSpan = new TextAppearanceSpan(mActivity,
                    R.style.TextAppearance_TaskList_Header_Small);
            // The span starts after the prompt and its newline (+1) and runs to the end, so only
            // the account line is small; a 10-character prompt starts it at index 11.
            tagBld.setSpan(accSpan, tag_prompt.length() + 1, tagBld.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mHeaderView.setText(tagBld);
        } else {
            mHeaderView.setVisibility(View.GONE);
            mHeaderCountView.setVisibility(View.GONE);
        }
    }

    @Override
    public void doAfterDelete(long uid) {
    }

    @Override
    public void doBeforeDelete(long uid) {
        // Tells the host which task is about to be deleted.
        mCallback.onAdvancingOpAccepted(uid);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d(TAG, " onCreateOptionsMenu");
        inflater.inflate(R.menu.task_list_option, menu);

        // In two-pane layout the item is removed, so findItem in onPrepareOptionsMenu returns null
        // and leaves it alone.
        if (TaskUtility.isTwoPanelConfig(mActivity))
            menu.removeItem(R.id.view_by_tags);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        Log.d(TAG, " onPrepareOptionsMenu");

        MenuItem view_by_tags = menu.findItem(R.id.view_by_tags);
        if (view_by_tags != null) {
            // Re-evaluated each time the menu is prepared; the tags and folders observers trigger
            // that by invalidating the menu.
            view_by_tags.setVisible(showViewByTags());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.view_by_tags:
                showTagPickerDialog();
                break;
            default:
                // Any other item goes to the default handling, which reports whether it was
                // consumed.
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    private boolean showViewByTags() {
        // Returns true only when at least one folder row has selected = 1; both cursors are closed
        // before returning.
        boolean result = false;

        // Query the displayable tags; the count does not affect the result
        String where = "is_untagged = 0";

        Cursor cursor = mActivity.getContentResolver().query(Tags.CONTENT_URI, null, where, null, null);

        if (cursor != null) {
            cursor.close();
        }

        // Check if there are any selected folders
        where = "selected = 1";
        cursor = mActivity.getContentResolver().query(Folders.CONTENT_URI, null, where, null, null);

        // For example, with no selected folders the count is 0 and the item stays hidden.
        if (cursor != null && cursor.getCount() > 0) {
            result = true;
        }
        if (cursor != null) {
            cursor.close();
        }

        return result;
    }

    @Override
    public void onTagPicked(long tagId) {
        // Picking the tag already shown does nothing; any other tag opens with the current query
        // mode.
        if (tagId != mTagId) {
            openTag(tagId, mQueryMode);
        }
    }

    /** Show tag picker dialog in TaskList Activity */
    private void showTagPickerDialog() {

        // This fragment is passed as the listener, so the choice comes back through onTagPicked.
        TagPickerDialog newFragment = TagPickerDialog.newInstance(this, mTagId);
        newFragment.show(getFragmentManager(), "TagPickerDialog");
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        // A long press can both open the action mode and start a drag; either one consumes the
        // event.
        boolean trigger = false;

        if (!isInActionMode()) {
            // The selection must be set first: onCreateActionMode refuses to create the mode when
            // the adapter's selected position is -1.
            mListAdapter.setSelectedTask((int)id);
            mActivity.startActionMode(new ActionModeCallback());
            trigger = true;
        }

        // Drags only when the host agrees; the default EmptyCallback returns false, so no drag
        // happens without a host.
        if (mCallback.onDragStarted()) {
            mDragView = (TaskListItemView) view;
            // The clip carries the task's URI, for example Events.CONTENT_URI/42 for id 42.
            ClipData data = ClipData.newUri(mActivity.getContentResolver(), "Tasks", Events.CONTENT_URI
                    .buildUpon().appendEncodedPath("" + id).build());

            // The dragged row reports its own drag events, so onDrag below receives them.
            mDragView.setOnDragListener(this);
            mDragView.startDrag(data, new ShadowBuilder(mDragView), null, 0);
            trigger = true;
        }

        // Returning true consumes the long press, so no click follows it.
        return trigger;
    }

    private boolean isInActionMode() {
        return mActionMode != null;
    }

    private void finishActionMode() {
        if (isInActionMode()) {
            mActionMode.finish();
        }
    }

    private void updateActionMode() {
        // No selected task ends the mode; an open mode is refreshed; otherwise a new mode is
        // started for the restored or remaining selection.
        if (mListAdapter.getSelectedTask() == -1) {
            finishActionMode();
        } else if (isInActionMode()) {
            updateActionModeView();
        } else {
            mActivity.startActionMode(new ActionModeCallback());
        }
    }

    private void updateActionModeView() {
        mActionMode.invalidate();
    }

    /**
     * Action-mode menu for the single selected task; creation and destruction keep mActionMode,
     * long-click and the adapter's selection in step.
     */
    private class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            // Acts on the adapter's selected task id, not on a list position.
            long id = mListAdapter.getSelectedTask();
            Uri uri = Events.CONTENT_URI.buildUpon().appendEncodedPath("" + id).build();

            switch (item.getItemId()) {
                case R.id.edit_task: {
                    Intent intent = new Intent();
                    intent.setClass(mActivity, EditEvent.class);
                    intent.setData(uri);
                    startActivity(intent);
                    // Finishing ends up in onDestroyActionMode, which clears the selection.
                    mActionMode.finish();
                }
                    break;
                case R.id.delete_task: {
                    // Shows the delete dialog and leaves the mode open; this fragment receives the
                    // dialog's before- and after-delete notices.
                    DeleteTaskHelper deleteHelper = DeleteTaskHelper.newInstance(
                            TaskListFragment.this, uri, -1);
                    deleteHelper.show(getFragmentManager(), "DeleteDialog");
                }
                    break;
            }

            return true;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            boolean created = false;

            // If the selected task is not in the current list, no menu is created and mActionMode
            // stays null.
            if (mListAdapter.getSelectedTaskPosition() != -1) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.task_list_action_mode_option, menu);
                mActionMode = mode;
                // Blocks further long presses while the mode is open, so a second mode or drag
                // can't start; onDestroyActionMode restores it.
                mListView.setLongClickable(false);
                created = true;
            }

            return created;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the selection here covers every way the mode can end.
            mListAdapter.setSelectedTask(-1);
            mActionMode = null;
            mListView.setLongClickable(true);
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            // Runs when the mode opens and after each invalidate from a rebuild; the title comes
            // from the selected row, and if that task has left the list the mode is finished.
            int pos = mListAdapter.getSelectedTaskPosition();

            if (pos != -1) {
                Cursor c = (Cursor) mListAdapter.getItem(pos);
                String title = c.getString(TaskUtility.EVENT_TITLE_INDEX);
                mode.setTitle(title);
            } else {
                mActionMode.finish();
            }

            return true;
        }
    }

    @Override
    public boolean onDrag(View view, DragEvent event) {
        // Only the value returned for ACTION_DRAG_STARTED matters: returning false there means
        // this view gets no more events from that drag.
        boolean result = false;

        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                result = onDragStarted(event);
                break;
            case DragEvent.ACTION_DRAG_ENTERED:
                Log.d(TAG, "onDrag:ACTION_DRAG_ENTERED");
                break;
            case DragEvent.ACTION_DRAG_LOCATION:
                Log.d(TAG, "onDrag:ACTION_DRAG_LOCATION");
                break;
            case DragEvent.ACTION_DRAG_EXITED:
                Log.d(TAG, "onDrag:ACTION_DRAG_EXITED");
                break;
            case DragEvent.ACTION_DROP:
                Log.d(TAG, "onDrag:ACTION_DROP");
                break;
            case DragEvent.ACTION_DRAG_ENDED:
                // On drag end the host is told, whichever way the drag finished.
                onDragEnded();
                mCallback.onDragEnded();
                break;
        }

        return result;
    }

    private boolean onDragStarted(DragEvent event) {
        boolean started = false;
        // Accepts the drag only when onItemLongClick recorded a dragged row.
        if (mDragView == null) {
            started = false;
        } else {
            Log.d(TAG, "onDrag:ACTION_DRAG_STARTED");
            started = true;
        }

        return started;
    }

    private void onDragEnded() {
    }

    /**
     * Builds the drag shadow: a background sized to the row with a bold message naming the task's
     * title; the paints and background are static and shared by all instances.
     */
    private static class ShadowBuilder extends View.DragShadowBuilder {
        private static TextPaint sCountPaint;
        private static TextPaint sMessagePaint;

        private static Drawable sBackground;

        private static int sTouchX = 0;
        private static int sDragOffset;

        private int mOldOrientation = 0;

        private final int mDragWidth;
        private final int mDragHeight;

        private String mMessageText;

        private PointF mMessagePoint;

        public ShadowBuilder(View view) {
            super(view);

            Resources res = view.getResources();

            int newOrientation = res.getConfiguration().orientation;

            // The shadow is the same size as the dragged row.
            mDragHeight = view.getHeight();
            mDragWidth = view.getWidth();

            if (sBackground == null || mOldOrientation != newOrientation) {
                mOldOrientation = newOrientation;

                sBackground = res.getDrawable(R.drawable.bg_dragdrop);
                sBackground.setBounds(0, 0, mDragWidth, mDragHeight);

                // Touch point offset in pixels below the row's vertical center.
                sDragOffset = 16;

                sMessagePaint = new TextPaint();
                float messageTextSize = 18;
                sMessagePaint.setTextSize(messageTextSize);
                sMessagePaint.setTypeface(Typeface.DEFAULT_BOLD);
                sMessagePaint.setAntiAlias(true);

                sCountPaint = new TextPaint();
                float countTextSize = 16;
                sCountPaint.setTextSize(countTextSize);
                sCountPaint.setTypeface(Typeface.DEFAULT_BOLD);
                sCountPaint.setAntiAlias(true);
            }

            Rect b = new Rect();

            TaskListItemData itemData = ((TaskListItemView) view).getItemData();
            // The message is the localized tag-this-event text followed by the task's title in
            // quotes.
            mMessageText = res.getString(R.string.tag_this_event) + " \""
                    + itemData.mTitle + "\"";
            sMessagePaint.getTextBounds(mMessageText, 0, mMessageText.length(), b);
            // Text bounds' top is negative, so (height - top) / 2 centers the baseline lower:
            // height 80 and top -14 give y 47, drawn from x 50.
            mMessagePoint = new PointF(50, (mDragHeight - b.top) / 2);
        }

        @Override
        public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint) {
            shadowSize.set(mDragWidth, mDragHeight);
            // With sTouchX 0 and height 80 the touch point is (0, 56): the left edge, 16 px below
            // center.
            shadowTouchPoint.set(sTouchX, (mDragHeight / 2) + sDragOffset);
        }

        @Override
        public void onDrawShadow(Canvas canvas) {
            super.onDrawShadow(canvas);
            // The background is drawn first so the message text lies on top of it.
            sBackground.draw(canvas);
            canvas.drawText(mMessageText, mMessagePoint.x, mMessagePoint.y, sMessagePaint);
        }
    }

    void UpdateListView() {
        // Observers call this; before the first rebuild or while paused it only logs, and onResume
        // rebuilds later.
        if (mListAdapter != null && mResumed) {
            rebuildCursor();
        } else {
            Log.e(TAG, "error, mListAdapter is not initialized!");
        }
    }

    /**
     * Get the task to select after the given task goes away.
     *
     * @param id the id of the task currently in the list
     * @return the id of the task below it, or the one above it if it is the
     *         last item, or -1 if there is no such task
     */
    public long getFirstAvailableTask(long id) {
        // Scans the adapter's row ids: for ids [5, 8, 9], id 8 gives 9 and id 9 gives 8; a
        // single-row list or an id not found gives -1.
        long firstTaskId = -1;
        if (mListAdapter != null && mListAdapter.getCount() != 0) {
            int count = mListAdapter.getCount();
            for (int i = 0; i < count; i++) {
                if (mListAdapter.getId(i) == id) {
                    if (i + 1 < count) {
                        return mListAdapter.getId(i+1);
                    }
                    else if(i>0) {
                        //if the selected task is the last item then, choose the task above
                        return mListAdapter.getId(i-1);
                    }
                }
            }
        }
        return firstTaskId;
    }

    /**
     * No-op Callback: accepts no drags and ignores every event, so the fragment works without a
     * host.
     */
    private static final class EmptyCallback implements Callback {
        public static final Callback INSTANCE = new EmptyCallback();

        public void onViewTaskItem(long uid) {
        }

        public boolean onDragStarted() {
            return false;
        }

        public void onDragEnded() {
        }

        public void onAdvancingOpAccepted(long uid) {
        }
    }

    /**
     * Contract for the host: view a task, allow and end drags, and hear about a task about to be
     * deleted.
     */
    public interface Callback {
        void onViewTaskItem(long uid);

        boolean onDragStarted();

        void onDragEnded();

        void onAdvancingOpAccepted(long uid);
    }

    public void setCallback(Callback callback) {
        // null falls back to the no-op instance, keeping mCallback non-null.
        mCallback = (callback == null) ? EmptyCallback.INSTANCE : callback;
    }

    public void setSelectedTask(final long taskId) {

        Log.d(TAG, "TaskListFragment setSelectedMessage:" + taskId);
        // Always stored; when not resumed the highlight is applied by the next rebuildCursor.
        mTaskId = taskId;

        if (mResumed) {
            highlightSelectedTask();
        }
    }

    // Update the visual selection of a task in the task list
    private void highlightSelectedTask() {

        Log.i(TAG, "highlightSelectedTask:" + mListView.getCount() + ":selected taskid = " + mTaskId);
        if (mListAdapter != null) {
            // Clears any check, then marks and scrolls to the first row whose id matches; -1 or an
            // id not in the list leaves nothing checked.
            mListView.clearChoices();
            for (int i = 0; i < mListView.getCount(); i++) {
                if (mListAdapter.getId(i) == mTaskId) {
                    mListView.setItemChecked(i, true);
                    mListView.smoothScrollToPosition(i);
                    Log.i(TAG, "highlightSelectedTask, scroll to :" + i);
                    break;
                }
            }
        } else {
            Log.e(TAG, "error, mListAdapter is not initialized!");
        }
    }
}
