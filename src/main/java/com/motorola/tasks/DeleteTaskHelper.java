package com.motorola.tasks;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Time;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import com.motorola.tasks.provider.Tasks;
import com.motorola.tasks.rrule.TaskRecurrence;
import com.motorola.tasks.rrule.TaskRecurrenceProcessor;

/**
 * This class contains all of the helper methods for deleting task events.
 */
public class DeleteTaskHelper extends DialogFragment {

   private final String TAG = "DeleteTaskHelper";
   private Uri mEventUri;
   private AlertDialog mAlertDialog;
   private static final String KEY_WHICH_DELETE = "which_delete";
   private static final String BUNDLE_WHICH_SELECTED = "which_selected";
   /**
    * Each entry is the index picked in delete_repeating_labels, so the array order must match
    * DELETE_SELECTED (0) and DELETE_ALL (1).
    */
   static final int DELETE_SELECTED = 0;
   static final int DELETE_ALL = 1;
   // Marker value for a date that is not set
   private static final long NO_DATE = Tasks.Events.VALUE_NO_DATE;
   int mWhichDelete;
   private Account mAccount;
   private int mSyncType;
   private long mStartDate = NO_DATE;
   private long mDueDate = NO_DATE;
   /**
    * Starts as an empty recurrence, so mRec is never null when onCreateDialog checks it.
    */
   private TaskRecurrence mRec = new TaskRecurrence();
   private static final String BUNDLE_EVENT_ID = "event_id";

   /**
    * Callback for DeleteTaskHelper
    * <p>
    * This interface can be implemented by a fragment or activity in order to have
    * callbacks before and after a delete.
    * </p>
    */
   public interface OnDeleteListener {
      /**
       * Function called before the delete.
       */
      public void doBeforeDelete(long eventId);

      /**
       * Function called after the delete.
       */
      public void doAfterDelete(long eventId);
   }

   /**
    * Handler for choosing an option in the repeat options list. Stores the
    * selection and enables the OK button.
    */
   private final DialogInterface.OnClickListener mDeleteListListener
           = new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
         // Leaving mWhichDelete at BUTTON_POSITIVE (-1) means nothing is chosen yet. Any real
         // choice is 0 or higher, so OK can be enabled.
         mWhichDelete = which;
         Button b = mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
         if (b != null)
            b.setEnabled(true);
      }
   };

   /**
    * Handler for actually deleting the task. This is determined by which option
    * the user selected in the repeat options.
    */
   private final DialogInterface.OnClickListener mDeleteRepeatingDialogListener
           = new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
         long eventId = ContentUris.parseId(mEventUri);
         OnDeleteListener deleteL = getDeleteCallback();
         // BUTTON_POSITIVE (-1) means no option was picked. Nothing is deleted and neither
         // callback fires.
         if (mWhichDelete != DialogInterface.BUTTON_POSITIVE) {
            if (deleteL != null)
               deleteL.doBeforeDelete(eventId);
            deleteRepeatingTask(mWhichDelete);
            if (deleteL != null)
               deleteL.doAfterDelete(eventId);
         }
      }
   };

   /**
    * Handler for actually deleting a task. This is the
    * same one that is called for deleting a single one time task
    * or a normal repeating task.
    */
   private final DialogInterface.OnClickListener mDeleteNormalDialogListener
           = new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
         Activity parent = getActivity();
         ContentResolver cr = parent.getContentResolver();
         long eventId = ContentUris.parseId(mEventUri);
         // The callbacks wrap the delete, so listeners see the row both before and after it is
         // removed.
         OnDeleteListener deleteL = getDeleteCallback();
         if (deleteL != null)
            deleteL.doBeforeDelete(eventId);
         cr.delete(mEventUri, null, null);
         TaskUtility.sendSyncBroadcast(parent, mSyncType, mAccount);
         Toast.makeText(parent, parent.getResources().getString(R.string.task_deleted),
                 Toast.LENGTH_SHORT).show();
         if (deleteL != null)
            deleteL.doAfterDelete(eventId);
      }
   };


   /**
    * @return A fully constructed deleteTaskHelper that is ready to be shown using show().
    */
   public static DeleteTaskHelper newInstance(Fragment fragment, Uri eventUri, int whichDelete) {
      DeleteTaskHelper deleteHelper = new DeleteTaskHelper();
      // Store the confirmation onto the Bundle
      Bundle bundle = new Bundle();
      long eventId = ContentUris.parseId(eventUri);
      // Only the row id is stored. onCreateDialog rebuilds the URI from Tasks.Events.CONTENT_URI.
      bundle.putLong(BUNDLE_EVENT_ID, eventId);
      bundle.putInt(BUNDLE_WHICH_SELECTED, whichDelete);
      deleteHelper.setArguments(bundle);

      if(fragment != null)
         deleteHelper.setTargetFragment(fragment, 0);

      return deleteHelper;
   }

   /**
    * Builds the dialog that confirms task deletion. Repeating tasks get a choice
    * between deleting the selected occurrence and the whole series.
    * <p>
    * Use DeleteTaskHelper.newInstance to create a fragment instead of onCreateDialog, and then show()
    * should be used to show the dialog.
    * </p>
    */
   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {

      Activity parent=getActivity();
      Bundle args = getArguments();
      long eventId = args.getLong(BUNDLE_EVENT_ID);
      mWhichDelete = args.getInt(BUNDLE_WHICH_SELECTED);
      // A saved selection overrides the argument, so the choice survives recreation of the dialog.
      if (savedInstanceState != null) mWhichDelete = savedInstanceState.getInt(KEY_WHICH_DELETE);

      final String[] EVENT_PROJECTION = new String[] {
             "_id",                                         //0
             "folder_id",                                   //1
             "account_name",                                //2
             "account_type",                                //3
             "rrule",                                       //4
             "rstart",                                      //5
             "regenerate",                                  //6
             "deadoccur",                                   //7
             "utc_start",                                   //8
             "utc_end",                                     //9
             "sync_type",                                   //10
      };
      final int EVENT_ID_INDEX = 0;
      final int EVENT_FOLDER_ID_INDEX = 1;
      final int EVENT_ACCOUNT_NAME_INDEX = 2;
      final int EVENT_ACCOUNT_TYPE_INDEX = 3;
      final int EVENT_RRULE_INDEX = 4;
      final int EVENT_RSTART_INDEX = 5;
      final int EVENT_REGENERATE_INDEX = 6;
      final int EVENT_DEADOCCUR_INDEX = 7;
      final int EVENT_STARTDATE_INDEX = 8;
      final int EVENT_DUEDATE_INDEX = 9;
      final int EVENT_SYNC_TYPE_INDEX = 10;
      Uri uri = ContentUris.withAppendedId(Tasks.Events.CONTENT_URI, eventId);
      // Both click listeners parse the id from mEventUri, so it must be set before the dialog can
      // be clicked.
      mEventUri = uri;
      Cursor cursor = parent.getContentResolver().query(uri,
              EVENT_PROJECTION, null, null, null);
      if (null != cursor && cursor.getCount() > 0) {
         cursor.moveToFirst();
         String accountName = cursor.getString(EVENT_ACCOUNT_NAME_INDEX);
         String accType = cursor.getString(EVENT_ACCOUNT_TYPE_INDEX);
         mAccount = new Account(accountName, accType);
         mSyncType = cursor.getInt(EVENT_SYNC_TYPE_INDEX);
         mStartDate = cursor.getLong(EVENT_STARTDATE_INDEX);
         mDueDate = cursor.getLong(EVENT_DUEDATE_INDEX);
         String rruleStr = cursor.getString(EVENT_RRULE_INDEX);
         long rStart = cursor.getLong(EVENT_RSTART_INDEX);
         int regenerate = cursor.getInt(EVENT_REGENERATE_INDEX);
         int deadoccur = cursor.getInt(EVENT_DEADOCCUR_INDEX);

         Time rstartTime = new Time();
         rstartTime.set(rStart);
         // A recurrence is built only when a rule exists and deadoccur is 0. Otherwise mRec keeps
         // its initial empty value.
         if(rruleStr != null && deadoccur == 0) {
            mRec = new TaskRecurrence(rruleStr, rstartTime, regenerate);
         }
         cursor.close();
         // Only recurring tasks whose regenerate flag isn't 1 get the occurrence-or-series choice.
         // All others get a plain confirmation that deletes the row.
         if(mRec.hasRecurrence() && mRec.regenerate != 1) {
            mAlertDialog = new AlertDialog.Builder(parent)
                    .setTitle(R.string.delete_label)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setSingleChoiceItems(R.array.delete_repeating_labels, mWhichDelete, mDeleteListListener)
                    .setPositiveButton(android.R.string.ok, mDeleteRepeatingDialogListener)
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
            // With no option preselected, OK stays disabled until mDeleteListListener enables it.
            if(mWhichDelete == DialogInterface.BUTTON_POSITIVE) {
               Button b = mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
               if (b != null)
                  b.setEnabled(false);
            }
         }
         else {
            mAlertDialog = new AlertDialog.Builder(parent)
                    .setTitle(R.string.delete_label)
                    .setMessage(R.string.delete_task_msg)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setPositiveButton(android.R.string.ok, mDeleteNormalDialogListener)
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
         }
         return mAlertDialog;
      }
      else {
         // A missing row builds no dialog: the fragment shows nothing and removes itself.
         Log.e(TAG,"decline: get cursor is null");
         if(cursor!=null) cursor.close();
         setShowsDialog(false);
         dismissAllowingStateLoss();
         return null;
      }
   }

   /**
    * Saves the selected delete option.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // Keeps the chosen option so onCreateDialog can restore it after recreation.
      outState.putInt(KEY_WHICH_DELETE, mWhichDelete);
   }


   /**
    * Helper to get the delete callback.
    * <p>
    * Order of attempts:
    * -targetFragment
    * -parent activity
    * -none
    * </p>
    * @return OnDeleteListener The callback or null if none could be found.
    */
   private OnDeleteListener getDeleteCallback() {
      // A target fragment that doesn't implement OnDeleteListener is passed over, and the activity
      // is tried instead.
      Fragment targetFragment = getTargetFragment();
      OnDeleteListener deleteCallback = null;

      // Use target fragment if implements callback.
      if(targetFragment != null && targetFragment  instanceof  OnDeleteListener) {
         deleteCallback = (OnDeleteListener)targetFragment;
      }else{
         // Otherwise use parent activity.
         Activity parentActivity = getActivity();
         if (parentActivity instanceof OnDeleteListener)
            deleteCallback = (OnDeleteListener) parentActivity;
      }
      return deleteCallback;
   }

   /**
    * Deletes a repeating task after verifying whether this event is the last instance or not.
    * @param which_delete the indication of whether this instance is the only one that is to be deleted
    */
   private void deleteRepeatingTask (int which_delete) {
      Activity parent = getActivity();
      ContentResolver cr = parent.getContentResolver();

      // Any value other than DELETE_ALL or DELETE_SELECTED deletes nothing, but the sync broadcast
      // below is still sent.
      switch(which_delete) {
         case DELETE_ALL:
            // delete the entire series, not just this one event, so delete the base event
            cr.delete(mEventUri, null, null);
            Toast.makeText(parent, parent.getResources().getString(R.string.task_deleted),
                    Toast.LENGTH_SHORT).show();
            break;
         case DELETE_SELECTED:
            // remove the recurrence and change the starting time/due date
            TaskRecurrenceProcessor rp = new TaskRecurrenceProcessor();
            // A next occurrence can only be worked out from a due date that is positive and not
            // NO_DATE.
            if((mDueDate> 0) && (mDueDate!= NO_DATE)) {
               long nextDue = rp.getNextOccurence(mRec, mDueDate);
               // A result of zero or less means no occurrence follows this one.
               if(nextDue <= 0) {
                  // the given instance is actually the only one left, so delete from base table
                  Log.d(TAG,"delete as the last instance");
                  cr.delete(mEventUri, null, null);
               }
               else {
                  // remove the given event from the series, by changing the initial due date
                  ContentValues values = new ContentValues();
                  values.put("utc_end", nextDue);
                  // The start date is written only when the task already has one, so a task
                  // without a start doesn't gain one. It keeps its distance before the due date.
                  if(mStartDate != NO_DATE && mStartDate > 0)
                     values.put("utc_start", nextDue - (mDueDate - mStartDate));
                  // reset the completion state
                  values.put("percentage_complete", Tasks.Events.VALUE_PERCENTAGE_START);
                  cr.update(mEventUri, values, null, null);
               }
            }
            else {
               Log.w(TAG,"invalid due date, should not happen for a repeat task, delete the task");
               cr.delete(mEventUri, null, null);
            }
            break;
      }
      // Sent after every branch, whether the row was deleted or updated.
      TaskUtility.sendSyncBroadcast(parent, mSyncType,mAccount);

   }



}
