/*
 * Drives the task editor under Robolectric the way a user would and checks what reaches the tasks
 * provider. The editor is reached through the list's compose menu item, an edit intent carrying a
 * task uri, or the widget's NEW_TASK action. Helpers fill views, confirm date and time picker
 * dialogs, and read rows back by title. Every test runs in one fixed zone so that day(...) and the
 * picker values map to the same stored millis. The main looper is idled after clicks so that
 * posted work such as loading and dialogs finishes before the next step.
 */
package com.motorola.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.motorola.tasks.provider.Tasks;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The task editor, opened as the app opens it: the list's compose item, the detail's edit
 * (data events/id) and the widget's NEW_TASK.
 */
@RunWith(RobolectricTestRunner.class)
public class EditEventTest {

    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, because Calendar numbers Sunday as 1. The entry
     * gives the RRULE day code for a date.
     */
    private static final String[] DAYS = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};
    /**
     * Fixed zone, so the local midnights computed by day() match what the editor stores.
     */
    @Rule
    public final TestRule zone = TestTasks.timeZone("America/New_York");

    @Test
    public void composeCreatesTaskWithEveryField() {
        Context ctx = TestTasks.context();
        Account phone = TaskUtility.getLocalAccount();
        // Creates a folder and a tag on the local account, so the accounts spinner has a position
        // 1 and the tag picker has something to return.
        ContentValues folder = new ContentValues();
        folder.put("account_name", phone.name);
        folder.put("account_type", phone.type);
        folder.put("displayName", "Work");
        folder.put("color", 0xff00ff00);
        long work = ContentUris.parseId(ctx.getContentResolver().insert(Tasks.Folders.CONTENT_URI, folder));
        ContentValues tag = new ContentValues();
        tag.put("account_name", phone.name);
        tag.put("account_type", phone.type);
        tag.put("name", "home");
        int tagId = (int) ContentUris.parseId(ctx.getContentResolver().insert(Tasks.Tags.CONTENT_URI, tag));

        EditEvent e = open(composeIntent());
        type(e, R.id.title, "Buy milk");
        type(e, R.id.description, "Two litres");
        e.findViewById(R.id.starred).performClick();
        // Start is three days out and due is five days out, both at local midnight, because
        // pickDate sets only the day.
        pickDate(e, R.id.start_date, day(3, 0, 0));
        pickDate(e, R.id.end_date, day(5, 0, 0));
        // Priority position 0 is saved as 1 and progress position 3 as 3, as the assertions below
        // expect.
        select(e, R.id.priority_spinner, 0);
        select(e, R.id.complete_spinner, 3);
        e.findViewById(R.id.reminder_add).performClick();
        // The reminder date is set to four days ahead and its time to 09:30, giving the
        // reminder_time day(4, 9, 30) asserted below.
        pickDate(e, R.id.reminder_date, day(4, 0, 0));
        e.findViewById(R.id.reminder_time).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Position 1 is expected to be the Work folder created above, which the folder_id
        // assertion checks.
        select(e, R.id.accounts_spinner, 1);

        // Tapping the tag area starts TagSelectionActivity for the phone account. Robolectric only
        // records that start, so the test hands back the picked tag as that activity's result.
        e.findViewById(R.id.tag_container).performClick();
        Intent tags = shadowOf(e).getNextStartedActivity();
        assertEquals(TagSelectionActivity.class.getName(), tags.getComponent().getClassName());
        assertEquals(phone, tags.getParcelableExtra("ACCOUNT"));
        ArrayList<TagInformation> picked = new ArrayList<TagInformation>();
        picked.add(new TagInformation(tagId, "home", false, phone));
        shadowOf(e).receiveResult(tags, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("SELECTED_TAGS", picked));
        shadowOf(e).clickMenuItem(R.id.save_task);

        assertTrue(e.isFinishing());
        ContentValues v = task("Buy milk");
        assertEquals("Two litres", v.getAsString("description"));
        assertEquals(1, (int) v.getAsInteger("starred"));
        assertEquals(day(3, 0, 0), (long) v.getAsLong("utc_start"));
        assertEquals(day(5, 0, 0), (long) v.getAsLong("utc_end"));
        assertEquals(1, (int) v.getAsInteger("priority"));
        assertEquals(3, (int) v.getAsInteger("percentage_complete"));
        assertEquals(0, (int) v.getAsInteger("is_completed"));
        assertEquals(0, (int) v.getAsInteger("reminder_status"));
        assertEquals(day(4, 9, 30), (long) v.getAsLong("reminder_time"));
        assertEquals(work, (long) v.getAsLong("folder_id"));
        // No repeat was picked, so rrule stays null.
        assertNull(v.getAsString("rrule"));
        ArrayList<TagInformation> saved = TagInformation.getTagsByEventId(ctx, v.getAsInteger("_id"));
        assertEquals(1, saved.size());
        assertEquals("home", saved.get(0).getName());
        // Exactly one task row exists, so the save wrote a single row.
        assertEquals(1, count(null));
    }

    @Test
    public void blankTitleSavesNothing() {
        // A controller is kept so the activity can be destroyed afterwards. Destroying autosaves
        // an edited task (see the edit test), yet a whitespace-only title must store nothing even
        // then.
        ActivityController<EditEvent> c = Robolectric.buildActivity(EditEvent.class, composeIntent()).setup();
        ShadowLooper.idleMainLooper();
        type(c.get(), R.id.title, "   ");
        shadowOf(c.get()).clickMenuItem(R.id.save_task);
        // The save is refused with the no_title toast and the editor stays open.
        assertEquals(c.get().getString(R.string.no_title), ShadowToast.getTextOfLatestToast());
        assertFalse(c.get().isFinishing());
        c.pause().stop().destroy();
        assertEquals(0, count(null));
    }

    @Test
    public void repeatSpinnerStoresEachRuleAndShowsTheStoredOne() {
        Intent compose = composeIntent();
        // March 15 of next year at local midnight keeps the date in the future. Day 15 always
        // falls in days 15–21, so it is the third weekday of its kind in the month, hence
        // "BYDAY=3" plus the day code.
        Calendar march = Calendar.getInstance();
        march.set(march.get(Calendar.YEAR) + 1, Calendar.MARCH, 15, 0, 0, 0);
        march.set(Calendar.MILLISECOND, 0);
        String day = DAYS[march.get(Calendar.DAY_OF_WEEK) - 1];
        // One expected rule per spinner position, where position 0 means no repeat. Pairs such as
        // positions 1 and 2 share a rule and differ only in the regenerate value from the next
        // array.
        String[] rules = {null, "FREQ=DAILY", "FREQ=DAILY", "FREQ=WEEKLY;BYDAY=" + day,
                "FREQ=WEEKLY", "FREQ=MONTHLY;BYDAY=3" + day, "FREQ=MONTHLY;BYMONTHDAY=15",
                "FREQ=MONTHLY", "FREQ=YEARLY;BYMONTHDAY=15;BYMONTH=3", "FREQ=YEARLY"};
        int[] regenerate = {0, 0, 1, 0, 1, 0, 0, 1, 0, 1};
        // Position 0 is skipped. Every other position gets its own editor and a title of R plus
        // the position, so task() finds that position's row.
        for (int pos = 1; pos < rules.length; pos++) {
            EditEvent e = open(compose);
            type(e, R.id.title, "R" + pos);
            pickDate(e, R.id.start_date, march.getTimeInMillis());
            select(e, R.id.repeat_spinner, pos);
            shadowOf(e).clickMenuItem(R.id.save_task);
            ContentValues v = task("R" + pos);
            assertEquals("position " + pos, rules[pos], v.getAsString("rrule"));
            assertEquals(regenerate[pos], (int) v.getAsInteger("regenerate"));
            // The picked start date becomes both rstart and the due date utc_end.
            assertEquals(march.getTimeInMillis(), (long) v.getAsLong("rstart"));
            assertEquals(march.getTimeInMillis(), (long) v.getAsLong("utc_end"));
        }
        // The spinner offers exactly one entry per rules element, so adding an option without
        // adding a row here fails this check.
        assertEquals(rules.length, ((Spinner) open(compose).findViewById(R.id.repeat_spinner)).getCount());

        // A repeat picked before the start date is kept.
        EditEvent e = open(compose);
        type(e, R.id.title, "Repeat first");
        select(e, R.id.repeat_spinner, 1);
        pickDate(e, R.id.start_date, march.getTimeInMillis());
        shadowOf(e).clickMenuItem(R.id.save_task);
        assertEquals("FREQ=DAILY", task("Repeat first").getAsString("rrule"));

        // A stored weekday rule, which no position above produces, must show as the every_weekday
        // label when the task is opened for edit.
        long weekdays = TestTasks.insertTask("Weekdays", "rrule", "FREQ=WEEKLY;BYDAY=MO,TU,WE,TH,FR",
                "rstart", march.getTimeInMillis(), "utc_end", march.getTimeInMillis());
        Spinner repeat = (Spinner) open(editIntent(weekdays)).findViewById(R.id.repeat_spinner);
        assertEquals(e.getString(R.string.every_weekday), repeat.getSelectedItem());
    }

    @Test
    public void editSavesDiscardKeepsBackAndDestroyAutosavesUnlessTheTaskIsGone() {
        // One task is reused through several editor sessions, and counts by title show which
        // sessions wrote.
        long id = TestTasks.insertTask("Old", "description", "note");
        EditEvent e = open(editIntent(id));
        assertEquals("Old", ((EditText) e.findViewById(R.id.title)).getText().toString());
        type(e, R.id.title, "Saved");
        shadowOf(e).clickMenuItem(R.id.save_task);
        assertEquals("note", task("Saved").getAsString("description"));

        // Discard closes the editor and, even after destroy, leaves the previously saved title in
        // place.
        ActivityController<EditEvent> c = Robolectric.buildActivity(EditEvent.class, editIntent(id)).setup();
        type(c.get(), R.id.title, "Discarded");
        shadowOf(c.get()).clickMenuItem(R.id.discard_task);
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();
        assertEquals(1, count("Saved"));

        // Back on a new task saves it as a new row.
        c = Robolectric.buildActivity(EditEvent.class, composeIntent()).setup();
        type(c.get(), R.id.title, "Back");
        c.get().onBackPressed();
        c.pause().stop().destroy();
        assertEquals(1, count("Back"));

        // Destroy without save or discard still writes the edit over the existing row. The total
        // of 2 is that edited task plus the Back task.
        c = Robolectric.buildActivity(EditEvent.class, editIntent(id)).setup();
        type(c.get(), R.id.title, "Destroyed");
        c.pause().stop().destroy();
        assertEquals(1, count("Destroyed"));
        assertEquals(2, count(null));

        // The task is deleted while the editor is stopped. On resume the editor closes and its
        // destroy writes nothing back, leaving only the Back task.
        c = Robolectric.buildActivity(EditEvent.class, editIntent(id)).setup();
        c.pause().stop();
        TestTasks.context().getContentResolver().delete(editIntent(id).getData(), null, null);
        c.restart().start().resume();
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();
        assertEquals(1, count(null));
    }

    @Test
    public void fullProgressCompletesAndSplitsRepeatingTask() {
        // The repeating task starts, is due and reminds at today's local midnight.
        long today = day(0, 0, 0);
        long single = TestTasks.insertTask("Single");
        long daily = TestTasks.insertTask("Daily", "rrule", "FREQ=DAILY", "rstart", today,
                "utc_start", today, "utc_end", today, "reminder_status", 0, "reminder_time", today);
        for (long id : new long[] {single, daily}) {
            EditEvent e = open(editIntent(id));
            // Position 10 is full progress.
            select(e, R.id.complete_spinner, 10);
            shadowOf(e).clickMenuItem(R.id.save_task);
        }
        ContentValues v = task("Single");
        assertEquals(1, (int) v.getAsInteger("is_completed"));
        assertTrue(v.getAsLong("completed_date") > 0);

        // Ordered by _id. The original row keeps its id and moves on to the next occurrence, while
        // a new row holds the finished one.
        Cursor c = TestTasks.context().getContentResolver().query(Tasks.Events.CONTENT_URI,
                new String[] {"_id", "is_completed", "rrule", "utc_end", "reminder_status"},
                "title='Daily'", null, "_id");
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals(daily, c.getLong(0));
        assertEquals(0, c.getInt(1));
        assertEquals("FREQ=DAILY", c.getString(2));
        // The daily rule moves the due date from day(0, 0, 0) to day(1, 0, 0).
        assertEquals(day(1, 0, 0), c.getLong(3));
        c.moveToNext();
        assertEquals(1, c.getInt(1));
        // The completed copy drops the rule, keeps today's due date, and has reminder_status 3
        // instead of the 0 inserted.
        assertNull(c.getString(2));
        assertEquals(today, c.getLong(3));
        assertEquals(3, c.getInt(4));
        c.close();
    }

    @Test
    public void deleteFromMenuAsksThenDeletes() {
        long id = TestTasks.insertTask("Gone");
        EditEvent e = open(editIntent(id));
        shadowOf(e).clickMenuItem(R.id.delete_task);
        // Idling lets the dialog appear and, after the click, lets the delete finish before the
        // count.
        ShadowLooper.idleMainLooper();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(e.getString(R.string.delete_task_msg), shadowOf(d).getMessage().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(e.isFinishing());
        assertEquals(0, count(null));
    }

    @Test
    public void yearOutsideRangeIsRefused() {
        EditEvent e = open(composeIntent());
        Calendar c = Calendar.getInstance();
        // A date in 2038 is refused: the editor shows invaild_time and the start button keeps the
        // none_label text.
        c.set(2038, Calendar.JANUARY, 20);
        pickDate(e, R.id.start_date, c.getTimeInMillis());
        assertEquals(e.getString(R.string.invaild_time), ShadowToast.getTextOfLatestToast());
        assertEquals(e.getString(R.string.none_label), ((Button) e.findViewById(R.id.start_date)).getText().toString());
    }

    @Test
    public void widgetNewTaskWithoutShownFolderSaysSoAndCloses() {
        Context ctx = TestTasks.context();
        ContentValues v = new ContentValues();
        // Clears selected on every folder, so the widget's new-task path finds no shown folder.
        v.put("selected", 0);
        ctx.getContentResolver().update(Tasks.Folders.CONTENT_URI, v, null, null);
        Intent widget = new Intent("com.motorola.tasks.NEW_TASK");
        // Checks that the manifest routes NEW_TASK to the editor, then opens it with an explicit
        // class.
        assertEquals(EditEvent.class.getName(), ctx.getPackageManager()
                .resolveActivity(widget, 0).activityInfo.name);
        EditEvent e = open(widget.setClass(ctx, EditEvent.class));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(e.getString(R.string.no_tasks), shadowOf(d).getTitle().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(e.isFinishing());
    }

    /**
     * The default-reminder setting is read on open (mDefaultReminderMins) but used nowhere that
     * shows: a new reminder starts at 08:00 on the due date whatever the setting.
     */
    @Test
    public void newReminderStartsAt8OnDueDate() {
        GeneralPreferences.getSharedPreferences(TestTasks.context()).edit()
                .putString("preferences_default_reminder", "60").commit();
        EditEvent e = open(composeIntent());
        type(e, R.id.title, "Remind");
        pickDate(e, R.id.end_date, day(2, 0, 0));
        e.findViewById(R.id.add_reminder_container).performClick();
        shadowOf(e).clickMenuItem(R.id.save_task);
        assertEquals(day(2, 8, 0), (long) task("Remind").getAsLong("reminder_time"));
    }

    /**
     * Local time plusDays from now at hour:minute, with seconds and millis zeroed. For example,
     * day(4, 9, 30) is 09:30 four days ahead in the test zone.
     */
    private static long day(int plusDays, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, plusDays);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** Starts the list as the launcher does and returns what its compose item sends. */
    private static Intent composeIntent() {
        // Each call builds a new list activity and returns the intent that its compose item
        // starts.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(TestTasks.context(), TaskListMain.class);
        TaskListMain main = Robolectric.buildActivity(TaskListMain.class, launch).setup().get();
        ShadowLooper.idleMainLooper();
        shadowOf(main).clickMenuItem(R.id.compose);
        return shadowOf(main).getNextStartedActivity();
    }

    /** The intent the detail's edit item sends. */
    private static Intent editIntent(long id) {
        // Appends the id as a path segment of the events uri.
        return new Intent().setClass(TestTasks.context(), EditEvent.class).setData(
                Tasks.Events.CONTENT_URI.buildUpon().appendEncodedPath(id + "").build());
    }

    /**
     * Idling lets the editor finish loading before the test reads its views.
     */
    private static EditEvent open(Intent intent) {
        EditEvent e = Robolectric.buildActivity(EditEvent.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return e;
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void select(Activity a, int id, int position) {
        ((Spinner) a.findViewById(id)).setSelection(position);
        // Idles so the selection's listener has run before the next step.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Clicks the date button, sets the latest dialog to the day of millis and confirms. Only year,
     * month and day are passed, so the time of day in millis is dropped.
     */
    private static void pickDate(Activity a, int button, long millis) {
        a.findViewById(button).performClick();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static int count(String title) {
        // A null title counts every task row.
        Cursor c = TestTasks.context().getContentResolver().query(Tasks.Events.CONTENT_URI,
                new String[] {"_id"}, title == null ? null : "title=?",
                title == null ? null : new String[] {title}, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    private static ContentValues task(String title) {
        // Reads the first row with this title into ContentValues, with the columns the tests
        // assert on, and fails if there is none.
        Cursor c = TestTasks.context().getContentResolver().query(Tasks.Events.CONTENT_URI,
                new String[] {"_id", "title", "description", "starred", "utc_start", "utc_end",
                        "priority", "percentage_complete", "is_completed", "completed_date",
                        "reminder_status", "reminder_time", "folder_id", "rrule", "rstart",
                        "regenerate"}, "title=?", new String[] {title}, null);
        assertTrue("no task " + title, c.moveToFirst());
        ContentValues v = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(c, v);
        c.close();
        return v;
    }
}
