/*
 * Shows the tags of every account that has a selected folder, along with association and
 * overdue-task data keyed by tag, a "show all" button, and drag-and-drop of tasks onto tags.
 * onActivityCreated builds the tag, association and overdue cursors, hands them to
 * FolderTagListAdapter, and registers four content observers that rebuild the same data when the
 * provider changes. Selections leave through the Callback. mSelectedTagId is applied to the list
 * and button only while mResumed is true. Drag events flow from onDrag through start, location,
 * drop and end handlers, which share the drop-target fields and the measured row height.
 */
package com.motorola.tasks;

import android.accounts.Account;
import android.app.Activity;
import android.app.ListFragment;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MergeCursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.motorola.tasks.provider.Tasks;

public class FolderTagListFragment extends ListFragment implements AdapterView.OnItemClickListener, View.OnDragListener {
    private static final String TAG = "FolderTagListFragment";
    /**
     * Sentinel for mDropTargetAdapterPosition meaning no valid row is hovered; onDrop refuses the
     * drop while it is set.
     */
    private static final int NO_DROP_TARGET = -1;
    /**
     * Height of the band at the top and at the bottom of the list, in the same units as
     * DragEvent.getY(), inside which a drag starts auto-scrolling.
     */
    private static final int SCROLL_ZONE_SIZE = 64;
    /**
     * Multiplier that turns a scroll distance into the smoothScrollBy duration, so 400 px of
     * scrolling takes 1600 ms.
     */
    private static final int SCROLL_SPEED = 4;
    /**
     * Null-object default, so mCallback can be called without a null check before setCallBack is
     * used and after it is passed null.
     */
    private Callback mCallback = EmptyCallback.INSTANCE;
    private FolderTagListAdapter mListAdapter;
    private Activity mActivity;
    private Button mShowAllButton;

    /**
     * ALL_TAG_ID highlights the show-all button, SEARCH_TAG_ID highlights nothing, and any other
     * value checks the list row with that adapter id.
     */
    private long mSelectedTagId = TaskUtility.ALL_TAG_ID;
    private ListView mListView;
    private ContentObserver mTagsObserver = null;
    private ContentObserver mFoldersObserver = null;
    private ContentObserver mAssociationsObserver = null;
    private ContentObserver mOverdueObserver = null;
    private boolean mDragInProgress = false;
    /**
     * Row height measured from the first visible child at drag start and reused for every row; -1
     * means not yet measured, and onDragLocation ignores events until it is positive.
     */
    private int mDragItemHeight = -1;
    /**
     * Adapter position of the hovered row that accepts drops. mDropTargetView keeps the hovered
     * view even when this is reset to NO_DROP_TARGET.
     */
    private int mDropTargetAdapterPosition = NO_DROP_TARGET;
    private FolderTagListItem mDropTargetView;
    /**
     * Static, so it is shared by every instance; each onCreate reloads it from resources.
     */
    private static Drawable sDropActiveDrawable;
    /**
     * True while a smooth scroll started by onDragLocation is running, so that scroll is not
     * restarted on every location event.
     */
    private boolean mTargetScrolling;
    /**
     * Observers and setSelectedTag touch highlight state only while this is true; onResume applies
     * it directly.
     */
    private boolean mResumed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "FolderTagListFragment onCreate");
        super.onCreate(savedInstanceState);
        mActivity = getActivity();

        // Background given to the hovered row when it is a valid drop target.
        sDropActiveDrawable = getResources().getDrawable(R.drawable.list_activated_holo);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "FolderTagListFragment onCreateView");
        View view = inflater.inflate(R.layout.folder_tag_list_fragment, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "FolderTagListFragment onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        // Runs here rather than in onCreate because the list view exists only after onCreateView.
        mListView = getListView();
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setOnDragListener(this);
        // The show-all button is looked up in the activity's layout, not the fragment's own view.
        mShowAllButton = (Button) mActivity.findViewById(R.id.all_tag_button);
        mShowAllButton.setFocusable(true);
        mShowAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the selection and notifies the callback; the highlight is not redrawn in
                // this handler.
                mSelectedTagId = TaskUtility.ALL_TAG_ID;
                mCallback.onTagSelected(mSelectedTagId);
            } });

        // May be null when no folder is selected or no tags exist; the adapter receives it as is.
        Cursor cursor = buildTagCursor();
        mListAdapter = new FolderTagListAdapter(mActivity, cursor);
        Cursor assCursor = buildAssociationsCursor();
        Cursor overdueCursor = buildOverdueCursor();
        // These two cursors are closed right after the update calls, unlike the tag cursor, which
        // the adapter keeps and later swaps through changeCursor.
        mListAdapter.updateAssociations(assCursor);
        mListAdapter.updateOverdue(overdueCursor);

        if (assCursor != null) {
            assCursor.close();
        }

        if (overdueCursor != null) {
            overdueCursor.close();
        }

        setListAdapter(mListAdapter);

        // new Handler() binds to the looper of the creating thread, so onChange runs on that
        // thread. Tag and folder changes both rebuild the whole tag cursor, because the folder
        // "selected" flag decides which accounts' tags appear.
        mTagsObserver = new ContentObserver (new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                Log.d(TAG, "TagObserver get a onchange event!");
                Cursor cursor = buildTagCursor();
                mListAdapter.changeCursor(cursor);
                if (mResumed) {
                    highlightSelectedTag();
                }
            }
        };

        mFoldersObserver = new ContentObserver (new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                Log.d(TAG, "folder table get a onchange event!");
                Cursor cursor = buildTagCursor();
                mListAdapter.changeCursor(cursor);
                if (mResumed) {
                    highlightSelectedTag();
                }
            }
        };
        // Association changes can alter both derived sets, so the association and overdue cursors
        // are both re-queried and closed after use.
        mAssociationsObserver = new ContentObserver (new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                Log.d(TAG, "AssociationsObserver get a onchange event!");
                Cursor assCursor = buildAssociationsCursor();
                mListAdapter.updateAssociations(assCursor);
                if (assCursor != null) {
                    assCursor.close();
                }
                Cursor overdueCursor = buildOverdueCursor();
                mListAdapter.updateOverdue(overdueCursor);
                if (overdueCursor != null) {
                    overdueCursor.close();
                }
            }
        };

        // Task (event) changes can change completion and due dates, so the same two refreshes run,
        // followed by updateAllButton.
        mOverdueObserver = new ContentObserver (new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                Log.d(TAG, "OverdueObserver get a onchange event!");
                Cursor assCursor = buildAssociationsCursor();
                mListAdapter.updateAssociations(assCursor);
                if (assCursor != null) {
                    assCursor.close();
                }
                Cursor overdueCursor = buildOverdueCursor();
                mListAdapter.updateOverdue(overdueCursor);
                if (overdueCursor != null) {
                    overdueCursor.close();
                }

                updateAllButton();
            }
        };

        // Passing true for notifyForDescendants makes changes to single-row URIs under each table
        // fire the observer as well.
        mActivity.getContentResolver().registerContentObserver(Tasks.Tags.CONTENT_URI, true, mTagsObserver);
        mActivity.getContentResolver().registerContentObserver(Tasks.Folders.CONTENT_URI, true, mFoldersObserver);
        mActivity.getContentResolver().registerContentObserver(Tasks.Associations.CONTENT_URI, true, mAssociationsObserver);
        mActivity.getContentResolver().registerContentObserver(Tasks.Events.CONTENT_URI, true, mOverdueObserver);

        // Paired with uninstallFragment in onDestroyView.
        TaskUtility.installFragment(this);

    }

    @Override
    public void onStart() {
        Log.d(TAG, "FolderTagListFragment onStart");
        super.onStart();

    }

    @Override
    public void onResume() {
        Log.d(TAG, "FolderTagListFragment onResume");
        super.onResume();
        mResumed = true;
        // Only associations are re-queried on resume; buildAssociationsCursor reads the
        // show-completed preference on every call. Overdue data is not refreshed here.
        Cursor assCursor = buildAssociationsCursor();
        mListAdapter.updateAssociations(assCursor);
        if (assCursor != null) {
            assCursor.close();
        }

        highlightSelectedTag();

        updateAllButton();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "FolderTagListFragment onPause");
        super.onPause();
        // From here on, observer callbacks change cursors but leave the list checks and button
        // background alone.
        mResumed = false;
    }

    @Override
    public void onStop() {
        Log.d(TAG, "FolderTagListFragment onStop");
        super.onStop();
    }

	@Override
	public void onDestroyView()	{
		TaskUtility.uninstallFragment(this);
		super.onDestroyView();
	} 
    
    @Override
    public void onDestroy() {
        Log.d(TAG, "FolderTagListFragment onDestroy");
        super.onDestroy();
        // Passing null lets the adapter drop the tag cursor it owns before the observers are
        // removed.
        mListAdapter.changeCursor(null);
        mActivity.getContentResolver().unregisterContentObserver(mTagsObserver);
        mActivity.getContentResolver().unregisterContentObserver(mFoldersObserver);
        mActivity.getContentResolver().unregisterContentObserver(mAssociationsObserver);
        mActivity.getContentResolver().unregisterContentObserver(mOverdueObserver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "FolderTagListFragment onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Log.d(TAG, "FolderTagListFragment onListItemClick" + id);
        // The id is the _id of the tag row from the merged tag cursor. mSelectedTagId is not
        // changed here.
        mCallback.onTagSelected(id);
    }

    /**
     * Checks run in order: empty name, whitespace-only name, a name already used in the local
     * account, then insert. Each failing check shows a dialog and returns false. tagName must not
     * be null. For example, "  Work " is trimmed to "Work" and inserted only if no local tag is
     * named "Work".
     */
    private boolean addNewTag(String tagName) {
        boolean tagAdded = false;
        if (tagName.length() == 0) {
            String title = this.getString(R.string.empty_tag_title);
            String message = this.getString(R.string.empty_tag_message);
            TaskUtility.showAlertDialog(mActivity, title, message);
        } else {
            String newTagName = tagName.trim();
            if (newTagName.length() == 0) {
                String title = this.getString(R.string.space_tag_title);
                String message = this.getString(R.string.space_tag_message);
                TaskUtility.showAlertDialog(mActivity, title, message);
            } else {
                Log.d(TAG, "newTag is " + newTagName);
                // -1 means no tag with this name exists in the local account.
                long tagId = TagInformation.getTagIdByTagName(mActivity, TaskUtility.getLocalAccount(), newTagName);
                if (tagId != -1) {
                    String title = this.getString(R.string.duplicate_tag_title);
                    String message = this.getString(R.string.duplicate_tag_message);
                    TaskUtility.showAlertDialog(mActivity, title, message);
                } else {
                    Log.d(TAG, "Inserting the name " + newTagName);
                    ContentValues values = new ContentValues();
                    Account account = TaskUtility.getLocalAccount();
                    values.put("account_name", account.name);
                    values.put("account_type", account.type);
                    values.put("name", newTagName);
                    values.put("is_untagged", Tasks.Tags.VALUE_NOT_UNTAGGED);
                    mActivity.getContentResolver().insert(Tasks.Tags.CONTENT_URI, values);
                    tagAdded = true;
                }
            }
        }
        return tagAdded;
    }

    private void restoreInstanceState(Bundle savedInstanceState) {
      }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position,
            long idDontUseIt) {
    }

    /**
     * Stores the id even while paused, so the next onResume applies it.
     */
    public void setSelectedTag(long tagID) {
        mSelectedTagId = tagID;
        if (mResumed) {
            highlightSelectedTag();
        }
    }

    public void setQueryString(String queryString) {
        Log.d(TAG, "FolderTagList setQueryString " + queryString);
    }

    public interface Callback {
        public void onFolderSelected(long accountId);
        public void onTagSelected(long tagId);
    }

    private static class EmptyCallback implements Callback {
        public static final Callback INSTANCE = new EmptyCallback();
        @Override public void onFolderSelected(long accountId) { }
        @Override public void onTagSelected(long tagId) { }
    }

    public void setCallBack(Callback callback) {
        // Passing null restores the no-op callback rather than storing null.
        mCallback = (callback == null) ? EmptyCallback.INSTANCE : callback;
    }

    private Cursor buildTagCursor() {
        // Selection strings here end with ") GROUP BY (" because the provider is expected to wrap
        // the selection in parentheses. That yields "(selected=1 ) GROUP BY (ACCOUNT_KEY)", one
        // row per distinct type+name account among selected folders, ordered by account_name.
        final String ACCOUNT_WHERE = "account_name=? AND account_type=?";
        final String ACCOUNT_UNIQUE_KEY = "ACCOUNT_KEY";
        final String[] ACCOUNT_PROJECTION = {
            "_id",
            "account_name",
            "account_type",
            "account_type || account_name"
                    + " AS " + ACCOUNT_UNIQUE_KEY
        };
        final String FOLDERS_WHERE = "selected=1";

        Cursor acc_cursor = mActivity.getContentResolver().query(Tasks.Folders.CONTENT_URI,
                ACCOUNT_PROJECTION, FOLDERS_WHERE
                + " ) GROUP BY (" + ACCOUNT_UNIQUE_KEY, null, "account_name");

        MergeCursor cursor = null;
        if (acc_cursor != null && acc_cursor.getCount() > 0) {
            // One tag cursor per account, stored at the index of that account row. Two accounts
            // give a two-element array and a MergeCursor that lists the first account's tags, then
            // the second's.
            Cursor crs[] = new Cursor[acc_cursor.getCount()];
            for (int i = 0; acc_cursor.moveToNext(); i ++) {
                // Columns 1 and 2 are account_name and account_type in ACCOUNT_PROJECTION.
                String[] rvalues = {
                        acc_cursor.getString(1), acc_cursor.getString(2)
                };
                // Within an account, tags are ordered by is_untagged first, then by name.
                crs[i] = mActivity.getContentResolver().query(Tasks.Tags.CONTENT_URI, TaskUtility.TAGS_PROJECTION,
                        ACCOUNT_WHERE, rvalues, "is_untagged, name");
            }
            cursor = new MergeCursor(crs);
        }

        if(acc_cursor != null) {
            acc_cursor.close();
        }

        // Null is returned both when no account has a selected folder and when the merged cursor
        // is empty; the empty cursor is closed first.
        if (cursor == null) {
            Log.e(TAG, "null cursor!");
        } else if (cursor.getCount() == 0) {
            Log.i(TAG, "No Tags");
            cursor.close();
            cursor = null;
        }

        return cursor;
    }

    private Cursor buildAssociationsCursor() {
        String where = null;
        Cursor cursor = null;

        // The preference defaults to true, so completed tasks count unless the user turns them
        // off.
        boolean showCompleted = GeneralPreferences.getSharedPreferences(mActivity).
                getBoolean("preference_show_completed", true);
        Log.d(TAG, "buildAssociationsCursor mIsShowCompleted = " + showCompleted);

        if (!showCompleted) {
            where = "is_completed != 1";
        }

        // " 1) GROUP BY (tag_id" becomes "( 1) GROUP BY (tag_id)", a condition that is always
        // true, so every tagged task is grouped by tag. The filtered branch instead yields
        // "(is_completed != 1 ) GROUP BY (tag_id)".
        if (null == where) {
            cursor = mActivity.getContentResolver().query(Tasks.Events.TAGGED_CONTENT_URI,
                    TaskUtility.ASSOCIATIONS_GROUP_PROJECTION, " 1) GROUP BY (tag_id",
                    null, null);
        } else {
            cursor = mActivity.getContentResolver().query(Tasks.Events.TAGGED_CONTENT_URI,
                    TaskUtility.ASSOCIATIONS_GROUP_PROJECTION, where + " ) GROUP BY (tag_id",
                    null, null);
        }

        // The cursor may be null or empty; the caller closes it in either non-null case.
        if (cursor == null) {
            Log.e(TAG, "null AssociationsCursor!");
        } else {
            if (cursor.getCount() == 0) {
                Log.d(TAG, "No Associations");
            }
            Log.i(TAG, "total Associations number = " + cursor.getCount());
        }

        return cursor;
    }

    private Cursor buildOverdueCursor() {
        Cursor cursor = null;
        // Day number since the epoch after shifting by the provider's offset, using integer
        // division, so any instant within the same shifted day gives the same value.
        long nowday = (System.currentTimeMillis()
                + Tasks.Events.OFFSET_TIME_IN_MILLSECONDS) / 86400000L;
        // A task counts as overdue when it is not completed and its utc_end, shifted and divided
        // the same way, falls on an earlier day. With no offset, now at 1.5 days gives day 1; an
        // end at 0.9 days gives day 0 and is overdue, while an end at 1.2 days gives day 1 and is
        // not.
        String where = "is_completed = 0 and (utc_end+"
                + Tasks.Events.OFFSET_TIME_IN_MILLSECONDS + ")/86400000 < "
                + nowday;

        // Same parenthesis-closing GROUP BY form as buildAssociationsCursor, giving overdue rows
        // grouped by tag.
        cursor = mActivity.getContentResolver().query(Tasks.Events.TAGGED_CONTENT_URI,
                TaskUtility.ASSOCIATIONS_OVERDUE_PROJECTION, where + " ) GROUP BY (tag_id", null, null);

        if (cursor == null) {
            Log.e(TAG, "null AssociationsCursor!");
        } else {
            if (cursor.getCount() == 0) {
                Log.d(TAG, "No Associations");
            }
            Log.i(TAG, "total Associations number = " + cursor.getCount());
        }

        return cursor;
    }

    private void updateAllButton(){
    }

    void clearListCheck() {
        // clearChoices resets the checked state, and each position is then also unchecked
        // explicitly.
        mListView.clearChoices();
        for (int i = 0; i < mListView.getCount(); i++) {
            mListView.setItemChecked(i, false);
        }
    }

    private Drawable mButtonDrawable = null;
    private Drawable mTextViewDrawable = null;

    private void highlightSelectedTag() {
        Log.i(TAG, "highlightSelectedTag");
        // The button's original background is captured on the first call, before any color is
        // applied, so later calls can restore it.
        if (mButtonDrawable == null) {
            mButtonDrawable = mShowAllButton.getBackground();
        }
        if (mSelectedTagId == TaskUtility.ALL_TAG_ID) {
            Log.i(TAG, "highlightSelectedTag, all buttonselected");
            // The show-all button is shown pressed and no list row stays checked.
            mShowAllButton.setBackgroundColor(getResources().getColor(R.color.foldertag_button_pressed_bg_color));
            clearListCheck();
        } else if (mSelectedTagId == TaskUtility.SEARCH_TAG_ID) {
            mShowAllButton.setBackgroundDrawable(mButtonDrawable);
            clearListCheck();
        } else {
            if (mButtonDrawable != null) {
                mShowAllButton.setBackgroundDrawable(mButtonDrawable);
            }
            // Compares each adapter position's id with the selected tag. In single-choice mode,
            // checking one row unchecks the others.
            for (int i = 0; i < mListView.getCount(); i++) {
                if (mListAdapter.getId(i) == mSelectedTagId) {
                    mListView.setItemChecked(i, true);
                }
            }
        }
    }

    @Override
    public boolean onDrag(View view, DragEvent event) {
        boolean consumedEvent = false;

        // Only DRAG_STARTED and DROP can return true. Returning false from DRAG_STARTED means the
        // list gets no further events for that drag.
        switch (event.getAction()) {
           case DragEvent.ACTION_DRAG_STARTED:
               Log.d(TAG, "onDrag:ACTION_DRAG_STARTED");
               consumedEvent = onDragStarted(event);
               break;
           case DragEvent.ACTION_DRAG_ENTERED:
               Log.d(TAG, "onDrag:ACTION_DRAG_ENTERED");
               break;
           case DragEvent.ACTION_DRAG_LOCATION:
               Log.d(TAG, "onDrag:ACTION_DRAG_LOCATION");
               onDragLocation(event);
               break;
           case DragEvent.ACTION_DRAG_EXITED:
               Log.d(TAG, "onDrag:ACTION_DRAG_EXITED");
               onDragExited();
               break;
           case DragEvent.ACTION_DROP:
               Log.d(TAG, "onDrag:ACTION_DROP");
               consumedEvent = onDrop(event);
               break;
           case DragEvent.ACTION_DRAG_ENDED:
               Log.d(TAG, "onDrag:ACTION_DRAG_ENDED");
               onDragEnded();
               break;
           default:
               break;
        }
        return consumedEvent;
    }

    private boolean onDragStarted(DragEvent event) {
        boolean consumedEvent = true;

        // A list holding a single row declines the drag, so no location or drop events follow for
        // it.
        if (mListAdapter.getCount() == 1) {
            return false;
        }

        mDragInProgress = true;
        updateChildViews();

        return consumedEvent;
    }

    private void updateChildViews() {
        Log.d(TAG, "onDrag:updateChildViews");
        int childCount = mListView.getChildCount();
        // Measured once per fragment and used for every row, so row height is assumed to be
        // uniform.
        if (childCount > 0 && mDragItemHeight < 0) {
            mDragItemHeight = mListView.getChildAt(0).getHeight();
        }

        for (int i = 0; i < childCount; i++) {
            // Every visible child must be a FolderTagListItem, because of this cast.
            FolderTagListItem listItem = (FolderTagListItem) mListView.getChildAt(i);
            listItem.setDropTargetBackground(mDragInProgress);
        }
    }

    private void onDragEnded() {
        if (mDragInProgress) {
            mDragInProgress = false;
            // Rebinding the rows before updateChildViews clears any hover background left on a
            // row.
            mListAdapter.notifyDataSetChanged();
            updateChildViews();
        }
    }

    private void onDragExited() {
        if (mDropTargetAdapterPosition != NO_DROP_TARGET) {
            // mDragInProgress is still true here, so the row goes back to the general drop-target
            // look. mDropTargetView itself is kept.
            mDropTargetView.setDropTargetBackground(mDragInProgress);
            mDropTargetAdapterPosition = NO_DROP_TARGET;
        }
    }

    private boolean onDrop(DragEvent event) {
        boolean consumedEvent;
        // A drop counts only over a row that onDragLocation marked as a valid target.
        if (mDropTargetAdapterPosition == NO_DROP_TARGET) {
            return false;
        }

        ClipData clipData = event.getClipData();
        Log.d(TAG, "Received a drop of one task.");
        // Only the first clip item is read; one drag carries one task.
        ClipData.Item item = clipData.getItemAt(0);
        if (item == null) {
            Log.e(TAG, "Error,clip data is null.");
            consumedEvent = false;
        } else {
            Uri uri = item.getUri();
            // The task id is the second path segment, so a URI whose path is /x/42 gives 42.
            long taskid = Long.parseLong(uri.getPathSegments().get(1));
            Log.d(TAG, "uri = " + uri + "  taskid = " + taskid);
            TagInformation info = mDropTargetView.getTagInformation();
            long tagid = info.getId();
            // Dropping a task on another account's tag is refused and reported as not consumed.
            consumedEvent = isTaskTagTheSameAccount(taskid, tagid);
            if (!consumedEvent) {
                Log.d(TAG, "not the same account");
                return consumedEvent;
            }
            // check if the association has existed
            String where = "event_id = " + taskid + " and tag_id = " + tagid;
            final String[] VERIFY_PROJECTION = new String[] {"_id"};

            Cursor acCursor = mActivity.getContentResolver().query(Tasks.Associations.CONTENT_URI,
                            VERIFY_PROJECTION,
                            where,
                            null,
                            null);
            if (acCursor != null) {
                // Exactly one existing row means the task already has this tag; the drop is
                // refused with no changes.
                if (acCursor.getCount() == 1) {
                    Log.d(TAG, "event already tagged");
                    acCursor.close();
                    return false;
                } else {
                    acCursor.close();
                }
            }

            where = "event_id = " + taskid + " and tag_id = " + getUntaggedIdByEventUri(uri);
            mActivity.getContentResolver().delete(Tasks.Associations.CONTENT_URI, where, null);

            ContentValues cv = new ContentValues();
            cv.put("event_id", taskid);
            cv.put("tag_id", tagid);
            mActivity.getContentResolver().insert(Tasks.Associations.CONTENT_URI, cv);
        }
        return consumedEvent;
    }
    /**
     * Looks up the task's account from its row, then that account's untagged tag id.
     */
    private int getUntaggedIdByEventUri(Uri eventUri) {
        Account account = getTargetTaskAccount(eventUri);
        return (account != null) ? TagInformation.getUntaggedIdByAccount(mActivity, account) : TaskUtility.INVALID_TAG_ID;
    }

    /**
     * Reads account_name and account_type from the event row; returns null when the query fails or
     * returns no row.
     */
    private Account getTargetTaskAccount(final Uri eventUri) {
        Cursor cursor = mActivity.getContentResolver().query(eventUri,
                new String[]{"account_name", "account_type"}, null, null, null);
        Account account = null;

        if (cursor != null && cursor.moveToFirst()) {
            String accountName = cursor.getString(0);
            String accountType = cursor.getString(1);
            account = new Account(accountName, accountType);
        }

        if (cursor != null) {
            cursor.close();
        }

        return account;
    }

    /**
     * Compares account names only, not types. If both lookups fail, both values are null and
     * TextUtils.equals treats them as the same account.
     */
    private boolean isTaskTagTheSameAccount(long taskId, long tagId) {
        Uri tagUri = ContentUris.withAppendedId(Tasks.Tags.CONTENT_URI,  tagId);
        Uri taskUri = ContentUris.withAppendedId(Tasks.Events.CONTENT_URI, taskId);

        String accountOfTask = null;
        String accountOfTag = null;

        Cursor cursor1 = mActivity.getContentResolver().query(taskUri,
                new String[]{"account_name"}, null, null, null);
        if (cursor1 != null && cursor1.moveToFirst()) {
            accountOfTask = cursor1.getString(0);
        }

        if (cursor1 != null) {
            cursor1.close();
        }

        Cursor cursor2 = mActivity.getContentResolver().query(tagUri,
                new String[]{"account_name"}, null, null, null);
        if (cursor2 != null && cursor2.moveToFirst()) {
            accountOfTag = cursor2.getString(0);
        }

        if (cursor2 != null) {
            cursor2.close();
        }
        return TextUtils.equals(accountOfTag, accountOfTask);
    }

    private void onDragLocation(DragEvent event) {
        int adapterPosition = NO_DROP_TARGET;

        // Location events are ignored until updateChildViews has measured a row height.
        if (mDragItemHeight > 0) {
            int touchY = (int) event.getY();

            // Compute the position relative to the top of the first visible child.
            int firstChildTop = 0;
            if (mListView.getCount() > 0) {
                firstChildTop = mListView.getChildAt(0).getTop();
            }

            // Row index among the visible children. With touchY 130, first child top -20 and
            // height 50, (130+20)/50 gives 3; with first visible position 10, the adapter position
            // is 13.
            int screenPosition = (touchY - firstChildTop) / mDragItemHeight;
            int firstVisiblePosition = mListView.getFirstVisiblePosition();
            adapterPosition = screenPosition + firstVisiblePosition;
            if (adapterPosition != mDropTargetAdapterPosition) {
                Log.d(TAG, "========== DROP TARGET " + mDropTargetAdapterPosition +
                        " -> " + adapterPosition);

                // We are already hovering another view.  Switch the background
                // color.
                if (mDropTargetAdapterPosition != NO_DROP_TARGET) {
                    // The row being left goes back to the general drop-target background.
                    mDropTargetView.setDropTargetBackground(true);
                }

                // Now, select the current item.
                FolderTagListItem dropTarget =
                        (FolderTagListItem) mListView.getChildAt(screenPosition);
                // getChildAt returns null when the touch is below the last visible row, which is
                // treated like leaving the list.
                if (dropTarget == null) {
                    Log.d(TAG, "========== WTF??? DRAG EXITED");
                    onDragExited();
                    return;
                }

                // Rows that refuse drops still become mDropTargetView, but with NO_DROP_TARGET, so
                // onDrop rejects them.
                if (dropTarget.isDropTarget()) {
                    dropTarget.setBackgroundDrawable(sDropActiveDrawable);
                } else {
                    adapterPosition = NO_DROP_TARGET;

                    // Make sure the new view toggles.
                    dropTarget.setDropTargetBackground(true);
                }

                // Set drop target.
                mDropTargetAdapterPosition = adapterPosition;
                mDropTargetView = dropTarget;
            }

            // Scroll if the touch point is within a scroll zone at the top or bottom.
            int topBoundary = SCROLL_ZONE_SIZE;
            int bottomBoundary = mListView.getHeight() - SCROLL_ZONE_SIZE;
            // With a list height of 600, touches below 536 scroll down and touches above 64 scroll
            // up.
            boolean shouldScrollDown = touchY - bottomBoundary > 0;
            boolean shouldScrollUp = topBoundary > touchY;

            // If the list is not moving yet, start scrolling.
            if (!mTargetScrolling && shouldScrollDown) {
                // Scrolls far enough to pass every row below the hovered one. With 20 rows,
                // position 13 and height 50, that is (7+1)*50 = 400 px over 1600 ms.
                int numItemsToScroll = mListView.getCount() - adapterPosition;
                int distanceToScroll = (numItemsToScroll + 1) * mDragItemHeight;
                mListView.smoothScrollBy(distanceToScroll, distanceToScroll * SCROLL_SPEED);
                Log.d(TAG, "========== START TARGET SCROLLING DOWN");
                mTargetScrolling = true;
            } else if (!mTargetScrolling && shouldScrollUp) {
                // Scrolls back past every row above the visible area plus one, so the list can
                // reach its top.
                int distanceToScroll = (firstVisiblePosition + 1) * mDragItemHeight;
                mListView.smoothScrollBy(-distanceToScroll, distanceToScroll * SCROLL_SPEED);
                Log.d(TAG, "========== START TARGET SCROLLING UP");
                mTargetScrolling = true;
            } else if (shouldScrollUp || shouldScrollDown) {
                // Keep scrolling, rate has been set.
            } else {
                // Leaving both zones ends any scroll that is running.
                stopScrolling();
            }
        }
    }

    /**
     * Stops any list scrolling.
     */
    private void stopScrolling() {
        // A zero-distance smooth scroll replaces the one in progress, which halts the list where
        // it is.
        if (mTargetScrolling) {
            mTargetScrolling = false;
            Log.d(TAG, "========== STOP TARGET SCROLLING");
            mListView.smoothScrollBy(0, 0);
        }
    }
}
