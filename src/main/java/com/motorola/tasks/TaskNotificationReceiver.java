/*
 * Forwards each broadcast, with its action and extras unchanged, to TaskNotificationService by
 * retargeting the intent and starting that service.
 */
package com.motorola.tasks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TaskNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        intent.setClass(context, TaskNotificationService.class);
        context.startService(intent);
    }
}
