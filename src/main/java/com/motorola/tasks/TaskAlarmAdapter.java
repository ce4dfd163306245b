/*
 * Keeps one pending broadcast alarm to TaskNotificationReceiver, aimed at the soonest alert in the
 * tasks provider whose state is SCHEDULED. scheduleAlarm reads that alert and passes its time and
 * title to scheduleTask. It then checks that the alert it remembered still exists with the same
 * time, and cancels the alarm through cancleAlarm if not. The static eventName, alarmTime and
 * alertID carry the last scheduled alert between calls and are shared process-wide.
 */
package com.motorola.tasks;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.motorola.tasks.provider.Tasks;

public class TaskAlarmAdapter {

    final static String TAG = "TaskAlarmAdapter";
    final static String TASK_NOTIFICATION_RECEIVER = "com.motorola.tasks.TASK_NOTIFICATION_RECEIVER";
    /**
     * Title, trigger time and row id of the alert last given an alarm; null, 0 and -1 mean none
     * has been set in this process.
     */
    static String eventName = null;
    static long alarmTime = 0;
    static int alertID = -1;

    public static void cancleAlarm(Context context) {

        if ((eventName == null) || (alarmTime <= 0)) {
        	return;
        }

        Intent intent = new Intent(TASK_NOTIFICATION_RECEIVER);
        intent.setClass(context, TaskNotificationReceiver.class);

        intent.putExtra("alarmTime", alarmTime);
        intent.putExtra("title", eventName);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // FLAG_NO_CREATE returns null rather than creating one when nothing matches; matching
        // ignores extras, so any alarm set by scheduleTask is found whatever its title.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_NO_CREATE);

        if (null != sender) {
            am.cancel(sender);
        }

    }


    public static void scheduleAlarm(Context context) {

        // Ascending alarmTime makes the first row the soonest scheduled alert, the only one given
        // an alarm.
        String where = "state=" + Tasks.Alerts.SCHEDULED ;

        String[] projection = new String[] {"_id", "alarmTime", "title"};
        Log.d(TAG, "in the scheduleAlarm");

        Cursor cur = null;

        try {
            cur = context.getContentResolver().query(Tasks.Alerts.CONTENT_URI,
                    projection,
                    where,
                    null,
                    "alarmTime  ASC");

            if ((cur != null) && (cur.moveToFirst())) {

                long nextRemTime = cur.getLong(1);
                String title = cur.getString(2);
                // alertID changes only when a row is found; with no scheduled alerts it keeps the
                // earlier id, so the check below still looks at the previous alarm.
                alertID = cur.getInt(0);
                Log.d("alarm adapter", "the event to set the alarm time is " +
                      Long.toString(nextRemTime) + " the title is " + title);
                scheduleTask(context, nextRemTime, title);
            }

            // Nulled after closing so the finally block does not close it again.
            if (cur != null) {
                cur.close();
                cur = null;
            }

            Log.d(TAG, "begin to check eventname alarmtime and alertID"+ " the alertID is " + Integer.toString(alertID));


            //query the exist alarm event to see if it is canceled by the event provider


            if ((eventName !=null)&&(alarmTime>0)&&(alertID>0))
            {
                Uri uri = ContentUris.withAppendedId(Tasks.Alerts.CONTENT_URI, alertID);

                String[] projection2 = new String[] {"alarmTime"};

                cur = context.getContentResolver().query(uri,
                        projection2,
                        null,
                        null,
                        null);
                if (cur != null) {
                    int cnt = cur.getCount();

                    long eventtime = -1 ;
                    if (cnt > 0){
                        cur.moveToFirst();
                        eventtime  = cur.getLong(0);
                    }

                    // A missing row, or a stored time that differs from the remembered one, means
                    // the alarm no longer fits its alert; for example a remembered 1000 against a
                    // stored 2000 cancels it.
                    if ((cnt == 0) ||(eventtime != alarmTime))
                    {

                        Log.d("alarm adapter", "the last alarm task has been delete, now begin to delet the alarm the name is " + eventName);
                        cancleAlarm(context);
                    }
                }
            }

        }   catch (Exception e) {
                e.printStackTrace();

        } finally {
            if (cur != null)
                cur.close();
        }

    }



    public static void scheduleTask(Context context, Long nextRemTime, String title) {

            Log.d("alarm adapter", "in scheduleTask");
            Intent intent = new Intent(TASK_NOTIFICATION_RECEIVER);
            intent.setClass(context, TaskNotificationReceiver.class);

            intent.putExtra("alarmTime", nextRemTime);
            intent.putExtra("title", title);

            eventName = title;
            alarmTime = nextRemTime;

            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent,
                    PendingIntent.FLAG_NO_CREATE);

            if (null != sender) {
                am.cancel(sender);
            }

            // Every alarm shares request code 0, action and component, so only one is ever
            // pending; FLAG_CANCEL_CURRENT replaces it with the new extras.
            sender = PendingIntent.getBroadcast(context, 0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);

            Log.d(TAG, "the reminder time is " + Long.toString(nextRemTime));

            am.set(AlarmManager.RTC, nextRemTime, sender);
    }



    public static void scheduleAlarm(Context context, boolean alert) {

        String alertType = GeneralPreferences.getSharedPreferences(context).getString(
                "preferences_alerts_type", "1");

        Log.d(TAG, "the alarm type is the reminder type is " + alertType);

        // Any value other than "2", including the default "1", refreshes the notification and
        // reschedules; "2" skips both.
        if (!alertType.equals("2")) {
            TaskNotificationService.showNotification(context, alert, null);
            scheduleAlarm(context);
        }

    }

}
