/*
 * Runs the task activity in a large landscape configuration where a tag pane, a task list and a
 * task detail sit side by side. The tests check tag counts, picking a tag, opening and closing the
 * detail by back or swipe, and dragging a task onto a tag. Helpers create tags, tasks and
 * associations through the provider, start the activity, find lists by pane id and feed it touch
 * and drag events. The main looper is idled after each step so posted work finishes before any
 * assertion. Results are read from list adapters, pane visibility, action bar options and the
 * associations table.
 */
package com.motorola.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ActionBar;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.tasks.provider.Tasks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerGlobal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The two-pane main screen (UIControllerTwoPane, ThreePaneLayout, FolderTagListFragment) on a
 * large screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-large-land")
public class TwoPaneTest {

    /**
     * One day in milliseconds, for due dates relative to now.
     */
    private static final long DAY = 86400000L;
    private static final long UNTAGGED = 1; // the phone account's untagged tag, seeded first

    private static TaskListMain start(Intent intent) {
        // Sets the class on whatever intent is given, so callers can start with a launcher intent
        // or a view intent for one task.
        intent.setClass(TestTasks.context(), TaskListMain.class);
        TaskListMain a = Robolectric.buildActivity(TaskListMain.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    private static TaskListMain start() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    private static long insertTag(String account, String type, String name) {
        ContentValues v = new ContentValues();
        v.put("account_name", account);
        v.put("account_type", type);
        v.put("name", name);
        // is_untagged 0 marks an ordinary tag rather than the untagged one; the new tag's id is
        // returned.
        v.put("is_untagged", 0);
        return ContentUris.parseId(TestTasks.context().getContentResolver()
                .insert(Tasks.Tags.CONTENT_URI, v));
    }

    private static long tagged(long tag, String title, Object... columns) {
        // Inserts the task with the given column pairs, then links it to the tag through an
        // association row.
        long task = TestTasks.insertTask(title, columns);
        ContentValues v = new ContentValues();
        v.put("event_id", task);
        v.put("tag_id", tag);
        TestTasks.context().getContentResolver().insert(Tasks.Associations.CONTENT_URI, v);
        return task;
    }

    private static List<Long> tagsOf(long task) {
        List<Long> tags = new ArrayList<>();
        // Ordered by tag_id, so results compare with lists in a fixed order.
        Cursor c = TestTasks.context().getContentResolver().query(Tasks.Associations.CONTENT_URI,
                new String[] {"tag_id"}, "event_id = " + task, null, "tag_id");
        while (c.moveToNext()) {
            tags.add(c.getLong(0));
        }
        c.close();
        return tags;
    }

    private static ListView list(TaskListMain a, int pane) {
        // Each pane holds its own list under android.R.id.list, so the lookup is scoped to the
        // pane's id.
        return (ListView) a.findViewById(pane).findViewById(android.R.id.list);
    }

    private static List<Long> shownTasks(TaskListMain a) {
        ListView l = list(a, R.id.middle_pane);
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < l.getCount(); i++) {
            // Uses adapter ids over all positions, so the result holds task ids even for rows not
            // laid out.
            ids.add(l.getItemIdAtPosition(i));
        }
        return ids;
    }

    private static View tagRow(TaskListMain a, long tagId) {
        ListView l = list(a, R.id.left_pane);
        // Searches only laid-out children and reads each row's tag id; a tag scrolled out of view
        // fails with AssertionError.
        for (int i = 0; i < l.getChildCount(); i++) {
            if (((FolderTagListItem) l.getChildAt(i)).getTagInformation().getId() == tagId) {
                return l.getChildAt(i);
            }
        }
        throw new AssertionError("no row for tag " + tagId);
    }

    private static void click(ListView l, View row) {
        // Passes the row's position and adapter id, as a real tap on that row would.
        int pos = l.getPositionForView(row);
        l.performItemClick(row, pos, l.getItemIdAtPosition(pos));
        ShadowLooper.idleMainLooper();
    }

    private static void openFirstTask(TaskListMain a) {
        ListView tasks = list(a, R.id.middle_pane);
        click(tasks, tasks.getChildAt(0));
    }

    private static boolean detailShown(TaskListMain a) {
        return a.findViewById(R.id.right_pane).getVisibility() == View.VISIBLE;
    }

    /**
     * True when the up affordance bit is set in the action bar's display options.
     */
    private static boolean upShown(TaskListMain a) {
        return (a.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    private static void touch(TaskListMain a, int action, float x, float y) {
        // One event with equal down and event time at the given window point.
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Holds a finger on the first task row; returns what the drag carries (null: no drag). */
    private static ClipData longPressFirstTask(TaskListMain a) {
        // Clearing first means a null result shows that no drag started during this press.
        ShadowWindowManagerGlobal.clearLastDragClipData();
        View row = list(a, R.id.middle_pane).getChildAt(0);
        int[] at = new int[2];
        row.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        // Presses 10 px in from the row's left edge at its vertical middle.
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN,
                at[0] + 10, at[1] + row.getHeight() / 2f, 0));
        // Advances the looper by twice the long-press timeout so the long press fires.
        ShadowLooper.idleMainLooper(2L * ViewConfiguration.getLongPressTimeout(),
                TimeUnit.MILLISECONDS);
        return ShadowWindowManagerGlobal.getLastDragClipData();
    }

    /** Drags the clip over the tag pane and lets it go on the tag's row; true if accepted. */
    private static boolean drop(TaskListMain a, ClipData clip, long tagId) {
        ListView tags = list(a, R.id.left_pane);
        View row = tagRow(a, tagId);
        // row.getTop is relative to the tag list, which is where the drag events are dispatched.
        float y = row.getTop() + row.getHeight() / 2f;
        // Sends started, location, drop and ended in order; only the drop carries the clip data,
        // and its dispatch result is what this returns as accepted.
        tags.dispatchDragEvent(DragEventBuilder.newBuilder()
                .setAction(DragEvent.ACTION_DRAG_STARTED)
                .setClipDescription(clip.getDescription()).build());
        tags.dispatchDragEvent(DragEventBuilder.newBuilder()
                .setAction(DragEvent.ACTION_DRAG_LOCATION).setX(20).setY(y)
                .setClipDescription(clip.getDescription()).build());
        boolean dropped = tags.dispatchDragEvent(DragEventBuilder.newBuilder()
                .setAction(DragEvent.ACTION_DROP).setX(20).setY(y).setClipData(clip)
                .setClipDescription(clip.getDescription()).build());
        tags.dispatchDragEvent(DragEventBuilder.newBuilder()
                .setAction(DragEvent.ACTION_DRAG_ENDED).setResult(dropped).build());
        ShadowLooper.idleMainLooper();
        return dropped;
    }

    /**
     * The tag's count "3(1)" holds three tasks, counting the completed one, with the one open
     * overdue task in brackets; the completed late task is not counted as overdue.
     */
    @Test
    public void startShowsTagsWithTaskAndOverdueCountsTheTasksAndNoDetail() {
        long work = insertTag("Phone", "com.motorola.blur.tasks", "Work");
        long now = System.currentTimeMillis();
        long late = tagged(work, "Late", "utc_end", now - 3 * DAY);
        long done = tagged(work, "Done late", "utc_end", now - 3 * DAY, "is_completed", 1);
        long soon = tagged(work, "Soon", "utc_end", now + 3 * DAY);

        TaskListMain a = start();

        View row = tagRow(a, work);
        // The tag name is followed by a line break, so a second line of text follows it.
        assertTrue(((TextView) row.findViewById(R.id.tag_item_name)).getText().toString()
                .startsWith("Work\n"));
        assertEquals("3(1)", ((TextView) row.findViewById(R.id.tag_item_count)).getText()
                .toString());
        assertEquals("0", ((TextView) tagRow(a, UNTAGGED).findViewById(R.id.tag_item_count))
                .getText().toString());
        assertTrue(a.findViewById(R.id.left_pane).isShown());
        assertTrue(shownTasks(a).containsAll(Arrays.asList(late, done, soon)));
        assertFalse(detailShown(a));
        assertFalse(upShown(a));
    }

    @Test
    public void pickingATagListsItsTasksAndTheAllButtonListsAll() {
        long work = insertTag("Phone", "com.motorola.blur.tasks", "Work");
        long report = tagged(work, "Report");
        long milk = tagged(UNTAGGED, "Milk");
        TaskListMain a = start();

        click(list(a, R.id.left_pane), tagRow(a, work));
        assertEquals(Arrays.asList(report), shownTasks(a));
        click(list(a, R.id.left_pane), tagRow(a, UNTAGGED));
        assertEquals(Arrays.asList(milk), shownTasks(a));

        a.findViewById(R.id.all_tag_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, shownTasks(a).size());
    }

    @Test
    public void openingATaskShowsTheDetailBackHidesItAndBackAgainLeaves() {
        TestTasks.insertTask("Call Ann");
        TaskListMain a = start();

        // Opening a task shows the detail pane with its title and turns on the up affordance.
        openFirstTask(a);
        assertTrue(detailShown(a));
        assertEquals("Call Ann", ((TextView) a.findViewById(R.id.title)).getText().toString());
        assertTrue(upShown(a));

        // The first back only hides the detail and brings the tag pane back; the second back
        // finishes the activity.
        a.onBackPressed();
        assertFalse(detailShown(a));
        assertTrue(a.findViewById(R.id.left_pane).isShown());
        assertFalse(upShown(a));
        assertFalse(a.isFinishing());

        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void aWideSwipeWhileTheDetailShowsActsAsBack() {
        TestTasks.insertTask("Call Ann");
        TaskListMain a = start();
        openFirstTask(a);

        // A 50 px horizontal move, from x 900 to 850, does not count as back.
        touch(a, MotionEvent.ACTION_DOWN, 900, 700);
        touch(a, MotionEvent.ACTION_UP, 850, 700);
        assertTrue("a short swipe is no back", detailShown(a));

        // A 300 px leftward move with 10 px of vertical drift closes the detail just as back does.
        touch(a, MotionEvent.ACTION_DOWN, 900, 700);
        touch(a, MotionEvent.ACTION_UP, 600, 690);
        assertFalse(detailShown(a));
        assertFalse(upShown(a));

        // The same swipe with no detail shown must not finish the activity.
        touch(a, MotionEvent.ACTION_DOWN, 900, 700);
        touch(a, MotionEvent.ACTION_UP, 600, 690);
        assertFalse("without the detail a swipe does not leave", a.isFinishing());
    }

    @Test
    public void startingOnATaskShowsItsDetail() {
        long task = TestTasks.insertTask("Call Ann");
        // A view intent carrying a task URI opens that task's detail right away.
        TaskListMain a = start(new Intent(Intent.ACTION_VIEW,
                ContentUris.withAppendedId(Tasks.Events.CONTENT_URI, task)));

        assertTrue(detailShown(a));
        assertEquals("Call Ann", ((TextView) a.findViewById(R.id.title)).getText().toString());
        assertTrue(upShown(a));
    }

    @Test
    public void draggingATaskOntoATagTagsItAndDropsItsUntaggedLink() {
        long work = insertTag("Phone", "com.motorola.blur.tasks", "Work");
        long task = tagged(UNTAGGED, "Report");
        TaskListMain a = start();

        ClipData clip = longPressFirstTask(a);
        assertNotNull("the long press starts a drag", clip);
        // Dropping an untagged task on Work replaces its UNTAGGED link rather than adding one,
        // leaving only work, and Work's count becomes 1.
        assertTrue(drop(a, clip, work));
        assertEquals(Arrays.asList(work), tagsOf(task));
        assertEquals("1", ((TextView) tagRow(a, work).findViewById(R.id.tag_item_count))
                .getText().toString());
    }

    @Test
    public void dropsOnAnotherAccountsTagOrOnUntaggedAreRefusedAndTheDetailStopsDrags() {
        // A folder for another account is stored before its tag, and the tests expect that tag in
        // the pane.
        ContentValues folder = new ContentValues();
        folder.put("account_name", "ann@example.com");
        folder.put("account_type", "com.example");
        TestTasks.context().getContentResolver().insert(Tasks.Folders.CONTENT_URI, folder);
        long home = insertTag("ann@example.com", "com.example", "Home");
        long work = insertTag("Phone", "com.motorola.blur.tasks", "Work");
        long task = tagged(UNTAGGED, "Report");
        TaskListMain a = start();

        ClipData clip = longPressFirstTask(a);
        // Drops on the other account's tag and on UNTAGGED are both refused, and the task's links
        // stay unchanged.
        assertFalse(drop(a, clip, home));
        assertFalse(drop(a, clip, UNTAGGED));
        assertEquals(Arrays.asList(UNTAGGED), tagsOf(task));

        // With the detail open the tag pane is hidden, and a long press on a task starts no drag.
        openFirstTask(a);
        assertNull("no drag while the tag pane is hidden", longPressFirstTask(a));
    }
}
