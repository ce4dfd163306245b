package com.motorola.tasks.rrule;

import android.text.format.Time;
import android.util.Log;

/*
 * Computes the next occurrence of a repeating task, either by adding the interval
 * to the current date (regenerating tasks) or by expanding the recurrence rule.
 */
public class TaskRecurrenceProcessor {
    private static final String TAG = "TaskRecurrenceProcessor";
    private RecurrenceProcessor rp = null;

    public TaskRecurrenceProcessor() {
        rp = new RecurrenceProcessor();
    }

    /**
     * Returns the next occurrence in millis, or -1 when there is none, for both regenerating and
     * rule-based tasks.
     */
    public long getNextOccurence(TaskRecurrence taskRec, long currentDateValue) {
        EventRecurrence rule = taskRec.rule;
        return taskRec.regenerate == 1 ? getRegenerateNextOccurence(rule, currentDateValue)
                : getRecurringNextOccurence(rule, currentDateValue);
    }

    private long getRegenerateNextOccurence(EventRecurrence rule, long currentDateValue) {
        long result = -1;
        Time date = new Time();
        date.set(currentDateValue);
        Log.d(TAG, "getRegenerateNextOccurence currentDate:" + date.format2445());

        // An interval of zero or below is treated as 1.
        int interval = rule.interval > 0 ? rule.interval : 1;

        // A rule with a single occurrence has no next one, so -1 is returned.
        if (rule.count == 1) {
            Log.d(TAG, "only one occurrence");
            return result;
        }

        switch (rule.freq) {
        case 4: // daily
            date.monthDay += interval;
            break;
        case 5: // weekly
            date.monthDay += 7 * interval;
            break;
        case 6: // monthly
            date.month += interval;
            break;
        case 7: // yearly
            date.year += interval;
            break;
        // Frequencies other than daily through yearly are not regenerated and give -1.
        default:
            return result;
        }

        // Lets overflowing fields roll over; adding one month to Jan 31 gives Feb 31, which
        // becomes early March.
        date.normalize(true);
        Log.d(TAG, "next date:" + date.format2445());
        result = date.toMillis(true);
        return result;
    }

    private long getRecurringNextOccurence(EventRecurrence rule, long currentDateValue) {
        Log.d(TAG, "getRecurringNextOccurence");
        long result = -1;
        Log.d(TAG, "normal recurring rule:" + rule.toString());
        Time dtStart = rule.startDate;
        Log.d(TAG, "dtStart:" + dtStart.format2445());
        Time current = new Time();
        current.set(currentDateValue);
        Log.d(TAG, "currentDateValue" + current.format2445());

        if (rule.count == 1) {
            Log.d(TAG, "only one occurrence");
            return result;
        }

        // Start the search range one hour after the current time so the current
        // occurrence is skipped.
        long startVal = currentDateValue + 3600000L;
        // The window must be long enough to hold at least one occurrence, or nothing is found and
        // -1 is returned.
        long endVal = startVal + getMaxIntervalMillis(rule);

        RecurrenceSet rs = new RecurrenceSet(rule.toString(), null, null, null);
        Time rangeS = new Time();
        Time rangeE = new Time();
        rangeS.set(startVal);
        rangeE.set(endVal);

        // For count > 1, expand from the current time instead of the rule's start date.
        if (rule.count > 1) {
            dtStart = current;
            Log.d(TAG, "count is:" + rule.count + "reset dtstart:" + dtStart.format2445());
        }
        Log.d(TAG, "dtStart" + dtStart.format2445() + "start:" + rangeS.format2445() + "end:"
                + rangeE.format2445());
        long[] dates = null;
        try {
            // A DateException leaves dates null, which ends in -1 below.
            dates = rp.expand(dtStart, rs, startVal, endVal);
        }
        catch (DateException e) {
            Log.d(TAG, "got expection:" + e);
        }

        if (dates == null || dates.length == 0) {
            Log.d(TAG, "dates size is zero");
            return result;
        }
        // The first date expanded inside the window is taken as the next occurrence.
        result = dates[0];
        Time nextT = new Time();
        nextT.set(result);
        Log.d(TAG, "get recurring next:" + result + "time:" + nextT.format2445());
        return result;
    }

    /**
     * Returns the search window length: 7, 9, 61 or 1461 days by frequency, times the interval.
     * Monthly and yearly windows cover the longest gap between dates that some months or years
     * lack: day 31 from March 31 to May 31, and Feb 29 to the next leap year.
     * Weekly with interval 2 gives 18 days. Unknown frequencies use 7 days.
     */
    private long getMaxIntervalMillis(EventRecurrence rule) {
        long result = 86400000L * 7;
        int interval = rule.interval > 0 ? rule.interval : 1;

        switch (rule.freq) {
        case 4: // daily
            result = 86400000L * 7;
            break;
        case 5: // weekly
            result = 86400000L * 9;
            break;
        case 6: // monthly
            result = 86400000L * 61;
            break;
        case 7: // yearly
            result = 86400000L * 1461;
            break;
        }
        return result * (interval > 1 ? interval : 1);
    }
}
