/*
 * Exercises the tasks provider only through a ContentResolver: the folder and tag it seeds on
 * first start, task insert, update and delete with the change notices observers get, tag links and
 * what happens to tasks when a tag is deleted, and the group counts a list query returns in cursor
 * extras. The helper rows flattens one projected column of a query into a ';'-joined string, so a
 * whole result set is checked as plain text and an empty string means no rows. The helpers tag and
 * associate insert a tag in the local Phone account and a task-to-tag link.
 */
package com.motorola.tasks.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;

import com.motorola.tasks.TestTasks;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The tasks provider through the ContentResolver: seed data, tasks, tags and the list counts.
 */
@RunWith(RobolectricTestRunner.class)
public class TasksProviderTest {

    /**
     * Taken from the test context when each test instance is built; every test expects the
     * provider to hold only its seeded rows at the start.
     */
    private final ContentResolver cr = TestTasks.context().getContentResolver();
    /**
     * A fixed UTC zone keeps the "tomorrow" computed in listQueriesCarryGroupCounts on the same
     * calendar day that the date counts use.
     */
    @Rule
    public final TestRule zone = TestTasks.timeZone("UTC");

    @Test
    public void firstStartSeedsPhoneFolderAndItsUntaggedTag() {
        // The projection is an SQL expression that joins three columns with ','. One string
        // therefore checks the account name, the account type and the display name of the seeded
        // folder, and a second folder row would add a ';' part and fail.
        assertEquals("Phone,com.motorola.blur.tasks,Phone task", rows(Tasks.Folders.CONTENT_URI,
                "account_name||','||account_type||','||displayName", null));
        // The seeded tag is in the same account and is flagged as the untagged tag.
        assertEquals("Phone,1", rows(Tasks.Tags.CONTENT_URI, "account_name||','||is_untagged", null));
    }

    @Test
    public void storeReadUpdateDeleteTaskTellingObservers() {
        // Records every URI that observers are told about, in order, for the final comparison.
        List<Uri> changes = new ArrayList<>();
        // With notifyForDescendants set to true, a notice on one task's URI, which extends the
        // events URI, also reaches this observer.
        cr.registerContentObserver(Tasks.Events.CONTENT_URI, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                changes.add(uri);
            }
        });
        ContentValues noFolder = new ContentValues();
        noFolder.put("title", "No folder");
        // A task with no folder is refused with an exception.
        assertThrows(RuntimeException.class, () -> cr.insert(Tasks.Events.CONTENT_URI, noFolder));

        // The insert's own notice goes to the events URI, which is the first entry expected in
        // changes.
        Uri task = ContentUris.withAppendedId(Tasks.Events.CONTENT_URI,
                TestTasks.insertTask("Buy milk", "priority", 1));
        assertEquals("Buy milk", rows(task, "title", null));
        ContentValues values = new ContentValues();
        values.put("title", "Buy bread");
        // The update addresses one row by id, so it counts 1 and notifies that task's URI.
        assertEquals(1, cr.update(task, values, null, null));
        assertEquals("Buy bread", rows(task, "title", null));
        assertEquals(1, cr.delete(task, null, null));
        // After the delete the same update matches no row and returns 0.
        assertEquals(0, cr.update(task, values, null, null));
        // A query for the deleted id returns no rows, so rows gives "".
        assertEquals("", rows(task, "title", null));
        // Runs the observer callbacks queued on the main looper so that changes is complete before
        // it is compared.
        ShadowLooper.idleMainLooper();
        // The failed insert and the update that found nothing tell no one.
        assertEquals(List.of(Tasks.Events.CONTENT_URI, task, task), changes);
    }

    @Test
    public void tagAndUntagTasksAndDeleteATag() {
        long task = TestTasks.insertTask("Report");
        long other = TestTasks.insertTask("Slides");
        // There is exactly one untagged tag, so rows returns one id as a string.
        String untagged = rows(Tasks.Tags.CONTENT_URI, "_id", "is_untagged=1");
        // The untagged tag cannot be deleted: the provider reports 0 rows.
        assertEquals(0, cr.delete(Uri.withAppendedPath(Tasks.Tags.CONTENT_URI, untagged), null, null));
        long work = tag("Work");
        associate(task, work);
        // TAGGED_CONTENT_URI joins tasks to their tags, so "name" is the tag's name.
        assertEquals("Work", rows(Tasks.Events.TAGGED_CONTENT_URI, "name", "title='Report'"));
        assertEquals(1, cr.delete(Tasks.Associations.CONTENT_URI, "event_id=" + task, null));
        // Once its only link is removed, Report has no joined row at all. A fallback to the
        // untagged tag would have produced a row, and a null name would print as "null".
        assertEquals("", rows(Tasks.Events.TAGGED_CONTENT_URI, "name", "title='Report'"));

        associate(task, work);
        associate(other, work);
        associate(other, tag("Home"));
        // Deleting Work by id removes one tag row. Report then has no tag left, while Slides still
        // has Home.
        assertEquals(1, cr.delete(ContentUris.withAppendedId(Tasks.Tags.CONTENT_URI, work),
                null, null));
        // A task left without a tag goes to the untagged tag; one with another tag does not.
        assertEquals(untagged, rows(Tasks.Events.TAGGED_CONTENT_URI, "tag_id", "title='Report'"));
        assertEquals("Home", rows(Tasks.Events.TAGGED_CONTENT_URI, "name", "title='Slides'"));
        // Associations can be picked by their tag's columns.
        assertEquals(1, cr.delete(Tasks.Associations.CONTENT_URI, "name = ?", new String[] {"Home"}));
        // Removing the Home link directly leaves Slides with no joined row; only a tag deletion
        // moves tasks to the untagged tag.
        assertEquals("", rows(Tasks.Events.TAGGED_CONTENT_URI, "name", "title='Slides'"));
    }

    @Test
    public void deletingATagOrFolderThatIsGoneDeletesNothing() {
        // An id that does not exist deletes 0 rows, whether it is a tag or a folder.
        assertEquals(0, cr.delete(ContentUris.withAppendedId(Tasks.Tags.CONTENT_URI, 99), null, null));
        assertEquals(0, cr.delete(ContentUris.withAppendedId(Tasks.Folders.CONTENT_URI, 99), null,
                null));
        // The seeded folder is still there after the failed folder delete.
        assertEquals("Phone", rows(Tasks.Folders.CONTENT_URI, "account_name", null));
    }

    @Test
    public void listQueriesCarryGroupCounts() {
        // Midday of the next UTC day: whole days since the epoch, plus one, times a day, plus 12
        // hours. For example, a "now" of 100 days and 3 hours gives day 101 at 12:00.
        long tomorrow = (System.currentTimeMillis() / DateUtils.DAY_IN_MILLIS + 1)
                * DateUtils.DAY_IN_MILLIS + DateUtils.HOUR_IN_MILLIS * 12;
        // A and B are due tomorrow with priorities 1 and 3. C has no due time and priority 3.
        long a = TestTasks.insertTask("A", "utc_end", tomorrow, "priority", 1);
        long b = TestTasks.insertTask("B", "utc_end", tomorrow, "priority", 3);
        long c = TestTasks.insertTask("C", "priority", 3);
        associate(a, tag("Work"));
        long untagged = Long.parseLong(rows(Tasks.Tags.CONTENT_URI, "_id", "is_untagged=1"));
        // B and C go on the untagged tag and A goes on Work, so the tag counts should be Work 1
        // and untagged 2.
        associate(b, untagged);
        associate(c, untagged);

        Bundle dates = extras(Tasks.Events.CONTENT_URI, "GetDateCount");
        // A and B make up tomorrow's date group with 2 tasks. C, which has no due time, is counted
        // under 1970-01-01 with 1.
        assertArrayEquals(new String[] { DateUtils.formatDateTime(TestTasks.context(), tomorrow,
                DateUtils.FORMAT_SHOW_DATE), "1970-01-01" }, dates.getStringArray("DATE_VALUE_SPEC"));
        assertArrayEquals(new int[] { 2, 1 }, dates.getIntArray("DATE_COUNT_SPEC"));
        Bundle priorities = extras(Tasks.Events.CONTENT_URI, "GetPriorityCount");
        // One task has priority 1 (A) and two have priority 3 (B and C).
        assertArrayEquals(new int[] { 1, 3 }, priorities.getIntArray("PRIORITY_VALUE_SPEC"));
        assertArrayEquals(new int[] { 1, 2 }, priorities.getIntArray("PRIORITY_COUNT_SPEC"));
        Bundle tags = extras(Tasks.Events.TAGGED_CONTENT_URI, "GetTagCount");
        // The untagged group appears with a null name, after Work. Both groups belong to the Phone
        // account.
        assertArrayEquals(new String[] { "Work", null }, tags.getStringArray("TAG_VALUE_SPEC"));
        assertArrayEquals(new int[] { 1, 2 }, tags.getIntArray("TAG_COUNT_SPEC"));
        assertArrayEquals(new String[] { "Phone", "Phone" }, tags.getStringArray("TAG_ACCOUNT_SPEC"));
    }

    /**
     * Adds the named count flag to the URI as a query parameter set to "true". It then queries
     * every row, sorted by due time in whole minutes and then by priority, and returns the
     * cursor's extras bundle before try-with-resources closes the cursor.
     */
    private Bundle extras(Uri uri, String parameter) {
        Uri counted = uri.buildUpon().appendQueryParameter(parameter, "true").build();
        try (Cursor c = cr.query(counted, null, null, null, "utc_end / 60000,priority")) {
            return c.getExtras();
        }
    }

    /** The column's values of the matching rows, joined by ';'. */
    private String rows(Uri uri, String column, String where) {
        StringBuilder values = new StringBuilder();
        try (Cursor c = cr.query(uri, new String[] { column }, where, null, null)) {
            while (c.moveToNext()) {
                // A separator goes only between values. A null column value is written as "null"
                // by StringBuilder.append.
                values.append(values.length() > 0 ? ";" : "").append(c.getString(0));
            }
        }
        return values.toString();
    }

    /**
     * Inserts a tag in the local Phone account and returns the new row id, parsed from the URI
     * that insert returns.
     */
    private long tag(String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("account_name", "Phone");
        values.put("account_type", "com.motorola.blur.tasks");
        return ContentUris.parseId(cr.insert(Tasks.Tags.CONTENT_URI, values));
    }

    /**
     * Links a task to a tag through the associations table. The returned URI is not used.
     */
    private void associate(long task, long tag) {
        ContentValues values = new ContentValues();
        values.put("event_id", task);
        values.put("tag_id", tag);
        cr.insert(Tasks.Associations.CONTENT_URI, values);
    }
}
