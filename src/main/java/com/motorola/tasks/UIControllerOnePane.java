/*
 * Drives a single-pane task screen in which only one fragment, a task list or a task detail, fills
 * the placeholder at a time. Opening a list or a task builds a new fragment and hands it to
 * showFragment. showFragment removes a detail that is being left, but detaches a list and keeps it
 * as a one-entry previous fragment. onInstallFragment records the fragment now shown, wires its
 * callbacks and sets the action bar. Back presses reattach the kept list or open a fresh one, and
 * the kept fragment survives recreation through the fragment manager's saved-state bundle.
 */
package com.motorola.tasks;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;

public class UIControllerOnePane extends UIControllerBase {
    static final String TAG = "UIControllerOnePane";

    /**
     * Key under which the detached previous fragment is stored in the saved-state bundle, so
     * onRestoreInstanceState can resolve it again.
     */
    private final static String BUNDLE_KEY_PREVIOUS_FRAGMENT = "UIControllerOnePane.PREVIOUS_FRAGMENT";

    // keep track of the current fragment details
    private Fragment mInstalledFragment = null;

    // the previous fragment for backward navigation
    private Fragment mPreviousFragment = null;

    public UIControllerOnePane(TaskListMain activity) {
        super(activity);
    }

    @Override
    public int getLayoutId() {
        return R.layout.task_one_pane;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Touches are never consumed here; this layout has no swipe handling.
        return false;
    }

    @Override
    public boolean isTaskListFragmentShow() {
        return (mInstalledFragment instanceof TaskListFragment);
    }

    @Override
    public void onActivityViewReady() {
        Log.d(TAG, "onActivityViewReady");
        mActivity.getActionBar();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mPreviousFragment != null) {
            // Nothing is written when no fragment is kept, so the restore side may find no entry
            // for the key.
            mFragmentManager.putFragment(outState, BUNDLE_KEY_PREVIOUS_FRAGMENT,
                mPreviousFragment);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // With no saved entry this leaves the previous fragment null, and back presses then skip
        // the pop branch.
        mPreviousFragment = mFragmentManager.getFragment(savedInstanceState,
            BUNDLE_KEY_PREVIOUS_FRAGMENT);
    }

    @Override
    public boolean onBackPressed(boolean fromSystemBackKey) {
        // There are three outcomes: reattach the kept list, replace a shown detail with a new list
        // for the current list info, or return false so the caller handles the press itself, as
        // TaskDetailFragmentCallback does by finishing the activity.
        boolean consumed = true;
        if (shouldPopFromBackStack(fromSystemBackKey)) {
            popFromBackStack();
        } else if (mInstalledFragment instanceof TaskDetailFragment) {
            openList(mListInfo);
        } else {
            consumed = false;
        }
        return consumed;
    }

    @Override
    public void openInternal(TaskListInfo info, long taskId) {
        // -1 means no task. For example, openInternal(info, 42) shows the detail for task 42,
        // while openInternal(info, -1) shows the list described by info.
        if (taskId != -1) {
            openTask((int) taskId);
        } else {
            openList(info);
        }
    }

    @Override
    public void onSearchSubmitInternal(String query) {
        // Search only affects an installed list; while a detail is shown the query is dropped.
        // Reopening the tag with the current query mode reloads the list under the new query
        // string.
        if (mInstalledFragment instanceof TaskListFragment) {
            TaskListFragment fragment = (TaskListFragment) mInstalledFragment;
            fragment.setQueryString(query);
            fragment.openTag(mListInfo.tagId, (int) mListInfo.queryMode);
        }
    }

    @Override
    public void onSearchQuitInternal() {
        if (mInstalledFragment instanceof TaskListFragment) {
            TaskListFragment fragment = (TaskListFragment) mInstalledFragment;
            // A null query string clears the filter before the list is reloaded.
            fragment.setQueryString(null);
            fragment.openTag(mListInfo.tagId, (int) mListInfo.queryMode);
        }
    }

    @Override
    public void onQueryModeSelectedInternal(int queryMode) {
        if (mInstalledFragment instanceof TaskListFragment) {
            TaskListFragment fragment = (TaskListFragment) mInstalledFragment;
            // Clearing mTaskId leaves no task selected once the list switches to the new mode.
            mTaskId = -1;
            fragment.setQueryMode(queryMode);
        }
    }

    /**
     * Removes the shown fragment and reattaches the detached one in a single transaction. Clearing
     * mPreviousFragment before the commit means the one-entry stack cannot be popped twice.
     */
    private void popFromBackStack() {
        if (mPreviousFragment != null) {
            FragmentTransaction ft = mFragmentManager.beginTransaction();
            removeFragment(ft, mInstalledFragment);
            if (mPreviousFragment instanceof TaskListFragment) {
                Log.d(TAG, "popback:" + mListInfo.queryMode);
            }
            ft.attach(mPreviousFragment);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
            mPreviousFragment = null;
            ft.commit();
        }
    }

    /**
     * Only the pair "list kept, detail shown" may pop. Any other combination, including nothing
     * installed, returns false so onBackPressed falls through to its other branches.
     */
    private boolean shouldPopFromBackStack(boolean fromSystemBackKey) {
        /*
         * there is no back stack for one pane so only allow one pop from back
         * stack at the most
         */
        boolean shouldPop = mPreviousFragment != null;
        if (shouldPop) {
            if (mPreviousFragment instanceof TaskDetailFragment) {
                // showFragment only ever keeps a list, so a kept detail is treated as an illegal
                // state rather than reattached.
                throw new IllegalStateException("TaskDetailFragment should never in back stack");
            }

            if ((mInstalledFragment == null) || !(mPreviousFragment instanceof TaskListFragment)
                    || !(mInstalledFragment instanceof TaskDetailFragment)) {
                shouldPop = false;
            }
        }

        return shouldPop;
    }

    private void showFragment(Fragment fragment) {
        // When a detail replaces a detail, nothing is removed or kept, so replace just swaps them
        // and any kept list stays available for back. In every other case an older kept fragment
        // is dropped first, keeping at most one fragment detached.
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        // if there is same kind of fragment is out there, removed it if
        // necessary
        if ((mInstalledFragment instanceof TaskDetailFragment)
                && (fragment instanceof TaskDetailFragment)) {
            // skip
            Log.d(TAG, "the same fragment");
        } else {
            // remove the previous fragment, it might not be in the stack
            if (mPreviousFragment != null) {
                removeFragment(ft, mPreviousFragment);
                mPreviousFragment = null;
                Log.d(TAG, "remove old fragment");
            }

            // remove or save the current fragment
            if (mInstalledFragment != null) {
                // A detail being left is removed outright, while a list is detached so
                // popFromBackStack can reattach it. Example: with the list shown, opening task 7
                // detaches and keeps the list and adds the detail; back then removes the detail
                // and reattaches the list.
                if (mInstalledFragment instanceof TaskDetailFragment) {
                    ft.remove(mInstalledFragment);
                } else {
                    mPreviousFragment = mInstalledFragment;
                    ft.detach(mPreviousFragment);
                }

            }
        }
        // show the new fragment now
        ft.replace(R.id.fragment_placeholder, fragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // The commit does not update mInstalledFragment; that happens when onInstallFragment is
        // called for the new fragment.
        ft.commit();
    }

    /**
     * A list gets the query-mode drop-down and hides the home icon, a detail gets the up arrow,
     * and null leaves the bar unchanged.
     */
    private void updateActionBar(Fragment fragment) {
        if (fragment != null) {
            if (fragment instanceof TaskListFragment) {
                showActionBarNavigation(true);
                showActionBarHomeBack(false);
            } else {
                showActionBarNavigation(false);
                showActionBarHomeBack(true);
            }
        }
    }

    private void showActionBarNavigation(boolean enabled) {
        ActionBar actionBar = mActivity.getActionBar();
        if (enabled) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            // Selects the drop-down entry for the current query mode, which is stored as a long
            // and narrowed to int.
            actionBar.setSelectedNavigationItem((int) mListInfo.queryMode);
        } else {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        }
    }

    private void showActionBarHomeBack(boolean enabled) {
        ActionBar actionBar = mActivity.getActionBar();
        if (enabled) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        } else {
            actionBar.setDisplayShowHomeEnabled(false);
        }
    }

    /**
     * Tolerates null because the installed or kept fragment may be absent.
     */
    private void removeFragment(FragmentTransaction ft, Fragment fragment) {
        if (fragment != null) {
            ft.remove(fragment);
        }
    }

    private void openTask(long taskId) {
        TaskDetailFragment taskDetailFragment = TaskDetailFragment.newInstance(taskId);
        showFragment(taskDetailFragment);
    }

    private void openList(TaskListInfo info) {
        Log.d(TAG, "open list:" + info.queryMode);
        TaskListFragment fragment = TaskListFragment.newInstance(info);
        showFragment(fragment);
    }

    @Override
    public void onInstallFragment(Fragment fragment) {
        mInstalledFragment = fragment;
        // The callbacks route list clicks and detail events back into this controller's
        // navigation.
        if (fragment instanceof TaskListFragment) {
            ((TaskListFragment) fragment).setCallback(new TaskListFragmentCallback());
        } else if (fragment instanceof TaskDetailFragment) {
            ((TaskDetailFragment) fragment).setCallback(new TaskDetailFragmentCallback());
        }

        updateActionBar(fragment);
    }

    @Override
    public void onUninstallFragment(Fragment fragment) {
        // Clearing the callback detaches an uninstalled fragment from this controller.
        if (fragment instanceof TaskListFragment) {
            ((TaskListFragment) fragment).setCallback(null);
        } else if (fragment instanceof TaskDetailFragment) {
            ((TaskDetailFragment) fragment).setCallback(null);
        }
    }

    private class TaskListFragmentCallback implements TaskListFragment.Callback {

        @Override
        public void onViewTaskItem(long taskId) {
            // Records the selection before opening the detail for that task.
            mTaskId = (int) taskId;
            openTask(mTaskId);
        }

        @Override
        public void onAdvancingOpAccepted(long taskId) {
        }

        @Override
        public boolean onDragStarted() {
            // Dragging list items is not offered in the single pane.
            return false;
        }

        @Override
        public void onDragEnded() {
        }
    }

    private class TaskDetailFragmentCallback implements TaskDetailFragment.Callback {
        @Override
        public void onBeforeTaskGone(long taskId) {
            // just go back to the previous page
            if (!onBackPressed(false)) {
                // Reached when onBackPressed(false) finds nowhere to go back to, so the activity
                // closes instead of leaving a detail for a task that is gone.
                mActivity.finish();
            }
        }

        @Override
        public void onOpenTask(long taskId) {
        }
    }


}
