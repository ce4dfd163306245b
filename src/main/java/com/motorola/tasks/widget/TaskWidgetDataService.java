/*
 * Hands the widget host one ListRemoteViewsFactory per app widget id, creating it on first request
 * and reusing it for later binds of that widget until the service is destroyed.
 */
package com.motorola.tasks.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViewsService;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides Tasks' Widget data
 */
public class TaskWidgetDataService extends RemoteViewsService {
    private static final String TAG = "TaskWidgetDataService";
    /**
     * Static, so it is shared by every instance of the service in the process; keyed by widget id.
     */
    private static final Map<Integer, ListRemoteViewsFactory> mFactories =
            new HashMap<Integer, ListRemoteViewsFactory>();

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate!");
        super.onCreate();
    }

    /**
     * Override getViewFactory to return an instance of a custom
     * RemoteViewsFactory
     */
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        ListRemoteViewsFactory fac = null;
        Log.d(TAG, "onGetViewFactory!");
        // Without a widget id extra the method returns null and caches nothing.
        if (widgetId < 0) {
            Log.w(TAG, "Missing EXTRA_APPWIDGET_ID!");
        } else {
            fac = mFactories.get(widgetId);
            if (fac == null) {
                fac = new ListRemoteViewsFactory(this.getApplicationContext(), widgetId);
                mFactories.put(widgetId, fac);
            }
        }
        return fac;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy !");
        // Dropping the cached factories makes later binds create new ones.
        mFactories.clear();
        super.onDestroy();
    }
}
