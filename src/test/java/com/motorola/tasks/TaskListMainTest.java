/*
 * Drives the task list activity under Robolectric, started with the launcher intent, and checks
 * what the list shows and what taps, menus and dialogs write back through the tasks provider. Each
 * test stores rows first with TestTasks.insertTask, then calls launch, then acts on views. Work
 * the app posts only finishes once the main looper runs, so idle follows every action before
 * anything is read. Results are read either from the list adapter (rows, titles) or straight from
 * a provider column (column). The time-zone rule fixes the default zone, so the local midnights
 * built by midnight and date do not depend on the machine.
 */
package com.motorola.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.motorola.tasks.provider.Tasks;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The main screen on a phone-size screen: the task list, as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class TaskListMainTest {
    /**
     * One day in milliseconds, used to offset due dates from now; for example now + 3 * DAY is
     * 259200000 ms ahead.
     */
    private static final long DAY = 86400000L;
    /**
     * JUnit makes a new instance for each test, so each test gets one reference instant that all
     * of its tasks share.
     */
    private final long now = System.currentTimeMillis();
    /**
     * Sets the default zone before each test and restores it after, so Calendar-based helpers
     * below give fixed local days.
     */
    @Rule
    public final TestRule zone = TestTasks.timeZone("Asia/Tokyo");
    /**
     * Both are set by launch; the controller is kept so a test can recreate the activity.
     */
    private Activity activity;
    private ActivityController<TaskListMain> controller;

    /**
     * Before any task exists the list's empty view is visible and shows the hint text; once tasks
     * arrive it is hidden and tasks are grouped by due date.
     */
    @Test
    public void listShowsTasksInDateSectionsWithCountsAndTheHintWhenEmpty() {
        launch();
        View empty = list().getEmptyView();
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(activity.getString(R.string.no_tasks_hint), ((TextView) empty).getText());

        // Two tasks share tomorrow's date; the expected order puts the priority-1 task first
        // within that day.
        TestTasks.insertTask("Later", "utc_end", now + 3 * DAY);
        TestTasks.insertTask("Soon", "utc_end", now + DAY, "priority", 1);
        TestTasks.insertTask("Soon too", "utc_end", now + DAY);
        TestTasks.insertTask("Someday");
        // Tasks were inserted after launch, so the list only reloads once the looper runs.
        idle();
        assertEquals(View.GONE, empty.getVisibility());
        String shown = String.join("|", rows());
        // Header labels are matched loosely because they are dates, but each must end with its
        // task count, e.g. "(2)" for the two tasks due tomorrow, and the undated task comes last
        // under the no_date label.
        assertTrue(shown, shown.matches("\\[[^|]+ \\(2\\)]\\|Soon\\|Soon too\\|\\[[^|]+ \\(1\\)]\\|Later"
                + "\\|\\[" + activity.getString(R.string.no_date) + " \\(1\\)]\\|Someday"));
    }

    @Test
    public void actionBarListFiltersOverdueTodayStarredAndByPriority() {
        // The overdue filter must list the late open task but not the late completed one.
        TestTasks.insertTask("Late", "utc_end", now - 2 * DAY);
        TestTasks.insertTask("Late but done", "utc_end", now - 2 * DAY + 60000, "is_completed", 1);
        TestTasks.insertTask("Today", "utc_end", now);
        TestTasks.insertTask("Star", "utc_end", now + 3 * DAY, "starred", 1);
        TestTasks.insertTask("High", "utc_end", now + 4 * DAY, "priority", 1);
        TestTasks.insertTask("Low", "utc_end", now + 5 * DAY, "priority", 5);
        TestTasks.insertTask("Unset", "priority", 0);
        launch();
        // Five navigation entries; the selections below use 0 as all, 1 overdue, 2 today, 3
        // starred and 4 priority.
        assertEquals(5, activity.getActionBar().getNavigationItemCount());

        select(1);
        assertEquals(Arrays.asList("[" + activity.getResources().getQuantityString(
                R.plurals.Overdue_list, 1) + " (1)]", "Late"), rows());
        select(2);
        assertEquals(Arrays.asList("[" + activity.getString(R.string.due_today) + " (1)]", "Today"),
                rows());
        select(3);
        assertEquals(Arrays.asList("Star"), titles());
        // In priority mode the task with an explicit priority 0 gets its own section labelled
        // normal ahead of high, tasks inserted without a priority fall in a later normal section
        // of four, and the completed task is still listed.
        select(4);
        assertEquals(Arrays.asList("[" + activity.getString(R.string.priority_normal) + " (1)]",
                "Unset", "[" + activity.getString(R.string.priority_high) + " (1)]", "High",
                "[" + activity.getString(R.string.priority_normal) + " (4)]", "Late",
                "Late but done", "Today", "Star",
                "[" + activity.getString(R.string.priority_low) + " (1)]", "Low"), rows());
        // Back to all, every task including the completed one shows: 7 rows.
        select(0);
        assertEquals(7, titles().size());
    }

    @Test
    public void aDueDateOfZeroShowsNoDueDateAndIsNotOverdue() {
        // A utc_end of 0 must read as no due date: the second text line shows no_due_date, and the
        // title keeps the same colour as a task without any date rather than an overdue colour.
        TestTasks.insertTask("Zero", "utc_end", 0L);
        TestTasks.insertTask("Someday");
        launch();
        View zero = row("Zero");
        assertEquals(activity.getString(R.string.no_due_date), ((TextView) zero
                .findViewById(R.id.tasks_list_descriptions_data2)).getText().toString());
        assertEquals(((TextView) row("Someday").findViewById(R.id.tasks_list_descriptions_data1))
                .getCurrentTextColor(), ((TextView) zero.findViewById(
                R.id.tasks_list_descriptions_data1)).getCurrentTextColor());
    }

    @Test
    public void viewByTagsShowsThePickedTagsTasks() {
        // A tag of the local account is linked to one task through an association row holding
        // event_id and tag_id.
        long tagged = TestTasks.insertTask("Tagged");
        TestTasks.insertTask("Plain");
        ContentValues tag = new ContentValues();
        tag.put("name", "Work");
        tag.put("account_name", TaskUtility.getLocalAccount().name);
        tag.put("account_type", TaskUtility.getLocalAccount().type);
        long tagId = ContentUris.parseId(resolverInsert(Tasks.Tags.CONTENT_URI, tag));
        ContentValues association = new ContentValues();
        association.put("event_id", tagged);
        association.put("tag_id", tagId);
        resolverInsert(Tasks.Associations.CONTENT_URI, association);
        launch();
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.view_by_tags).isVisible());

        // The tag picker is found as the latest alert dialog once the menu click's posted work
        // runs.
        shadowOf(activity).clickMenuItem(R.id.view_by_tags);
        idle();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ListView choices = picker.getListView();
        // The choice is picked by adapter item id rather than by position, so the test does not
        // depend on how the picker orders tags.
        for (int i = 0; i < choices.getCount(); i++) {
            if (choices.getAdapter().getItemId(i) == tagId) {
                choices.performItemClick(null, i, tagId);
            }
        }
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("Tagged"), titles());
        TextView header = (TextView) activity.findViewById(R.id.tasks_list_header);
        // With a tag filter the list header names the tag.
        assertTrue(header.getText().toString().contains("Work"));
    }

    @Test
    public void searchFindsTitleOrDescriptionAndClosingRestoresTheList() {
        TestTasks.insertTask("Buy milk");
        TestTasks.insertTask("Call Bob", "description", "about the milk");
        TestTasks.insertTask("Walk");
        launch();
        MenuItem item = shadowOf(activity).getOptionsMenu().findItem(R.id.menu_search);
        item.expandActionView();
        SearchView search = (SearchView) item.getActionView();

        // A query with an unmatched double quote must not fail, and it leaves all three tasks
        // listed.
        search.setQuery("\"milk", true);
        idle();
        assertEquals(3, titles().size());
        // A plain word matches the title of one task and the description of another.
        search.setQuery("milk", true);
        idle();
        List<String> found = titles();
        // Sorted because the test checks which tasks match, not their order.
        found.sort(null);
        assertEquals(Arrays.asList("Buy milk", "Call Bob"), found);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tasks_list_header).getVisibility());

        // Collapsing the search view restores the full list and hides the header again.
        item.collapseActionView();
        idle();
        assertEquals(3, titles().size());
        assertEquals(View.GONE, activity.findViewById(R.id.tasks_list_header).getVisibility());
    }

    @Test
    public void checkBoxMarksATaskDoneAndNotDone() {
        long id = TestTasks.insertTask("Pay");
        launch();
        // Each click toggles is_completed; unticking also clears completed_date back to null.
        checkBox("Pay").performClick();
        idle();
        assertEquals("1", column(id, "is_completed"));
        checkBox("Pay").performClick();
        idle();
        assertEquals("0", column(id, "is_completed"));
        assertNull(column(id, "completed_date"));
    }

    @Test
    public void doneOnARepeatingTaskLeavesADoneCopyAndMovesToTheNextDate() {
        // The task runs from yesterday's midnight to today's and repeats daily from today.
        long today = midnight(0);
        long id = TestTasks.insertTask("Daily", "utc_start", midnight(-1), "utc_end", today,
                "rrule", "FREQ=DAILY", "rstart", today);
        launch();
        // Completing it moves both ends forward one day (start to today, end to tomorrow) and
        // leaves it open, while a completed copy keeps the old end with deadoccur 1, so the list
        // shows two rows titled Daily.
        checkBox("Daily").performClick();
        idle();
        assertEquals(String.valueOf(midnight(1)), column(id, "utc_end"));
        assertEquals(String.valueOf(today), column(id, "utc_start"));
        assertEquals("0", column(id, "is_completed"));
        assertEquals(Arrays.asList("Daily", "Daily"), titles());
        try (Cursor copy = activity.getContentResolver().query(Tasks.Events.CONTENT_URI,
                new String[] {"utc_end", "deadoccur"}, "is_completed = 1", null, null)) {
            assertTrue(copy.moveToFirst());
            assertEquals(today, copy.getLong(0));
            assertEquals(1, copy.getInt(1));
        }
    }

    @Test
    public void doneOnATaskRepeatingOnADaySomeMonthsOrYearsLackFindsTheNextDate() {
        // Calendar months are zero-based, so this is 31 January 2025; a monthly repeat on day 31
        // skips February and lands on 31 March, date(2025, 2, 31).
        long meter = TestTasks.insertTask("Read the meter", "utc_end", date(2025, 0, 31),
                "rrule", "FREQ=MONTHLY;BYMONTHDAY=31", "rstart", date(2025, 0, 31));
        // A yearly repeat on 29 February from 2024 skips 2025 to 2027, which lack that day, and
        // lands on 29 February 2028.
        long leap = TestTasks.insertTask("Leap day", "utc_end", date(2024, 1, 29),
                "rrule", "FREQ=YEARLY;BYMONTH=2;BYMONTHDAY=29", "rstart", date(2024, 1, 29));
        launch();
        checkBox("Read the meter").performClick();
        checkBox("Leap day").performClick();
        idle();
        assertEquals(String.valueOf(date(2025, 2, 31)), column(meter, "utc_end"));
        assertEquals(String.valueOf(date(2028, 1, 29)), column(leap, "utc_end"));
    }

    @Test
    public void exchangeRegeneratingTaskAsksFirstAndCanStopAsking() {
        // A folder of another account with sync_type 2, holding a daily task flagged regenerate
        // that was due three days ago.
        ContentValues folder = new ContentValues();
        folder.put("account_name", "me@work");
        folder.put("account_type", "com.example.exchange");
        folder.put("displayName", "Work");
        folder.put("color", 0xff0000ff);
        folder.put("sync_type", 2);
        long folderId = ContentUris.parseId(resolverInsert(Tasks.Folders.CONTENT_URI, folder));
        long id = TestTasks.insertTask("Water plants", "folder_id", folderId, "utc_end", midnight(-3),
                "rrule", "FREQ=DAILY", "rstart", midnight(-3), "regenerate", 1);
        launch();
        // The click first shows a RegenerateWarningDialog; the checkbox stays unticked and nothing
        // is written until the dialog is confirmed.
        checkBox("Water plants").performClick();
        idle();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning instanceof RegenerateWarningDialog);
        assertFalse(checkBox("Water plants").isChecked());
        assertEquals("0", column(id, "is_completed"));

        ((CheckBox) warning.findViewById(R.id.check_box)).setChecked(true);
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The next date counts from today, not from the old due date: midnight(-3) plus one day
        // would be midnight(-2), but the end becomes midnight(1).
        assertEquals(String.valueOf(midnight(1)), column(id, "utc_end"));
        assertFalse(TaskUtility.getShowWarningDialog(activity, TaskUtility.REGENERATE_COMPLETE));
    }

    @Test
    public void deleteFromTheLongPressActionMode() {
        long once = TestTasks.insertTask("Once");
        long today = midnight(0);
        long daily = TestTasks.insertTask("Daily", "utc_start", midnight(-1), "utc_end", today,
                "rrule", "FREQ=DAILY", "rstart", today);
        long gone = TestTasks.insertTask("Gone");
        launch();
        // The task goes while its dialog is open; the recreated screen shows no dialog for it.
        deleteByLongPress("Gone");
        // The task row is removed straight through the provider while its delete dialog is still
        // open.
        TestTasks.context().getContentResolver().delete(
                ContentUris.withAppendedId(Tasks.Events.CONTENT_URI, gone), null, null);
        activity = controller.recreate().get();
        idle();
        assertNull(activity.getFragmentManager().findFragmentByTag("DeleteDialog"));

        // A non-repeating task gets a plain confirmation; after it, column returns null because
        // the row no longer exists.
        deleteByLongPress("Once");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(column(once, "title"));
        assertEquals(Arrays.asList("Daily"), titles());

        // A repeating task offers two choices; DELETE_SELECTED removes only this occurrence, which
        // moves the task to the next day just like completing it.
        deleteByLongPress("Daily");
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, choice.getListView().getCount());
        choice.getListView().performItemClick(null, DeleteTaskHelper.DELETE_SELECTED, 0);
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(String.valueOf(midnight(1)), column(daily, "utc_end"));
        assertEquals(String.valueOf(today), column(daily, "utc_start"));
    }

    @Test
    public void completedTasksAreHiddenWhenSettingsSaySo() {
        // commit writes synchronously, so the setting is in place before the activity starts and
        // reads it.
        GeneralPreferences.getSharedPreferences(TestTasks.context()).edit()
                .putBoolean("preference_show_completed", false).commit();
        // Both tasks are starred and due now, differing only in is_completed, so each mode's list
        // shows whether the completed one is dropped.
        TestTasks.insertTask("Open", "utc_end", now, "starred", 1);
        TestTasks.insertTask("Done", "utc_end", now, "starred", 1, "is_completed", 1);
        launch();
        for (int mode : new int[] {0, 2, 3, 4}) {
            select(mode);
            assertEquals("mode " + mode, Arrays.asList("Open"), titles());
        }
    }

    // ---- helpers

    private void launch() {
        // Built like a launcher start; setup drives the activity through create, start and resume.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(TestTasks.context(), TaskListMain.class);
        controller = Robolectric.buildActivity(TaskListMain.class, intent).setup();
        activity = controller.get();
        idle();
    }

    /**
     * Runs everything queued on the main looper, such as list reloads and dialogs the app posts.
     */
    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /**
     * Changes the list mode by its navigation index and lets the list reload.
     */
    private void select(int position) {
        activity.getActionBar().setSelectedNavigationItem(position);
        idle();
    }

    private ListView list() {
        return (ListView) activity.findViewById(android.R.id.list);
    }

    /** Rows as the list shows them: a section header in brackets before its first task. */
    private List<String> rows() {
        List<String> out = new ArrayList<>();
        ListView list = list();
        // getView with no recycled view builds a fresh row for every adapter position, so rows
        // beyond the visible area are included, unlike row.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView header = (TextView) row.findViewById(R.id.tasks_list_sections_header);
            // The section header view is visible only on the first row of each section.
            if (header.getVisibility() == View.VISIBLE) {
                out.add("[" + header.getText() + "]");
            }
            out.add(title(row));
        }
        return out;
    }

    private List<String> titles() {
        List<String> out = rows();
        // Keeps only task titles by dropping the bracketed header entries.
        out.removeIf(s -> s.startsWith("["));
        return out;
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.tasks_list_descriptions_data1)).getText().toString();
    }

    /** The laid-out row showing the task with this title. */
    private View row(String title) {
        ListView list = list();
        // Measuring and laying out at 480 by 800 makes the ListView create child rows; only rows
        // that fit are searched, and any other title fails with AssertionError.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.equals(title(list.getChildAt(i)))) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    private CheckBox checkBox(String title) {
        // Taken from a laid-out row, so clicks go through the listener the row really has.
        return (CheckBox) row(title).findViewById(R.id.tasks_list_details_checkbox);
    }

    private void deleteByLongPress(String title) {
        // The long click starts the selection mode; its delete action is then found by label text
        // anywhere under the decor view, since it has no known id here.
        assertTrue(row(title).performLongClick());
        idle();
        View delete = findByText(activity.getWindow().getDecorView(),
                activity.getString(R.string.delete_label));
        assertNotNull(delete);
        delete.performClick();
        idle();
    }

    private static View findByText(View view, String text) {
        // Depth-first search that returns the first match in child order, or null; contentEquals
        // compares against any CharSequence the view holds, styled or not.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static long midnight(int daysFromToday) {
        // Zeroes the time fields before shifting the day, so the result is a local midnight;
        // midnight(1) is tomorrow at 00:00 in the rule's zone and rolls over month and year ends.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, daysFromToday);
        return c.getTimeInMillis();
    }

    private static long date(int year, int month, int day) {
        // clear resets every field, so the result is local midnight of that day; month is
        // zero-based, e.g. date(2025, 2, 31) is 31 March 2025.
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day);
        return c.getTimeInMillis();
    }

    private static Uri resolverInsert(Uri uri, ContentValues values) {
        // Returns the URI of the new row, whose last segment parseId reads as its id.
        return TestTasks.context().getContentResolver().insert(uri, values);
    }

    private static String column(long id, String column) {
        // Queries one task by id and returns the column as text; null both when the row is gone
        // and when the value is null.
        try (Cursor c = TestTasks.context().getContentResolver().query(
                ContentUris.withAppendedId(Tasks.Events.CONTENT_URI, id), new String[] {column},
                null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
