/*
 * Asks the user to confirm deleting a task and, on confirmation, calls delete on the target
 * fragment when it is a TaskDetailFragment. newInstance stores the task URI in the arguments and
 * records the calling fragment as target; the URI is parsed back in onCreateDialog and only
 * logged. Both buttons close the dialog.
 */
package com.motorola.tasks;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

/**
 * Shows do you really want to delete these tasks dialog.
 */
public class DeleteTaskFragment extends DialogFragment {
    public static final String TAG = "DeleteTaskFragment";

    private static final String BUNDLE_KEY_TASK_URI = "DeleteTaskFragment.URI";

    /**
     * Use this factory method to create a new instance of this fragment.
     *
     * @param deleteUri uri for task to be deleted.
     * @param parentFragment target fragment that performs the delete.
     * @return a new instance of this fragment.
     */
    public static DeleteTaskFragment newInstance(Uri deleteUri, Fragment parentFragment) {
        DeleteTaskFragment fragment = new DeleteTaskFragment();
        Bundle bundle = new Bundle();
        // Kept as a string in the arguments bundle so it is still available when the framework
        // recreates the fragment.
        bundle.putString(BUNDLE_KEY_TASK_URI, deleteUri.toString());
        fragment.setArguments(bundle);
        // The target is read back in the positive-button handler; the request code is not used
        // here.
        fragment.setTargetFragment(parentFragment, 0);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getActivity();
        // Parses back the string stored by newInstance, so the fragment must be created through
        // that factory.
        final Uri uri = Uri.parse(getArguments().getString(BUNDLE_KEY_TASK_URI));
        return new AlertDialog.Builder(context)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setTitle(R.string.delete_label)
                .setMessage(R.string.delete_task_msg)
                .setPositiveButton(R.string.delete_label,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Log.i(TAG, "DeleteTaskFragment"
                                + "onCreateDialog:PositiveButton clicked " + uri.toString());
                        Fragment targetFragment = getTargetFragment();
                        // The instanceof test is false for a null target or any other fragment
                        // type, and then confirming only closes the dialog.
                        if (targetFragment instanceof TaskDetailFragment) {
                            ((TaskDetailFragment) targetFragment).delete();
                        }
                        // Runs whether or not a delete was performed, so the dialog always closes
                        // on confirm.
                        dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Log.i(TAG, "DeleteTaskFragment"
                                + "onCreateDialog:NegativeButton clicked " + uri.toString());
                        // Cancel only closes the dialog; nothing is deleted.
                        dismiss();
                    }
                })
                .create();
    }
}
