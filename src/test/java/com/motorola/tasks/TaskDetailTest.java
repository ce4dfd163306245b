/*
 * Drives the task detail on a phone-size screen. Each test inserts event rows through the content
 * resolver and starts TaskListMain with a launcher intent, which may carry a task id or be
 * replaced by a view URI. The tests then read what the detail shows and what the provider has
 * stored. mActivity holds whichever activity the latest start() built, and text, click, tap and
 * pressDelete all act on it, so start must run first. Every change made through update() is
 * followed by an idle, so the open detail can reload before its views are read.
 */
package com.motorola.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.tasks.provider.Tasks;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * The task detail on a phone-size screen, reached through TaskListMain as the launcher starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskDetailTest {
    @Rule
    public final TestRule zone = TestTasks.timeZone("America/New_York");
    /**
     * Replaced on every start(); the activities built earlier are never destroyed.
     */
    private Activity mActivity;

    @Test
    public void listRowOpensDetailAndBackReturns() {
        // Today at midnight to tomorrow at midnight, with the reminder one hour (3,600,000 ms)
        // before the due time.
        long start = midnight(0), due = midnight(1), remind = due - 3600000L;
        long id = TestTasks.insertTask("Buy milk", "utc_start", start, "utc_end", due,
                "priority", 1, "reminder_status", 0, "reminder_time", remind,
                "rrule", "FREQ=DAILY", "rstart", start);
        ContentValues tag = new ContentValues();
        tag.put("name", "Home");
        tag.put("account_name", "Phone");
        tag.put("account_type", "com.motorola.blur.tasks");
        ContentValues link = new ContentValues();
        link.put("event_id", id);
        // The tag row is created first so that its new id can be put into the association.
        link.put("tag_id", ContentUris.parseId(insert(Tasks.Tags.CONTENT_URI, tag)));
        insert(Tasks.Associations.CONTENT_URI, link);

        start(launcher());
        ListView list = (ListView) mActivity.findViewById(android.R.id.list);
        // The new task is the only list row; its item id is the event id, which performItemClick
        // passes on.
        assertEquals(id, list.getItemIdAtPosition(0));
        list.performItemClick(list.getChildAt(0), 0, id);
        idle();

        assertEquals("Buy milk", text(R.id.title));
        assertEquals("Start: " + TaskUtility.formatDateString(mActivity, start) + "\nDue: "
                + TaskUtility.formatDateString(mActivity, due), text(R.id.start_end_time));
        assertEquals("High priority", text(R.id.priority_percentage_data));
        assertEquals(TaskUtility.formatDateTimeString(mActivity, remind), text(R.id.reminder_value));
        // numeric gives dates such as 3/15/2024, the form the repeat text uses after "from".
        assertEquals("Daily from " + numeric(start), text(R.id.repeat));
        assertEquals("Home", text(R.id.tag_names));
        assertEquals("Tags(1)", text(R.id.tag_label));
        assertEquals("Phone tasks\nThis phone", text(R.id.account_info));

        mActivity.onBackPressed();
        idle();
        // After back, the title is not shown, the list is shown and the activity is not finishing,
        // so back closed the detail rather than the activity.
        assertNull(text(R.id.title));
        assertTrue(mActivity.findViewById(android.R.id.list).isShown());
        assertFalse(mActivity.isFinishing());
    }

    @Test
    public void taskIdExtraAndViewUriOpenDetail() {
        long id = TestTasks.insertTask("Call mom");
        start(launcher().putExtra(TaskListMain.EXTRA_TASK_ID, id));
        assertEquals("Call mom", text(R.id.title));
        assertNull(text(R.id.repeat));
        mActivity.onBackPressed();
        idle();
        assertTrue(mActivity.findViewById(android.R.id.list).isShown());
        assertFalse(mActivity.isFinishing());

        // A VIEW intent on the event's content URI opens the same detail as the id extra.
        start(new Intent(Intent.ACTION_VIEW,
                Uri.parse("content://com.motorola.blur.tasks.provider/events/" + id)));
        assertEquals("Call mom", text(R.id.title));

        // A task that is not stored opens the list instead.
        start(launcher().putExtra(TaskListMain.EXTRA_TASK_ID, id + 100));
        // With id + 100 no row exists, so only the list is shown.
        assertNull(text(R.id.title));
        assertTrue(mActivity.findViewById(android.R.id.list).isShown());
    }

    @Test
    public void repeatDescriptionForEachRuleKind() {
        // GregorianCalendar uses the default zone, so this is local midnight on March 15 and
        // prints as 3/15/2024.
        long rstart = new GregorianCalendar(2024, Calendar.MARCH, 15).getTimeInMillis();
        long id = TestTasks.insertTask("Water plants", "utc_end", rstart, "rstart", rstart,
                "rrule", "FREQ=DAILY");
        start(launcher().putExtra(TaskListMain.EXTRA_TASK_ID, id));
        String from = " from 3/15/2024";
        String[][] cases = {
                {"FREQ=DAILY", "0", "Daily" + from},
                {"FREQ=WEEKLY;BYDAY=TU", "0", "Weekly on Tuesday" + from},
                {"FREQ=MONTHLY;BYDAY=2TU", "0", "Monthly on the second Tuesday" + from},
                {"FREQ=MONTHLY;BYDAY=-1FR", "0", "Monthly on the last Friday" + from},
                {"FREQ=MONTHLY;BYMONTHDAY=15", "0", "Monthly on day 15" + from},
                {"FREQ=YEARLY;BYMONTH=3;BYMONTHDAY=15", "0", "Yearly" + from},
                {"FREQ=DAILY", "1", "Repeat 1 day after completion" + from},
                {"FREQ=WEEKLY;INTERVAL=2", "1", "Repeat 2 weeks after completion" + from},
                {"FREQ=DAILY;UNTIL=20240401T120000Z", "0", "Daily" + from + " until 4/1/2024"},
                {"FREQ=MONTHLY;BYMONTHDAY=15;COUNT=5", "0", "Monthly on day 15" + from
                        + "\n4 more times"},
        };
        // Each change through the provider reloads the open detail.
        for (String[] c : cases) {
            // update stores every value as a string; a regenerate value of "1" switches the
            // wording to "after completion".
            update(id, "rrule", c[0], "regenerate", Integer.valueOf(c[1]));
            // The rule is the assertion message, so a failure names the case that broke.
            assertEquals(c[0], c[2], text(R.id.repeat));
        }
        // With deadoccur set to 1, the repeat line is no longer shown.
        update(id, "deadoccur", 1);
        assertNull(text(R.id.repeat));
    }

    @Test
    public void completedCheckBoxMarksDoneAndNotDone() {
        long due = midnight(0);
        long plain = TestTasks.insertTask("Pay rent", "utc_end", due);
        start(launcher().putExtra(TaskListMain.EXTRA_TASK_ID, plain));
        // Checking the box on a plain task stores is_completed 1, percentage_complete 10 and a
        // completion date, and the screen goes back to the list.
        click(R.id.completed);
        ContentValues row = row(plain);
        assertEquals(1, (int) row.getAsInteger("is_completed"));
        assertEquals(10, (int) row.getAsInteger("percentage_complete"));
        assertNotNull(row.getAsLong("completed_date"));
        assertTrue(mActivity.findViewById(android.R.id.list).isShown());

        // The task is opened again because completing it closed the detail.
        start(launcher().putExtra(TaskListMain.EXTRA_TASK_ID, plain));
        assertTrue(((CheckBox) mActivity.findViewById(R.id.completed)).isChecked());
        // Unchecking clears all three fields again, and this time the detail stays open.
        click(R.id.completed);
        row = row(plain);
        assertEquals(0, (int) row.getAsInteger("is_completed"));
        assertEquals(0, (int) row.getAsInteger("percentage_complete"));
        assertNull(row.getAsLong("completed_date"));
        assertEquals("Pay rent", text(R.id.title));

        // A repeating task leaves a done copy and moves on to its next date; the last one ends.
        long repeating = TestTasks.insertTask("Gym", "utc_end", due, "rrule",
                "FREQ=DAILY;COUNT=2", "rstart", due);
        start(launcher().putExtra(TaskListMain.EXTRA_TASK_ID, repeating));
        // With COUNT=2, the first completion moves the row's due date to tomorrow, lowers COUNT to
        // 1 and adds a done copy with the old due date and deadoccur 1; the second completion
        // drops the rule and marks the row itself done.
        click(R.id.completed);
        row = row(repeating);
        assertEquals(0, (int) row.getAsInteger("is_completed"));
        assertEquals(midnight(1), (long) row.getAsLong("utc_end"));
        assertEquals("FREQ=DAILY;COUNT=1", row.getAsString("rrule"));
        ContentValues copy = find("title='Gym' AND is_completed=1");
        assertEquals(due, (long) copy.getAsLong("utc_end"));
        assertEquals(1, (int) copy.getAsInteger("deadoccur"));
        start(launcher().putExtra(TaskListMain.EXTRA_TASK_ID, repeating));
        click(R.id.completed);
        row = row(repeating);
        assertEquals(1, (int) row.getAsInteger("is_completed"));
        assertNull(row.getAsString("rrule"));
    }

    @Test
    public void exchangeRegeneratingTaskWarnsFirst() {
        ContentValues folder = new ContentValues();
        folder.put("account_name", "me@work.example");
        folder.put("account_type", "com.android.exchange");
        folder.put("sync_type", 2);
        folder.put("displayName", "Work");
        folder.put("color", 0xFF3366CC);
        // The new folder id ties the task to this folder's account through folder_id, and the
        // account info shows the folder's name and account.
        long folderId = ContentUris.parseId(insert(Tasks.Folders.CONTENT_URI, folder));
        long id = TestTasks.insertTask("Report", "folder_id", folderId, "utc_end", midnight(0),
                "rrule", "FREQ=DAILY;INTERVAL=2", "rstart", midnight(0), "regenerate", 1);
        start(launcher().putExtra(TaskListMain.EXTRA_TASK_ID, id));
        assertEquals("Work\nme@work.example", text(R.id.account_info));

        // For this regenerating task, the check first raises a warning; until it is confirmed, the
        // box stays unchecked and the row is unchanged.
        click(R.id.completed);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mActivity.getString(R.string.complete_regeneration_task_message),
                dialogMessage(dialog));
        assertFalse(((CheckBox) mActivity.findViewById(R.id.completed)).isChecked());
        assertEquals(0, (int) row(id).getAsInteger("is_completed"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming moves the due date from today to midnight(2), two days on as INTERVAL=2
        // requires, and the done copy keeps no rule.
        assertEquals(midnight(2), (long) row(id).getAsLong("utc_end"));
        assertNull(find("title='Report' AND is_completed=1").get("rrule"));

        // The tag container warns before editing; "don't show again" stops that warning.
        start(launcher().putExtra(TaskListMain.EXTRA_TASK_ID, id));
        click(R.id.tag_container);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mActivity.getString(R.string.create_regeneration_rule_message),
                dialogMessage(dialog));
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        // Ticking the dialog's check box before confirming turns this warning off; the next
        // container click starts the selection screen directly, and the latest dialog is still the
        // same instance.
        dialog.findViewById(R.id.check_box).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTagSelectionStarted();
        click(R.id.tag_container);
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertTagSelectionStarted();
        // The REGENERATE_COMPLETE flag is still set, so the check box affected only the tag
        // warning.
        assertTrue(TaskUtility.getShowWarningDialog(mActivity, TaskUtility.REGENERATE_COMPLETE));
    }

    @Test
    public void starredCheckBoxStarsAndUnstars() {
        long id = TestTasks.insertTask("Read book");
        start(launcher().putExtra(TaskListMain.EXTRA_TASK_ID, id));
        click(R.id.starred_checkbox);
        assertEquals(1, (int) row(id).getAsInteger("starred"));
        click(R.id.starred_checkbox);
        assertEquals(0, (int) row(id).getAsInteger("starred"));
    }

    @Test
    public void deleteFromMenu() {
        long plain = TestTasks.insertTask("Old task");
        start(launcher().putExtra(TaskListMain.EXTRA_TASK_ID, plain));
        AlertDialog dialog = pressDelete();
        // A task that does not repeat gets a plain confirmation, and deleting the only task leaves
        // the empty view showing.
        assertEquals("This task will be deleted.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(row(plain));
        assertTrue(mActivity.findViewById(android.R.id.empty).isShown());

        long day = midnight(0);
        long repeating = TestTasks.insertTask("Standup", "utc_start", day, "utc_end", day,
                "rrule", "FREQ=DAILY", "rstart", day);
        start(launcher().putExtra(TaskListMain.EXTRA_TASK_ID, repeating));
        dialog = pressDelete();
        assertEquals("Only this occurrence", shadowOf(dialog).getItems()[0].toString());
        // For a daily task, DELETE_SELECTED removes only today's occurrence, so both start and due
        // move to tomorrow at midnight; DELETE_ALL below removes the row.
        shadowOf(dialog).clickOnItem(DeleteTaskHelper.DELETE_SELECTED);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(midnight(1), (long) row(repeating).getAsLong("utc_end"));
        assertEquals(midnight(1), (long) row(repeating).getAsLong("utc_start"));

        start(launcher().putExtra(TaskListMain.EXTRA_TASK_ID, repeating));
        dialog = pressDelete();
        shadowOf(dialog).clickOnItem(DeleteTaskHelper.DELETE_ALL);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(row(repeating));
    }

    @Test
    public void taskifyLinkOpensItsTarget() {
        // The e-mail file lies on external storage, which this test reports as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String eml = "/sdcard/Email/inbox/offer.eml";
        long id = TestTasks.insertTask("Linked", "taskify_uri", eml);
        start(launcher().putExtra(TaskListMain.EXTRA_TASK_ID, id));
        assertEquals("Open the email", text(R.id.general_view_title));
        Intent intent = tap(R.id.general_view_link);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(eml), intent.getData());
        assertEquals("message/rfc822", intent.getType());

        update(id, "taskify_uri", "tel:5551234");
        assertEquals("Call 5551234", text(R.id.taskify_call_title));
        // A tel: link shows a call line: the call container starts ACTION_CALL on the same URI,
        // and the SMS button starts a VIEW on smsto with the same number.
        assertIntent(Intent.ACTION_CALL, "tel:5551234", tap(R.id.call_sms_container));
        assertIntent(Intent.ACTION_VIEW, "smsto:5551234", tap(R.id.sent_sms));

        String[][] links = {
                {"https://www.example.com/agenda", "Open the web page"},
                {"content://com.android.calendar/events/7", "Open the calendar event"},
                {"evernote://view/42", "Open the note"},
        };
        // Every other link kind shows the general title, hides the call title, and opens a VIEW
        // intent on the stored string.
        for (String[] link : links) {
            update(id, "taskify_uri", link[0]);
            assertEquals(link[1], text(R.id.general_view_title));
            assertNull(text(R.id.taskify_call_title));
            assertIntent(Intent.ACTION_VIEW, link[0], tap(R.id.general_view_link));
        }

        // A note picture is shown in place; a missing file shows the no-picture text.
        update(id, "taskify_uri", "file:///sdcard/missing.png");
        assertEquals(mActivity.getString(R.string.no_note_img_label), text(R.id.no_note_img));
        assertNull(text(R.id.general_view_title));
    }

    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    private void start(Intent intent) {
        // The class is set here, so every intent, the VIEW URI included, is sent explicitly to
        // TaskListMain.
        intent.setClass(TestTasks.context(), TaskListMain.class);
        mActivity = Robolectric.buildActivity(TaskListMain.class, intent).setup().get();
        idle();
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** The text of a view on screen, or null when it is not shown. */
    private String text(int id) {
        View view = mActivity.findViewById(id);
        // Returns null both for a view that is absent and for one that is not shown, where isShown
        // also requires every ancestor to be visible; a view that is not a TextView makes the cast
        // throw.
        return view == null || !view.isShown() ? null : ((TextView) view).getText().toString();
    }

    private void click(int id) {
        mActivity.findViewById(id).performClick();
        idle();
    }

    private Intent tap(int id) {
        click(id);
        // Returns null if the click started nothing.
        return shadowOf(mActivity).getNextStartedActivity();
    }

    private AlertDialog pressDelete() {
        Menu menu = shadowOf(mActivity).getOptionsMenu();
        // The delete item must be visible in the options menu; it is then run as if the user had
        // chosen it.
        assertTrue(menu.findItem(R.id.delete_task).isVisible());
        menu.performIdentifierAction(R.id.delete_task, 0);
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void assertTagSelectionStarted() {
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(TagSelectionActivity.class.getName(), intent.getComponent().getClassName());
    }

    private static void assertIntent(String action, String data, Intent intent) {
        assertEquals(action, intent.getAction());
        assertEquals(Uri.parse(data), intent.getData());
    }

    private static String dialogMessage(AlertDialog dialog) {
        // Reads the message view inside the dialog's own layout rather than the shadow's message.
        return ((TextView) dialog.findViewById(R.id.message)).getText().toString();
    }

    private static long midnight(int daysFromToday) {
        Calendar c = Calendar.getInstance();
        // set leaves the milliseconds untouched, which is why they are zeroed on the next line.
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Calendar.add keeps the wall-clock time, so midnight(1) is 00:00 on the next day even
        // across a daylight-saving change.
        c.add(Calendar.DAY_OF_MONTH, daysFromToday);
        return c.getTimeInMillis();
    }

    private static String numeric(long millis) {
        // Uses the default zone and locale; the unpadded pattern prints 3/15/2024, not 03/15/2024.
        return new SimpleDateFormat("M/d/yyyy").format(new Date(millis));
    }

    private static Uri insert(Uri uri, ContentValues values) {
        return TestTasks.context().getContentResolver().insert(uri, values);
    }

    private static void update(long id, Object... keysAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // Every value is stored as its string form, so an Integer 1 reaches the provider as
            // "1"; an odd number of arguments throws on the missing value.
            values.put((String) keysAndValues[i], keysAndValues[i + 1].toString());
        }
        TestTasks.context().getContentResolver().update(
                ContentUris.withAppendedId(Tasks.Events.CONTENT_URI, id), values, null, null);
        // The idle gives the open detail time to reload after the change.
        idle();
    }

    private static ContentValues row(long id) {
        return find(ContentUris.withAppendedId(Tasks.Events.CONTENT_URI, id), null);
    }

    private static ContentValues find(String where) {
        return find(Tasks.Events.CONTENT_URI, where);
    }

    private static ContentValues find(Uri uri, String where) {
        try (Cursor c = TestTasks.context().getContentResolver().query(uri, null, where, null,
                null)) {
            // Returns null when no row matches, which is what assertNull(row(id)) relies on after
            // a delete.
            if (!c.moveToFirst()) {
                return null;
            }
            ContentValues values = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(c, values);
            return values;
        }
    }
}
