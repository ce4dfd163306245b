/*
 * Tests choosing tags from end to end, without a real activity stack. Each test seeds tags, tasks
 * and associations through the content resolver and launches the calling screen. It then takes the
 * intent that screen recorded for TagSelectionActivity and builds that activity from the intent by
 * hand. Its result is handed back through receiveResult, so the caller reacts as if the screen had
 * really returned. Rows are read by laying the list out at a fixed size and turning each row into
 * its name plus + or -. The main looper is idled after each step, so posted work and queries
 * finish before anything is asserted.
 */
package com.motorola.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.tasks.provider.Tasks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Choosing a task's tags (TagSelectionActivity with SelectTagAdapter) from the detail and the
 * editor, adding a tag there, and deleting tags in TagEditActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class TagsTest {

    @Test
    public void detailChoosesTagsDoneSavesThemCancelLeavesThem() {
        // The expected row order below, Alpha, Beta, Gamma, is both the insertion order and the
        // name order here.
        long a = tag("Alpha"), b = tag("Beta"), c = tag("Gamma");
        long task = TestTasks.insertTask("Buy milk");
        link(task, a);
        link(task, b);
        Activity main = launch(task);
        // Tapping the tag container only records a started intent; the selection screen is built
        // separately from that intent.
        Intent request = selectionFrom(main, main.findViewById(R.id.tag_container));
        Activity select = select(request).get();
        assertEquals(Arrays.asList("Alpha+", "Beta+", "Gamma-"), rows(select));

        View beta = row(select, "Beta");
        // The checkbox is hit by a touch dispatched through its row rather than by performClick,
        // so the row's own touch handling decides the outcome; Beta goes from checked to
        // unchecked.
        tap((ViewGroup) beta, beta.findViewById(R.id.checkbox));
        // Three clicks on Gamma take it from unchecked to checked, to unchecked, and back to
        // checked, so an odd number of clicks must end checked.
        row(select, "Gamma").performClick();
        row(select, "Gamma").performClick();
        row(select, "Gamma").performClick();
        assertEquals(Arrays.asList("Alpha+", "Beta-", "Gamma+"), rows(select));
        finishWith(select, R.id.menu_done, main, request);
        // Done stores the new set: Alpha is kept, Beta is dropped and Gamma is added, so tagIds
        // gives [a, c] in id order and the label joins the names with a comma and a space.
        assertEquals(Arrays.asList(a, c), tagIds(task));
        assertEquals("Alpha, Gamma", ((TextView) main.findViewById(R.id.tag_names)).getText()
                .toString());

        // The screen is opened again to show that it starts from the saved set, not from the first
        // one.
        request = selectionFrom(main, main.findViewById(R.id.tag_container));
        select = select(request).get();
        assertEquals(Arrays.asList("Alpha+", "Beta-", "Gamma+"), rows(select));
        row(select, "Alpha").performClick();
        // Cancel after unchecking Alpha must leave the stored associations exactly as they were.
        finishWith(select, R.id.menu_cancel, main, request);
        assertEquals(Arrays.asList(a, c), tagIds(task));
    }

    @Test
    public void editorChoosesTagsSavedWithTheTask() {
        long a = tag("Alpha"), b = tag("Beta");
        long task = TestTasks.insertTask("Call Bob");
        link(task, a);
        // The editor is opened straight on the task's content URI rather than through the list.
        Intent edit = new Intent().setClassName(TestTasks.context(), EditEvent.class.getName())
                .setData(ContentUris.withAppendedId(Tasks.Events.CONTENT_URI, task));
        Activity editor = Robolectric.buildActivity(EditEvent.class, edit).setup().get();
        ShadowLooper.idleMainLooper();
        // A touch on the tag icon falls through to its container.
        tap((ViewGroup) editor.findViewById(R.id.tag_container),
                editor.findViewById(R.id.TagButton));
        // No view is clicked here because the tap above has already recorded the start of the
        // selection screen.
        Intent request = selectionFrom(editor, null);
        Activity select = select(request).get();
        assertEquals(Arrays.asList("Alpha+", "Beta-"), rows(select));

        row(select, "Alpha").performClick();
        row(select, "Beta").performClick();
        finishWith(select, R.id.menu_done, editor, request);
        // The editor label shows Beta at once; the stored set is checked only after save_task has
        // been pressed.
        assertEquals("Beta", ((TextView) editor.findViewById(R.id.tag_names)).getText().toString());
        shadowOf(editor).clickMenuItem(R.id.save_task);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(b), tagIds(task));
    }

    @Test
    public void addTagStoresItCheckedAndRefusesEmptyBlankAndExistingNames() {
        long a = tag("Alpha");
        tag("Beta");
        long task = TestTasks.insertTask("Plan trip");
        link(task, a);
        Activity main = launch(task);
        Intent request = selectionFrom(main, main.findViewById(R.id.tag_container));
        // The controller is kept so the same screen can be recreated at the end of the test.
        ActivityController<TagSelectionActivity> controller = select(request);
        Activity select = controller.get();
        // Beta is checked before adding, so the test shows that a new tag joins the current
        // choices rather than replacing them.
        row(select, "Beta").performClick();

        EditText field = (EditText) select.findViewById(R.id.edit_tag);
        field.setText("Travel");
        select.findViewById(R.id.button).performClick();
        ShadowLooper.idleMainLooper();
        // A positive id means the name is now stored for the local account; an unknown name gives
        // -1, as the delete test relies on.
        assertTrue(TagInformation.getTagIdByTagName(select, TaskUtility.getLocalAccount(),
                "Travel") > 0);
        assertEquals(Arrays.asList("Alpha+", "Beta+", "Travel+"), rows(select));
        // A successful add empties the input field.
        assertEquals("", field.getText().toString());

        // Each pair holds an input and the resource-name prefix of the dialog it should raise; "
        // Beta " must count as a duplicate, so names are compared after surrounding spaces are
        // trimmed.
        String[][] refused = { { "", "empty_tag" }, { "   ", "space_tag" },
                { "Travel", "duplicate_tag" }, { " Beta ", "duplicate_tag" } };
        for (String[] input : refused) {
            field.setText(input[0]);
            select.findViewById(R.id.button).performClick();
            ShadowLooper.idleMainLooper();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The input is the assertion message, so a failure names the text that was not
            // refused.
            assertTrue(input[0], dialog.isShowing());
            assertEquals(string(input[1] + "_title"), shadowOf(dialog).getTitle().toString());
            assertEquals(string(input[1] + "_message"), shadowOf(dialog).getMessage().toString());
            dialog.dismiss();
        }
        assertEquals(Arrays.asList("Alpha+", "Beta+", "Travel+"), rows(select));
        // Still three tags, which proves that none of the refused inputs was stored.
        assertEquals(3, TagInformation.getTagsByAccount(select, TaskUtility.getLocalAccount())
                .size());
        // recreate destroys and rebuilds the activity, and the checks on Beta and Travel must
        // survive the rebuild.
        select = controller.recreate().get();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("Alpha+", "Beta+", "Travel+"), rows(select));
    }

    @Test
    public void editTagsDeletesATagAfterAskingAndItsTasksFallBackToUntagged() {
        long a = tag("Alpha"), b = tag("Beta");
        long onlyA = TestTasks.insertTask("Only alpha");
        link(onlyA, a);
        long both = TestTasks.insertTask("Both");
        link(both, a);
        link(both, b);
        // -1 adds no TASK_ID extra, so the list opens without a detail.
        Activity main = launch(-1);
        shadowOf(main).clickMenuItem(R.id.edit_tags);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(TagEditActivity.class.getName(), started.getComponent().getClassName());
        Activity edit = Robolectric.buildActivity(TagEditActivity.class, started).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("Alpha", "Beta"), editRows(edit));

        editRow(edit, "Alpha").findViewById(R.id.btn_delete).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string("delet_tag_title"), shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Alpha"));
        // While the question is still open, the association is unchanged; showing the dialog alone
        // writes nothing.
        assertEquals(Arrays.asList(a), tagIds(onlyA));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(Arrays.asList("Beta"), editRows(edit));
        assertEquals(-1, TagInformation.getTagIdByTagName(edit, TaskUtility.getLocalAccount(),
                "Alpha"));
        // The task whose only tag was Alpha now points at the account's untagged placeholder,
        // while the task with both tags keeps only Beta.
        long untagged = TagInformation.getUntaggedIdByAccount(edit, TaskUtility.getLocalAccount());
        assertEquals(Arrays.asList(untagged), tagIds(onlyA));
        assertEquals(Arrays.asList(b), tagIds(both));
    }

    // --- helpers

    private static Activity launch(long taskId) {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(TestTasks.context(), TaskListMain.class);
        // -1 is the sentinel for a launch without a task.
        if (taskId != -1) {
            launch.putExtra("TASK_ID", taskId);
        }
        Activity main = Robolectric.buildActivity(TaskListMain.class, launch).setup().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** Clicks the view (if any) and returns the intent that starts the selection screen. */
    private static Intent selectionFrom(Activity activity, View clicked) {
        if (clicked != null) {
            clicked.performClick();
        }
        // getNextStartedActivity consumes the recorded intent, so each call sees the next one; if
        // nothing was started it returns null and getComponent throws.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(TagSelectionActivity.class.getName(), request.getComponent().getClassName());
        return request;
    }

    private static ActivityController<TagSelectionActivity> select(Intent request) {
        ActivityController<TagSelectionActivity> controller =
                Robolectric.buildActivity(TagSelectionActivity.class, request).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** A finger down and up on the child, as the parent receives it. */
    private static void tap(ViewGroup parent, View child) {
        // The centre of the child in the parent's coordinates, since getLeft and getTop are
        // relative to the parent; a child at left 400 that is 48 wide gives x = 424.
        float x = child.getLeft() + child.getWidth() / 2f;
        float y = child.getTop() + child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        parent.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event shares the down event's downTime, so both belong to one gesture; its event
        // time is 50 ms later.
        parent.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Presses the menu item and hands the screen's result back to the one that asked. */
    private static void finishWith(Activity select, int menuId, Activity caller, Intent request) {
        shadowOf(select).clickMenuItem(menuId);
        assertTrue(select.isFinishing());
        // The shadow holds the code and intent the finished screen passed to setResult;
        // receiveResult delivers them to the caller's onActivityResult under the request's request
        // code.
        shadowOf(caller).receiveResult(request, shadowOf(select).getResultCode(),
                shadowOf(select).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    private static long tag(String name) {
        ContentValues values = new ContentValues();
        values.put("account_name", TaskUtility.getLocalAccount().name);
        values.put("account_type", TaskUtility.getLocalAccount().type);
        values.put("name", name);
        values.put("is_untagged", 0);
        return ContentUris.parseId(TestTasks.context().getContentResolver()
                .insert(Tasks.Tags.CONTENT_URI, values));
    }

    private static void link(long task, long tag) {
        Context context = TestTasks.context();
        // The task's pairing with the account's untagged placeholder is deleted first, so a task
        // linked to a real tag does not keep the placeholder as well; if there is no such row, the
        // delete changes nothing.
        context.getContentResolver().delete(Tasks.Associations.CONTENT_URI,
                "event_id=? AND tag_id=?", new String[] { "" + task,
                        "" + TagInformation.getUntaggedIdByAccount(context,
                                TaskUtility.getLocalAccount()) });
        ContentValues values = new ContentValues();
        values.put("event_id", task);
        values.put("tag_id", tag);
        context.getContentResolver().insert(Tasks.Associations.CONTENT_URI, values);
    }

    /** The task's associated tag ids, untagged placeholder included, in id order. */
    private static List<Long> tagIds(long task) {
        List<Long> ids = new ArrayList<Long>();
        // Sorted by tag_id so that the lists compare by id and not by insertion order.
        Cursor c = TestTasks.context().getContentResolver().query(Tasks.Associations.CONTENT_URI,
                new String[] { "tag_id" }, "event_id=?", new String[] { "" + task }, "tag_id");
        while (c.moveToNext()) {
            ids.add(c.getLong(0));
        }
        c.close();
        return ids;
    }

    /** Each shown row as its name and + (checked) or - (unchecked). */
    private static List<String> rows(Activity select) {
        ListView list = (ListView) select.findViewById(android.R.id.list);
        // Laying out at 480 by 2000 pixels makes the ListView create child views for the rows that
        // fit; without it getChildCount stays 0, and rows below 2000 pixels would not be listed.
        list.layout(0, 0, 480, 2000);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.message)).getText()
                    + (((CheckBox) row.findViewById(R.id.checkbox)).isChecked() ? "+" : "-"));
        }
        return rows;
    }

    private static View row(Activity select, String name) {
        // Looks for the checked form first and then the unchecked one; if neither matches, the
        // index is -1 and getChildAt returns null.
        int i = rows(select).indexOf(name + "+");
        i = i >= 0 ? i : rows(select).indexOf(name + "-");
        return ((ListView) select.findViewById(android.R.id.list)).getChildAt(i);
    }

    private static List<String> editRows(Activity edit) {
        ListView list = (ListView) edit.findViewById(android.R.id.list);
        list.layout(0, 0, 480, 2000);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.edit_tag_name)).getText()
                    .toString());
        }
        return rows;
    }

    private static View editRow(Activity edit, String name) {
        // Uses the same index mapping as row: position in editRows equals the child index.
        return ((ListView) edit.findViewById(android.R.id.list))
                .getChildAt(editRows(edit).indexOf(name));
    }

    private static String string(String name) {
        Context context = TestTasks.context();
        // Resolves a string resource by name so tests can build names such as empty_tag_title; an
        // unknown name gives id 0, and getString then throws.
        return context.getString(context.getResources().getIdentifier(name, "string",
                context.getPackageName()));
    }
}
