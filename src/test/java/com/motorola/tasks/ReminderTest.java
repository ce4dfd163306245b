/*
 * Exercises the reminder chain end to end under Robolectric. A task row with reminder_status 0 and
 * a reminder_time gives an alert, which is scheduled on AlarmManager. fireAlarm waits for the real
 * clock to pass that time, fires the shadow alarm and runs TaskNotificationService by hand, and
 * the service posts the notification. openAlerts opens AlertActivity from the notification's
 * content intent, where snooze, dismiss and tapping a row change the alert's state in the alerts
 * table. SettingsTest reuses these static helpers, so changing one changes both tests.
 */
package com.motorola.tasks;

import static com.motorola.tasks.TestTasks.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.tasks.provider.Tasks;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

/**
 * A task's reminder: alarm, notification, and the reminder screen's snooze, dismiss and tap.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    @Before
    public void warmUp() {
        // Loads the provider, so that a reminder a second ahead is still ahead once stored.
        delete(TestTasks.insertTask("warm up"));
    }

    @Test
    public void dueReminderPostsNotificationOpeningReminderScreen() throws Exception {
        // One second ahead keeps the alert in the future when it is stored, and keeps fireAlarm's
        // wait short.
        long due = System.currentTimeMillis() + 1000;
        long a = remind("Call Bob", due);
        long b = remind("Pay rent", due + 3600000L);
        // Only the earliest alert is armed: two reminders give one alarm, set for due.
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(due, alarms().peekNextScheduledAlarm().triggerAtTime);

        fireAlarm();
        // Only the alert whose time has come is fired; the next one is armed.
        assertEquals(Tasks.Alerts.FIRED, state(a));
        assertEquals(Tasks.Alerts.SCHEDULED, state(b));
        // Firing the first alert re-arms the alarm for the reminder an hour later.
        assertEquals(due + 3600000L, alarms().peekNextScheduledAlarm().triggerAtTime);
        Notification n = notification();
        assertEquals(R.drawable.stat_notify_tasks, n.getSmallIcon().getResId());
        assertEquals("Task reminder", n.extras.getString(Notification.EXTRA_TITLE));
        // The ticker names the single fired task. With two fired alerts the title becomes a count
        // instead, as the next test shows.
        assertEquals("Reminder: Call Bob", n.tickerText.toString());
        assertTrue((n.defaults & Notification.DEFAULT_SOUND) != 0);

        AlertActivity screen = openAlerts();
        ListView list = screen.findViewById(R.id.alert_container);
        // Only fired alerts are listed, so Pay rent is absent. A lone row comes checked and the
        // select-all bar is hidden.
        assertEquals(1, list.getCount());
        assertTrue(((CheckBox) row(list, "Call Bob").findViewById(R.id.event_checkbox)).isChecked());
        assertEquals(View.GONE, screen.findViewById(R.id.select_all_view).getVisibility());
    }

    @Test
    public void snoozeAndDismissTheCheckedAlerts() throws Exception {
        long due = System.currentTimeMillis() + 1000;
        long a = remind("Call Bob", due);
        // Both reminders share one due time, so a single firing fires both.
        long b = remind("Pay rent", due);
        fireAlarm();
        assertEquals("2 task reminders", notification().extras.getString(Notification.EXTRA_TITLE));
        AlertActivity screen = openAlerts();
        ListView list = screen.findViewById(R.id.alert_container);
        CheckBox all = screen.findViewById(R.id.all_event_checkbox);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.select_all_view).getVisibility());
        assertTrue(all.isChecked());

        // Turning select-all off unchecks every row, and then only Pay rent is checked again.
        screen.findViewById(R.id.select_all_event).performClick();
        assertFalse(all.isChecked());
        assertFalse(((CheckBox) row(list, "Call Bob").findViewById(R.id.event_checkbox)).isChecked());
        row(list, "Pay rent").findViewById(R.id.select_event).performClick();
        long before = System.currentTimeMillis();
        shadowOf(screen).clickMenuItem(R.id.snooze_task);

        // Pay rent comes back in five minutes; Call Bob stays listed and notified, silently.
        assertEquals(Tasks.Alerts.SCHEDULED, state(b));
        long snoozed = alarms().peekNextScheduledAlarm().triggerAtTime;
        // SNOOZE_DELAY is the lower bound. The 330000 ms upper bound allows thirty seconds of
        // slack over five minutes from the click.
        assertTrue(snoozed >= before + AlertActivity.SNOOZE_DELAY && snoozed < before + 330000);
        assertEquals(Tasks.Alerts.FIRED, state(a));
        assertEquals(0, notification().defaults & Notification.DEFAULT_SOUND);
        assertEquals(1, list.getCount());
        assertFalse(screen.isFinishing());

        // The click toggles Call Bob back to checked. Dismissing it leaves no alert, so the
        // notification is cancelled and the screen closes.
        row(list, "Call Bob").findViewById(R.id.select_event).performClick();
        shadowOf(screen).clickMenuItem(R.id.dismiss_task);
        assertEquals(Tasks.Alerts.DISMISSED, state(a));
        assertNull(posted());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void tappingAnAlertOpensItsTaskAndDismissesIt() throws Exception {
        long a = remind("Call Bob", System.currentTimeMillis() + 1000);
        fireAlarm();
        AlertActivity screen = openAlerts();
        tap(screen, "Call Bob");
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(TaskListMain.class.getName(), open.getComponent().getClassName());
        // Plays the started intent through TaskListMain to check that it lands on the tapped task.
        TaskListMain main = Robolectric.buildActivity(TaskListMain.class, open).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("Call Bob", ((TextView) main.findViewById(R.id.title)).getText().toString());
        // Without persistent mode, opening an alert dismisses it. SettingsTest shows the
        // persistent case.
        assertEquals(Tasks.Alerts.DISMISSED, state(a));
        assertNull(posted());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void deletingTheRemindedTaskClearsItsNotification() throws Exception {
        long a = remind("Call Bob", System.currentTimeMillis() + 1000);
        fireAlarm();
        assertNotNull(notification());
        // Deleting the task itself, not its alert, is enough to clear the notification.
        delete(a);
        assertNull(posted());
    }

    static void delete(long task) {
        context().getContentResolver().delete(
                ContentUris.withAppendedId(Tasks.Events.CONTENT_URI, task), null, null);
    }

    /**
     * Inserts a titled task with reminder_status 0 and the given reminder_time. Returns its id,
     * which alerts reference as event_id.
     */
    static long remind(String title, long time) {
        return TestTasks.insertTask(title, "reminder_status", 0, "reminder_time", time);
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
    }

    /** The reminder notification, or null. */
    static Notification posted() {
        // Reminders share one notification id, so two fired alerts appear as one notification with
        // a count title. The method returns null when nothing is posted.
        return shadowOf((NotificationManager) context().getSystemService(
                Context.NOTIFICATION_SERVICE)).getNotification(AlertActivity.NOTIFICATION_ID);
    }

    /**
     * Asserts presence first, so a test fails here rather than on a null dereference.
     */
    static Notification notification() {
        assertNotNull(posted());
        return posted();
    }

    /** Waits for the armed alarm's time, lets it go off and runs the service it starts. */
    static void fireAlarm() throws InterruptedException {
        ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // Polls every 20 ms until the clock is strictly past the trigger time. With reminders one
        // second ahead this takes about a second.
        while (System.currentTimeMillis() <= alarm.triggerAtTime) {
            Thread.sleep(20);
        }
        alarms().fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        // The alarm leads to a start of TaskNotificationService, which Robolectric only records.
        // The service is therefore built here and its intent handled directly.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(TaskNotificationService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(TaskNotificationService.class, service).create()
                .handleIntent();
    }

    static AlertActivity openAlerts() {
        // Uses the intent saved in the notification's PendingIntent, so the screen opens as a tap
        // on the notification would open it.
        Intent intent = shadowOf(notification().contentIntent).getSavedIntent();
        AlertActivity screen = Robolectric.buildActivity(AlertActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    static View row(ListView list, String title) {
        // populateItems lays out the rows so the text search can find a row view.
        shadowOf(list).populateItems();
        View row = shadowOf(list).findItemContainingText(title);
        assertNotNull(row);
        return row;
    }

    static void tap(AlertActivity screen, String title) {
        ListView list = screen.findViewById(R.id.alert_container);
        View row = row(list, title);
        int position = list.getPositionForView(row);
        // Clicks the row with its own position and adapter id, as the list would on a tap.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    static long state(long eventId) {
        try (Cursor c = context().getContentResolver().query(Tasks.Alerts.CONTENT_URI,
                new String[] { "state" }, "event_id=" + eventId, null, null)) {
            assertTrue(c.moveToFirst());
            return c.getLong(0);
        }
    }
}
