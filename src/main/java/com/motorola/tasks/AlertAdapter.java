/*
 * Binds each fired alert to a row showing a colour stripe, title, due date and checkbox, and
 * tracks which rows are checked. Row views are recycled, so checked state lives in
 * mCurrentSelection, a list of EventSelection entries keyed by event id, and not in the views.
 * bindView adds a checked entry the first time an id is bound. Checkbox changes reach
 * handleChecked through CheckBoxListener, which updates the entry and keeps the activity's
 * select-all box and menu items in step. The context is cast to AlertActivity, so the adapter must
 * be built with one.
 */
package com.motorola.tasks;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.motorola.tasks.provider.Tasks;

import java.util.ArrayList;

public class AlertAdapter extends ResourceCursorAdapter {
    private static final String TAG = "AlertAdapter";

    /**
     * One entry per event id; lookups scan the list in order and stop at the first match.
     */
    public static class EventSelection {
        long mEventId;
        boolean mChecked;

        EventSelection(long id, boolean checked) {
            mEventId = id;
            mChecked = checked;
        }
    }

    /**
     * Cast to AlertActivity in bindView and handleChecked, so any other Context fails at the cast.
     */
    private Context mContext;
    private ArrayList<EventSelection> mCurrentSelection =
            new ArrayList<EventSelection>();
    private int mCount;

    public AlertAdapter(Context context, int resource, Cursor c) {
        super(context, resource, c);
        mContext = context;
    }

    /**
     * Each entry is copied into a new EventSelection, so later changes here do not alter the
     * caller's list.
     */
    public AlertAdapter(Context context, int resource, Cursor c,
            ArrayList<EventSelection> oldSelection) {
        super(context, resource, c);
        mContext = context;

        // Copy the old selection info
        for(int i = 0; i < oldSelection.size(); i++) {
            EventSelection node = new EventSelection(oldSelection.get(i).mEventId,
                    oldSelection.get(i).mChecked);
            mCurrentSelection.add(node);
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<EventSelection> getEventSelctionInfo() {
        return mCurrentSelection;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        View colorView = view.findViewById(R.id.vertical_stripe);
        int color = cursor.getInt(AlertActivity.INDEX_COLOR);
        // TaskUtility converts the stored colour into the colour shown on the stripe.
        colorView.setBackgroundColor(TaskUtility.getDisplayColorFromColor(color));

        // Set the contents of the select event view
        View selectEventView = view.findViewById(R.id.select_event);
        // A tap on the row area flips the checkbox, which then fires the CheckBoxListener set
        // below. v is the select_event view, so the checkbox must be one of its descendants.
        selectEventView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckBox checkbox = (CheckBox) v.findViewById(R.id.event_checkbox);
                        Log.d(TAG, "Click on select_event");
                        checkbox.setChecked(!checkbox.isChecked());
                    }
                });

        CheckBox eventCheckbox = ((CheckBox) view.findViewById(R.id.event_checkbox));
        // Used when the id has no entry yet, so newly bound events start checked.
        boolean eventChecked = true;
        long eventId = cursor.getInt(AlertActivity.INDEX_EVENT_ID);
        int eventIdMatchIndex = -1;
        int i = 0;
        // Initialize the event checked info from mCurrentSelection
        for (EventSelection node : mCurrentSelection) {
            if (eventId == node.mEventId) {
                eventIdMatchIndex = i;
                eventChecked = node.mChecked;
                Log.d(TAG, "the event ID is " + Long.toString(eventId));
                if (eventChecked) {
                    Log.d(TAG, "the checked status of this event is true");
                } else {
                    Log.d(TAG, "the checked status of this event is false");
                }
                break;
            } else {
                i++;
            }
        }
        if (eventIdMatchIndex < 0) {
            // Event ID Not found
            EventSelection node = new EventSelection(eventId, true);
            mCurrentSelection.add(node);
        }
        Log.d(TAG, "bindView, eventId = " + eventId + ", eventName = " +
            cursor.getString(AlertActivity.INDEX_TITLE) + ", eventIdMatchIndex = " +
            eventIdMatchIndex + ", eventChecked = " + eventChecked);
        // The listener is replaced before setChecked, so on a recycled view the change is reported
        // for this row's event id and not the previous one; setChecked only fires it when the
        // state actually changes.
        eventCheckbox.setOnCheckedChangeListener(new CheckBoxListener(eventId));

        eventCheckbox.setChecked(eventChecked);
        // The select-all box is adjusted here only for newly added entries; changes to existing
        // entries reach it through handleChecked.
        if (eventIdMatchIndex < 0) {
            if (eventChecked) {
                Log.d(TAG, "select all  event checkbox change to checked");
                /* We need to check the individual check box of ALL_EVENTS as well*/
                if(areAllSelected()) {
                    ((AlertActivity)mContext).checkSelectAllEvent();
                }
            } else {
                Log.d(TAG, "select all event checkbox change to unchecked");
                ((AlertActivity)mContext).uncheckSelectAllEvent();
            }
        }

        String title = cursor.getString(AlertActivity.INDEX_TITLE);
        long dueTime = cursor.getLong(AlertActivity.INDEX_DTEND);

        TextView eventtitle = (TextView) view.findViewById(R.id.event_title);
        eventtitle.setText(title);
        TextView eventtime = (TextView) view.findViewById(R.id.when);
        // This value marks a task without a date
        if(dueTime == Tasks.Events.VALUE_NO_DATE) {
            eventtime.setText(R.string.no_date);
        } else {
            // Shows the date with weekday and no time of day.
            int flags = DateUtils.FORMAT_SHOW_DATE |
                        DateUtils.FORMAT_SHOW_WEEKDAY;
            String dateTimeString = DateUtils.formatDateTime(context, dueTime, flags);
            eventtime.setText(dateTimeString);
        }
    }

    /**
     * Removes the first entry with this id and does nothing if there is none. The break right
     * after remove is needed, because continuing the for-each loop after a removal would throw
     * ConcurrentModificationException.
     */
    public void RemoveEventSelectionEntry(long eventId) {
        int i = 0;
        for (EventSelection node : mCurrentSelection) {
            if (eventId == node.mEventId) {
                mCurrentSelection.remove(i);
                break;
            }
            i++;
        }
    }
    /**
     * Ids with no entry report false, so rows never bound or already removed count as unchecked.
     */
    public boolean checkEventSelection(long eventId) {
        /*
         * Check the selection info for event_id.
         */
        boolean eventChecked = false;
        for (EventSelection node : mCurrentSelection) {
            if (eventId == node.mEventId) {
                eventChecked = node.mChecked;
                break;
            }
        }

        return eventChecked;
    }

    /**
     * Updates the existing entry or appends a new one, so it can run before bindView has seen the
     * id.
     */
    public void setEventSelection(long id, boolean setting) {
        int eventIdMatchIndex = -1;
        int i = 0;
        for (EventSelection node : mCurrentSelection) {
            if (id == node.mEventId) {
                eventIdMatchIndex = i;
                Log.d(TAG, "setEventSelection, mCurrentSelections[" + i + "], mEventId = " +
                        node.mEventId + ", mChecked = " + node.mChecked);
                node.mChecked = setting;
                break;
            }
            i++;
        }
        if (eventIdMatchIndex < 0) {
            // Event ID Not found
            EventSelection node = new EventSelection(id, setting);
            mCurrentSelection.add(node);
        }
    }

    /**
     * An empty list counts as not all selected, so select-all is never ticked with no events.
     */
    private boolean areAllSelected() {
        boolean isChecked = true;

        for (EventSelection node : mCurrentSelection) {
            if (!node.mChecked) {
                isChecked = false;
                break;
            }
        }
        // All event is not checked if the events list is empty
        if (mCurrentSelection.size() <= 0) {
            isChecked = false;
        }
        return isChecked;
    }

    /**
     * An empty list counts as all unselected, which disables the reminder buttons.
     */
    public boolean areAllUnselected() {
        boolean isUnchecked = true;

        for (EventSelection node : mCurrentSelection) {
            if (node.mChecked) {
                isUnchecked = false;
                break;
            }
        }
        return isUnchecked;
    }

    /**
     * eventId is compared with mEventId. A check may complete the set and tick select-all. An
     * uncheck always clears select-all and disables the actions once nothing stays checked.
     */
    public void handleChecked(long eventId, boolean isChecked) {
        /* Update the status of this checkbox in mCurrentSelection */
        int i = 0;
        // An id with no entry changes nothing in the list, but the select-all box and buttons
        // below are still updated.
        for (EventSelection node : mCurrentSelection) {
            if (eventId == node.mEventId) {
                Log.d(TAG, "handleChecked, mCurrentSelections[" + i + "], mEventId = " +
                    node.mEventId + ", mChecked = " + node.mChecked);
                node.mChecked = isChecked;
                break;
            }
            i++;
        }
        AlertActivity alertActivity = (AlertActivity) mContext;
        if (isChecked) {
            Log.d(TAG, "handleChecked, event checkbox change to checked");
            /* We need to check the individual check box of ALL_EVENTS as well*/
            if(areAllSelected()) {
                alertActivity.checkSelectAllEvent();
            }

            // Checked means that there is an event to be handled.Enabled the submenus
            alertActivity.setButtonsEnabled(true);
        } else {
            Log.d(TAG, "handleChecked, event checkbox change to unchecked");
            alertActivity.uncheckSelectAllEvent();

            if(areAllUnselected())
            {
                // No checkbox selected.Disable the state change operation on the events.
                alertActivity.setButtonsEnabled(false);
            }
        }
    }

    /**
     * Binds the event id captured at bind time, so each row's changes go to its own selection
     * entry.
     */
    private class CheckBoxListener implements
            CompoundButton.OnCheckedChangeListener {
        private final long mEventId;

        private CheckBoxListener(long eventId) {
            mEventId = eventId;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            handleChecked(mEventId, isChecked);
        }
    }
}
