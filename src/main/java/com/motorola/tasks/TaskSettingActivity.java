/*
 * Hosts GeneralPreferences as the whole content of the activity.
 */
package com.motorola.tasks;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the general settings page.
 */
public class TaskSettingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second one.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new GeneralPreferences()).commit();
        }
    }
}
