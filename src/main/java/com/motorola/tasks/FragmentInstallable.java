package com.motorola.tasks;

import android.app.Fragment;

/**
 * Interface for an activity that can install a fragment.
 */
public interface FragmentInstallable {
	
	/**
	 * Notify the activity that the fragment should be installed.
	 * @param fragment the fragment.
	 */
	public void onInstallFragment(Fragment fragment);
	
	/**
	 * Notify the activity that the fragment should be uninstalled.
	 * @param fragment the fragment.
	 */
	public void onUninstallFragment(Fragment fragment);

}
