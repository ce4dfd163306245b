/*
 * Lists every alert in the FIRED state from the Tasks alerts provider, one checkable row per
 * alert, and lets the user snooze or dismiss the checked ones from the options menu. Which rows
 * are checked is held in the AlertAdapter, keyed by event id, and the activity reads and edits it
 * through the adapter's selection methods. Snoozing writes alarmTime = now + SNOOZE_DELAY with
 * state SCHEDULED, and dismissing writes state DISMISSED, so those rows drop out of the FIRED
 * query. After a partial action, updatAdapter re-queries and builds a new adapter that carries the
 * surviving selection over. Tapping a row opens its event in TaskListMain and, unless persistent
 * mode is on, dismisses that alert first.
 */
package com.motorola.tasks;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.motorola.tasks.provider.Tasks;

import java.util.ArrayList;

public class AlertActivity extends Activity {
    private static final String TAG = "AlertActivity";

    /**
     * Columns are read by position, so this order must match the INDEX_ constants below;
     * reordering one without the other reads the wrong column.
     */
    private static final String[] PROJECTION = new String[] {
        "_id",          // 0  do not remove
        "title",        // 1 do not remove
        "utc_start",    // 2 do not remove
        "utc_end",      // 3 do not remove
        "description",  // 4 do not remove
        "alarmTime",    // 5 do not remove
        "state",        // 6 do not remove
        "folder_id",    // 7 do not remove
        "account_name", //8 do not remove
        "account_type", //9 do not remove
        "event_id",     //10 do not remove
        "color"         //11 do not remove
    };

    /**
     * Positions into PROJECTION, used by this activity and by AlertAdapter.bindView.
     */
    public static final int INDEX_ROW_ID = 0;
    public static final int INDEX_TITLE = 1;
    public static final int INDEX_DTSTART = 2;
    public static final int INDEX_DTEND = 3;
    public static final int INDEX_DESCRIPTION = 4;
    public static final int INDEX_ALARM_TIME = 5;
    public static final int INDEX_STATE = 6;
    public static final int INDEX_FOLDER_ID = 7;
    public static final int INDEX__SYNC_ACCOUNT = 8;
    public static final int INDEX_SYNC_ACCOUNT_TYPE = 9;
    public static final int INDEX_EVENT_ID = 10;
    public static final int INDEX_COLOR = 11;

    /**
     * Selection clause shared by every query here, so only alerts whose state is FIRED are listed.
     */
    private static String where = "state=" + Tasks.Alerts.FIRED;
    private AlertAdapter mAdapter;
    private Cursor mCursor;
    private ListView mListView;
    private CheckBox mAllEventCheckbox;
    private View mSelectAllView;
    private MenuItem mSnoozeEventButton;
    private MenuItem mDismissEventButton;

    /**
     * Id passed to NotificationManager.cancel once every listed alert has been snoozed or
     * dismissed.
     */
    public static final int NOTIFICATION_ID = 54321;

    // Delay before a snoozed alert fires again
    public static final long SNOOZE_DELAY = 5*60*1000L;

    /**
     * Row taps pass the row view on, and onListItemClick maps it back to its position in the list.
     */
    private AdapterView.OnItemClickListener mViewListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            AlertActivity.this.onListItemClick(v);
        }
    };

    /**
     * The framework has already toggled the checkbox when onClick runs, so its current state is
     * applied to every event as is.
     */
    private final View.OnClickListener mAllEventCheckListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Log.d(TAG, "mAllEventCheckListener, set all event checkbox as " +
                mAllEventCheckbox.isChecked());
            AlertActivity.this.setAllEventsSelection(mAllEventCheckbox.isChecked());
        }
    };

    /**
     * The surrounding select-all row toggles the checkbox itself first, so a tap on the row and a
     * tap on the box end in the same state.
     */
    private final View.OnClickListener mSelectAllEventListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            mAllEventCheckbox.setChecked(!mAllEventCheckbox.isChecked());
            Log.d(TAG, "mSelectAllEventListener, set all event checkbox as " +
                mAllEventCheckbox.isChecked());
            AlertActivity.this.setAllEventsSelection(mAllEventCheckbox.isChecked());
        }
    };

    /**
     * Re-reads the dimension resources so the root view's size and margins match the new
     * configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d("Alert activity", "invoke onConfiguration changed");
        updateLayoutParams();
    }

    /**
     * The root view's layout params must be MarginLayoutParams for the cast to succeed; all four
     * values are re-read because dimension resources can differ per configuration.
     */
    private void updateLayoutParams() {
        ViewGroup root = (ViewGroup) findViewById(R.id.root_view);
        ViewGroup.MarginLayoutParams layout = (ViewGroup.MarginLayoutParams) root.getLayoutParams();
        layout.height = getResources().getDimensionPixelSize(R.dimen.general_list_layout_height);
        layout.width = getResources().getDimensionPixelSize(R.dimen.general_list_layout_width);
        layout.leftMargin = getResources()
                .getDimensionPixelSize(R.dimen.general_list_margin_left);
        layout.rightMargin = getResources()
                .getDimensionPixelSize(R.dimen.general_list_margin_right);
        root.requestLayout();
    }

    /**
     * The update targets the single alert row given by its _id, so other alerts of the same event
     * are unchanged; the row leaves the FIRED list on the next query.
     */
    private void dismissAlarm(long id) {
        ContentValues values = new ContentValues();
        values.put("state", Tasks.Alerts.DISMISSED);
        Uri uri = ContentUris.withAppendedId(Tasks.Alerts.CONTENT_URI, id);
        getContentResolver().update(uri, values, null, null);
        TaskAlarmAdapter.scheduleAlarm(this, TaskNotificationService.ALERT_OFF);
    }

    /**
     * getItemForView returns the adapter's cursor moved to the tapped row, or null when the view
     * is no longer in the list, in which case nothing happens.
     */
    private void onListItemClick(View v) {
        Cursor c = getItemForView(v);
        Log.d(TAG, "go to onEventInfoClick");
        if (c != null) {
            long eventId = c.getLong(INDEX_EVENT_ID);
            Uri uri =
                    ContentUris.withAppendedId(Tasks.Events.CONTENT_URI,
                            eventId);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // The intent is explicit, so the event URI is always shown by TaskListMain and not by
            // another handler of ACTION_VIEW.
            intent.setClass(this, TaskListMain.class);
            SharedPreferences sharedPreferences = GeneralPreferences.getSharedPreferences(this);
            // The "alarm_in_persistent_mode" preference defaults to false; only when it is true
            // does the alert stay FIRED and keep its selection entry.
            boolean setReminderAgain =
                    sharedPreferences.getBoolean("alarm_in_persistent_mode", false);
            if(setReminderAgain == false) {
                // Dismiss all reminders related to this event.
                dismissAlarm(c.getLong(INDEX_ROW_ID));
                // Remove the event from the selection array
                mAdapter.RemoveEventSelectionEntry(eventId);
            }

            startActivity(intent);
            // The activity closes after opening the event, even when other fired alerts are still
            // listed.
            finish();
        }
    }

    /**
     * Check the checkbox of all_event_checkbox
     */
    public void checkSelectAllEvent() {
        // Called from AlertAdapter; setChecked does not fire the box's OnClickListener, so this
        // does not reselect every event.
        if (!mAllEventCheckbox.isChecked()) {
            Log.d(TAG, "check checkbox select_all_event");
            mAllEventCheckbox.setChecked(true);
        }
    }

    /**
     * Uncheck the checkbox of all_event_checkbox
     */
    public void uncheckSelectAllEvent() {
        // As with checkSelectAllEvent, changing the box here leaves the per-event selections
        // untouched.
        if (mAllEventCheckbox.isChecked()) {
            Log.d(TAG, "uncheck checkbox select_all_event");
            mAllEventCheckbox.setChecked(false);
        }
    }

    /*
     * Function to enable/disable all the reminder related actions
     */
    public void setButtonsEnabled(boolean setting) {
        // Both menu items are null until onCreateOptionsMenu has run, and calls made before then
        // are ignored.
        if (mSnoozeEventButton != null && mDismissEventButton != null) {
            mSnoozeEventButton.setEnabled(setting);
            mDismissEventButton.setEnabled(setting);
        }
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.alert_activity);
        setTitle(R.string.alert_title);
        getActionBar().setHomeButtonEnabled(false);
        mAllEventCheckbox = (CheckBox) findViewById(R.id.all_event_checkbox);
        mAllEventCheckbox.setOnClickListener(mAllEventCheckListener);

        // Set the contents of the select all event view
        View selectAllEventView = findViewById(R.id.select_all_event);
        selectAllEventView.setOnClickListener(mSelectAllEventListener);

        // Save the select all view
        mSelectAllView = findViewById(R.id.select_all_view);

        // Fired alerts are loaded earliest alarmTime first, the same order updatAdapter uses.
        if (mCursor == null) {
            mCursor = getContentResolver().query(Tasks.Alerts.CONTENT_URI, PROJECTION, where,
                    null, "alarmTime" + "  ASC");
        }

        // The three-argument constructor starts with an empty selection list;
        // setAllEventsSelection below then adds a checked entry for every row.
        mAdapter = new AlertAdapter(this, R.layout.alert_item, mCursor);
        mListView = (ListView) findViewById(R.id.alert_container);
        mListView.setOnItemClickListener(mViewListener);
        mListView.setItemsCanFocus(true);
        mListView.setAdapter(mAdapter);
        // Default all the events as checked
        setAllEventsSelection(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // After onCreate mCursor is already set, so the usual path is the requery branch, which
        // also reactivates a cursor deactivated in onStop.
        if (mCursor == null) {
            mCursor = getContentResolver().query(Tasks.Alerts.CONTENT_URI, PROJECTION, where,
                    null, "state" + "  ASC");
        } else {
            mCursor.requery();
            /* Enable the menu buttons */
            if (mSnoozeEventButton != null) {
                mSnoozeEventButton.setEnabled(true);
            }
            if (mDismissEventButton != null) {
                mDismissEventButton.setEnabled(true);
            }
            // With zero or one alert the select-all row is hidden, for example one alert gives
            // GONE and two give VISIBLE.
            if (mCursor.getCount() <= 1) {
                mSelectAllView.setVisibility(View.GONE);
            } else {
                mSelectAllView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mCursor != null) {
            // Pairs with the requery in onResume; the cursor is closed only in onDestroy.
            mCursor.deactivate();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mCursor != null) {
            mCursor.close();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d(TAG, "onCreateOptionsMenu");
        getMenuInflater().inflate(R.menu.task_notification_option, menu);
        // Kept so setButtonsEnabled and onResume can enable or disable these items later.
        mSnoozeEventButton = menu.findItem(R.id.snooze_task);
        mDismissEventButton = menu.findItem(R.id.dismiss_task);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The two reminder items are consumed here; any other item goes to the superclass.
        boolean ret = true;
        switch(item.getItemId()) {
        case R.id.snooze_task:
            snoozeTask();
            break;
        case R.id.dismiss_task:
            dismissTask();
            break;
        default:
            ret = super.onOptionsItemSelected(item);
            break;
        }

        return ret;
    }

    /**
     * Walks every row by adapter position and snoozes the checked ones. The time is computed once,
     * so every snoozed alert gets the same alarmTime: at time T it is T + 300000 ms.
     */
    private void snoozeTask() {
        long nextRemTime = System.currentTimeMillis() + SNOOZE_DELAY;
        int eventCount = 0;
        if (mCursor != null) {
            eventCount = mCursor.getCount();
        }
        Log.d(TAG, "mSnoozeEventListener, eventCount = " + eventCount);
        // Stays true only if every row was checked; with no rows the loop does not run, so it
        // stays true and the notification is canceled.
        boolean isAllEventsChecked = true;
        for (int i = 0; i < eventCount; i++) {
            // CursorAdapter.getItem moves the adapter's cursor to position i and returns it, so c
            // is that cursor at the row.
            Cursor c = (Cursor) mListView.getAdapter().getItem(i);
            long eventId = c.getLong(AlertActivity.INDEX_EVENT_ID);

            boolean eventChecked = mAdapter.checkEventSelection(eventId);
            if (eventChecked && (c != null)) {
                /* Set the next reminder time to Now + SNOOZE_DELAY
                 */
                Log.d(TAG, "mSnoozeEventListener, checkbox[" + i + "] is checked");
                // Looks the column up by name; it resolves to the same "_id" column as
                // INDEX_ROW_ID.
                int idx_id = c.getColumnIndex("_id");
                int alertId = c.getInt(idx_id);
                setNextReminderValue(alertId, nextRemTime);
                // Dropping the entry keeps the selection list from holding ids that leave the list
                // after the re-query.
                mAdapter.RemoveEventSelectionEntry(eventId);
            } else {
                Log.d(TAG, "mSnoozeEventListener, checkbox[" + i + "] is not checked");
                isAllEventsChecked = false;
            }
        }

        /*
         * If all of the events got snoozed, stop the notification.
         */
        if (isAllEventsChecked) {
            Log.d(TAG, "begin to cancel notifiy");
            NotificationManager nm =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(AlertActivity.NOTIFICATION_ID);
            this.finish();
        } else {
            // The remaining alerts are reloaded and their checked states are carried into the new
            // adapter.
            updatAdapter();
            // Disable the buttons if all events are uncheckd
            if (mAdapter.areAllUnselected()) {
                this.setButtonsEnabled(false);
            } else {
                this.setButtonsEnabled(true);
            }
        }
    }

    /**
     * Same walk as snoozeTask, but checked alerts are set to DISMISSED rather than rescheduled.
     */
    private void dismissTask() {
        int eventCount = 0;
        if (mCursor != null) {
            eventCount = mCursor.getCount();
        }
        Log.d(TAG, "mDismissEventListener, eventCount = " + eventCount);
        boolean isAllEventsChecked = true;
        for (int i = 0; i < eventCount; i++) {
            Cursor c = (Cursor) mListView.getAdapter().getItem(i);
            long eventId = c.getLong(AlertActivity.INDEX_EVENT_ID);

            boolean eventChecked = mAdapter.checkEventSelection(eventId);
            if (eventChecked && (c != null)) {
                Log.d(TAG, "mDismissEventListener, checkbox[" + i + "] is checked");
                dismissAlarm(mCursor.getLong(INDEX_ROW_ID));
                mAdapter.RemoveEventSelectionEntry(eventId);
            } else {
                Log.d(TAG, "mDismissEventListener, checkbox[" + i + "] is not checked");
                isAllEventsChecked = false;
            }
        }

        // Cancel the notification if all the entries in the notification
        // were getting DISMISSED.
        if (isAllEventsChecked) {
            NotificationManager nm =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(AlertActivity.NOTIFICATION_ID);
            this.finish();
        }

        updatAdapter();
        // Disable the buttons if all events are uncheckd
        if (mAdapter.areAllUnselected()) {
            this.setButtonsEnabled(false);
        } else {
            this.setButtonsEnabled(true);
        }
     }

    /**
     * Set all events selections as setting
     * @param setting checked for true, unchecked for false
     */
    private void setAllEventsSelection(boolean setting) {
        // Does nothing when the query returned no cursor.
        if (mCursor != null) {
            int eventCount = mCursor.getCount();
            for (int i = 0; i < eventCount; i++) {
                Cursor c = (Cursor) mListView.getAdapter().getItem(i);
                long eventId = c.getLong(AlertActivity.INDEX_EVENT_ID);
                // setEventSelection adds an entry for ids the adapter has not bound yet, so this
                // works before the rows are drawn.
                mAdapter.setEventSelection(eventId, setting);
            }
            // Need to refresh all events
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * To set the next reminder value.
     *
     * @param alert_id - The id of the alert.
     * @param nextRemTime - its next alert time
     */
    public void setNextReminderValue(int alert_id, Long nextRemTime) {
        // alarmTime and state are written in one update, so the alert moves from FIRED to
        // SCHEDULED with its new time in one step.
        ContentValues values = new ContentValues();
        values.put("alarmTime", nextRemTime);
        // Update the state to scheduled for next reminder.
        values.put("state", Tasks.Alerts.SCHEDULED);

        Uri uri = ContentUris.withAppendedId(Tasks.Alerts.CONTENT_URI, alert_id);
        getContentResolver().update(uri, values, null, null);
        // Called after the row update, so it runs with the new alarm time already stored.
        TaskAlarmAdapter.scheduleAlarm(this, TaskNotificationService.ALERT_OFF);
    }

    /**
     * Replaces the cursor and adapter after rows have changed state. The old cursor is closed
     * before the new query, which uses the same FIRED filter and alarmTime order as onCreate.
     */
    private void updatAdapter() {
        if (mCursor != null) {
            mCursor.close();
        }
        mCursor = getContentResolver().query(Tasks.Alerts.CONTENT_URI, PROJECTION, where,
                null, "alarmTime" + "  ASC");
        if (mCursor != null) {
            // This is the old adapter's live list; the new adapter's constructor copies each
            // entry, so the two lists are independent afterwards.
            ArrayList<AlertAdapter.EventSelection>currentSelection =
                  mAdapter.getEventSelctionInfo();
            if (currentSelection != null) {
                mAdapter = new AlertAdapter(this, R.layout.alert_item, mCursor, currentSelection);
                mListView.setAdapter(mAdapter);
            }
            // Same rule as onResume: the select-all row is shown only when at least two alerts
            // remain.
            if (mCursor.getCount() <= 1) {
                mSelectAllView.setVisibility(View.GONE);
            } else {
                mSelectAllView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * True when the current query holds no fired alerts.
     */
    public boolean isEmpty() {
        return mCursor.getCount() == 0;
    }

    public Cursor getItemForView(View view) {
        // getPositionForView returns a negative value when the view is not a child of the list,
        // which maps to null here.
        int index = mListView.getPositionForView(view);
        if (index < 0) {
            return null;
        } else {
            return (Cursor) mListView.getAdapter().getItem(index);
        }
    }
}
