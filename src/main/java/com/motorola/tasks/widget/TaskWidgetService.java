/*
 * Watches the task provider's events, associations and folders content and turns their change
 * notifications into a throttled widget-update broadcast. The first start command creates a
 * background HandlerThread and three observers. Each observer calls onContentChanged, which queues
 * a message for that thread; the handler sends the broadcast and records the time. onDestroy
 * unregisters the observers, stops the thread and sends one last update.
 */
package com.motorola.tasks.widget;

import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.motorola.tasks.provider.Tasks;

public class TaskWidgetService extends Service {
    private final static String TAG = "TaskWidgetService";

    private static final String THREAD_NAME = "TASK_WIDGET_BACKGROUND_SERVICE_THREAD";
    private static final int MESSAGE_BROADCAST_WHAT = 100;

    protected ContentObserver mEventObserver = null;
    protected ContentObserver mTagsObserver = null;
    protected ContentObserver mFoldersObserver = null;
    private Handler mHandler = null;
    private HandlerThread mThread = null;
    private long mLastBroadcastTime = 0L;

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate!");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy !");
        getContentResolver().unregisterContentObserver(mEventObserver);
        getContentResolver().unregisterContentObserver(mTagsObserver);
        getContentResolver().unregisterContentObserver(mFoldersObserver);
        if (mThread != null) {
            mThread.quit();
        }
        // Sent after teardown so widgets refresh once more, even though no observer is left to
        // trigger an update.
        Intent updateIntent = new Intent(Tasks.ACTION_TASKS_APPWIDGET_UPDATE);
        sendBroadcast(updateIntent);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int ret = super.onStartCommand(intent, flags, startId);
        // mEventObserver doubles as the first-start flag, so repeated start commands reuse the
        // same thread and observers instead of registering duplicates.
        if (mEventObserver == null) {
            mThread = new HandlerThread(THREAD_NAME);
            mThread.start();
            mHandler = new TaskWidgetServiceHandler(mThread.getLooper());
            // new Handler() binds to the calling thread's looper, so onChange, and with it
            // onContentChanged, runs there rather than on the background thread; returning true
            // from deliverSelfNotifications lets changes this observer caused still arrive.
            mEventObserver = new ContentObserver(new Handler()) {
                @Override
                public boolean deliverSelfNotifications() {
                    return true;
                }

                @Override
                public void onChange(boolean selfChange) {
                    TaskWidgetService.this.onContentChanged(selfChange);
                }
            };

            mTagsObserver = new ContentObserver(new Handler()) {
                @Override
                public boolean deliverSelfNotifications() {
                    return true;
                }

                @Override
                public void onChange(boolean selfChange) {
                    TaskWidgetService.this.onContentChanged(selfChange);
                }
            };

            mFoldersObserver = new ContentObserver(new Handler()) {
                @Override
                public boolean deliverSelfNotifications() {
                    return true;
                }

                @Override
                public void onChange(boolean selfChange) {
                    TaskWidgetService.this.onContentChanged(selfChange);
                }
            };

            // The true argument also reports changes to any URI beneath each content URI, such as
            // single rows.
            getContentResolver().registerContentObserver(Tasks.Events.CONTENT_URI, true, mEventObserver);
            getContentResolver()
                    .registerContentObserver(Tasks.Associations.CONTENT_URI, true, mTagsObserver);
            getContentResolver()
                    .registerContentObserver(Tasks.Folders.CONTENT_URI, true, mFoldersObserver);
        }

        return ret;
    }

    private void onContentChanged(boolean selfChange) {
        Log.d(TAG, "Observer get a onchange event!");
        // Coalesce bursts of changes into at most one broadcast per second
        if (!mHandler.hasMessages(MESSAGE_BROADCAST_WHAT)) {
            // With the last broadcast at 10,000 ms, a change at 10,400 gives 9,400, which is not
            // greater, so the message is delayed to about 11,400; a change at 11,200 gives 10,200
            // and broadcasts at once. While a message is pending, later changes are dropped
            // because it will cover them.
            if ((System.currentTimeMillis() - 1 * 1000) > mLastBroadcastTime) {
                mHandler.sendEmptyMessage(MESSAGE_BROADCAST_WHAT);
            } else {
                mHandler.sendEmptyMessageDelayed(MESSAGE_BROADCAST_WHAT, 1 * 1000);
            }
        } else {
            Log.d(TAG,
                    "bypass this change because two or more database change happened in 1 sec.");
        }
    }

    private class TaskWidgetServiceHandler extends Handler {

        public TaskWidgetServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Intent updateIntent = new Intent(Tasks.ACTION_TASKS_APPWIDGET_UPDATE);
            sendBroadcast(updateIntent);
            // This time is what the next onContentChanged compares against to choose between
            // immediate and delayed delivery.
            mLastBroadcastTime = System.currentTimeMillis();
            Log.d(TAG, "handleMessage get a onchange event!" + mLastBroadcastTime);
        }

    }
}
