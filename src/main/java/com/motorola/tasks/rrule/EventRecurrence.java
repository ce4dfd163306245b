/*
 * Parses a rule string into public fields, one per RRULE part, and writes those fields back as
 * text. Each BY list is held as an array plus a separate count, and toString reads only the first
 * count entries, so code that fills the fields directly must set both. Week days are stored as
 * bits, 0x10000 shifted by Time.weekDay, so a set of days can be ORed. WKST and BYDAY share this
 * form. RecurrenceProcessor reads freq, the lists and their counts to expand a rule.
 */
package com.motorola.tasks.rrule;

import android.text.format.Time;

/**
 * A recurrence rule in the RFC 2445 RRULE body form stored in the rrule column, for example
 * FREQ=MONTHLY;BYDAY=-1FR. The text has no RRULE: prefix and no DTSTART; the rule start is kept
 * apart in startDate. toString() gives back every part that was parsed.
 */
public class EventRecurrence {

    // Index = freq value: 1 secondly, 2 minutely, 3 hourly, 4 daily, 5 weekly, 6 monthly,
    // 7 yearly. 0 means no rule.
    private static final String[] FREQS = {
        "", "SECONDLY", "MINUTELY", "HOURLY", "DAILY", "WEEKLY", "MONTHLY", "YEARLY"
    };

    // Index = Time.weekDay, 0 (Sunday) to 6 (Saturday).
    private static final String[] DAYS = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};

    /**
     * Set only by parse, from the index into FREQS. It stays 0 until a FREQ part is read.
     */
    public int freq;
    /**
     * 0 means absent. toString then leaves it out, and RecurrenceProcessor treats it as 1.
     */
    public int interval;
    /**
     * 0 means no limit. toString writes COUNT only when it is above 0.
     */
    public int count;
    /**
     * Kept as the raw text. RecurrenceProcessor parses it when expanding.
     */
    public String until;
    public Time startDate;

    // Day bits, SU 0x10000 up to SA 0x400000, with the ordinal of each (0 none, -1 last).
    public int[] byday;
    public int[] bydayNum;
    /**
     * The number of entries in use in byday and bydayNum, which run in parallel.
     */
    public int bydayCount;
    public int[] bymonthday;
    public int bymonthdayCount;
    public int[] bymonth;
    public int bymonthCount;
    public int[] bysetpos;
    public int bysetposCount;
    public int byyeardayCount;
    public int byweeknoCount;

    private int[] byyearday;
    private int[] byweekno;
    // Day bit of WKST, 0 when absent. Read by RecurrenceProcessor.
    int wkst;

    /**
     * Maps Time.weekDay (0 Sunday to 6 Saturday) to its day bit: 0x10000 shifted by the day.
     */
    public static int timeDay2Day(int timeWeekDay) {
        // Monday, weekDay 1, gives 0x20000, and Saturday, 6, gives 0x400000.
        return 0x10000 << timeWeekDay;
    }

    /**
     * Maps a day bit back to its Time.weekDay, the inverse of timeDay2Day.
     */
    static int day2TimeDay(int dayBit) {
        // 0x20000 has 17 trailing zeros, which gives 1 for Monday. The argument must be a single
        // day bit; 0 would give 16.
        return Integer.numberOfTrailingZeros(dayBit) - 16;
    }

    public void setStartDate(Time t) {
        startDate = t;
    }

    /**
     * True for a weekly rule on exactly Monday to Friday.
     */
    public boolean repeatsOnEveryWeekDay() {
        if (freq != 5 || bydayCount != 5) {
            return false;
        }
        int days = 0;
        // The days may come in any order, and ordinals are not looked at: 1MO counts like MO.
        for (int i = 0; i < bydayCount; i++) {
            days |= byday[i];
        }
        // MO | TU | WE | TH | FR
        return days == 0x3e0000;
    }

    /**
     * True for a monthly rule on one week day of the month, such as BYDAY=2TU or BYDAY=-1FR.
     */
    public boolean repeatsMonthlyOnDayCount() {
        // BYDAY must have one entry and BYMONTHDAY none. The entry's ordinal is not checked, so a
        // plain TU also passes.
        return freq == 6 && bydayCount == 1 && bymonthdayCount == 0;
    }

    /**
     * Reads an RRULE body into this fresh object. FREQ is required; unknown parts, names or
     * numbers throw DateException.
     */
    void parse(String text) throws DateException {
        // Parts may come in any order, and a repeated part overwrites the earlier value. Fields
        // are not reset first.
        for (String part : text.split(";")) {
            int eq = part.indexOf('=');
            // An empty text splits into one empty part and fails here.
            if (eq < 0) {
                throw new DateException("bad rule part: " + part);
            }
            String value = part.substring(eq + 1);
            try {
                // Part names are case-sensitive, so freq=DAILY is an unknown part.
                switch (part.substring(0, eq)) {
                case "FREQ":
                    freq = indexOf(FREQS, value);
                    // This catches both an unknown name (-1) and an empty value, which matches the
                    // empty entry at index 0.
                    if (freq <= 0) {
                        throw new DateException("bad FREQ: " + value);
                    }
                    break;
                case "UNTIL":
                    until = value;
                    break;
                case "COUNT":
                    count = Integer.parseInt(value);
                    break;
                case "INTERVAL":
                    interval = Integer.parseInt(value);
                    break;
                case "WKST":
                    wkst = parseDay(value);
                    break;
                case "BYDAY":
                    parseByDay(value);
                    break;
                case "BYMONTHDAY":
                    bymonthday = parseList(value);
                    bymonthdayCount = bymonthday.length;
                    break;
                case "BYYEARDAY":
                    byyearday = parseList(value);
                    byyeardayCount = byyearday.length;
                    break;
                case "BYWEEKNO":
                    byweekno = parseList(value);
                    byweeknoCount = byweekno.length;
                    break;
                case "BYMONTH":
                    bymonth = parseList(value);
                    bymonthCount = bymonth.length;
                    break;
                case "BYSETPOS":
                    bysetpos = parseList(value);
                    bysetposCount = bysetpos.length;
                    break;
                default:
                    throw new DateException("unknown rule part: " + part);
                }
            }
            catch (NumberFormatException e) {
                // Integer.parseInt failures from COUNT, INTERVAL, the lists and the BYDAY ordinals
                // all end up here as DateException.
                throw new DateException("bad number in: " + part);
            }
        }
        // A text with only other parts, such as COUNT=5, is rejected here.
        if (freq == 0) {
            throw new DateException("no FREQ in: " + text);
        }
    }

    /**
     * The RRULE body: each part with a value, lists taken from their counts.
     * Example: FREQ=WEEKLY;COUNT=5;BYDAY=1MO,-1FR.
     */
    @Override
    public String toString() {
        // Parts come out in a fixed order, not in the input's: FREQ, UNTIL, COUNT, INTERVAL, WKST,
        // BYDAY, then the lists. So INTERVAL=2;FREQ=DAILY comes back as FREQ=DAILY;INTERVAL=2.
        StringBuilder s = new StringBuilder();
        if (freq > 0) {
            append(s, "FREQ", FREQS[freq]);
        }
        if (until != null) {
            append(s, "UNTIL", until);
        }
        if (count > 0) {
            append(s, "COUNT", String.valueOf(count));
        }
        if (interval > 0) {
            append(s, "INTERVAL", String.valueOf(interval));
        }
        if (wkst != 0) {
            append(s, "WKST", dayName(wkst));
        }
        if (bydayCount > 0) {
            StringBuilder days = new StringBuilder();
            for (int i = 0; i < bydayCount; i++) {
                if (i > 0) {
                    days.append(',');
                }
                // An ordinal of 0 stands for every such day and is written as the bare day name.
                if (bydayNum[i] != 0) {
                    days.append(bydayNum[i]);
                }
                days.append(dayName(byday[i]));
            }
            append(s, "BYDAY", days.toString());
        }
        appendList(s, "BYMONTHDAY", bymonthday, bymonthdayCount);
        appendList(s, "BYYEARDAY", byyearday, byyeardayCount);
        appendList(s, "BYWEEKNO", byweekno, byweeknoCount);
        appendList(s, "BYMONTH", bymonth, bymonthCount);
        appendList(s, "BYSETPOS", bysetpos, bysetposCount);
        return s.toString();
    }

    // Each BYDAY item is an optional signed ordinal and a two-letter day, e.g. MO, 2TU, -1FR.
    private void parseByDay(String value) throws DateException {
        String[] items = value.split(",");
        byday = new int[items.length];
        bydayNum = new int[items.length];
        for (int i = 0; i < items.length; i++) {
            String item = items[i];
            // The last two characters are the day and everything before them is the ordinal. -1FR
            // gives ordinal -1 and FR; MO gives ordinal 0.
            int dayAt = item.length() - 2;
            if (dayAt < 0) {
                throw new DateException("bad BYDAY: " + value);
            }
            byday[i] = parseDay(item.substring(dayAt));
            // An ordinal that is not a number throws NumberFormatException, which parse turns into
            // DateException.
            bydayNum[i] = dayAt == 0 ? 0 : Integer.parseInt(item.substring(0, dayAt));
        }
        bydayCount = items.length;
    }

    private static int parseDay(String name) throws DateException {
        int day = indexOf(DAYS, name);
        if (day < 0) {
            throw new DateException("bad day: " + name);
        }
        return timeDay2Day(day);
    }

    private static String dayName(int dayBit) {
        return DAYS[day2TimeDay(dayBit)];
    }

    private static int[] parseList(String value) {
        String[] items = value.split(",");
        int[] list = new int[items.length];
        for (int i = 0; i < items.length; i++) {
            list[i] = Integer.parseInt(items[i]);
        }
        return list;
    }

    private static int indexOf(String[] names, String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private static void append(StringBuilder s, String name, String value) {
        // A separator goes only between parts, so the result has no leading or trailing semicolon.
        if (s.length() > 0) {
            s.append(';');
        }
        s.append(name).append('=').append(value);
    }

    /**
     * Writes nothing when count is 0, so a null list with count 0 is never read.
     */
    private static void appendList(StringBuilder s, String name, int[] list, int count) {
        if (count > 0) {
            StringBuilder values = new StringBuilder();
            for (int i = 0; i < count; i++) {
                if (i > 0) {
                    values.append(',');
                }
                values.append(list[i]);
            }
            append(s, name, values.toString());
        }
    }
}
