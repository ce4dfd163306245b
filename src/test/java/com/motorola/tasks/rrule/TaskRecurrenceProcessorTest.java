/*
 * Builds a TaskRecurrence from a rule string, a start day and a regenerate flag, asks
 * TaskRecurrenceProcessor for the next occurrence after a given moment, and compares the result as
 * a local date. The helper day turns yyyyMMdd into local-midnight millis. The helper rec wraps
 * that day in a Time. The helper assertNext formats the answer back with hours and minutes, so any
 * result not exactly at local midnight fails. The later tests check the parsed EventRecurrence
 * itself: its fields, its toString round trip, the preset-shape checks, and rules that must not
 * parse.
 */
package com.motorola.tasks.rrule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.format.Time;

import com.motorola.tasks.TestTasks;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Next dates as the app asks for them: TaskRecurrence built from the rrule, rstart (local
 * midnight) and regenerate columns, then TaskRecurrenceProcessor.getNextOccurence. Dates are
 * yyyyMMdd in New York, which has daylight saving time; null means -1 (no next date).
 */
@RunWith(RobolectricTestRunner.class)
public class TaskRecurrenceProcessorTest {
    /**
     * Both SimpleDateFormat and the no-argument Time below use the default zone that this rule
     * sets. The daily row that crosses 10 March 2024 therefore steps over a 23-hour day.
     */
    @Rule
    public final TestRule zone = TestTasks.timeZone("America/New_York");

    /**
     * SimpleDateFormat with no zone gives local midnight; for example, 20240110 becomes 05:00 UTC
     * on that day.
     */
    private static long day(String date) throws Exception {
        return new SimpleDateFormat("yyyyMMdd").parse(date).getTime();
    }

    /**
     * Time takes the default zone when constructed without a zone name, so rstart is local
     * midnight of the given date.
     */
    private static TaskRecurrence rec(String rule, String rstart, int regenerate) throws Exception {
        Time t = new Time();
        t.set(day(rstart));
        return new TaskRecurrence(rule, t, regenerate);
    }

    /**
     * Formatting to the minute catches a DST slip: a result one hour off would read 23:00 or 01:00
     * instead of 00:00. The assertion message carries the rule and the current date to identify
     * the failing case.
     */
    private static void assertNext(String expected, TaskRecurrence rec, long current) {
        long next = new TaskRecurrenceProcessor().getNextOccurence(rec, current);
        String actual = next == -1 ? null
                : new SimpleDateFormat("yyyyMMdd HH:mm").format(new Date(next));
        assertEquals(rec.rule + " after " + new Date(current),
                expected == null ? null : expected + " 00:00", actual);
    }

    // Each row: rule, rstart, current date, expected next date.
    private static void assertRows(String[][] rows) throws Exception {
        for (String[] row : rows) {
            // The rows of the tables all use regenerate 0, so each series counts from rstart.
            assertNext(row[3], rec(row[0], row[1], 0), day(row[2]));
        }
    }

    @Test
    public void editorRulesStartOnRstartThenStepOn() throws Exception {
        // Each row is: rule, rstart, a current date that is itself an occurrence, and the expected
        // next date. For example, with 2TU and 13 Feb 2024, the next second Tuesday is 12 March.
        String[][] rows = {
            {"FREQ=DAILY", "20240309", "20240309", "20240310"}, // to the DST change day
            {"FREQ=WEEKLY;BYDAY=TU", "20240102", "20240102", "20240109"},
            {"FREQ=WEEKLY;BYDAY=MO,TU,WE,TH,FR", "20240102", "20240105", "20240108"},
            {"FREQ=MONTHLY;BYDAY=2TU", "20240109", "20240213", "20240312"},
            // March 2024 has five Fridays: the last is the 29th, not the 4th (22nd).
            {"FREQ=MONTHLY;BYDAY=-1FR", "20230127", "20240223", "20240329"},
            {"FREQ=MONTHLY;BYMONTHDAY=15", "20240115", "20240115", "20240215"},
            {"FREQ=YEARLY;BYMONTH=3;BYMONTHDAY=15", "20240315", "20240315", "20250315"},
        };
        for (String[] row : rows) {
            TaskRecurrence rec = rec(row[0], row[1], 0);
            long rstart = day(row[1]);
            // A new task asks from the day before rstart (EditEvent.save): rstart itself is first.
            assertNext(row[1], rec, rstart - 86400000L);
            // The second check steps on from an actual occurrence, not from the day before the
            // start.
            assertNext(row[3], rec, day(row[2]));
            // The parsed rule's startDate must equal rstart. toMillis(true) works out DST from the
            // date itself rather than from the isDst field.
            assertEquals(row[0], rstart, rec.rule.startDate.toMillis(true));
        }
    }

    @Test
    public void regeneratingRulesStepFromTheGivenDate() throws Exception {
        // With regenerate set, the next date counts from the current date, 31 Jan 2024, not from
        // the 2023 start. Daily gives 1 Feb and weekly gives 7 Feb. Monthly gives "31 Feb", which
        // rolls past leap-year February's 29 days to 2 Mar. Yearly gives 31 Jan 2025.
        String[][] rows = {
            {"FREQ=DAILY", "20240201"},
            {"FREQ=WEEKLY", "20240207"},
            {"FREQ=MONTHLY", "20240302"}, // Feb 31 rolls over to Mar 2
            {"FREQ=YEARLY", "20250131"},
        };
        for (String[] row : rows) {
            assertNext(row[1], rec(row[0], "20230105", 1), day("20240131"));
        }
    }

    @Test
    public void countEndsTheSeriesAtOneAndCountsFromTheCurrentOccurrence() throws Exception {
        // With COUNT=1 the current date is the only occurrence, so there is no next date in either
        // regenerate mode.
        assertNext(null, rec("FREQ=DAILY;COUNT=1", "20240101", 0), day("20240101"));
        assertNext(null, rec("FREQ=DAILY;COUNT=1", "20240101", 1), day("20240101"));
        // Counting from rstart, 2 Jan, two Tuesdays would end on 9 Jan. The answer 23 Jan after 16
        // Jan shows that the count runs from the current occurrence.
        assertNext("20240123", rec("FREQ=WEEKLY;COUNT=2;BYDAY=TU", "20240102", 0), day("20240116"));
    }

    @Test
    public void monthsWithoutTheDayAreSkipped() throws Exception {
        // Day 31 from 31 March: April has only 30 days, so the next date is 31 May.
        assertRows(new String[][] {
            {"FREQ=MONTHLY;BYMONTHDAY=31", "20240131", "20240331", "20240531"},
            // Skipped, not clamped or rolled over: no Feb 29 or Mar 1.
            {"FREQ=MONTHLY;BYMONTHDAY=30", "20240130", "20240220", "20240330"},
        });
    }

    @Test
    public void intervalStepsWholePeriodsFromTheStart() throws Exception {
        // Daily every 3 days from 1 Jan gives 1, 4, 7. Every other week on MO,SU from Monday 1
        // Jan: with Monday weeks, Sunday the 7th is in the same week. With WKST=SU, the 7th starts
        // the skipped week, so the next date is Sunday the 14th.
        assertRows(new String[][] {
            {"FREQ=DAILY;INTERVAL=3", "20240101", "20240104", "20240107"},
            // Weeks begin on Monday unless WKST says otherwise.
            {"FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,SU", "20240101", "20240101", "20240107"},
            {"FREQ=WEEKLY;INTERVAL=2;WKST=SU;BYDAY=MO,SU", "20240101", "20240101", "20240114"},
            {"FREQ=MONTHLY;INTERVAL=2;BYMONTHDAY=15", "20240115", "20240115", "20240315"},
            {"FREQ=YEARLY;INTERVAL=2;BYMONTH=3;BYMONTHDAY=15", "20240315", "20240315", "20260315"},
        });
    }

    @Test
    public void untilIsInclusive() throws Exception {
        // A date-only UNTIL lets the 10th through. A UTC UNTIL at 05:00 is exactly local midnight
        // and also allows it. One second earlier ends the series before the 10th, so there is no
        // next date.
        assertRows(new String[][] {
            {"FREQ=DAILY;UNTIL=20240110", "20240101", "20240109", "20240110"},
            // 05:00 UTC is midnight in New York in January.
            {"FREQ=DAILY;UNTIL=20240110T050000Z", "20240101", "20240109", "20240110"},
            {"FREQ=DAILY;UNTIL=20240110T045959Z", "20240101", "20240109", null},
        });
    }

    @Test
    public void storedRulesTakeMissingDaysFromTheStart() throws Exception {
        // Parts missing from the rule come from rstart. 3 Jan 2024 is a Wednesday, so the weekly
        // rule repeats on Wednesdays. The monthly rule repeats on the 20th and the yearly one on
        // 10 Feb. 4TH in November is 28 Nov 2024 and 27 Nov 2025. 1MO without BYMONTH is the
        // year's first Monday, 6 Jan 2025. BYMONTHDAY=-1 is the month's last day, 29 Feb in 2024.
        assertRows(new String[][] {
            {"FREQ=WEEKLY", "20240103", "20240103", "20240110"},
            {"FREQ=MONTHLY", "20240120", "20240120", "20240220"},
            {"FREQ=YEARLY", "20240210", "20240210", "20250210"},
            // An ordinal counts within the month with BYMONTH, within the year without it.
            {"FREQ=YEARLY;BYMONTH=11;BYDAY=4TH", "20241128", "20241128", "20251127"},
            {"FREQ=YEARLY;BYDAY=1MO", "20240101", "20240101", "20250106"},
            {"FREQ=MONTHLY;BYMONTHDAY=-1", "20240131", "20240131", "20240229"},
        });
    }

    @Test
    public void storedRuleIsWrittenBackWithAllItsParts() throws Exception {
        // A rule that uses every part, each with a sign or ordinal where it allows one.
        String stored = "FREQ=WEEKLY;UNTIL=20241231T000000Z;COUNT=5;INTERVAL=2;WKST=SU;"
                + "BYDAY=1MO,-1FR;BYMONTHDAY=1,-1;BYYEARDAY=100;BYWEEKNO=20;BYMONTH=1,12;"
                + "BYSETPOS=-1";
        EventRecurrence rule = rec(stored, "20240101", 0).rule;
        // Only the count changes, so an equal string shows that toString writes every part back,
        // in the same order.
        rule.count--;
        assertEquals(stored.replace("COUNT=5", "COUNT=4"), rule.toString());

        // Absent parts read as 0 / null, which the editor needs to tell preset from custom rules.
        rule = rec("FREQ=DAILY", "20240101", 0).rule;
        assertEquals("FREQ=DAILY", rule.toString());
        assertEquals(0, rule.count + rule.interval);
        assertNull(rule.until);

        // A rule built by the editor leaves unused arrays null.
        TaskRecurrence built = new TaskRecurrence();
        // The expected text shows that freq 6 is written as MONTHLY. The count field is set
        // together with the array it describes.
        built.rule.freq = 6;
        built.rule.bymonthdayCount = 1;
        built.rule.bymonthday = new int[] {15};
        assertEquals("FREQ=MONTHLY;BYMONTHDAY=15", built.rule.toString());
    }

    @Test
    public void presetShapesAreRecognised() throws Exception {
        // Only the nth-weekday form, such as the last Friday, counts as monthly on a day count; a
        // fixed day of the month does not.
        assertTrue(rec("FREQ=MONTHLY;BYDAY=-1FR", "20240126", 0).rule.repeatsMonthlyOnDayCount());
        assertFalse(rec("FREQ=MONTHLY;BYMONTHDAY=15", "20240115", 0).rule
                .repeatsMonthlyOnDayCount());
        // Every weekday means exactly Monday to Friday; putting Saturday in place of Friday fails.
        assertTrue(rec("FREQ=WEEKLY;BYDAY=MO,TU,WE,TH,FR", "20240101", 0).rule
                .repeatsOnEveryWeekDay());
        assertFalse(rec("FREQ=WEEKLY;BYDAY=MO,TU,WE,TH,SA", "20240101", 0).rule
                .repeatsOnEveryWeekDay());
    }

    @Test
    public void unreadableRuleGivesNone() throws Exception {
        // An unknown frequency, a missing FREQ, a bad day code, a non-numeric count, an unknown
        // part, a short UNTIL, BYSETPOS with a monthly BYDAY, and HOURLY all give no next date.
        String[] rules = {
            "FREQ=FORTNIGHTLY", "BYDAY=MO", "FREQ=DAILY;BYDAY=XX", "FREQ=DAILY;COUNT=x",
            "FREQ=DAILY;FOO=1", "FREQ=DAILY;UNTIL=2024", "FREQ=MONTHLY;BYDAY=MO;BYSETPOS=-1",
            "FREQ=HOURLY",
        };
        for (String rule : rules) {
            assertNext(null, rec(rule, "20240101", 0), day("20240101"));
        }
        // Text that does not parse reads as no rule; HOURLY is a rule, but not a preset one.
        assertFalse(rec("FREQ=FORTNIGHTLY", "20240101", 0).hasRecurrence());
        // HOURLY parses into frequency 3 even though no next date is produced for it.
        assertEquals(3, rec("FREQ=HOURLY", "20240101", 0).rule.freq);
    }
}
