/*
 * Runs on a worker thread for each alarm intent. It first moves every scheduled alert whose alarm
 * time has passed to the fired state and stamps the notify time. showNotification then counts all
 * fired alerts in the provider, so alerts still fired from earlier runs are counted too.
 * showNotification is public and static, so other code can refresh or clear the notification
 * without the service.
 */
package com.motorola.tasks;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.motorola.tasks.provider.Tasks;

/**
 * Handles a fired reminder alarm: marks the due alerts fired, posts the reminder notification
 * and arms the alarm for the next alert, the last two unless alerts are off ("2").
 */
public class TaskNotificationService extends IntentService {

    public static final boolean ALERT_OFF = false;

    public static final boolean ALERT_ON = true;

    public TaskNotificationService() {
        super("TaskNotificationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("state", Tasks.Alerts.FIRED);
        values.put("notifyTime", now);
        // This runs before the preference is read, so due alerts become fired even when alerts are
        // off.
        getContentResolver().update(Tasks.Alerts.CONTENT_URI, values,
                "state=" + Tasks.Alerts.SCHEDULED + " AND alarmTime<=?",
                new String[] { String.valueOf(now) });

        // The default "1" applies when the key was never set, and it counts as alerts on.
        String alertType = GeneralPreferences.getSharedPreferences(this).getString(
                "preferences_alerts_type", "1");
        if (!alertType.equals("2")) {
            // A null intent gives a null title, and the notification then has no content text.
            showNotification(this, ALERT_ON, intent == null ? null : intent.getStringExtra("title"));
            TaskAlarmAdapter.scheduleAlarm(this);
        }
    }

    /**
     * Shows the notification for the fired alerts, or cancels it when none is left. With
     * ALERT_OFF it is refreshed silently.
     */
    public static void showNotification(Context context, boolean alert, String title) {
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        int count = 0;
        Cursor cursor = context.getContentResolver().query(Tasks.Alerts.CONTENT_URI,
                new String[] { "_id" }, "state=" + Tasks.Alerts.FIRED, null, null);
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        // With nothing fired, any reminder notification already shown is removed instead.
        if (count == 0) {
            nm.cancel(AlertActivity.NOTIFICATION_ID);
            return;
        }

        Intent intent = new Intent(context, AlertActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT reuses one pending intent for request code 0, so every reminder
        // opens the same AlertActivity intent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(R.drawable.stat_notify_tasks)
                .setContentTitle(count == 1 ? context.getString(R.string.one_task_reminder)
                        : context.getString(R.string.many_task_reminder, count))
                .setContentIntent(contentIntent);
        if (title != null) {
            builder.setContentText(title);
        }
        if (alert) {
            builder.setDefaults(Notification.DEFAULT_SOUND);
            // The single-task ticker needs exactly one fired alert and a title. Otherwise the
            // count form is used: three fired alerts give the many-task ticker with 3.
            builder.setTicker(count == 1 && title != null
                    ? context.getString(R.string.ticker_one, title)
                    : context.getString(R.string.ticker_many, count));
        } else {
            // There is no sound or ticker here. setOnlyAlertOnce also keeps a notification that is
            // already shown from alerting again on update.
            builder.setOnlyAlertOnce(true);
        }
        nm.notify(AlertActivity.NOTIFICATION_ID, builder.build());
    }
}
