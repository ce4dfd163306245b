/*
 * Shows one task in read-only form and writes the user's quick changes back to the task provider.
 * The task's content URI is queried with a fixed projection, and initFromEventCursor fills every
 * view from the single row. Loading happens only while the fragment is resumed: onResume reloads
 * and registers a ContentObserver, and onPause clears the resumed flag and unregisters it, so
 * provider changes redraw the screen only while it is visible. The completed and starred
 * checkboxes, the tag picker and the options menu update or delete the row through the content
 * resolver. The host hears about opened or vanishing tasks through the Callback.
 */
package com.motorola.tasks;

import android.accounts.Account;
import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.Time;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.tasks.provider.Tasks;
import com.motorola.tasks.rrule.TaskRecurrence;

import java.io.File;
import java.util.ArrayList;

public class TaskDetailFragment extends Fragment
        implements AdapterView.OnItemClickListener, DeleteTaskHelper.OnDeleteListener {
    private static final String TAG = "TaskDetailFragment";

    private static final String ARG_TASK_ID = "taskId";

    protected static final String BUNDLE_KEY_DELETE_DIALOG_VISIBLE
            = "key_delete_dialog_visible";

    protected static final String BUNDLE_KEY_DELETE_OPTION_INDEX
            = "key_event_option_index";

    /**
     * Column order must match the EVENT_*_INDEX constants below, because initFromEventCursor reads
     * columns by position; inserting or reordering a name here shifts every later read.
     */
    private static final String[] EVENT_PROJECTION = new String[] {
            "_id",                   // 0
            "folder_id",             // 1
            "account_name",          // 2
            "account_type",          // 3
            "title",                 // 4
            "description",           // 5
            "starred",               // 6
            "utc_start",             // 7
            "utc_end",               // 8
            "priority",              // 9
            "is_completed",          // 10
            "percentage_complete",   // 11
            "reminder_status",       // 12
            "reminder_time",         // 13
            "uid",                   // 14
            "taskify_uri",           // 15
            "displayName",           // 16
            "color",                 // 17
            "rrule",                 // 18
            "rstart",                // 19  Used in recurrence rule
            "regenerate",            // 20  Used in recurrence rule
            "deadoccur",             // 21  Used in recurrence rule
            "sync_type"              // 22
    };

    /**
     * Built from mTaskId in openTask and set to null when no task is open; UpdateDetailView, the
     * observer registration and the star and completion writes all target this URI.
     */
    private Uri mUri = null;

    /**
     * -1 means no task is open; onResume, updateActionBar and openTask all branch on this value.
     */
    private long mTaskId = -1;

    private ContentObserver mDetailObserver = null;

    /**
     * True between onResume and onPause; the observer, openTask and onActivityResult touch the
     * views only while it is set.
     */
    private boolean mResumed = false;

    /**
     * Replaced on each UpdateDetailView and closed in onDestroy; the completed and tag click
     * listeners also pass it to TaskUtility.isExchangeRegenerateTask, so it reflects the last
     * loaded row.
     */
    private Cursor mEventCursor = null;

    /**
     * Parallel to mReminderLabels: the label at index i belongs to the minute value at index i, so
     * both resource arrays must have the same length and order.
     */
    private int mReminderValues[];

    private String mReminderLabels[];

    /**
     * Captured in onCreate; every view lookup and content resolver call in this class goes through
     * it.
     */
    private Activity mActivity = null;

    /**
     * Each index below is the position of its column in EVENT_PROJECTION.
     */
    private final int EVENT_ID_INDEX = 0;

    private final int EVENT_FOLDER_ID_INDEX = 1;

    private final int EVENT_ACCOUNT_NAME_INDEX = 2;

    private final int EVENT_ACCOUNT_TYPE_INDEX = 3;

    private final int EVENT_TITLE_INDEX = 4;

    private final int EVENT_DESCRIPTION_INDEX = 5;

    private final int EVENT_STARRED_INDEX = 6;

    private final int EVENT_DTSTART_INDEX = 7;

    private final int EVENT_DTEND_INDEX = 8;

    private final int EVENT_PRIORITY_INDEX = 9;

    private final int EVENT_IS_COMPLETED_INDEX = 10;

    private final int EVENT_PER_COMPLETE_INDEX = 11;

    private final int EVENT_REMINDER_STATUS_INDEX = 12;

    private final int EVENT_REMINDER_TIME_INDEX = 13;

    private final int EVENT_UID_INDEX = 14;

    private final int EVENT_TASKIFY_URI_INDEX = 15;

    private final int EVENT_DISPLAY_NAME_INDEX = 16;

    private final int EVENT_COLOR_INDEX = 17;

    private final int EVENT_RRULE_INDEX = 18;

    private final int EVENT_RSTART_INDEX = 19;

    private final int EVENT_REGENERATE_INDEX = 20;

    private final int EVENT_DEADOCCUR_INDEX = 21;

    private View mTitleContainer = null;

    private TextView mTitleView = null;

    private ImageView mPriorityImage = null;

    private CheckBox mCompletedCheckBox = null;

    private CheckBox mStarredCheckBox = null;

    private TextView mDescription = null;

    private TextView mTimeView = null;

    private LinearLayout mTimeContainer = null;

    private RelativeLayout mOverdueContainer = null;

    private LinearLayout mReminderContainer = null;

    private TextView mRemiderValue = null;

    private TextView mTagNames = null;

    private ImageView mTagButton = null;

    private RelativeLayout mTagContainer = null;

    private Button mSaveButton = null;

    private Button mCancelButton = null;

    private View mRepeatContainer = null;

    private TextView mRepeat = null;

    /**
     * Refreshed from the row on every load; TaskifyViewClickListener reads it at click time, so a
     * click always uses the last loaded value.
     */
    private String taskifyUrl = null;

    /**
     * Rebuilt from the row's account name and type on each load and handed to the tag picker.
     */
    private Account mAccount;

    private final int MENU_VIEW_TASKS = 0;

    private final int MENU_DELETE_TASK = 1;

    private final String INTENT_KEY_FROM_OTHER_APP = "key_view_from_other_app";

    private final String INTENT_KEY_EXTRA_TAGS = "key_extra_tags_string_array";

    /**
     * Cached from the last load so that unchecking "completed" can redraw the priority icon
     * without re-reading the cursor.
     */
    private int mPriority = 0;

    /**
     * Cached result of isOverdue for the due time, reused when the completed checkbox is cleared.
     */
    private boolean mIsOverdue = false;

    /**
     * Replaced by a fresh query on each load, and cleared and refilled in place when the tag
     * picker returns.
     */
    private ArrayList<TagInformation> mTagInfo = new ArrayList<TagInformation>();

    /**
     * Stays null until onCreateOptionsMenu runs; updateActionBar only logs while it is null.
     */
    private Menu mMenu = null;

    private MenuItem mEditMenu = null;

    private MenuItem mDeleteMenu = null;

    /**
     * Assigned only here and in setCallback, which maps null to the no-op instance, so calls on it
     * need no null check.
     */
    private Callback mCallback = EmptyCallback.INSTANCE;

    /**
     * The three mutually exclusive containers for a linked item; showing, hiding and wiring
     * listeners all loop over this array.
     */
    private int[] TASKIFY_VIEW_IDS = new int[] {
            R.id.general_view_link, R.id.call_sms_container, R.id.note_taking_container
    };

    /**
     * Dispatches on the clicked view's id, and one listener class serves the link view, the call
     * container and its SMS button.
     */
    private class TaskifyViewClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // With no stored URL the click only shows a toast and launches nothing.
            if (taskifyUrl == null) {
                Log.d(TAG, "the taskifyurl is empty");
                Toast.makeText(mActivity, "email url is empty", Toast.LENGTH_LONG).show();
            } else {
                int viewId = v.getId();
                if (viewId == R.id.general_view_link) {
                    // Email links open only when external storage reports MEDIA_MOUNTED; in any
                    // other storage state the click does nothing.
                    if (TaskUtility.getTaskifyType(taskifyUrl) == TaskUtility.EMAIL_TYPE) {
                        String state = Environment.getExternalStorageState();
                        if (state.equals(Environment.MEDIA_MOUNTED)) {
                            Uri uri = Uri.parse(taskifyUrl);
                            // getMimeType returns an empty string when the extension is unknown,
                            // and that case falls back to message/rfc822.
                            String mimeType = getMimeType(taskifyUrl);

                            if (TextUtils.isEmpty(mimeType)) {
                                mimeType = "message/rfc822";
                            }
                            Intent launchIntent = new Intent(Intent.ACTION_VIEW, uri);
                            // setDataAndType is needed because setting the type separately would
                            // clear the data URI passed to the constructor.
                            launchIntent.setDataAndType(uri, mimeType);
                            try {
                                startActivity(launchIntent);
                            } catch (ActivityNotFoundException e) {
                                Log.e(TAG, "Email not exists.");
                            }
                        }
                    } else {
                        // Every other link type is opened as a plain VIEW of the stored URI; a
                        // missing handler is logged, not shown to the user.
                        Uri uri = Uri.parse(taskifyUrl);
                        Intent launchIntent = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            startActivity(launchIntent);
                        } catch (ActivityNotFoundException e) {
                            Log.e(TAG, "app not exists.");
                        }
                    }
                } else if (viewId == R.id.call_sms_container) {
                    // Tapping the call container itself starts ACTION_CALL on the stored URI.
                    Uri telUri = Uri.parse(taskifyUrl);
                    startActivity(new Intent(Intent.ACTION_CALL, telUri));
                } else if (viewId == R.id.sent_sms) {
                    // The SMS button sits inside the call container; the number taken from the
                    // stored URI is prefixed with "smsto:", so a number 5551234 gives
                    // smsto:5551234.
                    String telNum = TaskUtility.getTelNumberFromUri(taskifyUrl);
                    Uri uri = Uri.parse("smsto:" + telNum);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Implemented by the hosting screen, which uses it to follow which task is shown and to react
     * before a task disappears.
     */
    public interface Callback {
        /**
         * @param taskId
         * Called when a task has opened.
         */
        void onOpenTask(long taskId);

        /**
         * @param taskId
         * Called at the beginning of an deletion / modification process,
         * before the task has gone.
         */
        void onBeforeTaskGone(long taskId);
    }

    /**
     * Shared no-op instance used whenever no host callback is set.
     */
    private static final class EmptyCallback implements Callback {
        public static final Callback INSTANCE = new EmptyCallback();
        @Override
        public void onOpenTask(long taskId) {
        }
        @Override
        public void onBeforeTaskGone(long taskId) {
        }
    }

    /**
     * The id travels in the arguments bundle, so it survives re-creation; onActivityCreated reads
     * it back and calls openTask.
     */
    static TaskDetailFragment newInstance(long taskId) {
        TaskDetailFragment t = new TaskDetailFragment();
        Bundle b = new Bundle();
        b.putLong(ARG_TASK_ID, taskId);
        t.setArguments(b);
        return t;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "TaskDetailFragment onCreate");
        super.onCreate(savedInstanceState);
        mActivity = getActivity();

        setHasOptionsMenu(true);
        // The Handler is created on the thread running onCreate, so change notifications arrive on
        // that thread; they trigger a reload only while resumed, because paused views are
        // refreshed in onResume anyway.
        mDetailObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                Log.d(TAG, "DetailObserver get a onchange event!");
                if (mResumed) {
                    UpdateDetailView();
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.d(TAG, "TaskDetailFragment onCreateView");
        return inflater.inflate(R.layout.task_detail_fragment, container, false);
    }

    /**
     * Views are looked up through the activity, so the inflated layout must already be attached.
     * At this point mResumed is still false, so openTask only records the id and URI, and the
     * first actual load happens in onResume.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "TaskDetailFragment onActivityCreated");
        super.onActivityCreated(savedInstanceState);

        Resources res = mActivity.getResources();
        // Both arrays feed getReminderLabel, which pairs them by index.
        mReminderValues = res.getIntArray(R.array.reminder_minutes_values);
        mReminderLabels = res.getStringArray(R.array.reminder_minutes_labels);

        setTaskifyViewListener();
        mTitleContainer = mActivity.findViewById(R.id.title_container);
        mTitleView = (TextView) mActivity.findViewById(R.id.title);
        mPriorityImage = (ImageView) mActivity.findViewById(R.id.priority_image);
        mCompletedCheckBox = (CheckBox) mActivity.findViewById(R.id.completed);
        mCompletedCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isChecked = mCompletedCheckBox.isChecked();
                Log.d(TAG, "complete:" + isChecked + "overdue:" + mIsOverdue);
                boolean isShow = TaskUtility.getShowWarningDialog(mActivity,
                        TaskUtility.REGENERATE_COMPLETE);
                // For a regenerating Exchange task with the warning enabled, the check is reverted
                // at once and the dialog decides; on Continue the task is completed through
                // saveCompletedInfoAndExit.
                if (isChecked && isShow && TaskUtility.isExchangeRegenerateTask(mEventCursor)) {
                    mCompletedCheckBox.setChecked(false);
                    showWarningDialog(TaskUtility.REGENERATE_COMPLETE);
                } else if (isChecked) {
                    // Completing notifies the host before writing, since a completed task may
                    // leave the list the host shows.
                    saveCompletedInfoAndExit(mTaskId);
                } else {
                    // Unchecking redraws locally from the cached overdue and priority values;
                    // percentage 0 hides the percent text, matching the VALUE_PERCENTAGE_START
                    // written next.
                    setTitleStyle(false, mIsOverdue);
                    setOverDueFlag(false, mIsOverdue);
                    setPriorityPercentage(mPriority, 0);
                    saveCompletedInfo((int) mTaskId, false);
                }
            }
        });
        mStarredCheckBox = (CheckBox) mActivity.findViewById(R.id.starred_checkbox);
        mStarredCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes the checkbox's new state straight to the row; the observer then reloads
                // the view.
                saveStarInfo();
            }
        });
        mRepeatContainer = mActivity.findViewById(R.id.repeat_container);
        mRepeat = (TextView) mActivity.findViewById(R.id.repeat);
        mDescription = (TextView) mActivity.findViewById(R.id.description);
        mTimeView = (TextView) mActivity.findViewById(R.id.start_end_time);
        mTimeContainer = (LinearLayout) mActivity.findViewById(R.id.time_container);
        mOverdueContainer = (RelativeLayout) mActivity.findViewById(R.id.overdue_container);
        mReminderContainer = (LinearLayout) mActivity.findViewById(R.id.reminder_container);
        mRemiderValue = (TextView) mActivity.findViewById(R.id.reminder_value);

        mTagNames = (TextView) mActivity.findViewById(R.id.tag_names);
        mTagButton = (ImageView) mActivity.findViewById(R.id.tag_button);
        mTagContainer = (RelativeLayout) mActivity.findViewById(R.id.tag_container);
        mTagContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                boolean isShow = TaskUtility.getShowWarningDialog(mActivity,
                        TaskUtility.REGENERATE_EDIT);
                boolean isRegenerate = TaskUtility.isExchangeRegenerateTask(mEventCursor);
                // Same warning gate as completion: a regenerating Exchange task with the warning
                // enabled must pass the dialog before the picker opens.
                if (isShow && isRegenerate) {
                    showWarningDialog(TaskUtility.REGENERATE_EDIT);
                } else {
                    startTagSelectionActivity();
                }
            }
        });

        Bundle args = getArguments();
        if (args != null) {
            mTaskId = args.getLong(ARG_TASK_ID);
            openTask(mTaskId);
        }

        // Paired with TaskUtility.uninstallFragment in onDestroyView.
        TaskUtility.installFragment(this);
    }

    /**
     * Calls the host first, then saves, so the host is told before the row changes state.
     */
    private void saveCompletedInfoAndExit(long id) {
        if (mCallback != null) {
            mCallback.onBeforeTaskGone(id);
        }
        saveCompletedInfo(id, true);
    }

    /**
     * Completion is delegated to TaskUtility.setTaskCompleted; un-completion resets the status and
     * percentage and clears completed_date in one update. The values object is used only in that
     * second branch.
     */
    private void saveCompletedInfo(long id, boolean completed) {
        ContentValues values = new ContentValues();
        Uri uri = ContentUris.withAppendedId(Tasks.Events.CONTENT_URI, id);
        if (completed) {
            TaskUtility.setTaskCompleted(mActivity, (int) id);
        } else {
            values.put("is_completed", Tasks.Events.VALUE_NOT_COMPLETED);
            values.put("percentage_complete", Tasks.Events.VALUE_PERCENTAGE_START);
            values.putNull("completed_date");
            mActivity.getContentResolver().update(uri, values, null, null);
        }
    }

    private void startTagSelectionActivity() {
        Intent intent = new Intent();
        intent.setClassName(mActivity, TagSelectionActivity.class.getName());
        intent.putExtra(TagSelectionActivity.EXTRA_ACCOUNT, mAccount);
        intent.putExtra(TagSelectionActivity.EXTRA_SELECTED_TAGS_ARRAY, mTagInfo);
        // Request code 0; onActivityResult does not check the code and treats any OK result with
        // data as a tag list.
        startActivityForResult(intent, 0);
    }

    /**
     * Copies the picked tags into the existing list, refreshes the label only while resumed, then
     * persists the tags for the task. The event id comes from the second path segment of mUri, so
     * a path of the form /x/42 gives 42.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            ArrayList<TagInformation> selectedTag =
                    data.getParcelableArrayListExtra(TagSelectionActivity.EXTRA_SELECTED_TAGS_ARRAY);
            mTagInfo.clear();
            for (int i = 0; i < selectedTag.size(); i++) {
                mTagInfo.add(selectedTag.get(i));
                Log.d(TAG, selectedTag.get(i).getName());
            }
            if (mResumed) {
                setTagInfo(mTagInfo);
            }
            int eventid = Integer.parseInt(mUri.getPathSegments().get(1));
            if (mTagInfo != null) {
                TagInformation.saveTagInfomation(mActivity, eventid, mTagInfo);
            }
        }
    }

    /**
     * @param type 1 to warn before completing the task, 0 to warn before editing tags
     */
    private void showWarningDialog(int type) {
        // Builds a RegenerateWarningDialog whose Continue runs the action that was held back
        // (completing, or opening the tag picker). Cancel does nothing, so the completed checkbox
        // stays unchecked. Any other type shows no dialog.
        if (type == TaskUtility.REGENERATE_COMPLETE) {
            RegenerateWarningDialog.CallBack complete = new RegenerateWarningDialog.CallBack() {
                @Override
                public void onContinue() {
                    saveCompletedInfoAndExit((int) mTaskId);
                }

                @Override
                public void onCancel() {
                }

            };
            RegenerateWarningDialog complete_dialog = new RegenerateWarningDialog(
                    mActivity, TaskUtility.REGENERATE_COMPLETE, complete);
            complete_dialog.show();
        } else if (type == TaskUtility.REGENERATE_EDIT) {
            RegenerateWarningDialog.CallBack edit = new RegenerateWarningDialog.CallBack() {
                @Override
                public void onContinue() {
                    startTagSelectionActivity();
                }

                @Override
                public void onCancel() {
                }

            };
            RegenerateWarningDialog edit_dialog = new RegenerateWarningDialog(
                    mActivity, TaskUtility.REGENERATE_EDIT, edit);
            edit_dialog.show();
        }
    }

    @Override
    public void onStart() {
        Log.d(TAG, "TaskDetailFragment onStart");
        super.onStart();
    }

    /**
     * Reloads and starts observing only when a task is open; the true argument also delivers
     * changes to URIs below mUri.
     */
    @Override
    public void onResume() {
        Log.d(TAG, "TaskDetailFragment onResume");
        super.onResume();
        mResumed = true;
        if (mTaskId != -1) {
            UpdateDetailView();
            mActivity.getContentResolver().registerContentObserver(mUri,
                    true, mDetailObserver);
        }
    }

    @Override
    public void onPause() {
        Log.d(TAG, "TaskDetailFragment onPause");
        // The flag is cleared before unregistering, so a notification still in flight will not
        // reload paused views.
        mResumed = false;
        mActivity.getContentResolver().unregisterContentObserver(mDetailObserver);
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.d(TAG, "TaskDetailFragment onStop");
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Undoes the TaskUtility.installFragment call made in onActivityCreated.
        TaskUtility.uninstallFragment(this);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "TaskDetailFragment onDestroy");
        super.onDestroy();
        // Closes the last cursor from UpdateDetailView; earlier ones are closed each time a new
        // load replaces them.
        if (mEventCursor != null) {
            mEventCursor.close();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "TaskDetailFragment onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long idDontUseIt) {
        Log.d(TAG, "TaskDetailFragment onItemClick");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d(TAG, "onCreateOptionsMenu");
        inflater.inflate(R.menu.task_detail_option, menu);
        // Kept so updateActionBar can toggle items later, for example from openTask.
        mMenu = menu;
    }

    /**
     * Edit and delete are visible only when a task is open; it runs from onPrepareOptionsMenu and
     * after every openTask.
     */
    private void updateActionBar() {
        Log.d(TAG, "updateActionBar");
        if (mMenu == null) {
            Log.d(TAG, "mMenu is null");
        } else {
            MenuItem editMenu = mMenu.findItem(R.id.edit_task);
            MenuItem deleteMenu = mMenu.findItem(R.id.delete_task);
            if (mTaskId != -1) {
                editMenu.setVisible(true);
                deleteMenu.setVisible(true);
            } else {
                editMenu.setVisible(false);
                deleteMenu.setVisible(false);
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        updateActionBar();
    }

    /**
     * Edit starts EditEvent on the task's URI, and delete opens the confirmation dialog.
     * task_settings is consumed with no action, and other ids go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.edit_task:
                Intent intent = new Intent();
                intent.setClass(mActivity, EditEvent.class);
                // Rebuilt from mTaskId the same way openTask builds mUri.
                Uri uri = Tasks.Events.CONTENT_URI.buildUpon()
                        .appendEncodedPath(mTaskId + "").build();
                intent.setData(uri);
                mActivity.startActivity(intent);
                break;
            case R.id.delete_task:
                uri = Tasks.Events.CONTENT_URI.buildUpon()
                        .appendEncodedPath(mTaskId + "").build();
                // This fragment is passed as the helper's DeleteTaskHelper.OnDeleteListener, which
                // is how doBeforeDelete below is reached.
                DeleteTaskHelper helper = DeleteTaskHelper.newInstance(this, uri, -1);
                helper.show(getFragmentManager(), "DeleteDialog");
                break;
            case R.id.task_settings:
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void doAfterDelete(long id) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void doBeforeDelete(long id) {
        // Lets the host move away from the task before its row is removed.
        mCallback.onBeforeTaskGone(id);
    }

    /**
     * Deletes the open task's row directly and confirms with a toast; does nothing when no task is
     * open.
     */
    public void delete() {
        if (mUri != null) {
            mActivity.getContentResolver().delete(mUri, null, null);
            Toast.makeText(mActivity,
                    mActivity.getResources().getString(R.string.task_deleted),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Open a task, given its ID. If task id is -1, the detail view would display nothing,
     * only keep the options menu.
     *
     * @param taskId the task id
     */
    public void openTask(long taskId) {
        // When already resumed, the view is reloaded and the observer moved to the new URI, with
        // unregister first so it is never registered twice. When not resumed, onResume does both.
        Log.d(TAG, "TaskDetailFragment openTask" + taskId);
        mTaskId = taskId;
        if (taskId != -1) {
            mUri = Tasks.Events.CONTENT_URI.buildUpon()
                    .appendEncodedPath(mTaskId + "").build();

            if (mResumed) {
                UpdateDetailView();
                mActivity.getContentResolver().unregisterContentObserver(mDetailObserver);
                mActivity.getContentResolver().registerContentObserver(mUri,
                        true, mDetailObserver);
            }
        } else {
            // Nothing is open, so the old task is no longer loaded or observed.
            mUri = null;
            if (mResumed) {
                mActivity.getContentResolver().unregisterContentObserver(mDetailObserver);
            }
        }
        // The host and the menu are updated in both branches, so opening -1 also hides edit and
        // delete.
        mCallback.onOpenTask(mTaskId);
        updateActionBar();
    }

    private void saveStarInfo() {
        ContentValues values = new ContentValues();
        // Stored as 1 or 0; initFromEventCursor treats any value above 0 as starred.
        values.put("starred", mStarredCheckBox.isChecked() ? 1 : 0);
        mActivity.getContentResolver().update(mUri, values, null, null);
    }

    /**
     * Completed takes precedence over overdue. The title text is set again after each appearance
     * change, and strike-through is toggled on the paint so only the completed state draws it.
     */
    private void setTitleStyle(boolean is_complete, boolean overdue ) {
        String title = (String) mTitleView.getText();
        if (is_complete) {
            mTitleView.setTextAppearance(mActivity, R.style.TextAppearance_ViewEvent_TitleCompleted);
            mTitleView.setText(title);
            mTitleView.getPaint().setStrikeThruText(true);
        } else if (overdue) {
            mTitleView.setTextAppearance(mActivity, R.style.TextAppearance_ViewEvent_TitleOverdue);
            mTitleView.setText(title);
            mTitleView.getPaint().setStrikeThruText(false);
        } else {
            mTitleView.setTextAppearance(mActivity, R.style.TextAppearance_ViewEvent_TitleNormal);
            mTitleView.setText(title);
            mTitleView.getPaint().setStrikeThruText(false);
        }
    }

    /**
     * Writes the completed checkbox's state to mUri; unlike the two-argument version, it stamps
     * completed_date on completion and leaves it untouched on un-completion.
     */
    private void saveCompletedInfo() {
        ContentValues values = new ContentValues();
            if (mCompletedCheckBox.isChecked()) {
                values.put("is_completed", Tasks.Events.VALUE_COMPLETED);
                values.put("percentage_complete", Tasks.Events.VALUE_PERCENTAGE_END);
                values.put("completed_date", System.currentTimeMillis());
            } else {
                values.put("is_completed", Tasks.Events.VALUE_NOT_COMPLETED);
                values.put("percentage_complete", Tasks.Events.VALUE_PERCENTAGE_START);
            }
        mActivity.getContentResolver().update(mUri, values, null, null);
    }

    private void setOverDueFlag(boolean completed, boolean overdue ) {
        // The banner shows only for a task that is both incomplete and past its due day.
        if (!completed && overdue) {
            mOverdueContainer.setVisibility(View.VISIBLE);
        } else {
            mOverdueContainer.setVisibility(View.GONE);
        }
    }

    /**
     * High and low priority each show an icon and a word, while any other priority hides the icon
     * and adds no text. The percentage is stored in tenths, and only values 1 to 9 add percent
     * text. The whole row is hidden when both the icon and the label are hidden.
     */
    private void setPriorityPercentage(int priority, int percentage) {
        TextView label = (TextView) mActivity.findViewById(R.id.priority_percentage_data);
        Resources res = mActivity.getResources();

        String text = "";

        if (priority == Tasks.Events.VALUE_PRIORITY_HIGH){
            mPriorityImage.setImageResource(R.drawable.ic_list_importance_high);
            text = res.getString(R.string.priority_high);
            mPriorityImage.setVisibility(View.VISIBLE);
        } else if (priority != Tasks.Events.VALUE_PRIORITY_LOW) {
            mPriorityImage.setVisibility(View.GONE);
        } else {
            mPriorityImage.setImageResource(R.drawable.ic_list_importance_low);
            text = res.getString(R.string.priority_low);
            mPriorityImage.setVisibility(View.VISIBLE);
        }

        // For example, percentage 3 with high priority formats priority_percent_complete with the
        // high label and 30; percentage 0 or 10 adds nothing.
        if (percentage < 10 && percentage > 0) {
            if (TextUtils.isEmpty(text)) {
                text = String.format(getString(R.string.percent_complete), percentage * 10);
            } else {
                text = String.format(getString(R.string.priority_percent_complete), text, percentage
                        * 10);
            }
        }

        if (!TextUtils.isEmpty(text)) {
            label.setText(text);
            label.setVisibility(View.VISIBLE);
        } else {
            label.setVisibility(View.GONE);
        }
        View container = mActivity.findViewById(R.id.priority_percentage);
        if (label.getVisibility() == View.GONE && mPriorityImage.getVisibility() == View.GONE) {
            container.setVisibility(View.GONE);
        } else {
            container.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With no tags it shows the "no tag" text and the bare label; otherwise it shows the joined
     * tag names and appends the count, so three tags give the label followed by "(3)".
     */
    private void setTagInfo(ArrayList<TagInformation> tagArray) {
        TextView tagLabelView = (TextView) mActivity.findViewById(R.id.tag_label);
        String tagLabel = mActivity.getString(R.string.tags_label);

        if (tagArray.isEmpty()) {
            mTagNames.setText(R.string.no_tag_label);
            tagLabelView.setText(tagLabel);
        } else {
            String name = TaskUtility.getAppendedTagsFromArray(tagArray);
            mTagNames.setText(name);
            tagLabel = tagLabel + "(" + tagArray.size() + ")";
            tagLabelView.setText(tagLabel);
        }
    }

    /**
     * Closes the previous cursor, queries the row and fills the views, then loads the tags. A null
     * or empty result is treated as a deleted task and reported to the host through
     * onBeforeTaskGone.
     */
    private void UpdateDetailView() {
        if (mEventCursor != null) {
            mEventCursor.close();
        }
        if (mUri != null) {
            mEventCursor = mActivity.getContentResolver().query(mUri,
                    EVENT_PROJECTION, null, null, null);

            if (mEventCursor != null && mEventCursor.getCount() != 0) {
                // Must be positioned on the first row before initFromEventCursor, which reads
                // without moving the cursor.
                mEventCursor.moveToFirst();
                initFromEventCursor(mEventCursor);

                // Same rule as in onActivityResult: the event id is the second path segment of
                // mUri.
                int eventid = Integer.parseInt(mUri.getPathSegments().get(1));
                mTagInfo = TagInformation.getTagsByEventId(mActivity, eventid);
                setTagInfo(mTagInfo);
            } else {
                if (mEventCursor != null) {
                    mEventCursor.close();
                }
                Log.d(TAG, "cursor is null,task is already deleted!");
                mCallback.onBeforeTaskGone(mTaskId);
            }
        }
    }

    /**
     * Reads the current cursor row into the views and caches mPriority, mIsOverdue, taskifyUrl and
     * mAccount for the click handlers.
     */
    private void initFromEventCursor(Cursor cursor) {
        String title = cursor.getString(EVENT_TITLE_INDEX);
        mTitleView.setText(title);

        int starred = cursor.getInt(EVENT_STARRED_INDEX);
        if (starred > 0) {
            mStarredCheckBox.setChecked(true);
        } else {
            mStarredCheckBox.setChecked(false);
        }

        int color = TaskUtility.getDisplayColorFromColor(cursor
                .getInt(EVENT_COLOR_INDEX));
        mTitleContainer.setBackgroundColor(color);

        String folderName = cursor.getString(EVENT_DISPLAY_NAME_INDEX);
        String accountName = cursor.getString(EVENT_ACCOUNT_NAME_INDEX);
        String accountType = cursor.getString(EVENT_ACCOUNT_TYPE_INDEX);
        mAccount = new Account(accountName, accountType);
        // Local-account tasks show localized folder and account names instead of the stored ones.
        if (TaskUtility.isLocalAccount(mAccount)) {
            folderName = getString(R.string.name_local_tasks_folder);
            accountName = getString(R.string.name_local_tasks_account);
        }
        TextView folderView = (TextView) getView().findViewById(R.id.account_info);
        // The folder name gets the label style and the account name follows on the next line in
        // plain text.
        folderView.setText(buildBoldString(folderName, "\n" + accountName));

        String rrule = cursor.getString(EVENT_RRULE_INDEX);
        long rstart = cursor.getLong(EVENT_RSTART_INDEX);
        int regenerate = cursor.getInt(EVENT_REGENERATE_INDEX);
        int deadOccur = cursor.getInt(EVENT_DEADOCCUR_INDEX);
        // The repeat row is hidden when there is no rule or when deadoccur is 1. If the recurrence
        // string comes back null, the row keeps whatever visibility it had before.
        if (rrule == null || deadOccur == 1) {
            mRepeatContainer.setVisibility(View.GONE);
        } else {
            Time rStartTime = new Time();
            rStartTime.set(rstart);
            TaskRecurrence rec = new TaskRecurrence(rrule, rStartTime, regenerate);
            String repeatString = TaskUtility.getRecurrenceString(mActivity, rec);
            if (repeatString != null) {
                mRepeatContainer.setVisibility(View.VISIBLE);
                mRepeat.setText(repeatString);
            }
        }

        mPriority = cursor.getInt(EVENT_PRIORITY_INDEX);
        int percentComplete = cursor.getInt(EVENT_PER_COMPLETE_INDEX);
        setPriorityPercentage(mPriority, percentComplete);

        // Exactly 1 counts as completed for the checkbox and the overdue flag.
        int completed = cursor.getInt(EVENT_IS_COMPLETED_INDEX);
        if (completed == 1) {
            mCompletedCheckBox.setChecked(true);
        } else {
            mCompletedCheckBox.setChecked(false);
        }

        taskifyUrl = cursor.getString(EVENT_TASKIFY_URI_INDEX);
        setTaskify(taskifyUrl);
        Log.d(TAG, "taskifyUrl " + taskifyUrl);
        long startTime = cursor.getLong(EVENT_DTSTART_INDEX);
        long dueTime = cursor.getLong(EVENT_DTEND_INDEX);
        setTime(startTime, dueTime);

        // Computed for every task, but setOverDueFlag and setTitleStyle let the completed state
        // take precedence.
        mIsOverdue = isOverdue(dueTime);
        setOverDueFlag((completed == 1), mIsOverdue);

        String description = cursor.getString(EVENT_DESCRIPTION_INDEX);
        if (TextUtils.isEmpty(description)) {
            mActivity.findViewById(R.id.description_container).setVisibility(View.GONE);
        } else {
            mDescription.setText(description);
            mActivity.findViewById(R.id.description_container).setVisibility(View.VISIBLE);
        }

        int reminderStatus = cursor.getInt(EVENT_REMINDER_STATUS_INDEX);
        // VALUE_ALARM_NONE hides the row; any other status shows reminder_time as an absolute
        // formatted date and time.
        if (reminderStatus == Tasks.Events.VALUE_ALARM_NONE) {
            mReminderContainer.setVisibility(View.GONE);
        } else {
            long reminderTime = cursor.getLong(EVENT_REMINDER_TIME_INDEX);
            String reminderText = TaskUtility.formatDateTimeString(mActivity, reminderTime);
            mRemiderValue.setText(reminderText);
            mReminderContainer.setVisibility(View.VISIBLE);
        }

        // Runs last because setTitleStyle re-reads the title text set at the top of this method.
        setTitleStyle((completed > 0), mIsOverdue);
    }

    /**
     * The span is attached before the plain part is appended, so it covers only the bold part;
     * SPAN_EXCLUSIVE_EXCLUSIVE keeps appended text from inheriting it. For example, "Folder" plus
     * "\nAccount" styles characters 0 to 6 only.
     */
    private SpannableStringBuilder buildBoldString(String bold, String normal) {
        SpannableStringBuilder bld = new SpannableStringBuilder();
        TextAppearanceSpan span = new TextAppearanceSpan(mActivity,
                 R.style.TextAppearance_ViewEvent_ItemLabel);
        bld.append(bold);
        bld.setSpan(span, 0, bld.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        bld.append(normal);
        return bld;
    }

    // Tasks.Events.VALUE_NO_DATE marks a task without a start or due time
    private void setTime(long start, long end) {
        SpannableStringBuilder startTime = null;
        SpannableStringBuilder endTime = null;
        Resources res = mActivity.getResources();
        String infoString = null;

        // With neither date the row is hidden; with one date that single line is shown; with both,
        // the start line and the end line are joined by a newline.
        if (start == Tasks.Events.VALUE_NO_DATE && end == Tasks.Events.VALUE_NO_DATE) {
            mTimeContainer.setVisibility(View.GONE);
        } else {
            if (start != Tasks.Events.VALUE_NO_DATE) {
                infoString = res.getString(R.string.start) + res.getString(R.string.space);
                startTime = buildBoldString(infoString, TaskUtility.formatDateString(mActivity, start));
            }

            if (end != Tasks.Events.VALUE_NO_DATE) {
                infoString = res.getString(R.string.end) + res.getString(R.string.space);
                endTime = buildBoldString(infoString, TaskUtility.formatDateString(mActivity, end));
            }

            SpannableStringBuilder text;
            if (start == Tasks.Events.VALUE_NO_DATE || end == Tasks.Events.VALUE_NO_DATE) {
                text = start != Tasks.Events.VALUE_NO_DATE ? startTime : endTime;
            } else {
                text = new SpannableStringBuilder(startTime);
                text.append('\n');
                text.append(endTime);
            }

            mTimeView.setText(text);
            mTimeContainer.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Compares calendar days, not instants. Both times are shifted by OFFSET_TIME_IN_MILLSECONDS
     * and divided by 86,400,000 ms, and the task is overdue only when the due day number is
     * strictly smaller than today's. A task due earlier on the same shifted day is therefore not
     * overdue. A missing due date is never overdue.
     */
    private boolean isOverdue(long time) {
        if (time != Tasks.Events.VALUE_NO_DATE) {
            // compare by day
            return (((time + Tasks.Events.OFFSET_TIME_IN_MILLSECONDS) / 86400000L) <
                    ((System.currentTimeMillis() + Tasks.Events.OFFSET_TIME_IN_MILLSECONDS) / 86400000L));
        }

        return false;
    }

    /**
     * Return a user-visible String for the reminder value given a number
     * of minutes.  If there is no exact match for the duration, report
     * an error.
     */
    private String getReminderLabel(int offMins) {
        int i;
        // Linear search, and the first matching minute value wins if the array holds duplicates.
        for (i = 0; i < mReminderValues.length; i++) {
            if (mReminderValues[i] == offMins) {
                break;
            }
        }

        String label;
        if (i < mReminderValues.length) {
            label = mReminderLabels[i];
        } else {
            label = "error";
        }

        return label;
    }

    /**
     *
     * @param id view id to show
     * Show which taskify view when a task has taskify item need to show.
     *
     */
    private void showTargetTaskifyView(int id) {
        // Exactly the matching container is shown; an id matching none of them, such as -1, hides
        // all three.
        for (int viewId : TASKIFY_VIEW_IDS) {
            if (id == viewId) {
                mActivity.findViewById(viewId).setVisibility(View.VISIBLE);
            } else {
                mActivity.findViewById(viewId).setVisibility(View.GONE);
            }
        }
    }

    private void hideAllTaskifyView() {
        for (int viewId : TASKIFY_VIEW_IDS) {
            mActivity.findViewById(viewId).setVisibility(View.GONE);
        }
    }


    /**
     * The call container gets the listener twice, once on itself for calling and once on its inner
     * sent_sms button for texting.
     */
    private void setTaskifyViewListener() {
        for (int viewId : TASKIFY_VIEW_IDS) {
            View v = mActivity.findViewById(viewId);
            if (viewId == R.id.call_sms_container) {
                v.setOnClickListener(new TaskifyViewClickListener());
                v.findViewById(R.id.sent_sms).setOnClickListener(
                        new TaskifyViewClickListener());
            } else {
                v.setOnClickListener(new TaskifyViewClickListener());
            }
        }
    }

    /**
     * @param type taskify type
     * @return the id of the target view to show.
     */
    private int getTargetTaskifyViewId(int type) {
        // The four link types share the general link view. NORMAL_TYPE and unknown types return
        // -1, which showTargetTaskifyView turns into all containers hidden.
        int targetId = -1;
        switch (type) {
            case TaskUtility.EMAIL_TYPE:
            case TaskUtility.CALENDAR_TYPE:
            case TaskUtility.EVERNOTE_TYPE:
            case TaskUtility.BROWSER_TYPE:
                targetId = R.id.general_view_link;
                break;

            case TaskUtility.CALL_TYPE:
                targetId = R.id.call_sms_container;
                break;

            case TaskUtility.NOTE_TAKING_TYPE:
                targetId = R.id.note_taking_container;
                break;
            case TaskUtility.NORMAL_TYPE:
                break;
            default:
                break;
        }
        return targetId;
    }

    private void setTaskify(String taskifyUrl) {
        Log.d(TAG, "set taskify");
        // An empty URL and a NORMAL_TYPE URL both hide every container.
        if (TextUtils.isEmpty(taskifyUrl)) {
            hideAllTaskifyView();
        } else {
            int taskifyType = TaskUtility.getTaskifyType(taskifyUrl);
            if (taskifyType == TaskUtility.NORMAL_TYPE) {
                hideAllTaskifyView();
            } else {
                Log.d(TAG, "the name is " + taskifyUrl + " : " + taskifyType);
                int viewId = getTargetTaskifyViewId(taskifyType);
                showTargetTaskifyView(viewId);

                ViewGroup container = (ViewGroup) mActivity.findViewById(viewId);

                // Each link type sets its own caption and right-hand icon on the shared
                // general_view_title text view.
                if (taskifyType == TaskUtility.EMAIL_TYPE) {
                    TextView txt = (TextView) container.findViewById(R.id.general_view_title);
                    txt.setText(R.string.taskify_email_lable);
                    txt.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_list_email, 0);

                } else if (taskifyType == TaskUtility.BROWSER_TYPE) {
                    TextView txt = (TextView) container.findViewById(R.id.general_view_title);
                    txt.setText(R.string.taskify_browser_lable);
                    txt.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            R.drawable.ic_launcher_browser, 0);
                } else if (taskifyType == TaskUtility.CALENDAR_TYPE) {
                    TextView txt = (TextView) container.findViewById(R.id.general_view_title);
                    txt.setText(R.string.taskify_calendar_lable);
                    txt.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            R.drawable.ic_launcher_calendar, 0);
                } else if (taskifyType == TaskUtility.EVERNOTE_TYPE) {
                    TextView txt = (TextView) container.findViewById(R.id.general_view_title);
                    txt.setText(R.string.taskify_evernote_lable);
                    txt.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            R.drawable.ic_note_h, 0);
                } else if (taskifyType == TaskUtility.CALL_TYPE) {
                    // The call caption is the taskify_call_lable format filled with the number
                    // taken from the stored URI.
                    String number = TaskUtility.getTelNumberFromUri(taskifyUrl);
                    String callTitle = this.getString(R.string.taskify_call_lable, number);
                    TextView txt = (TextView) container.findViewById(R.id.taskify_call_title);
                    txt.setText(callTitle);
                } else if (taskifyType == TaskUtility.NOTE_TAKING_TYPE) {
                    // The note image is loaded from the URI only when the file at its path exists;
                    // otherwise the image is hidden and the placeholder text is shown.
                    Uri fileUri = Uri.parse(taskifyUrl);
                    String filePath = fileUri.getPath();
                    File file = new File(filePath);
                    ImageView noteTakingView = (ImageView) container
                            .findViewById(R.id.view_note_taking);
                    TextView noNoteImageDes = (TextView) container.findViewById(R.id.no_note_img);
                    if (!file.exists()) {
                        noteTakingView.setVisibility(View.GONE);
                        noNoteImageDes.setVisibility(View.VISIBLE);
                    } else {
                        noteTakingView.setVisibility(View.VISIBLE);
                        noNoteImageDes.setVisibility(View.GONE);
                        noteTakingView.setImageURI(fileUri);
                    }
                }
            }
        }
    }

    /**
     * Passing null restores the no-op callback instead of storing null.
     */
    public void setCallback(Callback callback) {
        mCallback = (callback == null) ? EmptyCallback.INSTANCE : callback;
    }

    /**
     * Takes the text after the last dot anywhere in the path, lowercases it and strips the dot for
     * MimeTypeMap, so "notes/file.PDF" looks up "pdf". It returns an empty string when there is no
     * dot or no mapping, and null only for a null path.
     */
    private String getMimeType(String path) {
        if (path == null) {
            return null;
        }
        String mimetype;
        int dotPosition = path.lastIndexOf(".");
        String extension = "";

        if (dotPosition != -1) {
            extension = path.substring(dotPosition).toLowerCase();
        }
        if (extension.length() > 0) {
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            mimetype = mimeTypeMap.getMimeTypeFromExtension(extension.substring(1));
            if (mimetype != null) {
                Log.d(TAG, "the mimetype is" + mimetype);
                return mimetype;
            }
        }
        mimetype = "";
        Log.d(TAG, "the mimetype is empty");
        return mimetype;
    }
}
