/*
 * Activity that creates a new task or edits an existing one, depending on whether the launching
 * intent carries a data URI. For an edit, onCreate queries that row with EVENT_PROJECTION, and
 * initFromEventCursor copies it into the form fields and into the mutable Time fields. For a new
 * task, the user picks a folder from a spinner. save() turns the form into ContentValues through
 * getContentValuesFromUI and then inserts or updates rows in Tasks.Events. For repeating tasks,
 * save() may also insert a completed or split copy and move the repeating row to its next
 * occurrence. mRecurrenceIndexes maps each repeat-spinner position to a REPEATS_/REGENERATE_ code,
 * and mUserLeave tells onDestroy whether it still has to save.
 */
package com.motorola.tasks;

import android.accounts.Account;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.motorola.tasks.provider.Tasks;
import com.motorola.tasks.rrule.EventRecurrence;
import com.motorola.tasks.rrule.TaskRecurrence;
import com.motorola.tasks.rrule.TaskRecurrenceProcessor;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Implements DeleteTaskHelper.OnDeleteListener so that the delete dialog started from the menu can
 * close this screen once the row is gone.
 */
public class EditEvent extends Activity implements DeleteTaskHelper.OnDeleteListener {

    private static final String TAG = "EditEvent";
  
    /**
     * URI of the task being edited, or null for a new task; onCreate, save, updateAccountInfo and
     * onCreateOptionsMenu all branch on it.
     */
    private Uri mUri;
    private ContentValues mInitialValues;
    /**
     * Column positions into EVENT_PROJECTION; each must equal the position of its name there, e.g.
     * EVENT_DTEND_INDEX 8 reads "utc_end", the ninth entry.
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
    private final int EVENT_TASKIFY_URI_INDEX = 14;
    private final int EVENT_DISPLAY_NAME_INDEX = 15;
    private final int EVENT_COLOR_INDEX = 16;
    private final int EVENT_RRULE_INDEX = 17; 
    private final int EVENT_RSTART_INDEX = 18;
    private final int EVENT_REGENERATE_INDEX = 19;
    private final int EVENT_DEADOCCUR_INDEX = 20;
    private final int EVENT_SYNC_TYPE_INDEX=21;
    
  
    /**
     * Columns read from the task row; their order fixes the EVENT_*_INDEX values above, so adding
     * or moving a name means renumbering those constants.
     */
    private static final String[] EVENT_PROJECTION = new String[] {
        "_id",
        "folder_id",
        "account_name",
        "account_type",
        "title",
        "description",
        "starred",
        "utc_start",
        "utc_end",
        "priority",
        "is_completed",
        "percentage_complete",
        "reminder_status",
        "reminder_time",
        "taskify_uri",
        "displayName",
        "color",
        "rrule",
        "rstart",
        "regenerate",
        "deadoccur",
        "sync_type"
        
    };

    /**
     * Flags passed to isDueDateLessThanStartDate to say which of the two dates was just set, so
     * the comparison is skipped while the other date is still unset.
     */
    private static int SET_STARTTIME = 0x1;
    private static int SET_ENDTIME = 0x2;
  

    /**
     * Positions into FOLDERS_PROJECTION, read by the folder spinner listener and by
     * AccountsAdapter.bindView.
     */
    private static final int FOLDERS_INDEX_ID = 0;
    private static final int FOLDERS_INDEX_DISPLAY_NAME = 1;
    private static final int FOLDERS_INDEX_COLOR = 2;
    private static final int FOLDERS_INDEX_SYNC_TYPE =3;
    private static final int FOLDERS_INDEX_SYNC_DATA = 4;
    private static final int FOLDERS_INDEX_SYNC_ACCOUNT = 5;
    private static final int FOLDERS_INDEX_SYNC_ACCOUNT_TYPE = 6;

    private static final String [] FOLDERS_PROJECTION= new String[] {
        "_id",
        "displayName",
        "color",
        "sync_type",
        "_sync_local_id",
        "account_name",
        "account_type"
    };             

    /**
     * Limits the folder spinner to folder rows whose selected column is 1.
     */
    private static final String FOLDERS_WHERE = "selected=1";
    private Spinner mPrioritySpinner;
    private Spinner mCompleteSpinner;
    private Spinner mAccountsSpinner;
    private Spinner mRepeatsSpinner;
    /**
     * Folder cursor behind the folder spinner, used only for new tasks. updateAccountInfo creates
     * it once and requeries it on later resumes, AccountsAdapter.onContentChanged re-points it,
     * and onDestroy closes it.
     */
    private Cursor mAccountsCursor = null;
    /**
     * The loaded task row, kept open for the whole activity because save() reads the original
     * folder and dates from it and onResume requeries it to notice a deleted row.
     */
    private Cursor mEventCursor = null;
    private TextView mAccountsLabel = null;
    /**
     * Reminder offset in minutes, parsed from the preference "preferences_default_reminder"
     * (defaults to "15").
     */
    private int mDefaultReminderMins;
    /**
     * Loaded from R.array.reminder_minutes_values; onCreate logs element 4, so the array needs at
     * least five entries or onCreate throws.
     */
    private int[] mReminderValues; 
    
    private LinearLayout mGeneralTaskifyContainer = null;
    private TextView mTaskifyLable = null;
    private ImageButton mTaskifyMinus = null;
    
    private EditText mTitleView = null;
    private EditText mDescriptionView = null;
    private Button mReminderPickDate = null;
    private Button mReminderPickTime = null;
    private CheckBox mStarredView = null;
  
    private ImageButton mNoteMinus = null;
    
    //linux Epoch time is 1970 01 01, so 1970 is the lower limit
    private int UNIX_EPOCH_MIN_VALUE = 1970;
    /**
     * Upper bound of the year accepted by DateListener.onDateSet; with the lower bound this allows
     * 1970 through 2037 inclusive.
     */
    private int UNIX_EPOCH_MAX_VALUE = 2037;
       
    /**
     * Codes for the repeat choices. These are not spinner positions: entries such as "every
     * weekday" and "custom" are optional, so mRecurrenceIndexes translates a position into one of
     * these codes.
     */
    private static final int DOES_NOT_REPEAT = 0;
    private static final int REPEATS_DAILY = 1;
    private static final int REPEATS_EVERY_WEEKDAY = 2;
    private static final int REPEATS_WEEKLY_ON_DAY = 3;
    private static final int REPEATS_MONTHLY_ON_DAY_COUNT = 4;
    private static final int REPEATS_MONTHLY_ON_DAY = 5;
    private static final int REPEATS_YEARLY = 6;
    
    /**
     * regenerate based on completion date for daily, weekly, monthly and yearly
     */
    private static final int REGENERATE_DAILY = 7;
    private static final int REGENERATE_WEEKLY = 8;
    private static final int REGENERATE_MONTHLY = 9;
    private static final int REGENERATE_YEARLY = 10;
    /**
     * Appears in the spinner only when isCustomRecurrence() finds a loaded rule that matches none
     * of the fixed choices.
     */
    private static final int REPEATS_CUSTOM = 11;

   
    /**
     * Numeric menu ids handled in onOptionsItemSelected next to the ids from the XML menu.
     */
    private static final int MENU_ADD_REMINDER = 0;
    private static final int MENU_SHOW_EXTRA_OPTIONS = 1;
    private static final int MENU_HIDE_EXTRA_OPTIONS = 2;
    /**
     * Ids passed to showDialog and resolved in onCreateDialog.
     */
    private static final int EDIT_WARNING_DIALOG_ID = 1;
    private static final int CREATE_WARNING_DIALOG_ID = 2;
    private static final int NO_ACCOUNT_DIALOG_ID = 3;
    /**
     * Held so that onResume can dismiss a visible "no tasks" dialog before checking the folders
     * again; reset to null when that dialog finishes the activity.
     */
    private Dialog accountDlg = null;

    /**
     * These Time objects are shared by reference with DateClickListener and TimeClickListener, so
     * later set() calls change what the pickers open with; mutate them, never reassign the fields.
     */
    private Time mStartTime = new Time();
    private Time mEndTime = new Time();
    private Time mReminderTime = new Time();
     
    /**
     * Whether each date or reminder is really set. The matching Time fields still hold a value
     * (often "now") when unset, so save code must test these flags rather than the times.
     */
    private boolean mHasStart = false;
    private boolean mHasEnd = false;
    private boolean mHasReminder = false;

    private boolean mInExtraView = false;
    private boolean mIsEditTask = false;

    private boolean mIsExtraView = false;
    
    /**
     * Percentage loaded from the row; completed_date is written only when the spinner reaches 100
     * from a different value, so re-saving an already completed task keeps its completion date.
     */
    private int mOriginalPercentage = 0;
   
    /**
     * Set whenever the activity closes through a path that has already saved or deliberately
     * discarded; onDestroy then skips its automatic save.
     */
    private boolean mUserLeave = false;
    
    /**
     * Tags shown under the title and written by saveTagInfo. It is replaced by the
     * TagSelectionActivity result and cleared when the chosen account changes.
     */
    private ArrayList<TagInformation> mTagInfo = new ArrayList<TagInformation>();
  
    /**
     * Value of taskify_uri from the loaded row. It is written back on save unless the user removed
     * the link, in which case the column is nulled and an email-type file is deleted.
     */
    private String taskifyUrl=null;
    
    /**
     * Rule of the task as currently chosen. It is empty for non-repeating and new tasks and
     * rebuilt by updateRecurrenceRule when the repeat choice differs from mOriginalRepeatPosition.
     */
    private TaskRecurrence mTaskRecurrence = new TaskRecurrence();
    
    /**
     * Parallel to the repeat spinner entries: element i is the REPEATS_/REGENERATE_ code of
     * position i, rebuilt on each populateRepeats.
     */
    private ArrayList<Integer> mRecurrenceIndexes = new ArrayList<Integer>(0);
    /**
     * Spinner position that matches the rule at the last populateRepeats; addRecurrenceRule and
     * save treat an equal position as "rule unchanged".
     */
    private int mOriginalRepeatPosition = 0;    
    /**
     * Last repeat position the user kept; the create-warning dialog reverts the spinner to it on
     * cancel.
     */
    private int mLastSelectedRepeatPosition = 0;
    
    private Button mStartPickDate;
    private Button mEndPickDate;
    private ImageButton mStartMinus;
    private ImageButton mEndMinus;
    private View mSelectReminderContainer;
    private ImageButton mReminderMinus;
    private ImageButton mReminderPlus;
    private LinearLayout mAddReminderContainer;
    private LinearLayout mExtraContainer;
    private LinearLayout mFloatingNoteContainer;
    private RelativeLayout mMinusNoteContainer;
    private LinearLayout mNoteTakingContainer;
    private ImageView mTagButton;
    private TextView mTagNames;
    private RelativeLayout mTagContainer;
    
    private MenuItem mSaveButton;
    private MenuItem mDeleteButton;
    private MenuItem mRevertButton;
    
    /**
     * Folder a new task is inserted into. save() inserts only when this is greater than 0, so a
     * new task is not stored until a folder has been selected.
     */
    private int mFolderId = TaskUtility.INVALID_FOLDER_ID;
    private Account mAccount = null;
    /**
     * Most recent date or time picker, dismissed in onDestroy if still showing.
     */
    private Dialog mDateTimePickerDialog = null;
    
    private ImageView mViewNoteTaking;
    
    /**
     * Set when the user removes the taskify link or the note image; the column is cleared and, for
     * the email type, the file is deleted at save time, not at the click.
     */
    private boolean mTaskifyRelatedDelete=false;
    
   
    /**
     * Order matters here: views are looked up first, then the row or the defaults fill mStartTime
     * and the other fields, and populateRepeats runs last because it reads mTaskRecurrence and
     * mStartTime.
     */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
       
        setContentView(R.layout.edit_event);

        mDefaultReminderMins = getDefaultReminderOffsetMins();
        
        final Intent intent = getIntent();
        mUri = intent.getData();
        if(mUri != null){
            mIsEditTask = true;
        }
       
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | 
            ActionBar.DISPLAY_SHOW_TITLE);

        mTitleView = (EditText) findViewById(R.id.title);
        // Enables or disables the Save menu item as the title becomes non-empty or empty.
        mTitleView.addTextChangedListener(new TitleEmptyListener());
         
        mStarredView = (CheckBox) findViewById(R.id.starred);
        mStarredView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
            }
        });
        
    	// Loaded here and logged; the log of index 4 fails if the resource has fewer than five
    	// values.
    	mReminderValues = getResources().getIntArray(R.array.reminder_minutes_values);
        Log.d (TAG, "length:" + mReminderValues.length);
        Log.d (TAG, "value:" + mReminderValues[4]);
        
        mStartPickDate = (Button) findViewById(R.id.start_date);
        mEndPickDate = (Button) findViewById(R.id.end_date); 
        mStartMinus = (ImageButton) findViewById(R.id.start_minus);
        mEndMinus= (ImageButton) findViewById(R.id.end_minus);
        
        mAccountsSpinner = (Spinner) findViewById(R.id.accounts_spinner);
        mAccountsLabel = (TextView) findViewById(R.id.accounts_textview);
        
        mDescriptionView= (EditText) findViewById(R.id.description);
        mPrioritySpinner = (Spinner) findViewById(R.id.priority_spinner);
        mCompleteSpinner = (Spinner) findViewById(R.id.complete_spinner);
        mRepeatsSpinner = (Spinner) findViewById(R.id.repeat_spinner);
        mReminderPickDate = (Button) findViewById(R.id.reminder_date);
        mReminderPickTime = (Button) findViewById(R.id.reminder_time);
        mAddReminderContainer = (LinearLayout) findViewById(R.id.add_reminder_container);
        mSelectReminderContainer = findViewById(R.id.select_reminder_container);
        mReminderMinus = (ImageButton) findViewById(R.id.reminder_remove);
        mReminderPlus = (ImageButton) findViewById(R.id.reminder_add);
        mExtraContainer = (LinearLayout) findViewById(R.id.extra_container);
        mTagButton = (ImageView)findViewById(R.id.TagButton);
        mTagNames = (TextView)findViewById(R.id.tag_names);
        mTagContainer = (RelativeLayout)findViewById(R.id.tag_container);
        
        mGeneralTaskifyContainer = (LinearLayout)findViewById(R.id.general_taskify_link);
        mTaskifyLable = (TextView)findViewById(R.id.taskify_title); 
        mTaskifyMinus = (ImageButton)findViewById(R.id.taskify_minus);
        mMinusNoteContainer =(RelativeLayout) findViewById(R.id.minus_note_container);
        mNoteTakingContainer = (LinearLayout)findViewById(R.id.note_taking_container);
        mFloatingNoteContainer = (LinearLayout)findViewById(R.id.floating_note_container);
        mViewNoteTaking = (ImageView)findViewById(R.id.view_note_taking);
        mNoteMinus = (ImageButton)findViewById(R.id.note_minus);
       
               
        // Edit mode: a null or empty result finishes at once, and the early return leaves the
        // listeners and the repeat spinner unset.
        if (mUri != null) {
            setTitle(R.string.event_edit_title);
            Log.d (TAG, "uri:" + mUri);
            mEventCursor = getContentResolver().query(mUri, EVENT_PROJECTION, null, null,
                null);
            if (mEventCursor == null || mEventCursor.getCount() == 0) {
                finish();
                return;
            }
            mEventCursor.moveToFirst();
            initFromEventCursor(mEventCursor);
            // The task id is the second path segment of the URI; for a path like /x/42 the
            // segments are [x, 42] and the id is 42. A non-numeric segment throws.
            getTagArrayList(Integer.parseInt(mUri.getPathSegments().get(1)));
            setTagInfoView(mTagInfo);
            // An existing task cannot change folder here, so the spinner is hidden and the folder
            // label filled by initFromEventCursor stays visible.
            mAccountsSpinner.setVisibility(View.GONE);
        }
        
        else {
            // New-task mode: the listener is attached now, but the spinner gets its adapter only
            // in onResume through updateAccountInfo.
            setAccountSpinnerListener();
            mAccountsLabel.setVisibility(View.GONE);
            mStartTime.setToNow();
            mEndTime.setToNow();
            mReminderTime.setToNow();
            // Position 1 is "normal" in the priority mapping used by getContentValuesFromUI and
            // setPriority.
            mPrioritySpinner.setSelection(1);
            setReminderStatus(false);
            //clear the result tag array list from last tasks
            mTagInfo.clear();
        }
      
        // Each listener keeps the same Time instance as the field, so picks made in the dialogs
        // land directly in mStartTime, mEndTime and mReminderTime.
        mStartPickDate.setOnClickListener(new DateClickListener(mStartTime));
        mEndPickDate.setOnClickListener(new DateClickListener(mEndTime));
        mReminderPickDate.setOnClickListener(new DateClickListener(mReminderTime));
        mReminderPickTime.setOnClickListener(new TimeClickListener(mReminderTime));
        mStartMinus.setOnClickListener(new DateMinusClickListner());
        mEndMinus.setOnClickListener(new DateMinusClickListner());
        mReminderMinus.setOnClickListener(new ReminderPlusMinusClickListner());
        mReminderPlus.setOnClickListener(new ReminderPlusMinusClickListner());
        mAddReminderContainer.setOnClickListener(new ReminderPlusMinusClickListner());
        mTaskifyMinus.setOnClickListener(new TaskifyMinusClickListener());
        mTagContainer.setOnClickListener(new TagButtonListener());
    	mNoteMinus.setOnClickListener(new TaskifyMinusClickListener());     

    	
        // Must exist before save() runs, because setStartEndToNextOccurrence uses it.
        mRecurrenceProcessor = new TaskRecurrenceProcessor();
        populateRepeats();
    }

  /**
   * Returns midnight of today in local time; used to seed a date picker when no start or due date
   * is set yet.
   */
  private long getDatePickerPopTime () {
        Time time = new Time();
        time.setToNow();

        time.hour = 0;
        time.minute = 0;
        time.second = 0;
        time.normalize(true);

        return time.toMillis(true);
    }

    /**
     * Default reminder: 08:00 on the due day when a due date exists, otherwise 08:00 today;
     * toMillis handles the changed hour without a prior normalize.
     */
    private long getReminderPickerPopTime () {
        Time time = new Time();
        if(mHasEnd) {
            time.set(mEndTime);
        }
        else {
            time.setToNow();    
        }
        time.hour = 8;
        time.minute = 0;
        time.second = 0;
        
        long millis = time.toMillis(true);

        return millis;
    }
    
    /**
     * Compares whole days by dividing epoch millis by DAY_IN_MILLIS, e.g. start = 3.2 days and end
     * = 2.9 days give 3 > 2, so true. It returns false when the other date is unset, so a lone
     * date never fails the check.
     */
    private boolean isDueDateLessThanStartDate ( int setType) {
        if((setType == SET_STARTTIME && mHasEnd == false)
               ||(setType == SET_ENDTIME && mHasStart == false)){
            return false;
        }
        //for compared the date ,convert milliseconds to days
        long startDay = mStartTime.toMillis(true)/DateUtils.DAY_IN_MILLIS;
        long endDay = mEndTime.toMillis(true)/DateUtils.DAY_IN_MILLIS;
        return startDay > endDay;
    }
    
    /**
     * Changes the given Time in place to midnight; getContentValuesFromUI uses it on the
     * mStartTime and mEndTime fields themselves.
     */
    private void convertTimeToDateOnly (Time time) {
        time.hour = 0;
        time.minute = 0;
        time.second = 0;
        time.normalize(true);
    }

    /**
     * Like convertTimeToDateOnly, but works on a copy and returns local midnight of the given
     * instant in millis.
     */
    private long convertMillsToDateOnly(long mills) {
        Time time = new Time();

        time.set(mills);
        time.hour = 0;
        time.minute = 0;
        time.second = 0;
        time.normalize(true);

        return time.toMillis(true);
    }
    
    /**
     * Hands over the current account and tags; the result comes back in onActivityResult, which
     * ignores the request code 0.
     */
    private void startTagSelectionActivity() {
        Intent tagIntent = new Intent();
        tagIntent.setClassName(getApplicationContext(), TagSelectionActivity.class.getName());
        tagIntent.putExtra(TagSelectionActivity.EXTRA_ACCOUNT, mAccount);
        tagIntent.putExtra(TagSelectionActivity.EXTRA_SELECTED_TAGS_ARRAY, mTagInfo);

        startActivityForResult(tagIntent, 0);
    }
    
    /**
     * Only an OK result with data replaces the tags, so a cancelled selection keeps the old list.
     * The list is copied into mTagInfo instead of replacing the field.
     */
    @Override
    protected void onActivityResult(int requestcode, int resultcode, Intent data) {
    	
    	if(resultcode == Activity.RESULT_OK && data != null) {
        	ArrayList<TagInformation> tagList = 
            	data.getParcelableArrayListExtra(TagSelectionActivity.EXTRA_SELECTED_TAGS_ARRAY);
        	 
        	mTagInfo.clear();
        	for(int i = 0; i < tagList.size(); i++) {
        		mTagInfo.add(tagList.get(i));
        		Log.d(TAG, tagList.get(i).getName());
        	}
        	
        	setTagInfoView(mTagInfo);
      }
        
    }
    
    /**
     * Replaces the mTagInfo object with the tags stored for that task id.
     */
    private void getTagArrayList(int id) {
        mTagInfo = TagInformation.getTagsByEventId(this, id);
    }

     
    /**
     * Only the email taskify type owns a file that is removed; the other types only lose the
     * column value in getContentValuesFromUI.
     */
    private void deleteTaskifyUri (String taskifyUri) {

        int taskifyType = TaskUtility.getTaskifyType(taskifyUri);
        if(taskifyType == TaskUtility.EMAIL_TYPE) {
            Log.d(TAG, "delete email taskify");
            TaskUtility.delSDFile(taskifyUri);
        }
    }
    
    private void setDate (TextView view, long millis) {
        String dateString = DateUtils.formatDateTime(this, millis,
            DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
            | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH);
        view.setText(dateString);
    }

    /**
     * Uses 24-hour output when the device setting asks for it.
     */
    private void setTime (TextView view, long millis) {
        int flags = DateUtils.FORMAT_SHOW_TIME;
        if (DateFormat.is24HourFormat(this)) {
            flags |= DateUtils.FORMAT_24HOUR;
        }

        String timeString = DateUtils.formatDateTime(this, millis, flags);
        view.setText(timeString);
    }

    /**
     * Builds the three dialogs used by showDialog. The edit warning either lets editing continue
     * or leaves without saving. The create warning reverts the repeat choice on cancel. The
     * no-account dialog closes the screen.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case EDIT_WARNING_DIALOG_ID:
       	 RegenerateWarningDialog.CallBack regenerateCallBack = new RegenerateWarningDialog.CallBack() {
                 @Override
                 public void onContinue() {
                 }

                 @Override
                 public void onCancel() {
                     // Marks the leave so that onDestroy does not save the regenerate task the
                     // user chose not to edit.
                     mUserLeave = true;
                     finish();
                 }
              };
              
              RegenerateWarningDialog warningDialog = new RegenerateWarningDialog (this,
                       TaskUtility.REGENERATE_EDIT, regenerateCallBack);
              
              return warningDialog;
        case CREATE_WARNING_DIALOG_ID:
           RegenerateWarningDialog.CallBack callback = new RegenerateWarningDialog.CallBack() {
                @Override
                public void onContinue() {
                }

                @Override
                public void onCancel() {
                    // setSelection fires onItemSelected again, but with the position equal to
                    // mLastSelectedRepeatPosition, so the listener takes its else branch and does
                    // not show the dialog again.
                    mRepeatsSpinner.setSelection(mLastSelectedRepeatPosition);
                 }
            };
            
            return new RegenerateWarningDialog (this, TaskUtility.REGENERATE_EDIT,
                    callback);
       
        // Shown when no selected folder exists; OK and back both finish the activity and drop the
        // dialog reference.
        case NO_ACCOUNT_DIALOG_ID:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle (R.string.no_tasks);
            builder.setIconAttribute(android.R.attr.alertDialogIcon);
            builder.setMessage (R.string.no_tasks_summary);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                    accountDlg = null;
                    Log.d (TAG, "no tasks click finish");
                }
            });

            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                    accountDlg = null;
                    Log.d (TAG, "no tasks cancel finish");
                }  
            }); 
            accountDlg = builder.create();
            return accountDlg;

        default:
            return null;
        }
    }

    /**
     * The row is gone, so the leave flag stops onDestroy from saving the form again.
     */
    @Override
    public void doAfterDelete(long eventId) {
        mUserLeave = true;
        finish();
    }

    @Override
    public void doBeforeDelete(long eventId) {
    }

    /**
     * Trims first, so a title of only spaces counts as empty.
     */
    private boolean checkTitleIsEmpty() {
        String title = mTitleView.getText().toString().trim();
        
        return title.length() == 0;
    }

    /**
     * Three outcomes: insert when mUri is null and a folder is chosen, update when mUri is set,
     * and otherwise only the optional toast. Repeating tasks can produce an extra row: a completed
     * copy or a split copy, while the repeating row moves to its next occurrence. Both save paths
     * end with a sync broadcast for mAccount.
     */
    private void save (boolean showToast) {
        ContentValues values = getContentValuesFromUI();

        // Separate processor used only by the edit branch to find the next start;
        // setStartEndToNextOccurrence uses mRecurrenceProcessor.
        TaskRecurrenceProcessor rp = new TaskRecurrenceProcessor();

        // getContentValuesFromUI always sets is_completed, so this stays 0 only if that changes.
        int complete = 0;
        if(values.containsKey("is_completed")) {
            complete = values.getAsInteger("is_completed");
        }

        // dtstamp and folder_id are set only on insert; an update keeps the row's folder.
        if(mUri == null && mFolderId > 0) {
            values.put("dtstamp", System.currentTimeMillis());
            
            values.put("folder_id", mFolderId);

            // For a new task the original position is "does not repeat", so any other choice
            // rebuilds mTaskRecurrence and adds rrule, rstart, regenerate and deadoccur to values.
            addRecurrenceRule(values);
            // check if there is any repeat info
            Time rstartT = mTaskRecurrence.rule.startDate;
            long rstart = 0;
            // Without a rule start, today's midnight is the reference day.
            if(rstartT == null) {
                rstart = convertMillsToDateOnly(System.currentTimeMillis());
            }
            else {
                rstart = rstartT.toMillis(true);
            }
        
            // A new repeating task saved as already complete becomes two rows: a completed,
            // non-repeating copy for the first occurrence and an active repeating row at the
            // following occurrence.
            if(mTaskRecurrence.hasRecurrence() && complete == Tasks.Events.VALUE_COMPLETED) {
               //create a completed event
                ContentValues completedValues = new ContentValues(values);
                long current = 0;
                // regenerate == 1: based on the completion date
                if(mTaskRecurrence.regenerate == 1) {
                    current = rstart;
                    completedValues.put("utc_start", current);
                    completedValues.put("utc_end", current);
                    current = convertMillsToDateOnly(System.currentTimeMillis());
                    setStartEndToNextOccurrence(mTaskRecurrence, current, values);
                }
                else {
                    // The search for the next occurrence starts from the day before rstart, so an
                    // occurrence on rstart itself can be the first one returned.
                    current = rstart - DateUtils.DAY_IN_MILLIS;
                    // Due-based example with a daily rule and rstart = day D: searching from D-1
                    // gives D for the completed copy, then searching from D gives D+1 for the
                    // active row. If no occurrence is found, the result is -1 and the active row
                    // keeps the form's dates.
                    current = setStartEndToNextOccurrence(mTaskRecurrence, current, completedValues);
                    if(current > 0) {
                        setStartEndToNextOccurrence(mTaskRecurrence, current, values);
                    }
                }

                // The completed copy loses rule and reminder; the active row is reset to not
                // completed with 0 percent.
                addNonRecurrenceRule(completedValues);
                addNonReminder(completedValues);
                addNonCompleteValues(values);
                
                // A failed insert returns null, which saveTagInfo ignores.
                Uri completedUri = getContentResolver().insert(Tasks.Events.CONTENT_URI, completedValues);
                saveTagInfo(completedUri, true);
                
                Uri next = getContentResolver().insert(Tasks.Events.CONTENT_URI, values);
                saveTagInfo(next, true);
                
                Log.d(TAG, "set the start/end time for a new repeat task");
            }
            else {
                // Not completed: a completion-based row is placed on rstart, a due-based row on
                // its first occurrence on or after rstart.
                if(mTaskRecurrence.hasRecurrence()) {
                    if(mTaskRecurrence.regenerate == 1) {
                        long current = rstart;
                        values.put("utc_start", current);
                        values.put("utc_end", current);
                    }
                    else {
                        long current = rstart - DateUtils.DAY_IN_MILLIS;
                        setStartEndToNextOccurrence(mTaskRecurrence, current, values);
                    }
                }
                else if(complete == Tasks.Events.VALUE_COMPLETED){
                    addNonReminder(values);
                }
                
                Uri uri = getContentResolver().insert(Tasks.Events.CONTENT_URI, values);
                Log.d(TAG,"saved:"+uri);
                saveTagInfo(uri, true);
                
            }

            TaskUtility.sendSyncBroadcast(this, mAccount);
        }
        else if(mUri != null){
            // Extra rows inserted during an edit use the folder of the stored row, because the
            // form values carry no folder_id when editing.
            int originFolderId = TaskUtility.INVALID_FOLDER_ID;
            
            // The file is removed before the update, which nulls taskify_uri through
            // getContentValuesFromUI.
            if(mTaskifyRelatedDelete == true){
            	deleteTaskifyUri(taskifyUrl);
            }
            if(mEventCursor != null) {
                originFolderId = mEventCursor.getInt(EVENT_FOLDER_ID_INDEX);
            }
            //First if repeats change from repeat to non repeat
            int position = mRepeatsSpinner.getSelectedItemPosition();
           
            // The repeat choice differs from the one the row was loaded with.
            if(position != mOriginalRepeatPosition) {
                // change from a repeat to non repeat
                if(mRecurrenceIndexes.get(position) == DOES_NOT_REPEAT){
                    Log.d(TAG, "change from a repeat to non repeat");
                    addNonRecurrenceRule(values);
                    if(complete == Tasks.Events.VALUE_COMPLETED) {
                        addNonReminder(values);
                    }

                    getContentResolver().update(mUri, values, null, null);
                    saveTagInfo(mUri, false);
                }
                // change from a normal repeat to other repeat
                else {
                    Log.d(TAG, "change to other repeat rule");
                    // addRecurrenceRule rebuilds mTaskRecurrence from the new choice. When the
                    // form says completed, a completed non-repeating copy is inserted first; then
                    // the row itself is reset to not completed and moved onto the new rule.
                    addRecurrenceRule(values);
                    if(complete == Tasks.Events.VALUE_COMPLETED) {
                        //insert a completed and non reminder instance
                        ContentValues completedValues = new ContentValues(values);
                        addNonRecurrenceRule(completedValues);
                        addNonReminder(completedValues);
                        completedValues.put("folder_id", originFolderId);
                        Uri completedUri = getContentResolver().insert(Tasks.Events.CONTENT_URI, completedValues);
                        saveTagInfo(completedUri, true);
                        Log.d(TAG, "insert new instance if complete status changed to completed");
                    }
                    addNonCompleteValues(values);
                    // regenerate == 0: based on the due date
                    if(mTaskRecurrence.regenerate == 0) {
                        // Relies on rule.startDate set by updateRecurrenceRule; a due-based row
                        // goes to the first occurrence on or after that day, a completion-based
                        // one onto that day itself.
                        long current = mTaskRecurrence.rule.startDate.toMillis(true)
                                           - DateUtils.DAY_IN_MILLIS;
                        setStartEndToNextOccurrence(mTaskRecurrence, current, values);
                    }
                    else {
                        long current = mTaskRecurrence.rule.startDate.toMillis(true);
                        values.put("utc_start", current);
                        values.put("utc_end", current);
                    }

                    getContentResolver().update(mUri, values, null, null);
                    saveTagInfo(mUri, false);
                }
            }
            else {
            

                // Same repeat choice as loaded.
                if(mTaskRecurrence.hasRecurrence()) {
                    // Completing the task, or moving the start or due day of a due-based rule,
                    // splits the current occurrence off the repeating row.
                    if(complete == Tasks.Events.VALUE_COMPLETED || isNormalRepeatDateChange(values)) {
                        Log.d(TAG, "repeat start /end date changed for a repeat task");
                        // insert a new task
                        long endOriginal = 0;
                        long nextStart = 0;
                        if(mEventCursor != null) {
                            // The next occurrence of a due-based rule is searched after the stored
                            // due day, that of a completion-based rule after today's midnight.
                            endOriginal = mEventCursor.getLong(EVENT_DTEND_INDEX);
                            endOriginal = convertMillsToDateOnly(endOriginal);
                        }
                        
                        if(mTaskRecurrence.regenerate == 1) {
                            nextStart = rp.getNextOccurence(mTaskRecurrence, 
                                            convertMillsToDateOnly(System.currentTimeMillis()));
                        }
                        else {
                            nextStart = rp.getNextOccurence(mTaskRecurrence, endOriginal);
                        }
                        // No further occurrence: the row becomes a plain task with no rule and no
                        // reminder instead of being split.
                        if(nextStart <= 0) {
                            Log.d(TAG, "the repeat master is the last instance");
                            addNonRecurrenceRule(values);
                            addNonReminder(values);

                            getContentResolver().update(mUri, values, null, null);
                            saveTagInfo(mUri, false);
                            
                        }
                        else {
                            // The split copy is a standalone snapshot of the edited occurrence,
                            // while the stored row stays the repeating one.
                            ContentValues splitValues = new ContentValues(values);
                            addNonRecurrenceRule(splitValues);

                            if(complete == Tasks.Events.VALUE_COMPLETED){
                                addNonReminder(splitValues);
                            }
                            //reset the percentage for a task that is not completed
                            if(complete == Tasks.Events.VALUE_NOT_COMPLETED){
                            	splitValues.put("percentage_complete", Tasks.Events.VALUE_PERCENTAGE_START);
                            	Log.d(TAG, "reset percentate value");
                            }

                            splitValues.put("folder_id", originFolderId);
                      
                            Uri splitUri =
                                    getContentResolver().insert(Tasks.Events.CONTENT_URI, splitValues);
                            saveTagInfo(splitUri, true);
                            
                            Log.d(TAG, "create new task when start/due date chagnes");

                            // after create new tasks, we need to update the count value in data base
                            if(mTaskRecurrence.rule.count > 1) {
                                mTaskRecurrence.rule.count -= 1;
                                values.put("rrule", mTaskRecurrence.rule.toString());
                            }
                            // The repeating row moves to the next occurrence and starts again as
                            // not completed.
                            values.put("utc_start", nextStart);
                            values.put("utc_end", nextStart);
                            addNonCompleteValues(values);

                            Log.d(TAG, "set the repeat master to next occurrence");
                            getContentResolver().update(mUri, values, null, null);
                            saveTagInfo(mUri, false);
                        }
                    }
                    else {
                        // Nothing date- or completion-related changed, so the repeating row is
                        // updated in place.
                        getContentResolver().update(mUri, values, null, null);
                        saveTagInfo(mUri, false);
                        Log.d(TAG, "save() repeat task no date or rule changed");
                    }
                }
                else {
                    if(complete == Tasks.Events.VALUE_COMPLETED) {
                        addNonReminder(values);
                    }
                    
                    getContentResolver().update(mUri, values, null, null);
                    saveTagInfo(mUri, false);
                    
                    Log.d(TAG, "save() non-repeat task");
                }
            }
          
            TaskUtility.sendSyncBroadcast(this, mAccount);
        }
        
        if(showToast) {
            Toast.makeText(this, getResources().getString(R.string.task_saved), Toast.LENGTH_SHORT).show();
        }
        
    }

    /**
     * True only for a due-based repeating task whose start or due day differs from the stored row;
     * differences in time of day do not count. Without the cursor the stored values are taken as
     * 0.
     */
    private boolean isNormalRepeatDateChange(ContentValues values) {
        long startOriginal = 0;
        long endOriginal = 0;
        if(mEventCursor != null) {
            startOriginal = mEventCursor.getLong(EVENT_DTSTART_INDEX);
            endOriginal = mEventCursor.getLong(EVENT_DTEND_INDEX);
        }
        
        long startSave = 0;
        long endSave = 0;
        if(values.containsKey("utc_start")) {
            startSave = values.getAsLong("utc_start");
        }
        if(values.containsKey("utc_end")) {
            endSave = values.getAsLong("utc_end");
        }
        
        if(mTaskRecurrence.hasRecurrence() 
                && mTaskRecurrence.regenerate == 0) {
             if(!iSDateEquals(startOriginal, startSave) || !iSDateEquals(endOriginal, endSave)) {
                 return true;
             }
        }
        return false;
    }

    /**
     * Compares local calendar days: equal millis short-cut to true, otherwise year and yearDay
     * must match, e.g. 09:00 and 17:00 on the same day are equal.
     */
    private boolean iSDateEquals(long t1, long t2) {
        boolean result = true;
        if(t1 != t2) {
             Time time1 = new Time();
             Time time2 = new Time();
             time1.set(t1);
             time2.set(t2);
             
             if(time1.year != time2.year || time1.yearDay != time2.yearDay) {
                 result = false;
             }
        }
        return result;
    }

    /**
     * Clears all four recurrence columns, so the stored row stops repeating.
     */
    private void addNonRecurrenceRule(ContentValues values) {
        values.putNull("rrule");
        values.putNull("rstart");
        values.put("regenerate", 0);
        values.put("deadoccur", 0);
    }
    
    private void addNonReminder(ContentValues values) { 
        values.put("reminder_status", Tasks.Events.VALUE_ALARM_NONE);
    }

    private TaskRecurrenceProcessor mRecurrenceProcessor;
    
    /**
     * Writes the next occurrence after last into both utc_start and utc_end and returns it. A
     * negative result becomes -1 and leaves values untouched; 0 is accepted here, although callers
     * in save test for > 0.
     */
    private long setStartEndToNextOccurrence(TaskRecurrence rec, long last, ContentValues values) {
        long next = mRecurrenceProcessor.getNextOccurence(rec, last);
        if(next >= 0) {
            values.put("utc_start", next);
            values.put("utc_end", next);
        }
        else {
            next = -1;
        }
        return next;
    }
    
    /**
     * Resets completion: not completed, starting percentage, no completed date.
     */
    private void addNonCompleteValues(ContentValues values) {
        values.put("is_completed", Tasks.Events.VALUE_NOT_COMPLETED);
        values.put("percentage_complete", Tasks.Events.VALUE_PERCENTAGE_START);
        values.putNull("completed_date");
    }

    /**
     * Takes the row id from the second path segment. A new row with no tags gets an untagged
     * association; an existing row always gets the full list written, even an empty one. A null
     * URI, e.g. from a failed insert, is skipped.
     */
    private void saveTagInfo(Uri eventUri, boolean newTask) {
    	if(eventUri != null) {
            int eventId = Integer.parseInt(eventUri.getPathSegments().get(1));
            if(newTask) {
            	if(mTagInfo.isEmpty()) {
                    TagInformation.addUntaggedAssociation(this, eventId);
            	}
                	else {
                        TagInformation.saveTagInfomation(this, eventId, mTagInfo);
                	}
            }
            else {
               TagInformation.saveTagInfomation(this, eventId, mTagInfo);                	
            }
    	}
    }
    
    private void setTagInfoView(ArrayList<TagInformation> tagInfo) {
    	if(tagInfo.isEmpty()) {
    		mTagNames.setText(R.string.no_tag_label);	
    	}
    	else {
    		mTagNames.setText(TaskUtility.getAppendedTagsFromArray(tagInfo));  		
    	}
    }
    
    /**
     * Always puts title, starred, utc_start, utc_end, priority, percentage_complete, is_completed,
     * description, reminder_status and reminder_time. As a side effect mStartTime and mEndTime are
     * cut to midnight.
     */
    private ContentValues getContentValuesFromUI() {

        ContentValues values = new ContentValues();

        String title = mTitleView.getText().toString().trim();
        values.put("title", title);

        if(mStarredView.isChecked()) {
            values.put("starred", Tasks.Events.VALUE_STARRED);            
        }
        else {
            values.put("starred", Tasks.Events.VALUE_NOT_STARRED);  
        }

        // Tasks.Events.VALUE_NO_DATE marks a task without a date
        if(mHasStart) {
            Log.d(TAG,"save:"+mStartTime.format2445());
            convertTimeToDateOnly(mStartTime);
            Log.d(TAG,"save,convert"+mStartTime.format2445());
            // Dates are stored as local midnight, so a due-based rule and the split logic compare
            // whole days.
            values.put("utc_start", mStartTime.toMillis(true));
        }
        else {
            values.put("utc_start", Tasks.Events.VALUE_NO_DATE);            
        }

        if(mHasEnd) {
            convertTimeToDateOnly(mEndTime);
            values.put("utc_end", mEndTime.toMillis(true));
        }
        else {
            values.put("utc_end", Tasks.Events.VALUE_NO_DATE);            
        }
        

        // priority values: 1 high, 3 normal, 5 low
        int priority = mPrioritySpinner.getSelectedItemPosition();
        if(priority == 0) {
            values.put("priority", Tasks.Events.VALUE_PRIORITY_HIGH);
        }
        else if(priority == 2) {
            values.put("priority", Tasks.Events.VALUE_PRIORITY_LOW);            
        }
        else {
            values.put("priority", Tasks.Events.VALUE_PRIORITY_NORMAL);            
        }

        // The spinner position is stored as the percentage itself, so the spinner entries must be
        // ordered to match the stored values; the position equal to VALUE_PERCENTAGE_END marks
        // completion.
        int percentage = mCompleteSpinner.getSelectedItemPosition();
        if(percentage == Tasks.Events.VALUE_PERCENTAGE_END) {
            values.put("percentage_complete", Tasks.Events.VALUE_PERCENTAGE_END);
            values.put("is_completed", Tasks.Events.VALUE_COMPLETED);
            if(percentage != mOriginalPercentage) {
                values.put("completed_date", System.currentTimeMillis());
            }
        }
        else {
            values.put("percentage_complete", percentage);
            values.put("is_completed", Tasks.Events.VALUE_NOT_COMPLETED);
        }

        String descrip= mDescriptionView.getText().toString().trim();
        if (descrip!= null) {
            values.put("description", descrip);
        }
        Log.d (TAG, "mHasEnd:" + mHasEnd + "mHasReminder" + mHasReminder);

        // Without a reminder the time is written as 0 together with the "none" status.
        if(mHasReminder) {
            long millis = mReminderTime.toMillis(true);
            values.put("reminder_status", Tasks.Events.VALUE_ALARM_TO_RAISE);
            values.put("reminder_time", millis);            
            
        }
        else {
            values.put("reminder_status", Tasks.Events.VALUE_ALARM_NONE);
            values.put("reminder_time", 0);            
        }
        
    	// A removed link nulls the column; an empty URL leaves the key out, so an update keeps the
    	// stored value.
    	if(mTaskifyRelatedDelete==true){
            values.putNull("taskify_uri");
    	}else if(!TextUtils.isEmpty(taskifyUrl)){
    		values.put("taskify_uri", taskifyUrl);
    	}
    	
        return values;
    }


    private void delete () {
        if (mUri != null) {
            getContentResolver().delete(mUri, null, null);            
            Log.d("evetn edit", "after delete event begin to schedule the alra");
        }
    }

    /**
     * Only new tasks need folders. An existing cursor is requeried, otherwise a new one is made;
     * no selected folder shows the "no tasks" dialog instead of filling the spinner.
     */
    private void updateAccountInfo () {
        if (mUri == null) {
            if(mAccountsCursor != null) {
                mAccountsCursor.requery();
            }
            else {
                mAccountsCursor = getAccountsCursor();
            }
            if (mAccountsCursor == null || mAccountsCursor.getCount() == 0) {
                showDialog(NO_ACCOUNT_DIALOG_ID);
            }
            else {     
                initAccountsSpinner(mAccountsCursor);
            }
        }
    }
    
    /**
     * Runs on every return to the screen: it refreshes the folders, finishes without saving when
     * the edited row has been deleted meanwhile, and shows the regenerate warning again each time
     * the setting allows.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // A dialog still on screen is dismissed first; updateAccountInfo shows it again if there
        // is still no folder.
        if (accountDlg != null && accountDlg.isShowing()) {
            dismissDialog(NO_ACCOUNT_DIALOG_ID);
        }
        updateAccountInfo();
        
        if (mEventCursor != null) {
            mEventCursor.requery();
            if(mEventCursor.getCount() == 0) {
                mUserLeave = true;
                finish();
            }
            else {
                mEventCursor.moveToFirst();
                boolean isRegenerate = TaskUtility.isExchangeRegenerateTask(mEventCursor);
                boolean isShow = TaskUtility.getShowWarningDialog(this, TaskUtility.REGENERATE_EDIT);
                if(isRegenerate && isShow) {
                    showDialog(EDIT_WARNING_DIALOG_ID);
                }
            }
        }
    }

    /**
     * Saves the form automatically unless an explicit exit already handled it or the title is
     * empty. The cursors are closed only after save(), which still reads mEventCursor.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mUserLeave == false) {
            if(!checkTitleIsEmpty()) {
                save(false);
                Log.d(TAG, "save when destroy");
            }
        }
        if(mEventCursor != null) {
            mEventCursor.close();
        }
        if(mAccountsCursor != null) {
            mAccountsCursor.close();
        }
        
        //make sure the time picker or date picker shut down
        if(mDateTimePickerDialog != null && mDateTimePickerDialog.isShowing()) {
            mDateTimePickerDialog.dismiss();
        }
    }

 
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-reads the description line limit, which the resource can give differently per
        // configuration.
        updateDescriptionMaxLine();
    }
    
    /**
     * Note that: 
     * this method must be called after onCreate is called
     */
    private void updateDescriptionMaxLine() {
        int maxlines = getResources().getInteger(R.integer.edit_event_description_maxline);
        mDescriptionView.setMaxLines(maxlines);    
    }
    
    /**
     * A new task hides Delete and starts with Save disabled until TitleEmptyListener sees text; an
     * edited task has both enabled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.task_edit_event_option, menu);
        mDeleteButton = menu.findItem(R.id.delete_task);
        mSaveButton = menu.findItem(R.id.save_task);
        
        if(mUri == null) {
            mDeleteButton.setVisible(false);
            //init the button to disable
            mSaveButton.setEnabled(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Save, Back and delete end in finish() with mUserLeave set; Home and Discard also set it, so
     * those two leave without saving any edits.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch(item.getItemId()) {
            
            case MENU_ADD_REMINDER:
            	int mins = mDefaultReminderMins;
            	setReminderStatus (true);
            	break;
          
            case MENU_HIDE_EXTRA_OPTIONS:
            	mExtraContainer.setVisibility(View.GONE);
            	mIsExtraView = false;
            	break;
            	
            case MENU_SHOW_EXTRA_OPTIONS:
            	mExtraContainer.setVisibility(View.VISIBLE);
            	mIsExtraView = true;
            	break;
            	
            case android.R.id.home:
                mUserLeave = true;
                finish();
                break;

            case R.id.delete_task:
                // DeleteTaskHelper runs the delete, then calls doAfterDelete, which closes this
                // screen.
                DeleteTaskHelper deleteHelper = DeleteTaskHelper.newInstance(null, mUri, -1);
                deleteHelper.show(getFragmentManager(), "DeleteDialog");
                break;
                
            case R.id.save_task:
                // The title is trimmed here, so a title of spaces that TitleEmptyListener allowed
                // is rejected with a toast.
                if(checkTitleIsEmpty()) {
                    Toast.makeText(this, getResources().getString(R.string.no_title), Toast.LENGTH_SHORT).show();
                    break;
                }
    
                // Disabled before saving so a second tap cannot save twice while the activity
                // finishes.
                mSaveButton.setEnabled(false);
                mDeleteButton.setEnabled(false);
                save(true);
                mUserLeave = true;
                finish();  
                break;

            case R.id.discard_task:
                mUserLeave = true;
                finish(); 
                break;
                
                
            default:
                result =  super.onOptionsItemSelected(item);
                break;
        }
        
        return result;
    }

    private Cursor getAccountsCursor () {
        return getContentResolver().query(Tasks.Folders.CONTENT_URI, FOLDERS_PROJECTION, 
                FOLDERS_WHERE, null, null);
    }
    
    /**
     * Returns -1 for a null or empty cursor and position 0 by default. When mFolderId is set, the
     * matching row's position is returned, so a requery on resume keeps the folder chosen earlier.
     * It moves the cursor.
     */
    private int findDefaultFolderPosition (Cursor cursorFolders) {
        int position = 0;
        if(cursorFolders == null || cursorFolders.getCount() == 0) {
            Log.e(TAG, "folder cursor is empty");
            return -1;
        }

        // The search always restarts before the first row so that the loop visits every folder.
        if(mFolderId > 0) {
            // if no folder id is set, the first folder is the default
            //If the folder id is available, select the corresponding default folder
            cursorFolders.moveToPosition(-1);
            while(cursorFolders.moveToNext()) {
                if(mFolderId == cursorFolders.getInt(FOLDERS_INDEX_ID)){
                    position = cursorFolders.getPosition();
                    break;
                }
            }
        }
       
        return position;
    }

    
    private void setAccountContainerColor(int color) {
        View view = findViewById(R.id.accounts_container);
        view.setBackgroundColor(TaskUtility.getDisplayColorFromColor(color));
    }
    
    /**
     * A newly picked completion-based choice shows the warning and is not yet stored as the last
     * accepted position; any other pick is accepted at once.
     */
    private void setRepeatsSpinnerListener() {
        
        mRepeatsSpinner.setOnItemSelectedListener (new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                int select = mRepeatsSpinner.getSelectedItemPosition();
                boolean isShow = TaskUtility.getShowWarningDialog(EditEvent.this,
                        TaskUtility.REGENERATE_EDIT);
                if(select != mLastSelectedRepeatPosition
                        && isRegenerateRule(select)&& isShow) {
                    
                    
                    showDialog(CREATE_WARNING_DIALOG_ID);
                } else {
                    mLastSelectedRepeatPosition = select;
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
    
    /**
     * Local accounts never trigger the warning; otherwise only the four REGENERATE_ codes count.
     */
    private boolean isRegenerateRule(int selection) {
        boolean result = false;
        if(TaskUtility.isLocalAccount(mAccount)){
            return false;
        }
        
        int indexSelect = mRecurrenceIndexes.get(selection);
        //if rule selected is based on completed dates
        if(indexSelect == REGENERATE_DAILY || indexSelect == REGENERATE_WEEKLY
               || indexSelect == REGENERATE_MONTHLY || indexSelect == REGENERATE_YEARLY) {
            result = true;
            return result;
        }
        
        return result;
    }
          
    /**
     * The position must be chosen before the adapter is set, because findDefaultFolderPosition
     * moves the cursor the adapter then uses.
     */
    private void initAccountsSpinner (Cursor cursorFolders) {
        int position = findDefaultFolderPosition (cursorFolders);
        AccountsAdapter adapter = new AccountsAdapter(this, cursorFolders);
        mAccountsSpinner.setAdapter(adapter);
        mAccountsSpinner.setSelection(position);
    }
    
    /**
     * Each folder selection sets the color, mAccount and mFolderId. Tags are cleared only when the
     * account name or type differs, and the first selection, with mAccount still null, counts as a
     * change.
     */
    private void setAccountSpinnerListener() {
        mAccountsSpinner.setOnItemSelectedListener (new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                Cursor c = (Cursor) parent.getAdapter().getItem(position);
                setAccountContainerColor (c.getInt(FOLDERS_INDEX_COLOR));
                //for clear tag information
                boolean accountChanged=true;
                String newAccountName = c.getString(FOLDERS_INDEX_SYNC_ACCOUNT);
                String newAccountType = c.getString(FOLDERS_INDEX_SYNC_ACCOUNT_TYPE);
                if(mAccount != null) {
                	String oldAccountName = mAccount.name;
                	String oldAccountType = mAccount.type;
                	if (TextUtils.equals(oldAccountName, newAccountName)  
                            && TextUtils.equals(oldAccountType, newAccountType) ) {
                        accountChanged = false;
                    }
                }
               
                mAccount = new Account(newAccountName, newAccountType);
                if(c != null) {
                    mFolderId = c.getInt(FOLDERS_INDEX_ID);
                }
                 
                if(mFolderId >= 0) {
		            Log.d(TAG, "the selected folder id is " 
		                      + Integer.toString(mFolderId) 
		                      + " the item id  is " 
		                      + Long.toString(id));
                }
                if(accountChanged==true){
                	mTagInfo.clear();
                	setTagInfoView(mTagInfo);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
    
    /**
     * Decides whether the loaded rule fits one of the fixed spinner choices. UNTIL, an interval
     * above 1 or a COUNT always make it custom. A completion-based rule without those is never
     * custom. Otherwise weekly fits when it is every weekday or has one BYDAY, monthly fits as Nth
     * weekday or as one BYMONTHDAY without BYDAY, yearly is custom when it has one BYDAY and no
     * BYMONTHDAY, and any other frequency is custom.
     */
    private boolean isCustomRecurrence() {
        boolean ret = false;
        if(mTaskRecurrence.hasRecurrence()) {
            EventRecurrence rule = mTaskRecurrence.rule;
            if(rule.until!=null || rule.interval > 1 || rule.count > 0) {
                ret = true;
            } else {
                if(mTaskRecurrence.regenerate != 1) {
                    switch (rule.freq) {
                        case 4: // daily
                            break;
    
                        case 5: // weekly
                            if(!rule.repeatsOnEveryWeekDay() && rule.bydayCount != 1) {
                                ret = true;
                            }
                            break;
                        case 6: // monthly
                            if(!rule.repeatsMonthlyOnDayCount() 
                                  && (rule.bydayCount != 0 || rule.bymonthdayCount != 1)) {
                                ret = true;
                            }
                            break;
                        case 7: // yearly
                            if(rule.bydayCount == 1 && rule.bymonthdayCount == 0) {
                                ret = true;
                            }
                            break;
                        default:
                            ret = true;
                    }
                }
            }
        }
        
        return ret;
    }

    /**
     * Rebuilds the repeat labels from the reference day and selects the entry matching
     * mTaskRecurrence. The list holds ten fixed entries plus optional "every weekday" and
     * "custom". With the weekday entry present, "weekly on" sits at position 4 instead of 3, which
     * is why positions go through mRecurrenceIndexes.
     */
    private void populateRepeats() {
        Time time = getRepeatRulePopStartTime();
        Resources r = getResources();
        int resource = R.layout.simple_spinner_item;
        String[] days = new String[] { DateUtils.getDayOfWeekString(Calendar.SUNDAY, DateUtils.LENGTH_MEDIUM),
                DateUtils.getDayOfWeekString(Calendar.MONDAY, DateUtils.LENGTH_MEDIUM),
                DateUtils.getDayOfWeekString(Calendar.TUESDAY, DateUtils.LENGTH_MEDIUM),
                DateUtils.getDayOfWeekString(Calendar.WEDNESDAY, DateUtils.LENGTH_MEDIUM),
                DateUtils.getDayOfWeekString(Calendar.THURSDAY, DateUtils.LENGTH_MEDIUM),
                DateUtils.getDayOfWeekString(Calendar.FRIDAY, DateUtils.LENGTH_MEDIUM),
                DateUtils.getDayOfWeekString(Calendar.SATURDAY, DateUtils.LENGTH_MEDIUM)
        };
        
        String[] ordinalLabels = r.getStringArray(R.array.ordinal_labels);
        boolean isCustomRecurrence = isCustomRecurrence();
        Log.d(TAG, "populate repeats is custom:" + isCustomRecurrence);
        
        // "Every weekday" is offered only when the loaded rule already repeats on every weekday,
        // so new tasks never see it.
        boolean isWeekdayEvent = mTaskRecurrence.hasRecurrence()
                && mTaskRecurrence.rule.repeatsOnEveryWeekDay();
        
        // For months and yearly: gets the day of month, month; for weeks gets day of week

        // Days Count is used to find which occurence of day of the week in  
        // a month the event occurs on, (e.g. the 1st Monday, the 2nd Monday etc.) 
        
        //Save the repeat values in list
        ArrayList<String> repeatArray = new ArrayList<String>(0);
        
        //Save the correspond repeat index
        ArrayList<Integer> recurrenceIndexes = new ArrayList<Integer>(0);
        
        repeatArray.add(r.getString(R.string.does_not_repeat));
        recurrenceIndexes.add(DOES_NOT_REPEAT);
        
       
        repeatArray.add(r.getString(R.string.daily));
        recurrenceIndexes.add(REPEATS_DAILY);
        
        //add daily regeneration based on completed date
        repeatArray.add(r.getQuantityString(R.plurals.regenerate_daily, 1, 1));
        recurrenceIndexes.add(REGENERATE_DAILY);
      
        //if event recrrence is Weekday
        if (isWeekdayEvent) {
            repeatArray.add(r.getString(R.string.every_weekday));
            recurrenceIndexes.add(REPEATS_EVERY_WEEKDAY);
        }
       
        String format = r.getString(R.string.weekly);
        repeatArray.add(String.format(format, time.format("%A")));
        recurrenceIndexes.add(REPEATS_WEEKLY_ON_DAY);
       
        
       //add weekly regeneration based on completed date
        repeatArray.add(r.getQuantityString(R.plurals.regenerate_weekly, 1,1));
        recurrenceIndexes.add(REGENERATE_WEEKLY);
        
        // Which week of the month the reference day falls in, e.g. day 15 gives 14/7 = 2 and day
        // 29 to 31 give 4, so ordinal_labels needs at least five entries.
        int dayNumber = (time.monthDay - 1) / 7;
        format = r.getString(R.string.monthly_on_day_count);
        repeatArray.add(String.format(format, ordinalLabels[dayNumber], days[time.weekDay]));
        recurrenceIndexes.add(REPEATS_MONTHLY_ON_DAY_COUNT);

    
        format = r.getString(R.string.monthly_on_day);
        repeatArray.add(String.format(format, time.monthDay));
        recurrenceIndexes.add(REPEATS_MONTHLY_ON_DAY);

       
        repeatArray.add(r.getQuantityString(R.plurals.regenerate_monthly, 1,1));
        recurrenceIndexes.add(REGENERATE_MONTHLY);
        
        long when = time.toMillis(true);
        format = r.getString(R.string.yearly_on_day);
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR;
        repeatArray.add(String.format(format, DateUtils.formatDateTime(this, when, flags)));
        recurrenceIndexes.add(REPEATS_YEARLY);
         
  
        repeatArray.add(r.getQuantityString(R.plurals.regenerate_yearly, 1,1));
        recurrenceIndexes.add(REGENERATE_YEARLY);
        
        
        if (isCustomRecurrence) {
            // Custom recurring event
            repeatArray.add(r.getString(R.string.custom));
            recurrenceIndexes.add(REPEATS_CUSTOM);
        }
       
        
        mRecurrenceIndexes = recurrenceIndexes;
        // Starts at "does not repeat" (index 0) and is replaced only when a rule is loaded.
        int position = recurrenceIndexes.indexOf(DOES_NOT_REPEAT);
        if(mTaskRecurrence.hasRecurrence()){
            if(isCustomRecurrence) {
                position = recurrenceIndexes.indexOf(REPEATS_CUSTOM);
            } else {
                switch(mTaskRecurrence.rule.freq) {
                     case 4: // daily
                         if(mTaskRecurrence.regenerate == 1) {
                             position = recurrenceIndexes.indexOf(REGENERATE_DAILY);
                         }
                         else {
                             position = recurrenceIndexes.indexOf(REPEATS_DAILY);
                         }
                         break;
                     case 5: // weekly
                         if(mTaskRecurrence.regenerate == 1) {
                             position = recurrenceIndexes.indexOf(REGENERATE_WEEKLY);
                         }
                         else if(mTaskRecurrence.rule.repeatsOnEveryWeekDay()) {
                             position = recurrenceIndexes.indexOf(REPEATS_EVERY_WEEKDAY);
                         }
                         else {
                             position = recurrenceIndexes.indexOf(REPEATS_WEEKLY_ON_DAY);
                         }
                         break;
                     case 6: // monthly
                         if(mTaskRecurrence.regenerate == 1) {
                             position = recurrenceIndexes.indexOf(REGENERATE_MONTHLY);
                         }
                         else if(mTaskRecurrence.rule.repeatsMonthlyOnDayCount()) {
                             position = recurrenceIndexes.indexOf(REPEATS_MONTHLY_ON_DAY_COUNT);
                         }
                         else {
                             position = recurrenceIndexes.indexOf(REPEATS_MONTHLY_ON_DAY);
                         }
                         break;
                     case 7: // yearly
                         if(mTaskRecurrence.regenerate == 1) {
                             position = recurrenceIndexes.indexOf(REGENERATE_YEARLY);
                         }
                         else{
                             position = recurrenceIndexes.indexOf(REPEATS_YEARLY);
                         }
                         break;
                     default:
                         // other frequencies are not supported
                         break;
                 }
            }
        }
       
        Log.d(TAG, "populate repeats position:" + position);
        mOriginalRepeatPosition = position;
        mLastSelectedRepeatPosition = position;
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, 
        							resource, repeatArray);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        // Detached while adapter and selection change. A selection event that still reaches the
        // new listener finds the position equal to mLastSelectedRepeatPosition and only stores it
        // again.
        mRepeatsSpinner.setOnItemSelectedListener (null);
        mRepeatsSpinner.setAdapter(adapter);
        mRepeatsSpinner.setSelection(position);
        setRepeatsSpinnerListener();
    }
    
    /**
     * Returns a copy, so callers may change it. An edited repeating task uses its rule start;
     * anything else uses mStartTime, which holds now when no start date is set.
     */
    private Time getRepeatRulePopStartTime() {
        Time refTime = null;
        if(mUri != null && mTaskRecurrence.hasRecurrence()) {
            refTime = mTaskRecurrence.rule.startDate;
        }
        else {
            refTime = mStartTime;
        }
        
        Time time = new Time(refTime);
        return time;
    }
    
    /**
     * Always starts from a fresh TaskRecurrence so no fields of the old rule remain. "Does not
     * repeat" and "custom" leave it empty; every other choice gets the reference day at midnight
     * as its start.
     */
    private void updateRecurrenceRule (int which) {
        
        Time time = getRepeatRulePopStartTime();
        // now we need to update the mTaskRecurrence according the change of rule
        //Note: RSTART will be set in addRecurrenceRule()
         mTaskRecurrence = new TaskRecurrence();
         
        if (which == DOES_NOT_REPEAT || which == REPEATS_CUSTOM) {
            // if no rule or custom, we don't need to update the default repeat rule data
            // If the existed one is customer, we do nothing
        }
        else if (which == REPEATS_DAILY) {
            mTaskRecurrence.rule.freq = 4;
        }
        else if (which == REPEATS_EVERY_WEEKDAY) {
            // First case, check for week day.
            mTaskRecurrence.rule.freq = 5;

            // Five BYDAY entries, Monday to Friday, each with bydayNum 0.
            int count = 5;
            int[] byday = new int[count];
            int[] bydayNum = new int[count];
            // monday to friday
            byday[0] = 131072;
            byday[1] = 262144;
            byday[2] = 524288;
            byday[3] = 1048576;
            byday[4] = 2097152;
            for (int day = 0; day < count; day++) {
                bydayNum[day] = 0;
            }

            mTaskRecurrence.rule.byday = byday;
            mTaskRecurrence.rule.bydayNum = bydayNum;
            mTaskRecurrence.rule.bydayCount = count;
        }
        else if (which == REPEATS_WEEKLY_ON_DAY) {
            // Case 2: weekly on day_of_week
            mTaskRecurrence.rule.freq = 5;

            int count = 1;
            int[] byday = new int[count];
            int[] bydayNum = new int[count];
            // One BYDAY: the weekday of the reference day.
            byday[0] = EventRecurrence.timeDay2Day(time.weekDay);
            bydayNum[0] = 0;

            mTaskRecurrence.rule.byday = byday;
            mTaskRecurrence.rule.bydayNum = bydayNum;
            mTaskRecurrence.rule.bydayCount = count;
        }
        else if (which == REPEATS_MONTHLY_ON_DAY) {
            // Case 3: monthly on day 15 (the 15th day of each month)
            mTaskRecurrence.rule.freq = 6;
            mTaskRecurrence.rule.bydayCount = 0;
            mTaskRecurrence.rule.bymonthdayCount = 1;
            int[] bymonthday = new int[1];
            bymonthday[0] = time.monthDay;

            mTaskRecurrence.rule.bymonthday = bymonthday;
        } 
        else if (which == REPEATS_MONTHLY_ON_DAY_COUNT) {
            // Case 4: monthly, date is every 2nd Monday of the month
            mTaskRecurrence.rule.freq = 6;
            
            mTaskRecurrence.rule.bydayCount = 1;
            mTaskRecurrence.rule.bymonthdayCount = 0;
            int[] byday = new int[1];
            int[] bydayNum = new int[1];

            // 7 days in a week
            int dayNumber = (time.monthDay - 1) / 7 + 1;
            if (dayNumber == 5) {
                dayNumber = -1;
            }
            bydayNum[0] = dayNumber;
            byday[0] = EventRecurrence.timeDay2Day(time.weekDay);

            mTaskRecurrence.rule.byday = byday;
            mTaskRecurrence.rule.bydayNum = bydayNum;
        }
        else if (which == REPEATS_YEARLY) {
            // Yearly on the reference day: one BYMONTH and one BYMONTHDAY, with the other BY-list
            // counts zeroed.
            mTaskRecurrence.rule.freq = 7;

            mTaskRecurrence.rule.byyeardayCount = 0;
            mTaskRecurrence.rule.byweeknoCount = 0;
            mTaskRecurrence.rule.bysetposCount = 0;
            mTaskRecurrence.rule.bymonthCount = 1;
            int[] bymonth = new int[1];
            // Calendar months are indexed from 0
            bymonth[0] = time.month + 1;
            mTaskRecurrence.rule.bymonth = bymonth;

            mTaskRecurrence.rule.bymonthdayCount = 1;
            int[] bymonthday = new int[1];
            bymonthday[0] = time.monthDay;
            mTaskRecurrence.rule.bymonthday = bymonthday;
            
        }
        else if(which == REGENERATE_DAILY) {
            //add daily regeneration rule.
            mTaskRecurrence.rule.freq = 4;
            mTaskRecurrence.regenerate = 1;
            
        }
        else if(which == REGENERATE_MONTHLY) {
            mTaskRecurrence.rule.freq = 6;
            mTaskRecurrence.regenerate = 1; 
        }
        else if(which == REGENERATE_WEEKLY) {
            //add weekly regeneration rule.
            mTaskRecurrence.rule.freq = 5;
            mTaskRecurrence.regenerate = 1; 
        }
        else if(which == REGENERATE_YEARLY) {
            //add yearly regeneration rule
            mTaskRecurrence.rule.freq = 7;
            mTaskRecurrence.regenerate = 1;
        }
        
        if (which != DOES_NOT_REPEAT && which != REPEATS_CUSTOM) {
            convertTimeToDateOnly(time);
            mTaskRecurrence.rule.setStartDate(time);
        }
       
    }
    
    /**
     * Writes rule columns only when the repeat choice changed. If it did not, values get no rrule
     * keys and an update leaves the stored rule alone. It also rebuilds mTaskRecurrence, which
     * save() reads afterwards.
     */
    private void addRecurrenceRule(ContentValues values) {
          
        // If the click cancel button, the spinner will return to the original selection.
        int position = mRepeatsSpinner.getSelectedItemPosition();
        
        if(position != mOriginalRepeatPosition) {
            int repeatSel = mRecurrenceIndexes.get(position);
            updateRecurrenceRule(repeatSel);
            
            // The new choice is "does not repeat" or "custom" (left empty by
            // updateRecurrenceRule), so the rule columns are cleared.
            if(!mTaskRecurrence.hasRecurrence()){
                values.putNull("rrule");
                values.putNull("rstart");
                values.put("regenerate", 0);
                values.put("deadoccur", 0);
                return;
            }
            String recur = mTaskRecurrence.rule.toString();
            values.put("rrule", recur);     
            Time startTs = mTaskRecurrence.rule.startDate;
            if(startTs != null) {
                values.put("rstart", startTs.toMillis(true));
            }
            values.put("regenerate", mTaskRecurrence.regenerate);
            values.put("deadoccur", 0);
            
            Log.d(TAG, "addRecurrenceRule() rule:" + recur);
        }
    }
    
    /**
     * Copies the row into the form and fields. Start and due values of 0 or VALUE_NO_DATE count as
     * unset and leave the times at now. Non-default priority, a percentage or a start date set
     * mIsExtraView.
     */
    private void initFromEventCursor (Cursor cursor) {
    
        mInitialValues = new ContentValues();
        
        //get the account info according to the returning folder id 
        mAccount = new Account(cursor.getString(EVENT_ACCOUNT_NAME_INDEX), 
                               cursor.getString(EVENT_ACCOUNT_TYPE_INDEX));
        
        String folderName = cursor.getString(EVENT_DISPLAY_NAME_INDEX);
        int accountColor = cursor.getInt(EVENT_COLOR_INDEX);
        // The folder label is shown only when the row carries a folder name; local folders show a
        // fixed name instead.
        if (folderName != null) {
            //According to UI design, the editevent activtiy will never shown local account name
            if (TaskUtility.isLocalAccount(mAccount)) {
                folderName = getString(R.string.name_local_tasks_folder);
            }
            mAccountsLabel.setText (folderName);
            setAccountContainerColor (accountColor);
        }
       
        mIsExtraView = false;
        String title = cursor.getString(EVENT_TITLE_INDEX);
        if (title != null) {
            mTitleView.setText (title);
       }
        int isStarred = cursor.getInt(EVENT_STARRED_INDEX);
        if (isStarred > 0) {
            mStarredView.setChecked (true); 
        }
        
        long dtstartTime = cursor.getLong(EVENT_DTSTART_INDEX);
        
        if(dtstartTime != Tasks.Events.VALUE_NO_DATE && dtstartTime != 0) {
            mStartTime.set(dtstartTime);
            setDate(mStartPickDate,dtstartTime);
            mHasStart = true;
            switchDateMinusButton(mStartMinus,true);
            mIsExtraView = true;
        }
        else {
            mStartTime.setToNow();
        }
        
        long dtendTime = cursor.getLong(EVENT_DTEND_INDEX);
        if( dtendTime != Tasks.Events.VALUE_NO_DATE && dtendTime != 0) {
            mEndTime.set(dtendTime);
            setDate(mEndPickDate,dtendTime);
            mHasEnd = true;
            switchDateMinusButton(mEndMinus,true);
        }
        else {
            mEndTime.setToNow();
        }

        String description = cursor.getString(EVENT_DESCRIPTION_INDEX);
        if (!TextUtils.isEmpty(description)) {
            mDescriptionView.setText (description);
        }
        
        int priority = cursor.getInt(EVENT_PRIORITY_INDEX);
        if (priority != Tasks.Events.VALUE_PRIORITY_NORMAL) {
            mIsExtraView = true;
         }
       
        setPriority(priority);
        
       
        //Here will use taskifyUri to check the different condition
        
        taskifyUrl = cursor.getString(EVENT_TASKIFY_URI_INDEX);
        // The taskify type picks the label for the link row. The note-taking type instead shows
        // the image at the URI in the note containers, and any unknown type hides the link row.
        int taskifyType = TaskUtility.getTaskifyType(taskifyUrl);
        Log.d(TAG, "InitFromCursor taskifyUrl "+taskifyUrl);
        Log.d(TAG, "the check result is " + Integer.toString(taskifyType));
        
        if(taskifyType == TaskUtility.EMAIL_TYPE){
        	mTaskifyLable.setText(R.string.taskify_email_description);
        	mGeneralTaskifyContainer.setVisibility(View.VISIBLE);
        }else if (taskifyType == TaskUtility.CALENDAR_TYPE) {
            mTaskifyLable.setText(R.string.taskify_calendar_description);
            mGeneralTaskifyContainer.setVisibility(View.VISIBLE);

        } else if (taskifyType == TaskUtility.EVERNOTE_TYPE) {
            mTaskifyLable.setText(R.string.taskify_evernote_description);
            mGeneralTaskifyContainer.setVisibility(View.VISIBLE);
        } else if(taskifyType == TaskUtility.BROWSER_TYPE) {
            mTaskifyLable.setText(R.string.taskify_browser_description);
            mGeneralTaskifyContainer.setVisibility(View.VISIBLE);
        }else if(taskifyType == TaskUtility.NOTE_TAKING_TYPE) {
        	if(taskifyUrl.length() !=0) {
        		Uri imageUri = Uri.parse(taskifyUrl);
                 mFloatingNoteContainer.setVisibility(View.VISIBLE);
                 mNoteTakingContainer.setVisibility(View.VISIBLE);
                 mMinusNoteContainer.setVisibility(View.VISIBLE);
                 mViewNoteTaking.setImageURI(imageUri);
        	}
        } else {
            mGeneralTaskifyContainer.setVisibility(View.GONE);
        }
        
        int percentage = cursor.getInt(EVENT_PER_COMPLETE_INDEX);

        if (percentage != 0) {
            mIsExtraView = true;
        }

        mOriginalPercentage = percentage;
        setPercentage(percentage);
       
        //get repeat rule and based data
        String rruleStr = cursor.getString(EVENT_RRULE_INDEX);
        long rstart = cursor.getLong(EVENT_RSTART_INDEX);
        int regenerate = cursor.getInt(EVENT_REGENERATE_INDEX);
        int deadOccur = cursor.getInt(EVENT_DEADOCCUR_INDEX);
        // A rule is used only when present and deadoccur is 0; otherwise the task is edited as
        // non-repeating.
        if(rruleStr != null && deadOccur == 0) {
            Time rstartT = new Time();
            rstartT.set(rstart);
            mTaskRecurrence = new TaskRecurrence(rruleStr, rstartT, regenerate);
        }
        //Disable date pickers if need
        if(mTaskRecurrence.hasRecurrence()) {
            mStartPickDate.setEnabled(false);
            mEndPickDate.setEnabled(false);
            mStartMinus.setEnabled(false);
            mEndMinus.setEnabled(false);
        }
        
        // Any status other than "none" is shown as an active reminder at the stored time.
        int reminderStatus = cursor.getInt(EVENT_REMINDER_STATUS_INDEX);
        if (reminderStatus == Tasks.Events.VALUE_ALARM_NONE){
            
            setReminderStatus (false);
        } else {
            long reminderTime = cursor.getLong(EVENT_REMINDER_TIME_INDEX);
            mReminderTime.set(reminderTime);
            setReminderStatus(true);
        }
    }
    
    /**
     * Opens a date picker for the shared Time. With no date set, start and due are first reset to
     * today's midnight. The button is disabled until the dialog is dismissed, so a second dialog
     * cannot open. Time.month is 0-based, as DatePickerDialog expects.
     */
    private class DateClickListener implements View.OnClickListener {

        private Time mTime;

        public DateClickListener(Time time) {
            this.mTime = time;
        }

        @Override
        public void onClick(final View view) {
            //The start time is set to now when there is no start time.
            if(view.equals(mStartPickDate) && mHasStart == false) {
                mTime.set(getDatePickerPopTime());
            }
          
           //If the end time is empty, it sets the end time to current time
            if(view.equals(mEndPickDate) && mHasEnd == false) {
                mTime.set(getDatePickerPopTime());
            }
            
            // disable the picker
            view.setEnabled(false);
            
            DatePickerDialog dialog = new DatePickerDialog(EditEvent.this, new DateListener(view),
                                                           mTime.year, 
                                                           mTime.month, 
                                                           mTime.monthDay);
            
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // enable it now
                    view.setEnabled(true);
                    
                }
            });
            
            dialog.show();
            mDateTimePickerDialog = dialog;
        }
    }

    /**
     * Clearing the due date clears the start date too; together with DateListener setting the due
     * date along with the start, a start date never exists without a due date.
     */
    private class DateMinusClickListner implements View.OnClickListener {
        public void onClick(View v) {
            if(mStartMinus.equals(v)){
                switchDateMinusButton(mStartMinus,false); 
                mStartPickDate.setText(R.string.none_label);
                mHasStart = false;
                mStartTime.setToNow();
            }  else {
               //Click end minus button, also reset the start due date to none
                switchDateMinusButton(mEndMinus,false); 
                mEndPickDate.setText(R.string.none_label);
                mHasEnd = false;
                mEndTime.setToNow();
                switchDateMinusButton(mStartMinus,false); 
                mStartPickDate.setText(R.string.none_label);
                mHasStart = false;
                mStartTime.setToNow();
            }
        }
    }
    
    /**
     * Opens a time picker seeded from the shared Time's hour and minute, in 24-hour mode when the
     * device uses it.
     */
    private class TimeClickListener implements View.OnClickListener {

        private Time mTime;

        public TimeClickListener(Time time) {
            this.mTime = time;
        }

        @Override
        public void onClick(View view) {
            mDateTimePickerDialog = 
                new TimePickerDialog(EditEvent.this, new TimeListener(view), 
                                     mTime.hour, mTime.minute, 
                                     DateFormat.is24HourFormat(EditEvent.this));
            mDateTimePickerDialog.show();
        }
    }

    /**
     * INVISIBLE rather than GONE, so the row keeps its layout space when the button is hidden.
     */
    private void switchDateMinusButton(View v,boolean enable) {
        if(enable == false) {
            v.setVisibility(View.INVISIBLE);       
        } else {
            v.setVisibility(View.VISIBLE);     
        }
    }

    /**
     * Shared by the taskify and note minus buttons. It only hides the views and sets the flag; the
     * column and file are handled in save().
     */
    private class TaskifyMinusClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Log.d (TAG, "View:" + v + " minus" + String.valueOf(mTaskifyMinus));
           
            mGeneralTaskifyContainer.setVisibility(View.GONE);
            mFloatingNoteContainer.setVisibility(View.GONE);
            mTaskifyRelatedDelete = true;
            Log.d (TAG, "in TaskifyMinusClickListener the mTaskifyRelatedDelete is true");
        }
   }
    
    /**
     * Minus removes the reminder; plus or the add row sets the 08:00 default from
     * getReminderPickerPopTime before showing it.
     */
    private class ReminderPlusMinusClickListner implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Log.d (TAG, "View:" + v + " minus" + String.valueOf(mReminderMinus));
            Log.d (TAG, "View:" + v + " plus" + String.valueOf(mReminderPlus));
            
            if(mReminderMinus.equals(v)){
                Log.d (TAG, "equal minus ");
                setReminderStatus(false);
            } else if (mAddReminderContainer.equals(v) ||
                (mReminderPlus.equals(v))){
                Log.d (TAG, "equal plus ");
                mReminderTime.set(getReminderPickerPopTime ());
                setReminderStatus(true);

            }
        }
    }

    /**
     * When enabled, the labels show whatever mReminderTime holds, so callers must set it first.
     */
    private void setReminderStatus (boolean status) {
        if (status == true) {
            mAddReminderContainer.setVisibility(View.GONE);
            mSelectReminderContainer.setVisibility(View.VISIBLE);
            setDate (mReminderPickDate,mReminderTime.toMillis (true));
            setTime ( mReminderPickTime,mReminderTime.toMillis(true));
            mHasReminder = true;
        } else {
            
            mAddReminderContainer.setVisibility(View.VISIBLE);
            mSelectReminderContainer.setVisibility(View.GONE);
            mHasReminder = false;
        }
    }

    /**
     * Integer.parseInt throws NumberFormatException if the stored preference is not a number.
     */
    private int getDefaultReminderOffsetMins() {
        String reminder = GeneralPreferences.getSharedPreferences(this)
                .getString("preferences_default_reminder", "15");
        int offMins = Integer.parseInt(reminder);
        Log.d(TAG, "offsetMins:" + offMins);
        return offMins;
    }

    /**
     * Applies a picked date. Years outside 1970..2037 are rejected with a toast. A start date is
     * stored at midnight and pulls the due date along when the due date is unset or earlier. A due
     * date earlier than the start is rejected and rolled back. A reminder date keeps its time of
     * day.
     */
    private class DateListener implements DatePickerDialog.OnDateSetListener {
        View mView;

        public DateListener(View view) {
            mView = view;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int monthDay) {
            
            //add check for year value, which must>=1970
            if(year < UNIX_EPOCH_MIN_VALUE || year > UNIX_EPOCH_MAX_VALUE)
            {
                Log.d(TAG,"the year less than UNIX EPOCH ");
                Toast.makeText(EditEvent.this, getResources().getString(R.string.invaild_time),Toast.LENGTH_LONG).show();
                return;
            }
            if(mView.equals(mStartPickDate)) {
                long startMills = convertOnlyDate(year, month, monthDay, mStartTime);
                mStartTime.set(startMills);
                setDate(mStartPickDate,startMills);
                if(mHasStart == false) {
                    mHasStart = true;
                    switchDateMinusButton(mStartMinus,true);
                }

                if(mHasEnd == false) {
                    setDate(mEndPickDate,startMills);
                    mEndTime.set(mStartTime);
                    mHasEnd = true;
                    switchDateMinusButton(mEndMinus,true);
                }
                else if(isDueDateLessThanStartDate(SET_STARTTIME)){
                    //If chose start date is older than due date, use the start date as the due date
                    mEndTime.set(mStartTime);
                    setDate(mEndPickDate,startMills);
                }
                
                // The repeat labels name the start day, so they are rebuilt. This also resets the
                // original repeat position to the loaded rule, while the chosen repeat stays
                // selected.
                int repeat = mRepeatsSpinner.getSelectedItemPosition();
                populateRepeats();
                mLastSelectedRepeatPosition = repeat;
                mRepeatsSpinner.setSelection(repeat);
            } else if(mView.equals(mEndPickDate)){
                // Kept so a due date earlier than the start can be restored; the button text is
                // never changed in that case.
                long oldEndTime = mEndTime.toMillis(true);
                long dueMillis = convertOnlyDate(year, month, monthDay, mEndTime);
                mEndTime.set(dueMillis);

                if(isDueDateLessThanStartDate(SET_ENDTIME)) {
                    Toast.makeText(EditEvent.this,
                                   getResources().getString(R.string.invaild_task),
                                   Toast.LENGTH_LONG)
                          .show();
                    //reset the end date to origin date
                    mEndTime.set(oldEndTime);

                }
                else {
                    setDate(mEndPickDate,dueMillis);
                    if(mHasEnd == false) {
                        mHasEnd = true; 
                        switchDateMinusButton(mEndMinus,true);
                    }
                }
                
            } else if(mView.equals(mReminderPickDate)){
                long reminderMillis = convert(year, month, monthDay,mReminderTime);
                mReminderTime.set(reminderMillis);
                setDate(mReminderPickDate,reminderMillis);
                setTime(mReminderPickTime,reminderMillis);
            }
        }

        /**
         * Keeps hour, minute and second from the given Time, which is what the reminder date
         * needs.
         */
        private long convert(int year, int month, int monthDay, Time time) {
            Time t = new Time(time);
            t.year = year;
            t.month = month;
            t.monthDay = monthDay;

            return t.normalize(true);
        }

        /**
         * Same as convert but at midnight; normalize(true) returns the resulting millis.
         */
        private long convertOnlyDate(int year, int month, int monthDay, Time time) {
            Time t = new Time(time);
            t.year = year;
            t.month = month;
            t.monthDay = monthDay;
            t.hour = 0;
            t.minute = 0;
            t.second = 0;

            return t.normalize(true);
        }
    }


    /**
     * Sets only hour and minute on the reminder, keeping its date and zeroing seconds, then
     * refreshes both labels.
     */
    private class TimeListener implements TimePickerDialog.OnTimeSetListener {
        private final View mView;

        public TimeListener(View view) {
            super();
            mView = view;
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            if (mView.equals(mReminderPickTime )) {
                long millis = convert(hourOfDay, minute,mReminderTime);

                mReminderTime.set(millis);

                setDate (mReminderPickDate,millis);
                setTime(mReminderPickTime, millis);
            }

        }

        private long convert(int hourOfDay, int minute,Time time) {
            Time t = new Time(time);

            t.hour = hourOfDay;
            t.minute = minute;
            t.second = 0;
            return t.normalize(true);
        }
    }

    /**
     * mSaveButton is null until the options menu exists, hence the checks. The text is not trimmed
     * here, so spaces enable Save and the Save handler rejects them.
     */
    private class TitleEmptyListener implements TextWatcher
    {
         public void afterTextChanged(Editable s)
         {
             //If the title is empty, let's disable the menu
             if(TextUtils.isEmpty(s))
             {
                if(mSaveButton != null)
                {
                    mSaveButton.setEnabled(false);
                }
             }
             else
             {
                 if(mSaveButton != null)
                 {
                     mSaveButton.setEnabled(true);
                 }
             }
         }

         public void beforeTextChanged(CharSequence s, int start, int count, int after)
         {

         }

         public void onTextChanged(CharSequence s, int start, int before, int count)
         {

         }
    }

     /**
      * Back saves with a toast when the title is non-empty and leaves silently otherwise; both set
      * mUserLeave so onDestroy does not save again.
      */
     @Override
     public void onBackPressed() {
        if(!checkTitleIsEmpty()) {
            save(true); 
            mUserLeave = true;
            finish();
        }
        else {
            mUserLeave = true;
            finish();
        }
     }

   
     /**
      * Inverse of the mapping in getContentValuesFromUI; any unknown stored value shows as normal
      * (position 1).
      */
     private void setPriority(int priority) {
    	 if(priority==Tasks.Events.VALUE_PRIORITY_HIGH){
              mPrioritySpinner.setSelection(0);
         }else if(priority == Tasks.Events.VALUE_PRIORITY_LOW){
              mPrioritySpinner.setSelection(2);
         }else{
             mPrioritySpinner.setSelection(1);
        }
     }
     /**
      * Values above VALUE_PERCENTAGE_END are ignored, leaving the spinner at its current position.
      */
     private void setPercentage(int percentage) {
         if(percentage<=Tasks.Events.VALUE_PERCENTAGE_END){
              mCompleteSpinner.setSelection(percentage);
         }
     }


     /**
      * Folder spinner rows: color bar, folder name and account name, with fixed labels for the
      * local account.
      */
     private class AccountsAdapter extends ResourceCursorAdapter {

         protected LayoutInflater mInflater;

         public AccountsAdapter(Context context, Cursor cursor) {
             super(context, R.layout.folders_item, cursor);
             setDropDownViewResource(R.layout.folders_dropdown_item);
         }

         @Override
         public void bindView(View view, Context context, Cursor cursor) {
             //set color
             View colorBar = view.findViewById(R.id.color);
             if(colorBar != null) {
                 colorBar.setBackgroundColor(
                 TaskUtility.getDisplayColorFromColor(cursor.getInt(FOLDERS_INDEX_COLOR)));
             }

             // Set the name
             TextView name = (TextView) view.findViewById(R.id.folder_name);
             String folderName = cursor.getString(FOLDERS_INDEX_DISPLAY_NAME);
             String accountName = cursor.getString(FOLDERS_INDEX_SYNC_ACCOUNT);
             String accountType = cursor.getString(FOLDERS_INDEX_SYNC_ACCOUNT_TYPE);
             TextView account_name = (TextView) view.findViewById(R.id.account_name);
             
             //if account is local task folder
             if(TaskUtility.isLocalAccount(new Account(accountName,accountType))) {
                 folderName = getString(R.string.name_local_tasks_folder);
                 accountName = getString(R.string.name_local_tasks_account);
             }
             account_name.setText (accountName);
             
             name.setText(folderName);
             account_name.setVisibility(View.VISIBLE);
         }

         /**
          * Keeps mAccountsCursor on the adapter's current cursor, so the requery in
          * updateAccountInfo and the close in onDestroy act on the one in use.
          */
         @Override
         public void onContentChanged() {
             super.onContentChanged();
             mAccountsCursor = getCursor();
         }
     }

     /**
      * Opens tag selection; the result is handled in onActivityResult.
      */
     private class TagButtonListener implements View.OnClickListener {

     	@Override
     	public void onClick(View v) {
     		startTagSelectionActivity();
     	}

     }
   }
