/*
 * Hosts the task list screen and hands almost everything to a UIControllerBase chosen once in
 * onCreate: UIControllerTwoPane or UIControllerOnePane, depending on TaskUtility.isTwoPanelConfig.
 * onCreate needs a fixed order: pick the controller, set its layout, report the view ready, either
 * restore saved state or open from the launch intent, then call onActivityCreated. Menu, back,
 * touch, search, state and fragment callbacks go to the controller first, and the Activity default
 * is used where the controller does not consume them. mIsResumed decides whether onNewIntent
 * restarts the activity.
 */
package com.motorola.tasks;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

public class TaskListMain extends Activity implements FragmentInstallable {
    private static final String TAG = "TaskListMain";

    public final static String EXTRA_FOLDER_ID = "FOLDER_ID";

    public final static String EXTRA_TAG_ID = "TAG_ID";

    public final static String EXTRA_TASK_ID = "TASK_ID";

    /**
     * Created in initUIController. Every callback dereferences it, so they all rely on onCreate
     * having run first.
     */
    private UIControllerBase mUIController;

    /**
     * Set in onResume and cleared in onStop rather than onPause, so a paused but still visible
     * activity still counts as resumed.
     */
    private boolean mIsResumed = false;

    /**
     * call back function of activity
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "TaskListMain.onCreate ");
        // Must come before setContentView because the layout id comes from the controller.
        initUIController();
        setContentView(mUIController.getLayoutId());
        mUIController.onActivityViewReady();
        // A non-null bundle means the activity is being recreated, for example after rotation. The
        // controller then restores its own state, and the intent's selection is not applied again.
        if (savedInstanceState != null) {
            loadFromSavedState(savedInstanceState);
        } else {
            initFromIntent();
        }
        mUIController.onActivityCreated();
    }

    void initUIController() {
        if (TaskUtility.isTwoPanelConfig(this)) {
            mUIController = new UIControllerTwoPane(this);
        } else {
            mUIController = new UIControllerOnePane(this);
        }
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "TaskListMain.onStart");
        super.onStart();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "TaskListMain.onResume");
        super.onResume();
        mIsResumed = true;
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "TaskListMain onPause");
        super.onPause();
    }

    @Override
    protected void onStop() {
        mIsResumed = false;
        Log.d(TAG, "TaskListMain onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "TaskListMain onDestroy");
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        Log.d(TAG, "TaskListMain onCreateOptionsMenu");
        // The controller's return value decides whether the menu is shown.
        return mUIController.onCreateOptionsMenu(getMenuInflater(), menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return mUIController.onPrepareOptionsMenu(getMenuInflater(), menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Activity default runs only when the controller returns false.
        return mUIController.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mUIController.onSaveInstanceState(outState);
    }

    /**
     * Initialize the activity from given saved state. When rotate screen, the system will use
     * onSaveInstanceState and onRestore to keep the data
     *
     * @param savedInstanceState
     */
    private void loadFromSavedState(Bundle savedInstanceState) {
        mUIController.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Initialize the activity from the launch intent.
     */
    private void initFromIntent() {
        Intent intent = getIntent();
        TaskListInfo listInfo = new TaskListInfo(this, intent);
        // TaskListInfo reads the launch intent, and its selectedTask is passed as the task to
        // open.
        mUIController.open(listInfo, listInfo.selectedTask);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // If current activity is resumed, any new intent is ignored.
        if (mIsResumed) {
            Log.d(TAG, "ignore the intent when resumed");
        } else {
            // Restart the activity with the new intent
            finish();
            startActivity(intent);
        }
    }

    @Override
    public boolean onSearchRequested() {
        mUIController.onSearchRequested();
        // After forwarding to the controller, returns false so the system does not start its own
        // search.
        return false;
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "TaskListMain.onBackPressed");
        onBackPressed(true);
    }

    /**
     * The controller gets the first chance to handle back. Otherwise, a system back key gets the
     * default Activity behavior. With true, as passed by onBackPressed(), this always returns
     * true; false comes back only for a non-system back the controller ignores.
     */
    private boolean onBackPressed(boolean isSystemBackKey) {
        if (mUIController.onBackPressed(isSystemBackKey)) {
            return true;
        }
        if (isSystemBackKey) {
            super.onBackPressed();
            return true;
        }
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The controller can consume a touch event before normal dispatch reaches the views.
        return mUIController.dispatchTouchEvent(ev) || super.dispatchTouchEvent(ev);
    }

    @Override
    public void onInstallFragment(Fragment fragment) {
        mUIController.onInstallFragment(fragment);
    }

    @Override
    public void onUninstallFragment(Fragment fragment) {
        mUIController.onUninstallFragment(fragment);
    }
}
