package com.motorola.tasks.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import com.motorola.tasks.R;
import com.motorola.tasks.provider.Tasks;

/**
 * Provides a todo list AppWidget.
 */
public class TaskWidgetProvider extends AppWidgetProvider {
    static final String TAG = "TaskWidgetProvider";

    private final static String THIS_APPWIDGET ="com.motorola.tasks";
    
    /**
     * Extra key for the single-widget update broadcast sent by
     * TaskWidgetPreferenceActivity.refreshDatabase.
     */
    public static final String APPWIDGETID = "TaskAppWidgetId";
    
    public static final String DEFAULT_TASK_FILTER = "0";  // 0 = Show All Tasks and Browse Formats 
    
    /**
     * Must equal the "-1" id that getTagInfo lists first, or the all-tags choice will not be
     * selected.
     */
    public static final String DEFAULT_TAG_FILTER = "-1";  // -1 = Show all tags
    
    /**
     * Holds only the data of the widget most recently passed to performUpdate.
     */
    private TaskWidgetPreferenceActivity.WidgetDataHolder mData = null;
    
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        
        final int N = appWidgetIds.length;
        Log.d(TAG, "appWidgetIds.size"+N);

        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];
            Log.d(TAG, "onUpdate: update Widget ID = :" + appWidgetIds[i]);
            performUpdate(context, appWidgetId);
        }
    }    

    /**
     * Called when the first widget is enabled.
     */
    @Override
    public void onEnabled(Context context) {
        Log.v(TAG, "TaskWidgetProvider:onEnabled");
        super.onEnabled(context);
    }

    /**
     * When the last widget is disabled, stop the widget services and
     * cleanup any widget state owned by the todolist.
     */
    @Override
    public void onDisabled(Context context) {
    	Log.v(TAG, "TaskWidgetProvider:onDisabled");
        super.onDisabled(context);

        // Delete any orphaned widgetdata rows.
        TaskWidgetPreferenceActivity.clearWidgetData(context);
        
        // Both services are stopped once the last widget is gone. performUpdate starts
        // TaskWidgetService on every update.
        Intent dataServiceIntent = new Intent(context, TaskWidgetDataService.class);
        context.stopService(dataServiceIntent);
        
        Intent widgetServiceIntent = new Intent(context, TaskWidgetService.class);
        context.stopService(widgetServiceIntent);
        
    }

    /**
     * Called when an instance the AppWidget is deleted
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {	
    	Log.v(TAG, "TaskWidgetProvider:onDeleted");
        super.onDeleted(context, appWidgetIds);

        // Rows are deleted one id at a time. Ids without a row simply remove nothing.
        int N = appWidgetIds.length;
        for (int i = 0; i < N; i++) {
            TaskWidgetPreferenceActivity.deleteWidgetData(context, appWidgetIds[i]);
        }
    }

    
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        Log.d(TAG, "onReceive");

        // Any extras select the single-widget path. If APPWIDGETID is absent, the id is
        // INVALID_APPWIDGET_ID.
        if (Tasks.ACTION_TASKS_APPWIDGET_UPDATE.equals(action)) {
            final AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            int appWidgetId;
            Bundle extras = intent.getExtras();
            if (extras != null) {
            	// Send for a single widget update
                appWidgetId = extras.getInt(APPWIDGETID,
                        AppWidgetManager.INVALID_APPWIDGET_ID);
                Log.d(TAG, "onReceive ACTION_TASKS_APPWIDGET_UPDATE: single widget: AppWidgetID=" + appWidgetId);
                performUpdate(context, appWidgetId);
            } else {
            	// Send for the ALL widget update when there is no appWidgetId
            	ComponentName cn = new ComponentName(THIS_APPWIDGET, getClass().getCanonicalName());
                // Every instance of this provider registered under the THIS_APPWIDGET package is
                // refreshed.
                int[] appWidgetIds =  mgr.getAppWidgetIds(cn);
                
                final int N = appWidgetIds.length;
                Log.d(TAG, "onReceive ACTION_TASKS_APPWIDGET_UPDATE: numWidgets:" + N);

                for (int i = 0; i < N; i++) {
                    appWidgetId = appWidgetIds[i];
                    Log.d(TAG, "onReceive ACTION_TASKS_APPWIDGET_UPDATE_ALL: update mulitwidget: Widget ID = :"
                            + appWidgetIds[i]);
                    performUpdate(context, appWidgetId);
                }
            }
        }
        // All intents, including the custom action, still reach the base class, which dispatches
        // the standard widget broadcasts.
        super.onReceive(context, intent);
    }
    
    private void performUpdate(Context context, int appWidgetId) {	
        Log.d(TAG, "performUpdate : " + appWidgetId);
       
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Build the widget update
        Intent svcIntent = new Intent(context, TaskWidgetDataService.class);
        svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The intent's own URI is copied into its data so that each widget id gives a different
        // intent under Intent.filterEquals, which ignores extras. Without it, all widgets would
        // share one list adapter.
        svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));

        RemoteViews updateViews = new RemoteViews(
        		context.getPackageName(), R.layout.widgetlistview);
        updateViews.setRemoteAdapter(appWidgetId, R.id.task_list_widget_view, svcIntent);

        // Makes the list ask its adapter for fresh data, so task changes appear.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.task_list_widget_view);
        // Also, tell the widget to show the empty-view if there are no tasks
        // The header still works
        updateViews.setEmptyView(R.id.task_list_widget_view, R.id.no_task_view);
        
        updateViews = buildHeader(context, updateViews, appWidgetId);
        
        // Get Widget Data into mData
        mData = TaskWidgetPreferenceActivity.queryWidgetData(context, appWidgetId);
        // The unreadable or missing row is deleted and defaults are shown. The settings screen
        // will then insert a new row.
        if (mData == null) {
            Log.e(TAG, "Failed to load Task data with id of " + appWidgetId);
            // Delete the un-loadable widget data.
            TaskWidgetPreferenceActivity.deleteWidgetData(context, appWidgetId);
            // Reset to default
            mData = new TaskWidgetPreferenceActivity.WidgetDataHolder();
            mData.mWidgetName = context.getString(R.string.app_name);
            mData.mTaskFilter = DEFAULT_TASK_FILTER;
            mData.mTagsFilter = DEFAULT_TAG_FILTER;
        }
        
        String widgetNameText = mData.mWidgetName;
        updateViews.setTextViewText(R.id.titlebar_Details, widgetNameText);

        PendingIntent updateEventIntent = getLaunchPendingIntentTemplate(context);
        updateViews.setPendingIntentTemplate(R.id.task_list_widget_view, updateEventIntent);
        
        
        // Tell the AppWidgetManager to perform an update on the current app widget
        appWidgetManager.updateAppWidget(appWidgetId, updateViews);
        
        //start Background service to check for changes in database and update widget
        Intent updateIntent = new Intent(context, TaskWidgetService.class);
        // Started on every update and stopped only in onDisabled.
        context.startService(updateIntent);
    }

   
    /**
     * All three PendingIntents use request code 0. They remain distinct only because their intents
     * differ in action or component.
     */
    private RemoteViews buildHeader(Context context, RemoteViews updateViews, int appWidgetId) {
        // Launch task list when users click the app icon or the widget title bar area.
        Intent launchMainIntent = new Intent(Tasks.ACTION_TASKS_LIST_MAIN);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchMainIntent, 0);
        updateViews.setOnClickPendingIntent(R.id.titlebar_area, pendingIntent);
        updateViews.setOnClickPendingIntent(R.id.titlebar_leftIcon, pendingIntent);
        
        // Settings intent for this widget; no click target is attached to it.
        ComponentName settingsComponent = new ComponentName(context, TaskWidgetPreferenceActivity.class);
        Intent settingsIntent = new Intent(context, TaskWidgetPreferenceActivity.class);
        settingsIntent.setComponent(settingsComponent);
        // The data is the widget id as decimal text, for example "42", which initConfigrationData
        // parses back.
        settingsIntent.setData(Uri.parse(String.valueOf(appWidgetId)));
        PendingIntent.getActivity(context, 0, settingsIntent, 0);
        
        // Launch new task screen when users click the new task button.
        Intent newTaskIntent = new Intent(Tasks.ACTION_TASKS_NEW_TASK);  
        pendingIntent = PendingIntent.getActivity(context, 0, newTaskIntent, 0);
        updateViews.setOnClickPendingIntent(R.id.buttonNewEvent, pendingIntent);
        
        return updateViews;
    }
    
    /**
     * setPendingIntentTemplate makes this the base that each row's fill-in intent is merged into.
     * FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its extras.
     */
    static PendingIntent getLaunchPendingIntentTemplate(Context context) {
        Intent launchIntent = new Intent();
        launchIntent.setAction(Intent.ACTION_VIEW);
        PendingIntent pending = PendingIntent.getActivity(context, 0 /* no requestCode */,
                launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pending;
    }
}
