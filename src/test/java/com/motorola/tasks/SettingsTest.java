/*
 * Opens the settings page as a user does, from the list's settings menu item into
 * TaskSettingActivity's preference fragment, and drives it by clicking rows in the fragment's
 * list. The reminder tests reuse ReminderTest's static helpers, so each setting is checked against
 * real alarm, notification and alert state. Alerts type 2 stops reminders, type 1 arms them again,
 * and persistent mode keeps a tapped alert fired.
 */
package com.motorola.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import com.motorola.tasks.provider.Tasks;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The settings page opened from the main menu, and the reminder rules that read its values.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void warmUp() {
        // Reuses ReminderTest's provider warm-up, so a reminder one second ahead is still ahead
        // when stored.
        new ReminderTest().warmUp();
    }

    @Test
    public void settingsFromMainMenuShowDefaultsAndStoreChanges() {
        PreferenceFragment page = openSettings();
        // First-read defaults: alerts type 1, default reminder 15, persistent mode off, completed
        // tasks shown.
        assertEquals("1", ((ListPreference) page.findPreference("preferences_alerts_type")).getValue());
        assertEquals("15",
                ((ListPreference) page.findPreference("preferences_default_reminder")).getValue());
        assertFalse(((CheckBoxPreference) page.findPreference("alarm_in_persistent_mode")).isChecked());
        assertTrue(((CheckBoxPreference) page.findPreference("preference_show_completed")).isChecked());

        // Clicking a checkbox row toggles it and writes the value to the preferences that
        // GeneralPreferences returns.
        click(page, "alarm_in_persistent_mode");
        assertTrue(GeneralPreferences.getSharedPreferences(TestTasks.context())
                .getBoolean("alarm_in_persistent_mode", false));
    }

    @Test
    public void alertsOffStopsRemindersAndBackOnArmsThem() throws Exception {
        PreferenceFragment page = openSettings();
        // Both reminders are stored before alerts are turned off, and the first one is already
        // armed.
        long a = ReminderTest.remind("Call Bob", System.currentTimeMillis() + 1000);
        ReminderTest.remind("Pay rent", System.currentTimeMillis() + 3600000L);
        // Value 2 turns reminders off.
        choose(page, "preferences_alerts_type", "2");

        // The alarm armed before still goes off: no notification, and nothing is armed again.
        ReminderTest.fireAlarm();
        assertEquals(Tasks.Alerts.FIRED, ReminderTest.state(a));
        assertNull(ReminderTest.posted());
        assertTrue(ReminderTest.alarms().getScheduledAlarms().isEmpty());
        // A reminder added while alerts are off is stored but arms no alarm.
        ReminderTest.remind("Water plants", System.currentTimeMillis() + 3600000L);
        assertTrue(ReminderTest.alarms().getScheduledAlarms().isEmpty());

        // Turned back on, the reminders stored meanwhile are armed.
        choose(page, "preferences_alerts_type", "1");
        // Pay rent and Water plants are both about an hour ahead, and turning alerts back on arms
        // a single alarm for them.
        assertEquals(1, ReminderTest.alarms().getScheduledAlarms().size());
    }

    @Test
    public void persistentModeKeepsAnOpenedAlert() throws Exception {
        click(openSettings(), "alarm_in_persistent_mode");
        long a = ReminderTest.remind("Call Bob", System.currentTimeMillis() + 1000);
        ReminderTest.fireAlarm();
        AlertActivity screen = ReminderTest.openAlerts();
        // Tapping still opens the task, but in persistent mode the alert stays FIRED and the
        // notification stays posted, unlike ReminderTest's tap.
        ReminderTest.tap(screen, "Call Bob");
        assertNotNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(Tasks.Alerts.FIRED, ReminderTest.state(a));
        assertNotNull(ReminderTest.posted());
    }

    private static PreferenceFragment openSettings() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(TestTasks.context(), TaskListMain.class);
        TaskListMain main = Robolectric.buildActivity(TaskListMain.class, launch).setup().get();
        ShadowLooper.idleMainLooper();
        // The assert checks that the settings item was handled.
        assertTrue(shadowOf(main).clickMenuItem(R.id.task_settings));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TaskSettingActivity.class.getName(), intent.getComponent().getClassName());
        TaskSettingActivity settings =
                Robolectric.buildActivity(TaskSettingActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        // The preferences live in a fragment placed in the activity's content view.
        return (PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(android.R.id.content);
    }

    /** Taps the preference's row in the page's list. */
    private static void click(PreferenceFragment page, String key) {
        Preference preference = page.findPreference(key);
        ListView list = page.getView().findViewById(android.R.id.list);
        // Matches rows by identity with the Preference object, and throws when the key has no
        // listed row.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == preference) {
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError(key + " not listed");
    }

    /** Opens a list preference's dialog and picks the entry with this value. */
    private static void choose(PreferenceFragment page, String key, String value) {
        click(page, key);
        ListPreference preference = (ListPreference) page.findPreference(key);
        // findIndexOfValue maps a stored value to its entry index in the dialog, so value "2"
        // clicks the entry whose value is 2.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog())
                .clickOnItem(preference.findIndexOfValue(value));
        ShadowLooper.idleMainLooper();
    }
}
