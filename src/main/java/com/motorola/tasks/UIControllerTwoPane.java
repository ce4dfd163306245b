/*
 * Drives a three-pane screen built on ThreePaneLayout, with a folder/tag list on the left, a task
 * list in the middle and a task detail on the right. The three fragments are looked up once in
 * onActivityViewReady, and that method must run before anything here touches them. Tag choices,
 * searches and query-mode changes reload the middle list through selectTag and show the left pane,
 * while task choices open the detail and show the right pane. A horizontal swipe, the back key or
 * the loss of the current task clears the selection and lets the layout step back. Each pane
 * change the layout reports refreshes the action bar and blanks the detail when the right pane is
 * hidden.
 */
package com.motorola.tasks;

import android.app.ActionBar;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;

public class UIControllerTwoPane extends UIControllerBase {

    /**
     * Minimum horizontal travel, in pixels, for a finger lift to count as a swipe.
     */
    private static final int MIN_X_DISTANCE = 100;
    /**
     * -1 marks that no gesture start has been recorded.
     */
    private static final int INVALID_START_X = -1;
    private static final int INVALID_START_Y = -1;
    private static final String TAG = "UIControllerTwoPane";

    private ThreePaneLayout mThreePane;
    private FolderTagListFragment mFolderTagListFragment;
    private TaskListFragment mTaskListFragment;
    private TaskDetailFragment mTaskDetailFragment;

    private int start_x = INVALID_START_X;
    private int start_y = INVALID_START_Y;

    public UIControllerTwoPane(TaskListMain activity) {
        super(activity);
    }

    @Override
    public int getLayoutId() {
        return R.layout.task_list_main;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Tracking runs only while the right pane is visible, and every other state clears the
        // start point. Example: down at (500, 300) and up at (380, 320) gives dx 120 >= 100 and dx
        // >= dy 20, so back is triggered and the event is reported as consumed.
        boolean ret = false;

        int x_axis = (int) ev.getX();
        int y_axis = (int) ev.getY();

        int visiblepPanes = mThreePane.getVisiblePanes();
        Log.d(TAG, "visiblePanes = " + visiblepPanes);

        if (mThreePane.isRightPaneVisible()) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                // motion begin
                start_x = x_axis;
                start_y = y_axis;

            } else if (ev.getAction() == MotionEvent.ACTION_CANCEL) {
                // reset start point
                start_x = INVALID_START_X;
                start_y = INVALID_START_Y;

            } else if (ev.getAction() == MotionEvent.ACTION_UP) {
                // if X is great than Y, do swip
                if (Math.abs(start_x - x_axis) >= MIN_X_DISTANCE
                        && (Math.abs(start_x - x_axis) >= Math.abs(start_y - y_axis))) {
                    onBackPressed(false);
                    ret = true;
                }

                // reset start point
                start_x = INVALID_START_X;
                start_y = INVALID_START_Y;
            }
        } else {// reset start point
            start_x = INVALID_START_X;
            start_y = INVALID_START_Y;
        }

        return ret;
    }

    @Override
    public void onActivityViewReady() {
        mThreePane = (ThreePaneLayout) mActivity.findViewById(R.id.three_pane);
        if (null == mThreePane) {
            Log.e(TAG, "Null mThreePane!");
        }
        mThreePane.setCallback(new ThreePaneLayoutCallback());

        // Each fragment comes from its pane id in the layout. Callbacks are set here directly
        // because onInstallFragment does nothing in this controller.
        mFolderTagListFragment = (FolderTagListFragment) mFragmentManager
                .findFragmentById(mThreePane.getLeftPaneId());
        mTaskListFragment = (TaskListFragment) mFragmentManager.findFragmentById(mThreePane
                .getMiddlePaneId());
        mTaskDetailFragment = (TaskDetailFragment) mFragmentManager.findFragmentById(mThreePane
                .getRightPaneId());

        // set the callbacks directly on the fragments
        mFolderTagListFragment.setCallBack(new FolderTagFragmentCallback());
        mTaskListFragment.setCallback(new TaskListFragmentCallback());
        mTaskDetailFragment.setCallback(new TaskDetailFragmentCallback());

    }

    /**
     * The up affordance shows only while the detail pane is visible. When that pane hides,
     * openTask(-1) empties the detail so no stale task remains in it.
     */
    private void updateActionBar() {
        // update visibility of action bar icons from last pane's visibilty
        // state:
        ActionBar actionBar = mActivity.getActionBar();
        boolean rightPanelShow = mThreePane.isRightPaneVisible();
        if (rightPanelShow) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        } else {
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            // clear the detail when goes back to the list view
            mTaskDetailFragment.openTask(-1);
        }
    }

    @Override
    public void onActivityCreated() {
        super.onActivityCreated();

        ActionBar actionBar = mActivity.getActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setHomeButtonEnabled(false);
        // The navigation drop-down starts on the saved query mode.
        actionBar.setSelectedNavigationItem((int) mListInfo.queryMode);

        updateActionBar();
    }

    @Override
    public void onInstallFragment(Fragment fragment) {
    }

    @Override
    public void onUninstallFragment(Fragment fragment) {
    }

    /**
     * Back always clears the selection and the detail, then defers to the layout, whose result
     * tells the caller whether the press was consumed. true is always passed to the layout,
     * whatever fromSystemBackKey holds.
     */
    @Override
    public boolean onBackPressed(boolean fromSystemBackKey) {
        // clear the currently selected task items
        mTaskId = -1;
        mTaskDetailFragment.openTask(mTaskId);
        return mThreePane.onBackPressed(true);
    }

    @Override
    public void openInternal(TaskListInfo info, long taskId) {
        // The tag comes from info, while the stored mTaskId, not the taskId argument, decides
        // whether the detail opens.
        selectTag(-1L, info.tagId, mTaskId);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // For the search tag, the saved search text is pushed into both lists before the tag is
        // reopened, so the restored list is filtered the same way.
        if (mListInfo.tagId == TaskUtility.SEARCH_TAG_ID) {
            mFolderTagListFragment.setQueryString(mListInfo.searchText);
            mTaskListFragment.setQueryString(mListInfo.searchText);
        }

        selectTag(-1L, mListInfo.tagId, mTaskId);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    /**
     * Asks the list which task follows the one that left. -1 means none remains, so the detail
     * closes and the layout steps back; otherwise that task opens. mTaskId is updated first in
     * both cases.
     */
    private void navigateToNextTaskOrExitDetailView(long deletedOrAdvancedTaskId) {

        long firstAvailTask = mTaskListFragment.getFirstAvailableTask(deletedOrAdvancedTaskId);
        mTaskId = (int) firstAvailTask;

        if (firstAvailTask == -1) {
            // exit detail view on last task
            onBackPressed(false);
        } else {
            selectTaskItem(firstAvailTask);
        }
    }

    /**
     * folderId is not read. The tag list highlights the tag, the middle list reloads under the
     * current query mode, and then either the left pane shows (taskId -1) or the task opens in the
     * right pane.
     */
    private void selectTag(long folderId, long tagId, long taskId) {
        Log.d(TAG, "TaskListMain.selectTag");
        mFolderTagListFragment.setSelectedTag(tagId);
        mTaskListFragment.openTag(tagId, (int) mListInfo.queryMode);

        if (-1L == taskId) {
            mThreePane.showLeftPane();
        } else {
            selectTaskItem(taskId);
        }
    }

    private void selectTaskItem(long taskId) {
        Log.d(TAG, "TaskListMain.selectTaskItem");
        // For -1 no detail is opened and the panes stay as they are.
        if (-1L != taskId) {
            mTaskDetailFragment.openTask(taskId);
            mThreePane.showRightPane();
        }

    }

    @Override
    public void onSearchSubmitInternal(String queryString) {
        // only need to deal with the Search tag
        if (mThreePane.isRightPaneVisible()) {
            onBackPressed(false);
        }

        mTaskListFragment.setQueryString(queryString);
        mFolderTagListFragment.setQueryString(queryString);
        selectTag(-1L, mListInfo.tagId, mTaskId);
    }

    @Override
    public void onSearchQuitInternal() {
        // only need to deal with the Search tag
        mTaskListFragment.setQueryString(null);
        mFolderTagListFragment.setQueryString(null);
        selectTag(-1L, mListInfo.tagId, mTaskId);
    }

    @Override
    public void onQueryModeSelectedInternal(int queryMode) {
        mTaskListFragment.setQueryMode(queryMode);
        mTaskId = -1;
        // The selection is cleared and the left pane is brought back to show the list under the
        // new mode.
        mThreePane.showLeftPane();
    }

    private class FolderTagFragmentCallback implements FolderTagListFragment.Callback {
        @Override
        public void onFolderSelected(long folderId) {
        }

        // if state flow is normal and okay, this function will never be called
        // when tag is invalid
        @Override
        public void onTagSelected(long tagId) {
            Log.d(TAG, "TaskListMain.onTagSelected");
            // Choosing the current tag again does nothing. Otherwise the new tag is stored before
            // selectTag, so saved state and later reloads use it.
            if (mListInfo.tagId != tagId) {
                mListInfo.tagId = (int) tagId;
                selectTag(-1L, tagId, mTaskId);
            }

        }

    }

    private class TaskListFragmentCallback implements TaskListFragment.Callback {

        @Override
        public void onViewTaskItem(long taskId) {
            Log.d(TAG, "TaskListMain.onViewTaskItem");
            mTaskId = (int) taskId;
            selectTaskItem(taskId);
        }

        // when false, drag disabled
        @Override
        public boolean onDragStarted() {
            // Dragging is allowed only while the left pane shows.
            return mThreePane.isLeftPaneVisible();
        }

        @Override
        public void onDragEnded() {
        }

        @Override
        public void onAdvancingOpAccepted(long taskId) {
            // The view moves on only when the advanced task is the one open in the detail;
            // advancing any other task leaves the detail alone.
            if (mThreePane.isRightPaneVisible() && taskId == mTaskId) {
                navigateToNextTaskOrExitDetailView(taskId);
            }
        }
    }

    private class TaskDetailFragmentCallback implements TaskDetailFragment.Callback {

        @Override
        public void onBeforeTaskGone(long taskId) {
            Log.d(TAG, "TaskListMain.onTaskDelete");
            // A task leaving the detail is replaced by the next available task, or the detail
            // closes when none is left.
            navigateToNextTaskOrExitDetailView(taskId);
        }

        @Override
        public void onOpenTask(long taskId) {
            // Keeps the middle list's highlight on the task the detail shows.
            mTaskListFragment.setSelectedTask(taskId);
        }

    }

    private class ThreePaneLayoutCallback implements ThreePaneLayout.Callback {

        @Override
        public void onVisiblePanesChanged(int previousVisiblePanes) {
            // Every visible-pane change refreshes the action bar, which also empties the detail
            // when the right pane hides.
            updateActionBar();
        }

    }

}
