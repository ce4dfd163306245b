/*
 * Pairs a parsed repeat rule, which carries its own start date, with the regenerate flag. A rule
 * that fails to parse is swapped for an empty one, so the caller sees a task that does not repeat
 * rather than an exception.
 */
package com.motorola.tasks.rrule;

import android.text.format.Time;
import android.util.Log;

/**
 * The repeat rule of a task: the parsed rule, with the rule start in rule.startDate, and the
 * regenerate flag (1 = the next date is counted from the completion date).
 */
public class TaskRecurrence {
    private static final String TAG = "TaskRecurrence";

    public EventRecurrence rule = new EventRecurrence();
    public int regenerate = 0;

    /**
     * An empty rule: freq 0, so hasRecurrence() is false until a frequency is set.
     */
    public TaskRecurrence() {
    }

    /**
     * Parses rrule (an RRULE body) and takes rstart as the rule start. A rule that cannot be read
     * is left empty, so the task reads as not repeating.
     */
    public TaskRecurrence(String rrule, Time rstart, int regenerate) {
        try {
            rule.parse(rrule);
        }
        catch (DateException e) {
            Log.d(TAG, "unreadable rule:" + rrule + " " + e);
            rule = new EventRecurrence();
        }
        // This runs after the fallback as well, so even an empty rule keeps the given start.
        rule.setStartDate(rstart);
        this.regenerate = regenerate;
    }

    public boolean hasRecurrence() {
        return rule.freq != 0;
    }
}
