/*
 * Configures one task-list home-screen widget. The widget id comes from the launching intent: the
 * extras for a fresh widget, or a data URI whose text is the id. Stored settings for that id are
 * loaded from the widgets table, or defaults are used, and the local account's tags are offered as
 * filter choices. When the user taps Done, the chosen name, task filter and tag filter are written
 * back as a serialized WidgetDataHolder blob. The m* fields hold the current choices, so
 * initConfigrationData must run before updateChildPreferences copies them into the views. The
 * static helpers read and write widgets-table rows and are also called by TaskWidgetProvider.
 */
package com.motorola.tasks.widget;

import android.accounts.Account;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.motorola.tasks.R;
import com.motorola.tasks.TaskUtility;
import com.motorola.tasks.provider.Tasks;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class TaskWidgetPreferenceActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
    static final String TAG = "TaskWidgetPreferenceActivity";
    
    /**
     * findPreference looks these keys up in onCreate, and onPreferenceChange compares against
     * them; a key with no matching preference leaves a null field, and the listener calls would
     * then throw NullPointerException.
     */
    public final static String KEY_WIDGET_NAME = "preferences_widget_name";
    public final static String KEY_SHOW_TASK = "preferences_show_task";
    public final static String KEY_SHOW_TAGS = "preferences_show_tags";
    public final static String KEY_SHOW_COMPLETED = "preferences_show_completed";
    
    /**
     * The projection to use when querying the widgets table.
     */
    private static final String[] WIDGETS_PROJECTION = new String[] {
            "_id", // 0
            "widget_id", // 1
            "data" // 2
    };
    
    /**
     * The indices for the projection array above.
     */
    public static final int WIDGETS_ID_INDEX = 0;
    /**
     * These positions follow WIDGETS_PROJECTION, so reordering that array must move these indices
     * with it; queryWidgetData reads only the data column.
     */
    public static final int WIDGETS_WIDGETID_INDEX = 1;
    public static final int WIDGETS_DATA_INDEX = 2;
    
    private EditTextPreference mPrefWidgetName = null;
    private ListPreference mPrefShowTaskFilter = null;
    private ListPreference mPrefShowTagsFilter = null;
    
    
    /**
     * Working copy of the settings: initConfigrationData seeds it, the preference callbacks change
     * it, and refreshDatabase saves it.
     */
    private String mWidgetName = null; 
    private String mTaskFilter = TaskWidgetProvider.DEFAULT_TASK_FILTER; 
    private String mTagsFilter = TaskWidgetProvider.DEFAULT_TAG_FILTER; 
    /**
     * Stays INVALID_APPWIDGET_ID when the launching extras carry no id.
     */
    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    
    /**
     * Parallel lists kept index-aligned: mTags[i] is the label shown and mTagIds[i] is the value
     * stored as the tag filter. Index 0 is always the "All" label paired with DEFAULT_TAG_FILTER.
     */
    private ArrayList<String> mTags = new ArrayList<String>();
    private ArrayList<String> mTagIds = new ArrayList<String>();
  
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");
        
        // Load the layout from the XML resource.
        addPreferencesFromResource(R.xml.widget_settings);
        // set layout to one containing ActionBar at top
        setContentView(R.layout.widget_preference_settings);
        // show home and title in the ActionBar
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME |
                                         ActionBar.DISPLAY_SHOW_TITLE);
        // Get AppWidgetId from incoming intent
        // and get it's configuration settings from its database table
        initConfigrationData();
        
        // Looked up after initConfigrationData so that updateChildPreferences can push the loaded
        // values straight into these views.
        mPrefWidgetName = (EditTextPreference) findPreference(KEY_WIDGET_NAME);
        mPrefShowTaskFilter = (ListPreference) findPreference(KEY_SHOW_TASK);
        mPrefShowTagsFilter = (ListPreference) findPreference(KEY_SHOW_TAGS);
        
        mPrefWidgetName.setOnPreferenceChangeListener(this);
        mPrefShowTaskFilter.setOnPreferenceChangeListener(this);
        mPrefShowTagsFilter.setOnPreferenceChangeListener(this);
        
        // set default result - if cancel button pressed
        setResult(RESULT_CANCELED);

        
        // ListPrference transfer list to string[] in order to setentries & setentryvalues
        String[] tags = new String[mTags.size()];
        // ListPreference takes arrays, and both arrays keep list order, so picking entry i stores
        // tagIds[i]; for example, if "Work" sits at index 2, its tag id string becomes the value.
        mTags.toArray(tags);
        String[] tagIds = new String[mTagIds.size()];
        mTagIds.toArray(tagIds);
        
        if (mPrefShowTagsFilter != null) {
            mPrefShowTagsFilter.setEntries(tags);
            mPrefShowTagsFilter.setEntryValues(tagIds);
        } else {
            Log.e(TAG, "Can't find mPrefShowTagsFilter");
        }
        
        
        // update the screens UI with config settings
        updateChildPreferences();
        
        
    }

    @Override
    protected void onNewIntent(Intent intent) {
    	Log.d(TAG, "onNewIntent");
        // initConfigrationData reads getIntent(), so without this the previous intent's widget id
        // and settings would be reloaded.
        setIntent(intent);
        
        mTags.clear();
        mTagIds.clear();
        
        initConfigrationData();
        
        // ListPrference transfer list to string[] in order to setentries & setentryvalues
        String[] tags = new String[mTags.size()];
        mTags.toArray(tags);
        String[] tagIds = new String[mTagIds.size()];
        mTagIds.toArray(tagIds);
        
        if (mPrefShowTagsFilter != null) {
            mPrefShowTagsFilter.setEntries(tags);
            mPrefShowTagsFilter.setEntryValues(tagIds);
        } else {
            Log.e(TAG, "Can't find mPrefShowTagsFilter");
        }
        
       
    
        // Redraws the summaries with the newly loaded widget's settings and tag list.
        updateChildPreferences();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back finishes without writing anything, so the result stays the RESULT_CANCELED
                // set in onCreate.
                finish();
                handled = true;
                break;
        }

        if (!handled) {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
      super.onCreateOptionsMenu(menu);
      Log.d("tasksetting", "tasksetting onCreateOptionsMenu");
      MenuInflater inflater = getMenuInflater();
      // The inflated menu supplies the Done item handled in onOptionsItemSelected.
      inflater.inflate(R.menu.task_widgetsetting_option, menu);
      return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

      // Handle item selection
      switch (item.getItemId()) {
      case R.id.widgetsettings_done:
          onDoneClick();
          return true;
      default:
          return super.onOptionsItemSelected(item);
      }
    }
    
    private void onDoneClick() {
        // Only a non-null empty name blocks saving. The dialog just dismisses, leaving the
        // activity open so the name can be edited.
        if (mWidgetName != null && (mWidgetName.length() == 0)) {
            // tell the user that a widget name must be given
               AlertDialog.Builder builder = new AlertDialog.Builder(this);

                      builder.setIconAttribute(android.R.attr.alertDialogIcon);
                           builder.setTitle(R.string.widget_name_empty_title);
                            builder.setMessage(R.string.widget_name_empty);
                          builder.setPositiveButton(android.R.string.ok,
                                   new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Log.d(TAG, "widget name empty dialog click finish");
                                }
                            });
                           builder.show();
        } else {
            Log.d(TAG, "Done Button pressed");
            
            //Save Configuration
            boolean result = refreshDatabase();
            // false means no cursor came back or several rows share this widget id; the activity
            // then closes with the cancelled result still set.
            if (!result) {
            	finish();  
            } else {
            	// Make sure we pass back the original appWidgetId
                Intent resultValue = new Intent();
                // The widget host matches the returned id against the widget it is configuring.
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                setResult(RESULT_OK, resultValue);
                finish();
            }
        }
    }
    
    /**
     * Picks one of two launch paths. With extras (host configuration), the id comes from
     * EXTRA_APPWIDGET_ID and defaults are used without reading the table. Otherwise the data URI
     * text is the id, as built by the provider's settings intent. Either way the saved tag filter
     * is then checked against the tags that currently exist.
     */
    private void initConfigrationData() {
        Log.d(TAG, "initConfigrationData");
      //Check incoming intent for appWidgetId
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Extras present without this key leave the id at INVALID_APPWIDGET_ID.
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            loadDefaultSettings();
        } else {
            Uri data = intent.getData();
            if (data == null) {
                // The intent did not have our widget info in the extras.
                //    Without it, we're hosed, so finish()
                finish();
                // finish() only schedules the close; return stops this method, but onCreate
                // continues running its remaining steps.
                return;
            }
            
            // The whole URI string must be a decimal number, such as "42", which becomes 42; any
            // other text throws NumberFormatException.
            mAppWidgetId = Integer.parseInt(data.toString());
            
            WidgetDataHolder widgetdata = queryWidgetData(this, mAppWidgetId);
            if (widgetdata != null) {
                mWidgetName = widgetdata.mWidgetName;
                mTaskFilter = widgetdata.mTaskFilter;
                mTagsFilter = widgetdata.mTagsFilter;
                
                Log.d(TAG, mWidgetName + "//" + mTaskFilter + "/" + mTagsFilter);
            } else {
                // clear data
                deleteWidgetData(this, mAppWidgetId);
                loadDefaultSettings();
            }
        }
        Log.d(TAG, "mAppWidgetId = " + mAppWidgetId); 
        getTagInfo();
        // A tag deleted since the last save, say id "7" no longer listed, falls back to the
        // show-all filter, so the tag ListPreference can still find an entry for its value.
        if (!mTagIds.contains(mTagsFilter)) {
            mTagsFilter =  TaskWidgetProvider.DEFAULT_TAG_FILTER; 
        }
    }
    
    /**
     * The app name is non-empty, so a widget left at its default name passes the empty-name check
     * in onDoneClick.
     */
    private void loadDefaultSettings() {
        mWidgetName = getString(R.string.app_name);
        mTaskFilter = TaskWidgetProvider.DEFAULT_TASK_FILTER; 
        mTagsFilter = TaskWidgetProvider.DEFAULT_TAG_FILTER; 
    }
    
    /**
     * Holder for task widget data
     */
    static class WidgetDataHolder implements Serializable {
        /**
         * Used because this class implements Serializable
         */
        private static final long serialVersionUID = 3L;

        public long _id = 0;
        /**
         * These fields are the serialized content of the data column, read back with Java
         * serialization; changing this class can make stored blobs unreadable or drop their
         * values.
         */
        public String mWidgetName = null;
        public String mTaskFilter = null;
        public String mTagsFilter = null;
    }
    
    /**
     * Load widget data from the database
     * 
     * @param context The context.
     * @param widgetId The widgetId for which to load data.
     */
    public static WidgetDataHolder queryWidgetData(Context context, int widgetId) {
        WidgetDataHolder widgetData = null;
        String selection = "widget_id =" + widgetId;
        Cursor c = context.getContentResolver().query(Tasks.Widgets.CONTENT_URI, WIDGETS_PROJECTION, selection, null, null);
        if (c != null) {
            try {
                // If the database entry exists, the result set should only contain one item.
                if (c.getCount() != 1) {
                    // Zero or several matching rows both count as no data; the finally block still
                    // closes the cursor.
                    return null;
                }
                // Moves from before-first to the single row.
                c.moveToNext();
    
                // The data blob should represent a serialized WidgetDataHolder.
                byte[] blob = c.getBlob(WIDGETS_DATA_INDEX);
                // A null blob leaves widgetData null, so callers treat it like a missing row.
                if (blob != null) {
                    // Restore the widget data based on the widget ID.
                    ByteArrayInputStream bais = new ByteArrayInputStream(blob);
                    ObjectInputStream ois = new ObjectInputStream(bais);
                    widgetData = (WidgetDataHolder)ois.readObject();
                }
            } catch (IOException ioe) {
                // Any read failure is logged and null is returned, and callers then reset to
                // defaults.
                Log.e(TAG, "Restoreing widgetData encountered problem", ioe);
            } catch (ClassNotFoundException cnfe) {
                Log.e(TAG, "Restoreing widgetData encountered problem", cnfe);
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return widgetData;
    }
    
    /**
     * Removes every row with this widget id and returns the number deleted, which is 0 when none
     * exist.
     */
    public static int deleteWidgetData(Context context, int widgetId) {
        int result = context.getContentResolver().delete(Tasks.Widgets.CONTENT_URI,
                "widget_id=" + widgetId,
                null);
        
        Log.d(TAG, "Deleted " + widgetId+ " item from widgets table, result = " + result);
        return result;
    }
    
    /**
     * If serialization throws, the error is logged and the update is still issued, with no data
     * value in values. Returns the provider's count of changed rows.
     */
    public static int updateWidgetData(Context context, int widgetId, WidgetDataHolder widgetDataHolder) {
        int result = 0;

        // Update the database entry.
        ContentValues values = new ContentValues();
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(widgetDataHolder);
            values.put("data", baos.toByteArray());
        } catch (IOException e) {
            Log.e(TAG, "Saving data error");
        }
        result = context.getContentResolver().update(Tasks.Widgets.CONTENT_URI, values, "widget_id=" + widgetId, null);
        Log.d(TAG, "update " + widgetId+ " item from widgets table, result = " + result);
        return result;
    }
    
    /**
     * widget_id is always put, so the row is keyed even if serializing the holder fails. Returns
     * the provider's URI for the new row.
     */
    public static Uri insertWidgetData(Context context, int widgetId, WidgetDataHolder widgetDataHolder) {
    	Uri result = null;

        ContentValues values = new ContentValues();
        values.put("widget_id", widgetId);
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(widgetDataHolder);
            values.put("data", baos.toByteArray());
        } catch (IOException e) {
            Log.e(TAG, "Saving data error");
        }
        result = context.getContentResolver().insert(Tasks.Widgets.CONTENT_URI, values);
        Log.d(TAG, "Insert to widget table with " + result);
        return result;
    }
    
    /**
     * Counts the existing rows for the id: 0 inserts, 1 updates, 2 or more returns false, and a
     * null cursor returns false. true means the insert or update call was made; their own return
     * values are not checked.
     */
    public static boolean insertOrUpdateWidgetData(Context context, int widgetId, WidgetDataHolder widgetDataHolder) {
    	
    	// Determine if widgetId is already in the table
    	String selection = "widget_id =" + widgetId;
        Cursor c = context.getContentResolver().query(Tasks.Widgets.CONTENT_URI, WIDGETS_PROJECTION, selection, null, null);
        
        if (c == null) {
        	return false;
        }
        
        int numItems = c.getCount();
        // Only the count is needed, so the cursor is closed before the write begins.
        c.close();
        c = null;
        
        if (numItems == 0) {
        	insertWidgetData(context, widgetId, widgetDataHolder);
        } else if (numItems == 1) {
        	updateWidgetData(context, widgetId, widgetDataHolder);
        } else {
        	return false;
        }
        
        return true;
    }
    
    /**
     * A null selection deletes every row in the widgets table; TaskWidgetProvider calls this when
     * the last widget is disabled. An SQLiteException is logged and not rethrown.
     */
    public static void clearWidgetData(Context context) {
    	try {
    		context.getContentResolver().delete(Tasks.Widgets.CONTENT_URI,
	                  null,
	                  null);
    	} catch (SQLiteException e) {
    		  Log.e(TAG, "Could not delete clear TaskWidgetData", e);
    	}
    }

    /**
     * Copies the clicked preference's current value at click time. Returning false lets the
     * default handling open the edit dialog, and the edited value arrives later in
     * onPreferenceChange.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        if (preference == mPrefWidgetName) {
            mWidgetName = mPrefWidgetName.getText();
            Log.d(TAG, "mWidgetName changed to " + mWidgetName);
        } else if (preference == mPrefShowTaskFilter) {
            mTaskFilter = mPrefShowTaskFilter.getValue();
            Log.d(TAG, "mTaskFilter changed to " + mTaskFilter);
        } else if (preference == mPrefShowTagsFilter) {
            mTagsFilter = mPrefShowTagsFilter.getValue();
            Log.d(TAG, "mTagFilter changed to " + mTagsFilter);
        }
        
        return false;
    }

    /**
     * Returning true lets the preference accept and persist the new value.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object objValue) {
        String key = preference.getKey();
        Log.d(TAG, key + "Changed");
        if (key.equals(TaskWidgetPreferenceActivity.KEY_WIDGET_NAME)) {
            mWidgetName = String.valueOf(objValue);
            mPrefWidgetName.setSummary(mWidgetName);
        } 
        
        if (key.equals(TaskWidgetPreferenceActivity.KEY_SHOW_TASK)) {
            mTaskFilter = String.valueOf(objValue);
            // setValue must come before getEntry, which looks up the label for the current value;
            // reversed, the summary would show the old choice.
            mPrefShowTaskFilter.setValue(mTaskFilter);
            mPrefShowTaskFilter.setSummary(mPrefShowTaskFilter.getEntry());
        } 
        
        if (key.equals(TaskWidgetPreferenceActivity.KEY_SHOW_TAGS)) {
            mTagsFilter = String.valueOf(objValue);
            mPrefShowTagsFilter.setValue(mTagsFilter);
            mPrefShowTagsFilter.setSummary(mPrefShowTagsFilter.getEntry());
        } 
        
        return true;
    }
    
    /**
     * Pushes the m* fields into the three views. A value with no matching entry makes getEntry
     * return null, which is why initConfigrationData resets an unknown tag filter.
     */
    private void updateChildPreferences() {
        
        Log.d(TAG, "begin updataechildpreference, mWidgetName = " + mWidgetName + 
                " /mTaskFilter" + mTaskFilter + "/mTagsFilter" + mTagsFilter);
              
        if (mPrefWidgetName != null) {
            mPrefWidgetName.setText(mWidgetName);
            mPrefWidgetName.setSummary(mWidgetName);
        }
        
        if (mPrefShowTaskFilter != null) {
            mPrefShowTaskFilter.setValue(mTaskFilter);
            mPrefShowTaskFilter.setSummary(mPrefShowTaskFilter.getEntry());
        }
              
        if (mPrefShowTagsFilter != null) {
            mPrefShowTagsFilter.setValue(mTagsFilter);
            mPrefShowTagsFilter.setSummary(mPrefShowTagsFilter.getEntry());
        }
    }

    /**
     * Packs the current choices into a holder and broadcasts an update naming this widget id under
     * the extra key TaskWidgetProvider reads. It then returns the outcome of
     * insertOrUpdateWidgetData.
     */
    private boolean refreshDatabase() {
        Log.d(TAG, "refreshDatabase");
        
        //update or insert database in widget table
        WidgetDataHolder widgetData = new WidgetDataHolder();
        widgetData.mWidgetName = mWidgetName;
        widgetData.mTaskFilter = mTaskFilter;
        widgetData.mTagsFilter = mTagsFilter;
        
        // Notify AppWidgetManager
        Intent updateIntent = new Intent(Tasks.ACTION_TASKS_APPWIDGET_UPDATE);
        updateIntent.putExtra (TaskWidgetProvider.APPWIDGETID, mAppWidgetId);
        sendBroadcast(updateIntent);
        
        return insertOrUpdateWidgetData(this, mAppWidgetId, widgetData);
    }
    /**
     * Rebuilds mTags and mTagIds from the local account's tags, sorted by TaskUtility.SORT_BY_TAG.
     * A row flagged as untagged shows the localized untagged label, and each id is stored as a
     * decimal string, so id 5 becomes "5".
     */
    private void getTagInfo() {

        String sortOrder = TaskUtility.SORT_BY_TAG;
        
        String[] TAGS_PROJECTION = new String[] { "_id", "name", "is_untagged" };
        int TAGS_INDEX_ID = 0;
        int TAGS_INDEX_NAME = 1;
        int TAGS_INDEX_ISUNTAGGED = 2;
        
        mTags.clear();
        mTagIds.clear();
        
        // add first entry = "All" for no filters
        
        mTags.add(getString(R.string.all_tags));
        
        final String ACCOUNT_WHERE = "account_name=? AND account_type=?";
        Account act = TaskUtility.getLocalAccount();
        String[] args = { act.name, act.type };
        // Added right after the "All" label, so both lists start with the matching show-all pair
        // at index 0.
        mTagIds.add(TaskWidgetProvider.DEFAULT_TAG_FILTER);
              
        Cursor c = this.getContentResolver().query(Tasks.Tags.CONTENT_URI, TAGS_PROJECTION, ACCOUNT_WHERE, args, sortOrder);
        // A null or empty cursor leaves only the "All" entry.
        if (c != null && c.getCount() > 0) {
            while (c.moveToNext()) {
                int id = c.getInt(TAGS_INDEX_ID);
                String tagName = c.getString(TAGS_INDEX_NAME);
                int isUntagged = c.getInt(TAGS_INDEX_ISUNTAGGED);
                if (isUntagged == Tasks.Tags.VALUE_IS_UNTAGGED) {
                    mTags.add(getString(R.string.untagged));
                } else {
                    mTags.add(tagName);
                }
                mTagIds.add("" + id);
            }
        }
        
        if (c != null) {
            c.close();
        }
    }
}
