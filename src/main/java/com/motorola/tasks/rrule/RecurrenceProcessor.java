/*
 * Expands a rule by walking day by day. expand copies dtStart and advances it one calendar day at
 * a time. For each day, isInPeriod checks that its period is in step with INTERVAL, and matches
 * checks the BY parts, with matchesDay handling BYDAY ordinals. Matches are counted from dtStart
 * for COUNT even before the range starts, and only those inside the range are kept. The walk
 * always begins at dtStart, so its cost grows with the days up to the range end.
 */
package com.motorola.tasks.rrule;

import android.text.format.Time;
import android.util.TimeFormatException;

import java.util.ArrayList;

/**
 * Expands a daily, weekly, monthly or yearly rule into dates. The days from the start are walked
 * one by one, and a day is an occurrence when its period (day, week, month or year) is a multiple
 * of INTERVAL periods after the start's and it passes BYMONTH, BYMONTHDAY and BYDAY. Days a month
 * lacks are skipped: BYMONTHDAY=31 has no occurrence in April.
 */
public class RecurrenceProcessor {

    public RecurrenceProcessor() {
    }

    /**
     * Returns, in order, the occurrences from dtStart on that fall in
     * [rangeStartMillis, rangeEndMillis), in dtStart's time zone and time of day. dtStart is one
     * of them when it matches the rule. COUNT is counted from dtStart; UNTIL is inclusive. The
     * array is empty when no occurrence falls in the range. dtStart is not changed.
     *
     * @throws DateException when the rule cannot be read, or has parts this class does not expand
     *             (a frequency other than daily to yearly, BYSETPOS, BYYEARDAY, BYWEEKNO)
     */
    public long[] expand(Time dtStart, RecurrenceSet set, long rangeStartMillis,
            long rangeEndMillis) throws DateException {
        if (set.error != null) {
            // An error stored in the set is rethrown unchanged.
            throw set.error;
        }
        EventRecurrence rule = set.rule;
        // freq 4 to 7 are daily to yearly, in the order of FREQS.
        if (rule.freq < 4 || rule.freq > 7 || rule.bysetposCount > 0 || rule.byyeardayCount > 0
                || rule.byweeknoCount > 0) {
            throw new DateException("rule not supported: " + rule);
        }
        long until = rule.until == null ? Long.MAX_VALUE : getUntilMillis(dtStart, rule.until);
        int interval = rule.interval > 0 ? rule.interval : 1;

        // The days are walked on a copy, so dtStart stays as it is.
        Time day = new Time(dtStart);
        ArrayList<Long> dates = new ArrayList<Long>();
        int found = 0;
        for (int days = 0; ; days++) {
            long millis = day.toMillis(true);
            // This check comes before matching, so a day after UNTIL ends the walk even if it
            // would match, while a day exactly at UNTIL is kept.
            if (millis >= rangeEndMillis || millis > until) {
                break;
            }
            if (isInPeriod(rule, dtStart, day, days, interval) && matches(rule, dtStart, day)) {
                found++;
                // found already includes the match just made, so with COUNT=3 the fourth match
                // ends the walk.
                if (rule.count > 0 && found > rule.count) {
                    break;
                }
                if (millis >= rangeStartMillis) {
                    dates.add(millis);
                }
            }
            // Stepping monthDay and then normalizing rolls over months and years and keeps the
            // hour and minute, so each occurrence has dtStart's time of day.
            day.monthDay++;
            day.normalize(true);
        }

        long[] result = new long[dates.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = dates.get(i);
        }
        return result;
    }

    /**
     * UNTIL as millis. A date-only UNTIL and one without Z are read in dtStart's zone:
     * UNTIL=20240110 is midnight there, which keeps an occurrence at midnight on that day.
     */
    private static long getUntilMillis(Time dtStart, String until) throws DateException {
        Time t = new Time(dtStart.timezone);
        try {
            t.parse(until);
        }
        catch (TimeFormatException e) {
            throw new DateException("bad UNTIL: " + until);
        }
        return t.toMillis(true);
    }

    /**
     * True when day lies in a period that is a multiple of interval periods after the start's.
     * days is the number of days from start to day.
     */
    private static boolean isInPeriod(EventRecurrence rule, Time start, Time day, int days,
            int interval) {
        int period;
        switch (rule.freq) {
        case 4: // daily
            // Every day is its own period, so INTERVAL=3 keeps days 0, 3 and 6 from the start.
            period = days;
            break;
        case 5: // weekly; weeks begin on WKST, Monday when absent
            int weekStart = rule.wkst != 0 ? EventRecurrence.day2TimeDay(rule.wkst) : 1;
            // Adds the start's offset into its week before dividing. A Wednesday start with Monday
            // weeks gives offset (3 - 1 + 7) % 7 = 2. The Sunday after (days 4) gives (4 + 2) / 7
            // = 0, the start's week, and the next Monday (days 5) gives 1.
            period = (days + (start.weekDay - weekStart + 7) % 7) / 7;
            break;
        case 6: // monthly
            // A start in November (month 10) and a day in February of the next year (month 1) give
            // 12 + 1 - 10 = 3.
            period = (day.year - start.year) * 12 + day.month - start.month;
            break;
        default: // yearly
            period = day.year - start.year;
            break;
        }
        return period % interval == 0;
    }

    private static boolean matches(EventRecurrence rule, Time start, Time day) {
        // Time.month runs from 0 to 11 and BYMONTH from 1 to 12, hence the + 1.
        if (rule.bymonthCount > 0 && !contains(rule.bymonth, rule.bymonthCount, day.month + 1)) {
            return false;
        }
        if (rule.bydayCount == 0 && rule.bymonthdayCount == 0) {
            // Without BYDAY or BYMONTHDAY the day comes from the start: its week day (weekly), its
            // day of the month (monthly), also its month when BYMONTH is absent (yearly).
            switch (rule.freq) {
            case 5:
                return day.weekDay == start.weekDay;
            case 6:
                return day.monthDay == start.monthDay;
            case 7:
                return day.monthDay == start.monthDay
                        && (rule.bymonthCount > 0 || day.month == start.month);
            default:
                return true;
            }
        }
        if (rule.bymonthdayCount > 0) {
            // A negative day counts from the end of the month: -1 is the last day.
            int fromEnd = day.monthDay - day.getActualMaximum(Time.MONTH_DAY) - 1;
            if (!contains(rule.bymonthday, rule.bymonthdayCount, day.monthDay)
                    && !contains(rule.bymonthday, rule.bymonthdayCount, fromEnd)) {
                return false;
            }
        }
        // When both BYMONTHDAY and BYDAY are given, a day must pass both.
        return rule.bydayCount == 0 || matchesDay(rule, day);
    }

    /**
     * True when day is one of the BYDAY entries. An ordinal counts the week days within the month,
     * or within the year for a yearly rule without BYMONTH: 2TU is the second Tuesday, -1FR the
     * last Friday.
     */
    private static boolean matchesDay(EventRecurrence rule, Time day) {
        boolean inYear = rule.freq == 7 && rule.bymonthCount == 0;
        int index = inYear ? day.yearDay : day.monthDay - 1;
        // getActualMaximum(YEAR_DAY) is the highest 0-based yearDay, so one more is the number of
        // days in the year.
        int length = inYear ? day.getActualMaximum(Time.YEAR_DAY) + 1
                : day.getActualMaximum(Time.MONTH_DAY);
        int nth = index / 7 + 1;
        // For day 15 of a 30-day month, index is 14, nth is 14 / 7 + 1 = 3, and nthFromEnd is
        // -((29 - 14) / 7 + 1) = -3, since the same week day falls again on days 22 and 29.
        int nthFromEnd = -((length - 1 - index) / 7 + 1);
        int dayBit = EventRecurrence.timeDay2Day(day.weekDay);
        for (int i = 0; i < rule.bydayCount; i++) {
            int num = rule.bydayNum[i];
            // An ordinal of 0 accepts the week day at any position.
            if (rule.byday[i] == dayBit && (num == 0 || num == nth || num == nthFromEnd)) {
                return true;
            }
        }
        return false;
    }

    private static boolean contains(int[] list, int count, int value) {
        for (int i = 0; i < count; i++) {
            if (list[i] == value) {
                return true;
            }
        }
        return false;
    }
}
