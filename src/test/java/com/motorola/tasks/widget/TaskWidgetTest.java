/*
 * Drives the task home-screen widget under Robolectric. It covers the settings activity and what
 * it stores, the update broadcast that renders a widget, the rows ListRemoteViewsFactory builds
 * for each task and tag filter, the intents sent by the header buttons and by a tapped row, the
 * background refresh after a task changes, and the cleanup when widgets are deleted. setUp resets
 * shared static state and computes today. newWidget stores settings and sends an update, after
 * which sm.getViewFor returns the rendered widget. list and row read that widget's ListView and
 * build rows from its adapter.
 */
package com.motorola.tasks.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.HandlerThread;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.motorola.tasks.EditEvent;
import com.motorola.tasks.R;
import com.motorola.tasks.TaskListMain;
import com.motorola.tasks.TestTasks;
import com.motorola.tasks.provider.Tasks;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TaskWidgetTest {
    /**
     * Milliseconds in one day, used to place due times relative to today.
     */
    private static final long DAY = 86400000L;

    private Context ctx;
    private ShadowAppWidgetManager sm;
    @Rule
    public final TestRule zone = TestTasks.timeZone("UTC");
    /**
     * Noon of the current day, set in setUp.
     */
    private long today;

    @Before
    public void setUp() {
        ctx = TestTasks.context();
        // The shadow manager creates widget ids and keeps each widget's rendered view.
        sm = shadowOf(AppWidgetManager.getInstance(ctx));
        // a reapplied remote adapter has no AppWidgetHostView parent here; build views anew
        sm.setAlwaysRecreateViewsDuringUpdate(true);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(TaskWidgetDataService.class, "mFactories")).clear();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(RemoteViewsService.class, "sRemoteViewFactories")).clear();
        // Days are counted with the provider's offset added, so the day boundary moves with that
        // offset.
        long off = Tasks.Events.OFFSET_TIME_IN_MILLSECONDS;
        // The time is shifted by the offset, rounded down to whole days, shifted back, and given
        // half a day more. For example, with an offset of 0 and a current time of 10.3 days, today
        // is day 10 at 12:00. As a result, today plus or minus n days stays well clear of day
        // edges.
        today = (System.currentTimeMillis() + off) / DAY * DAY - off + DAY / 2;
    }

    private static long insert(android.net.Uri uri, Object... kv) {
        ContentValues v = new ContentValues();
        // The arguments are key and value pairs, and every value is stored in its String form. An
        // odd number of arguments fails with an index error.
        for (int i = 0; i < kv.length; i += 2) {
            v.put((String) kv[i], String.valueOf(kv[i + 1]));
        }
        return ContentUris.parseId(TestTasks.context().getContentResolver().insert(uri, v));
    }

    /**
     * A tag in the local account, which is the account the widget's tag choices list.
     */
    private static long insertTag(String name) {
        return insert(Tasks.Tags.CONTENT_URI, "name", name,
                "account_name", Tasks.LOCAL_ACCOUNT_NAME, "account_type", Tasks.LOCAL_ACCOUNT_TYPE);
    }

    private static void tag(long eventId, long tagId) {
        insert(Tasks.Associations.CONTENT_URI, "event_id", eventId, "tag_id", tagId);
    }

    /**
     * Stores the widget's name and filters under a new widget id. It then sends the update
     * broadcast a home screen would send, so the provider renders the widget with those settings.
     */
    private int newWidget(String name, String taskFilter, String tagFilter) {
        TaskWidgetPreferenceActivity.WidgetDataHolder d = new TaskWidgetPreferenceActivity.WidgetDataHolder();
        d.mWidgetName = name;
        d.mTaskFilter = taskFilter;
        d.mTagsFilter = tagFilter;
        int id = sm.createWidget(TaskWidgetProvider.class, R.layout.widgetlistview);
        TaskWidgetPreferenceActivity.insertOrUpdateWidgetData(ctx, id, d);
        // the home screen's next update shows the stored settings
        ctx.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setClass(ctx, TaskWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        // Delivers the broadcast and runs the provider's rendering before the id is returned.
        ShadowLooper.idleMainLooper();
        return id;
    }

    /**
     * Starts the settings activity the way a host asks for configuration, with the widget id as an
     * extra. setup() takes it through create, start and resume.
     */
    private TaskWidgetPreferenceActivity configure(int id) {
        Intent i = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(ctx, TaskWidgetPreferenceActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        return Robolectric.buildActivity(TaskWidgetPreferenceActivity.class, i).setup().get();
    }

    /** Taps the settings row, as the user does, and returns the dialog it opens. */
    private static AlertDialog open(TaskWidgetPreferenceActivity a, int row) {
        // A click on a list position opens that preference's dialog. Running the UI tasks lets the
        // dialog appear before it is fetched.
        a.getListView().performItemClick(null, row, 0);
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void typeName(TaskWidgetPreferenceActivity a, String name) {
        // Row 0 is the name. The text goes into the preference's own EditText, which the dialog
        // shows, and the positive button commits it.
        AlertDialog d = open(a, 0);
        ((EditTextPreference) a.findPreference(TaskWidgetPreferenceActivity.KEY_WIDGET_NAME))
                .getEditText().setText(name);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
    }

    private static void choose(TaskWidgetPreferenceActivity a, int row, int item) {
        // Opens the dialog for a settings row and clicks one of its list items. Position and id
        // are passed as the same index.
        open(a, row).getListView().performItemClick(null, item, item);
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private ListView list(int id) {
        return (ListView) sm.getViewFor(id).findViewById(R.id.task_list_widget_view);
    }

    /**
     * Builds a fresh row view each time, because no view is passed in to reuse.
     */
    private View row(ListView lv, int pos) {
        return lv.getAdapter().getView(pos, null, lv);
    }

    /**
     * Looks up which activity in the app would handle the intent.
     */
    private ResolveInfo resolve(Intent i) {
        return ctx.getPackageManager().resolveActivity(i, 0);
    }

    @Test
    public void configureNewWidget_doneSavesSettingsAndRefreshesIt() {
        long work = insertTag("Work");
        int id = sm.createWidget(TaskWidgetProvider.class, R.layout.widgetlistview);
        TaskWidgetPreferenceActivity a = configure(id);
        ListPreference tags = (ListPreference) a.findPreference(TaskWidgetPreferenceActivity.KEY_SHOW_TAGS);
        // A new widget starts on all tags. Each tag is offered with its row id as the entry value.
        assertEquals(ctx.getString(R.string.all_tags), tags.getEntry());
        assertTrue(java.util.Arrays.asList(tags.getEntryValues()).contains(String.valueOf(work)));

        typeName(a, "Office");
        // Row 1, item 3 sets the task filter to "3". Row 2, item 1 picks Work, as the stored
        // values checked later confirm.
        choose(a, 1, 3);
        choose(a, 2, 1);
        assertEquals("Work", tags.getSummary());
        shadowOf(a).clickMenuItem(R.id.widgetsettings_done);

        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The result carries the widget id back to the host.
        assertEquals(id, shadowOf(a).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        TaskWidgetPreferenceActivity.WidgetDataHolder d = TaskWidgetPreferenceActivity.queryWidgetData(ctx, id);
        assertEquals("Office", d.mWidgetName);
        assertEquals("3", d.mTaskFilter);
        assertEquals(String.valueOf(work), d.mTagsFilter);
        // Lets the refresh started by Done reach the widget, so the title bar shows the new name.
        ShadowLooper.idleMainLooper();
        assertEquals("Office", text(sm.getViewFor(id), R.id.titlebar_Details));
    }

    @Test
    public void configure_emptyNameIsRefusedAndBackCancels() {
        int id = sm.createWidget(TaskWidgetProvider.class, R.layout.widgetlistview);
        TaskWidgetPreferenceActivity a = configure(id);
        // An empty name is typed, so the Done press that follows is refused with an alert.
        typeName(a, "");
        shadowOf(a).clickMenuItem(R.id.widgetsettings_done);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(ctx.getString(R.string.widget_name_empty),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(a.isFinishing());

        // Back cancels: RESULT_CANCELED is set and no settings row is written for the id.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertNull(TaskWidgetPreferenceActivity.queryWidgetData(ctx, id));
    }

    @Test
    public void widgetShowsNameAndChosenTasks_orEmptyView() {
        long home = insertTag("Home");
        // Overdue by two days, priority 1, starred, with a reminder status, a daily rule and a
        // taskify URI, so every icon on its row should show.
        long late = TestTasks.insertTask("Pay bills", "utc_end", today - 2 * DAY, "priority", 1,
                "starred", 1, "reminder_status", 0, "rrule", "FREQ=DAILY", "taskify_uri", "tel:5551234");
        tag(late, home);
        TestTasks.insertTask("Plan trip", "utc_end", today + 5 * DAY);
        // A completed task, which the widget must not list.
        TestTasks.insertTask("Old one", "utc_end", today - DAY, "is_completed", 1);
        int id = newWidget("Mine", "0", "-1");
        View root = sm.getViewFor(id);
        assertEquals("Mine", text(root, R.id.titlebar_Details));
        ListView lv = list(id);
        // Only the two open tasks are listed, the overdue one first.
        assertEquals(2, lv.getAdapter().getCount());
        View r0 = row(lv, 0);
        assertEquals("Pay bills", text(r0, R.id.tasks_list_widget_descriptions_data1));
        assertTrue(text(r0, R.id.tasks_list_widget_descriptions_data2).startsWith("Overdue"));
        assertEquals("Home", text(r0, R.id.tasks_list_widget_descriptions_data3));
        for (int icon : new int[] {R.id.tasks_list_widget_details_icon_priority,
                R.id.tasks_list_details_icon_repeat, R.id.tasks_list_widget_details_icon_started,
                R.id.tasks_list_widget_details_icon_reminder, R.id.tasks_list_widget_details_icon_taskify}) {
            assertEquals(View.VISIBLE, r0.findViewById(icon).getVisibility());
        }
        View r1 = row(lv, 1);
        assertEquals("Plan trip", text(r1, R.id.tasks_list_widget_descriptions_data1));
        assertTrue(text(r1, R.id.tasks_list_widget_descriptions_data2).startsWith(ctx.getString(R.string.due_on)));
        // An untagged task shows the no-tag label rather than an empty tag field.
        assertEquals(ctx.getString(R.string.no_tag_label), text(r1, R.id.tasks_list_widget_descriptions_data3));
        assertEquals(View.GONE, r1.findViewById(R.id.tasks_list_widget_details_icon_started).getVisibility());

        // Task filter "2" chooses none of the three tasks above, so the widget shows its empty
        // view.
        int none = newWidget("Today", "2", "-1");
        ListView empty = list(none);
        assertEquals(0, empty.getAdapter().getCount());
        assertEquals(R.id.no_task_view, empty.getEmptyView().getId());
        assertEquals(View.VISIBLE, empty.getEmptyView().getVisibility());
        // a row asked for beyond the data is the loading row
        ListRemoteViewsFactory f = new ListRemoteViewsFactory(ctx, none);
        f.onCreate();
        // The factory is built again for the same id. Asking for position 0 when no rows exist
        // returns the loading layout, and the apply call shows it can be inflated.
        assertEquals(R.layout.widget_loading, f.getViewAt(0).getLayoutId());
        assertNotNull(f.getViewAt(0).apply(ctx, new FrameLayout(ctx)));
    }

    @Test
    public void eachFilterChoosesItsTasks() {
        long home = insertTag("Home");
        // late is overdue with priority 5. now is due today and starred. soon is due tomorrow with
        // priority 1 and tagged Home. done is completed and starred.
        TestTasks.insertTask("late", "utc_end", today - 2 * DAY, "priority", 5);
        TestTasks.insertTask("now", "utc_end", today, "starred", 1);
        long t = TestTasks.insertTask("soon", "utc_end", today + DAY, "priority", 1);
        tag(t, home);
        TestTasks.insertTask("done", "utc_end", today, "is_completed", 1, "starred", 1);
        // Each case is: task filter, tag filter, and the expected titles in row order. Filter 4
        // lists the same tasks as filter 0 in reverse order. Filter 3 leaves out done even though
        // it is starred. The Home tag id keeps only soon.
        String[][] cases = {
                {"0", "-1", "late,now,soon"}, {"1", "-1", "late"}, {"2", "-1", "now"},
                {"3", "-1", "now"}, {"4", "-1", "soon,now,late"}, {"0", String.valueOf(home), "soon"}};
        for (String[] c : cases) {
            int id = newWidget("w", c[0], c[1]);
            // Each factory reads the settings of the widget id it is given; onCreate loads its
            // rows.
            ListRemoteViewsFactory f = new ListRemoteViewsFactory(ctx, id);
            f.onCreate();
            StringBuilder got = new StringBuilder();
            for (int i = 0; i < f.getCount(); i++) {
                // The RemoteViews is applied to real views so that the title text can be read.
                View v = f.getViewAt(i).apply(ctx, new FrameLayout(ctx));
                got.append(i == 0 ? "" : ",").append(text(v, R.id.tasks_list_widget_descriptions_data1));
            }
            assertEquals("filter " + c[0] + "/" + c[1], c[2], got.toString());
        }
    }

    @Test
    public void tappingTaskOpensItsDetailInTaskListMain() throws Exception {
        long task = TestTasks.insertTask("Call Bob", "utc_end", today + DAY);
        int id = newWidget("w", "0", "-1");
        ListRemoteViewsFactory f = new ListRemoteViewsFactory(ctx, id);
        f.onCreate();
        RemoteViews rv = f.getViewAt(0);
        // the home screen marks rows as list children; a tap merges the row's fill-in
        // into the list's template and sends it
        ReflectionHelpers.callInstanceMethod(rv, "addFlags",
                ReflectionHelpers.ClassParameter.from(int.class, 2));
        View row = rv.apply(ctx, new FrameLayout(ctx));
        // The row view keeps its fill-in response under an internal view tag id. mFillIntent is
        // the part that is merged into the list's template.
        Object response = row.findViewById(R.id.tasks_list_widget_details).getTag(
                ReflectionHelpers.getStaticField(Class.forName("com.android.internal.R$id"), "fillInIntent"));
        Intent fill = ReflectionHelpers.getField(response, "mFillIntent");
        ((PendingIntent) list(id).getTag()).send(ctx, 0, fill);
        Intent started = shadowOf((Application) ctx).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(ContentUris.withAppendedId(Tasks.Events.CONTENT_URI, task), started.getData());

        // The intent's MIME type is filled in from the provider, so that TaskListMain's intent
        // filter can match it.
        started.setDataAndType(started.getData(), started.resolveType(ctx));
        assertEquals(TaskListMain.class.getName(), resolve(started).activityInfo.name);
        Activity main = Robolectric.buildActivity(TaskListMain.class, started).setup().get();
        ShadowLooper.idleMainLooper();
        // The activity reached through the tap shows the tapped task.
        assertEquals("Call Bob", text(main.getWindow().getDecorView(), R.id.title));
    }

    @Test
    public void headerButtonsOpenNewTaskAndTheList() {
        int id = sm.createWidget(TaskWidgetProvider.class, R.layout.widgetlistview);
        View root = sm.getViewFor(id);
        Application app = (Application) ctx;
        // The add button sends the NEW_TASK action, which resolves to EditEvent.
        root.findViewById(R.id.buttonNewEvent).performClick();
        Intent newTask = shadowOf(app).getNextStartedActivity();
        assertEquals("com.motorola.tasks.NEW_TASK", newTask.getAction());
        assertEquals(EditEvent.class.getName(), resolve(newTask).activityInfo.name);
        Activity edit = Robolectric.buildActivity(EditEvent.class, newTask).setup().get();
        // The new-task screen does not use the edit title, and its title field starts empty.
        assertFalse(ctx.getString(R.string.event_edit_title).equals(edit.getTitle().toString()));
        assertEquals("", text(edit.getWindow().getDecorView(), R.id.title));
        // Both the title area and the left icon open the main task list.
        for (int v : new int[] {R.id.titlebar_area, R.id.titlebar_leftIcon}) {
            root.findViewById(v).performClick();
            Intent open = shadowOf(app).getNextStartedActivity();
            assertEquals("com.motorola.tasks.TASK_LIST_MAIN", open.getAction());
            assertEquals(TaskListMain.class.getName(), resolve(open).activityInfo.name);
        }
    }

    @Test
    public void taskChangeRefreshesTheWidgetAndStoppingEndsItsThread() throws Exception {
        int id = newWidget("w", "0", "-1");
        Application app = (Application) ctx;
        // Rendering the widget through newWidget starts the refresh service.
        assertEquals(TaskWidgetService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The service is built and started by hand, because Robolectric only records the start
        // request made by the provider.
        ServiceController<TaskWidgetService> sc =
                Robolectric.buildService(TaskWidgetService.class).create().startCommand(0, 1);
        assertEquals(0, list(id).getAdapter().getCount());

        long task = TestTasks.insertTask("Fresh", "utc_end", today + DAY);
        ShadowLooper.idleMainLooper();
        // The service does its refresh work on its own HandlerThread. First the main looper
        // delivers the change notice, then the service thread runs the refresh, and then the main
        // looper applies the widget update.
        HandlerThread t = ReflectionHelpers.getField(sc.get(), "mThread");
        shadowOf(t.getLooper()).idle();
        ShadowLooper.idleMainLooper();
        ListView lv = list(id);
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("Fresh", text(row(lv, 0), R.id.tasks_list_widget_descriptions_data1));

        // a second change within the second is sent a second later, not dropped
        ContentValues v = new ContentValues();
        v.put("title", "Renamed");
        ctx.getContentResolver().update(ContentUris.withAppendedId(Tasks.Events.CONTENT_URI, task), v, null, null);
        ShadowLooper.idleMainLooper();
        // Moves the service thread's clock forward one second, so the delayed refresh for the
        // rename runs.
        shadowOf(t.getLooper()).idleFor(Duration.ofSeconds(1));
        ShadowLooper.idleMainLooper();
        assertEquals("Renamed", text(row(list(id), 0), R.id.tasks_list_widget_descriptions_data1));

        // Destroying the service must end its thread. The join waits at most five seconds and is
        // followed by a check that the thread has stopped.
        sc.destroy();
        t.join(5000);
        assertFalse(t.isAlive());
    }

    @Test
    public void deletingWidgetsRemovesSettings_lastOneStopsServices() {
        int a = newWidget("a", "0", "-1");
        int b = newWidget("b", "1", "-1");
        Application app = (Application) ctx;
        // Deleting one widget removes only that widget's settings.
        ctx.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setClass(ctx, TaskWidgetProvider.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, a));
        ShadowLooper.idleMainLooper();
        assertNull(TaskWidgetPreferenceActivity.queryWidgetData(ctx, a));
        assertEquals("b", TaskWidgetPreferenceActivity.queryWidgetData(ctx, b).mWidgetName);

        // The disabled broadcast, sent when no widgets remain, empties the widgets table and stops
        // both services, the data service first.
        ctx.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED)
                .setClass(ctx, TaskWidgetProvider.class));
        ShadowLooper.idleMainLooper();
        try (Cursor c = ctx.getContentResolver().query(Tasks.Widgets.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
        assertEquals(TaskWidgetDataService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(TaskWidgetService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
