/*
 * Binds the settings screen to the app's named preference file and listens for changes only while
 * the screen is in front. The static getter opens that same file, so the reminder service reads
 * what this screen writes. A change of the alert type key asks TaskAlarmAdapter to reschedule.
 */
package com.motorola.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * The general settings page. Its values live in the app's preference file, which the rest
 * of the app reads through getSharedPreferences.
 */
public class GeneralPreferences extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(TaskUtility.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before addPreferencesFromResource, so the inflated preferences read and
        // write the named file rather than the default one.
        getPreferenceManager().setSharedPreferencesName(TaskUtility.SHARED_PREFS_NAME);
        addPreferencesFromResource(R.xml.general_preferences);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so a change made while the screen is hidden is
        // not heard.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    /** Alerts turned back on arm the reminders stored while they were off. */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Runs on every change of this key, whatever its new value.
        if ("preferences_alerts_type".equals(key)) {
            TaskAlarmAdapter.scheduleAlarm(getActivity(), TaskNotificationService.ALERT_OFF);
        }
    }
}
