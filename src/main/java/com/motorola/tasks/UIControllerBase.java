/*
 * Coordinates the task list screen's action bar, search view and options menu. It turns their
 * events into changes on a shared TaskListInfo, then passes each change to an abstract hook that
 * subclasses implement. The list info and selected task id are set by open() or
 * onRestoreInstanceState(). The search and navigation handlers read that list info without a null
 * check, so one of those two calls must come first. onCreateOptionsMenu() stores the search menu
 * item, so it must run before onSearchRequested() or onPrepareOptionsMenu() use that item.
 */
package com.motorola.tasks;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SearchView;

public abstract class UIControllerBase {

	private final static String TAG = "UIControllerBase";

	/**
	 * Bundle key for the parcelable list info; the task id and search mode use literal keys that
	 * onRestoreInstanceState() must match.
	 */
	private static final String KEY_LIST_CONTEXT = TAG + ".listInfo";

	protected final static int MODE_NORMAL = 0;
	protected final static int MODE_SEARCH = 1;

	final TaskListMain mActivity;
	final FragmentManager mFragmentManager;
	/**
	 * Stays null until open() or onRestoreInstanceState() runs; only the getters below tolerate
	 * null.
	 */
	TaskListInfo mListInfo;
	long mTaskId;
	private int mSearchMode = MODE_NORMAL;
	/**
	 * Assigned in onCreateOptionsMenu(); every method that touches it assumes the menu already
	 * exists.
	 */
	private MenuItem mSearchMenu;

    /**
     * Last text the user typed, kept so it can be put back when the collapsed search view is
     * clicked open again; null means nothing is kept.
     */
    private String mQueryString = null;
    /**
     * When set, the next query text change is skipped once instead of overwriting mQueryString,
     * then the flag is cleared.
     */
    private boolean mExpandCallSetQuery;

	public UIControllerBase(TaskListMain activity) {
		mActivity = activity;
		mFragmentManager = mActivity.getFragmentManager();
	}

	/**
	 * Expanding the action view fires the expand listener set in onCreateOptionsMenu(), which is
	 * what enters search mode.
	 */
	public void onSearchRequested() {

		Log.d( TAG, "onSearchRequested" );
		boolean showSearch = isTaskListFragmentShow();
		if ( showSearch ) {
			mSearchMenu.expandActionView();
			Log.d( TAG, "onSearchRequested true" );
		}
	}

	protected void enterSearchMode() {
		mSearchMode = MODE_SEARCH;
	}

	protected void exitSearchMode() {
		mSearchMode = MODE_NORMAL;
	}

	/**
	 * The list info is switched to the search tag before the hook runs, so the subclass already
	 * sees the new query and tag.
	 */
	protected void onSearchSubmit(String queryTerm) {
		mListInfo.searchText = queryTerm;
		mListInfo.tagId = TaskUtility.SEARCH_TAG_ID;
		this.onSearchSubmitInternal(queryTerm);
	}

	/**
	 * List info and the subclass hook change only if a search is active. The mode flag is reset in
	 * every case, including a collapse with nothing submitted.
	 */
	protected void onSearchQuit() {

		if (mListInfo.isSearch()) {
			mListInfo.searchText = null;
			mListInfo.tagId = TaskUtility.ALL_TAG_ID;
			this.onSearchQuitInternal();
		}
		exitSearchMode();
	}

	/**
	 * Selecting the current mode again does nothing, so the hook runs only on a real change.
	 */
	public void onQueryModeSelected(int queryMode) {
		if (queryMode != mListInfo.queryMode) {
			mListInfo.queryMode = queryMode;
			this.onQueryModeSelectedInternal(queryMode);
		}
	}

	/**
	 * Fields are stored before openInternal() so the subclass can read them during the call.
	 */
	public void open(TaskListInfo listInfo, long taskId) {
		mListInfo = listInfo;
		mTaskId = taskId;
		this.openInternal(listInfo, taskId);
	}

	protected void initActionBarNavigation() {
		ActionBar ab = mActivity.getActionBar();
		// This call replaces all display options with the logo flag alone; the masked call below
		// then clears only the title flag.
		ab.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO);
		ab.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		ab.setListNavigationCallbacks(new TaskViewAdapter(mActivity), mActionBarNavigationCallback);
	}

	protected abstract void onSearchSubmitInternal(String queryTerm);

	protected abstract void onSearchQuitInternal();

	protected abstract void onQueryModeSelectedInternal(int queryMode);

	protected abstract void openInternal(TaskListInfo listInfo, long taskId);

	public abstract boolean onBackPressed(boolean fromSystemBackKey);

	public void onActivityCreated() {
		initActionBarNavigation();
	}

	/**
	 * A saved MODE_SEARCH makes onPrepareOptionsMenu() re-expand the search view after restore.
	 */
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable(KEY_LIST_CONTEXT, mListInfo);
		outState.putLong("taskId", mTaskId);
		outState.putInt("searchMode", mSearchMode);
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		mListInfo = savedInstanceState.getParcelable(KEY_LIST_CONTEXT);
		mTaskId = savedInstanceState.getLong("taskId");
		mSearchMode = savedInstanceState.getInt("searchMode");
	}

	private ActionBar.OnNavigationListener mActionBarNavigationCallback = new ActionBar.OnNavigationListener() {

		@Override
		public boolean onNavigationItemSelected(int itemPosition, long itemId) {
			Log.d(TAG, "onNavigationItemSelected" + itemId);
			// Only item ids from the by-date mode through the by-priority mode count as query
			// modes; others are ignored. True is returned either way, so every selection counts as
			// handled.
			if (itemId >= TaskUtility.QUERY_MODE_ALL_TASKS_BY_DATE
					&& itemId <= TaskUtility.QUERY_MODE_ALL_TASKS_BY_PRIORITY
					&& mListInfo.queryMode != itemId) {
				onQueryModeSelected((int)itemId);
			}
			return true;
		}
	};

	public String getTaskListSearchText() {
		return (mListInfo == null) ? null : mListInfo.searchText;
	}

	/**
	 * The query mode is cast to int on return.
	 */
	public int getTaskListQueryMode() {
		// Without list info, these getters return fixed fallback values
		// (QUERY_MODE_INVALID and INVALID_TAG_ID).
		return (int) ((mListInfo == null) ? TaskUtility.QUERY_MODE_INVALID : mListInfo.queryMode);
	}

	public int getTaskListTagId() {
		return (int) ((mListInfo == null) ? TaskUtility.INVALID_TAG_ID : mListInfo.tagId);
	}

	public abstract void onActivityViewReady();

	public abstract void onInstallFragment(Fragment f);

	public abstract void onUninstallFragment(Fragment f);

	public abstract boolean dispatchTouchEvent(MotionEvent ev);

	public abstract int getLayoutId();

    /**
     * Default is always shown; an override controls search item visibility and whether expand,
     * collapse and search requests act.
     */
    public boolean isTaskListFragmentShow() {
        return true;
    }

    private SearchView.OnQueryTextListener mOnQueryTextListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextChange(String newText) {
            // Returning false leaves the default SearchView handling in place.
            if (mExpandCallSetQuery) {
                mExpandCallSetQuery = false;
            } else {
                mQueryString = newText;
            }
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            // A null, blank or quote-containing query is swallowed by returning true. For example,
            // "  " trims to length 0 and is ignored.
            if (query == null || query.trim().length() == 0
                    || query.contains("\"")) {
                // disable "" special character search
                return true;
            }
            Log.i(TAG, "onQueryTextSubmit: query = " + query);

            SearchView search = (SearchView) mSearchMenu.getActionView();

            // setQuery with submit false keeps the text shown without firing this listener again.
            search.clearFocus();
            search.setQuery(query, false);
            onSearchSubmit(query);
            return true;
        }

    };

    /**
     * mQueryString may be null after a collapse.
     */
    private void restoreSearchViewQueryText() {
        SearchView search = (SearchView) mSearchMenu.getActionView();
        search.setQuery(mQueryString, false);
    }

    private void initSearchView() {
        SearchView search = (SearchView) mSearchMenu.getActionView();
        // The item may have no action view, in which case no listeners are attached.
        if (null != search) {
            search.setOnQueryTextListener(mOnQueryTextListener);
            search.setSubmitButtonEnabled(true);
            // restore query text when user clicks search view
            search.setOnSearchClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Log.d(TAG, "restoreSearchViewQueryText");
                    restoreSearchViewQueryText();
                }
            });
        }
    }

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu) {
		inflater.inflate(R.menu.task_list_main_option, menu);
        MenuItem doneItem = menu.findItem(R.id.task_done);
        // The done item is hidden here, although onOptionsItemSelected() still handles its id.
        doneItem.setVisible(false);

        mSearchMenu = menu.findItem(R.id.menu_search);
        mSearchMenu
                .setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        boolean showSearch = isTaskListFragmentShow();
                        if (showSearch) {
                            onSearchQuit();
                            Log.d(TAG, "onSearchQuit");

                            // clear search string
                            mQueryString = null;
                        }
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        boolean showSearch = isTaskListFragmentShow();
                        if (showSearch) {
                            enterSearchMode();
                            Log.d(TAG, "enterSearchMode");
                        }
                        // The flag is set even when the list is hidden, so the first text change
                        // after expanding cannot clobber the kept query.
                        mExpandCallSetQuery = true;
                        return true;
                    }
                });
        initSearchView();
		return true;
	}

	/**
	 * Hides the search item when the list is hidden and collapses it if open. When the list is
	 * shown and search mode is on, for example after restore, the item is re-expanded.
	 */
	public boolean onPrepareOptionsMenu(MenuInflater inflater, Menu menu) {

	    // hide search menu when task list isn't shown
        boolean showSearch = isTaskListFragmentShow();
        mSearchMenu.setVisible(showSearch);
        Log.d(TAG, "show search menu:" + showSearch);
        if (showSearch) {
            if ((mSearchMode == MODE_SEARCH) && !mSearchMenu.isActionViewExpanded()) {
                mSearchMenu.expandActionView();
                Log.d(TAG, "prepare search Mode");
            }
        } else {
            if (mSearchMenu.isActionViewExpanded()) {
                mSearchMenu.collapseActionView();
                Log.d(TAG, "prepare collapse Mode");
            }
        }
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean handled = true;
		switch (id) {
		case android.R.id.home:
			// The false argument tells the subclass this came from the home button, not the system
			// back key; its result decides whether the item counts as handled.
			handled = onBackPressed(false);
			break;
		case R.id.compose:
			launchEditTaskActivity();
			break;
		case R.id.edit_tags:
			launchEditTagsActivity();
			break;
		case R.id.task_settings:
			launchSettingsActivity();
			break;
		case R.id.task_done:
			mActivity.finish();
			break;
		default:
			// Unknown ids return false so other handlers can take them.
			handled = false;
			break;
		}
		return handled;
	}

	private void launchEditTagsActivity() {
		Intent tagIntent = new Intent(Intent.ACTION_MAIN);
		tagIntent.setClassName(mActivity, TagEditActivity.class.getName());
		// FLAG_ACTIVITY_CLEAR_TOP reuses an existing tag editor in the task and removes activities
		// above it instead of stacking a new copy.
		tagIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mActivity.startActivity(tagIntent);
	}

	private void launchEditTaskActivity() {
		// Sent with no data, so the editor opens without a task to edit.
		Intent comoseIntent = new Intent(Intent.ACTION_EDIT);
		comoseIntent.setClassName(mActivity, EditEvent.class.getName());
		mActivity.startActivity(comoseIntent);
	}

	private void launchSettingsActivity() {
		Intent settingIntent = new Intent(Intent.ACTION_MAIN);
		settingIntent.setClassName(mActivity, TaskSettingActivity.class.getName());
		mActivity.startActivity(settingIntent);
	}
}
