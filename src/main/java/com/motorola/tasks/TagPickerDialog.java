/*
 * Shows a single-choice dialog for filtering by tag. It lists an all-tags entry first, then, for
 * each account with a selected folder, that account's tags followed by its untagged placeholder.
 * The caller passes the tag id to pre-check; onCreateDialog builds the list, finds that id's
 * position and keeps the dialog's ListView. onClick later reads that ListView to report the
 * checked entry's tag id. The target fragment receives the id if it implements onTagPickListener;
 * otherwise the hosting activity does, if it implements it.
 */
package com.motorola.tasks;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.motorola.tasks.provider.Tasks;

import java.util.ArrayList;

public class TagPickerDialog extends DialogFragment implements DialogInterface.OnClickListener
{
    /**
     * Receives the picked tag id, which is ALL_TAGS_ID (-1) when the all-tags entry is chosen.
     */
    public interface onTagPickListener {
        void onTagPicked(long tagID);
    }
    private final static String BUNDLE_SELECTED_TAG_ID = "selected_tag_id";

    private ListView mListView;
    private TagPickerAdapter mAdapter;
    /** Creates a new instance of {@link TagPickerDialog}.
     *
     * @param selectedTagDefault The tag ID to check by default.
     */
    public static TagPickerDialog newInstance(Fragment target, long selectedTagDefault)
    {
        TagPickerDialog fragment = new TagPickerDialog();

        // Set the parameters
        final Bundle args = new Bundle();
        // Stored as a fragment argument so it is still there when the fragment is recreated.
        args.putLong(BUNDLE_SELECTED_TAG_ID, selectedTagDefault);
        fragment.setArguments(args);

        // With no target, getCallBack falls back to the activity.
        if(target!=null)
        fragment.setTargetFragment(target, 0);

        return fragment;
    }

    /** Default constructor. */
    public TagPickerDialog()
    {
        super();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // A missing argument checks the "all tags" entry at position 0.
        final long selectedTagId = getArguments().getLong(BUNDLE_SELECTED_TAG_ID, TagInformation.ALL_TAGS_ID);
        Activity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.view_by_tags);
        builder.setPositiveButton(activity.getString(android.R.string.ok), this);
        builder.setNegativeButton(
                activity.getString(android.R.string.cancel),
                null);
        // Provider queries and string lookups use the application context.
        ArrayList<TagInformation> arrays = getTagsArrays(activity.getApplicationContext());
        mAdapter = new TagPickerAdapter(activity,arrays);
        // An id not found in the list gives position -1, so no item starts checked. The null
        // listener leaves clicks as plain selection changes until OK is pressed.
        builder.setSingleChoiceItems(mAdapter, getSelctedPosition(arrays,selectedTagId),null);
        final AlertDialog dlg = builder.create();
        // Kept so onClick can read the checked position; it exists only once the dialog has been
        // created.
        mListView = dlg.getListView();
        return dlg;
    }

    /** The callback for when a button is clicked. */
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        onTagPickListener callback = getCallBack();
        if (which == DialogInterface.BUTTON_POSITIVE) {
            final int checkedPosition = mListView.getCheckedItemPosition();

            if (checkedPosition != AdapterView.INVALID_POSITION && callback != null) {
                // getItemId returns the tag's id, so checking position 0 reports -1, the all-tags
                // id.
                callback.onTagPicked(mAdapter.getItemId(checkedPosition));
            }
        }
    }

    /**
     * Prefers the target fragment. The activity is tried only when there is no target or the
     * target does not implement the interface; the result is null when neither does.
     */
    private onTagPickListener getCallBack() {
        Fragment target = getTargetFragment();
        onTagPickListener listener = null;
        if(target != null && target instanceof onTagPickListener){
                 listener = (onTagPickListener)target;
        }else{
            Activity activity = getActivity();
            if(activity instanceof onTagPickListener) {
                listener = (onTagPickListener) activity;
            }
        }
        return listener;
    }

    /**
     * Builds a row label: the tag name and, when the tag has an account, a newline plus the
     * account label in small text. For name "Work" and account name "a@b" the text is "Work\na@b"
     * and the span runs from 5, just past the newline, to 8. The all-tags entry has no account, so
     * it shows only its name.
     */
    private SpannableStringBuilder getStringBuilder(Context context, TagInformation info){
        SpannableStringBuilder tagBld = new SpannableStringBuilder();
        String tagName = info.getName();
        Account act = info.getAccount();
        tagBld.append(tagName);
        if(act != null) {
            tagBld.append('\n');
            if(TaskUtility.isLocalAccount(act)){
                tagBld.append(context.getString(R.string.name_local_tasks_account));
            }else{
                tagBld.append(act.name);
            }
            TextAppearanceSpan accSpan = new TextAppearanceSpan(context,
                                                                android.R.style.TextAppearance_Small);
            tagBld.setSpan(accSpan, tagName.length() + 1, tagBld.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return tagBld;
    }

    /**
     * Adapter over a fixed list whose item ids are tag ids, so the list view's checked position
     * maps back to a tag through getItemId.
     */
    private class TagPickerAdapter extends  BaseAdapter{
        private ArrayList<TagInformation> mTags = null;
        private LayoutInflater mInflater = null;
        private Context mContext = null;
        public TagPickerAdapter(Context context,ArrayList<TagInformation> tags){
            mTags = tags;
            mContext = context;
            mInflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }
        @Override
        public int getCount() {
           return mTags == null  ? 0 : mTags.size();
        }

        @Override
        public Object getItem(int position) {
           return ( mTags != null && mTags.size() > position && position >= 0) ? mTags.get(position)
                    :null;
        }

        @Override
        public long getItemId(int position) {

            // Out-of-range positions yield 0 rather than throwing.
            return ( mTags != null && mTags.size() > position && position >= 0) ? mTags.get(position).getId()
                    :0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view;
            CheckedTextView txt;

            // Reuses recycled rows; the layout must contain a CheckedTextView with id text1.
            if(convertView == null){
                view = mInflater.inflate(R.layout.simple_list_item_single_choice,
                        parent,false);
            } else {
                view = convertView;
            }
            txt = (CheckedTextView) view.findViewById(R.id.text1);
            final TagInformation taginfo = (TagInformation) getItem(position);
            if(taginfo != null) {
                txt.setText(getStringBuilder(mContext, taginfo));
            }
            return view;
        }
    }

    /**
     * Assembles the dialog's entries: the all-tags entry first, then each account's list from
     * getTagsAllByAccount, with accounts in account_name order.
     */
    private ArrayList<TagInformation> getTagsArrays(Context context){
        ArrayList<TagInformation> arrays = new ArrayList<TagInformation>();
        TagInformation defaultTag = new TagInformation(TagInformation.ALL_TAGS_ID,
                context.getResources().getString(R.string.all_tags),false,null);
        arrays.add(defaultTag);
        String ACCOUNT_UNIQUE_KEY = "ACCOUNT_KEY";
        final String[] ACCOUNT_PROJECTION =
                new String[] {
                        "_id",
                        "account_name",
                        "account_type",
                        "account_type || account_name AS " + ACCOUNT_UNIQUE_KEY
                };
        String FOLDERS_WHERE = "selected=1";
        //select all accounts by folder table and the folder has be checked.
        Cursor accCursor = context.getContentResolver().query(Tasks.Folders.CONTENT_URI,
                ACCOUNT_PROJECTION,FOLDERS_WHERE + " ) GROUP BY (" + ACCOUNT_UNIQUE_KEY,
                null,
                "account_name");
        if (accCursor != null && accCursor.getCount() > 0) {
            // We have a valid cursor to use
            while (accCursor.moveToNext()) {
                // Columns 1 and 2 are account_name and account_type.
                Account acct = new Account(accCursor.getString(1), accCursor.getString(2));
                ArrayList<TagInformation> temp = TagInformation.getTagsAllByAccount(context,acct);
                arrays.addAll(temp);
            }
        }
        if(accCursor!=null){
            accCursor.close();
        }
        return arrays;
    }

    /**
     * Linear search for the first entry with tagId; returns -1 when absent. The all-tags entry
     * sits at index 0 with id -1, so an id of -1 always maps to position 0.
     */
    private int getSelctedPosition(ArrayList<TagInformation> arrays,long tagId){
        int position = -1;
        for(int i=0;i<arrays.size();i++){
            if(arrays.get(i).getId() == tagId){
                position = i;
                break;
            }
        }
        return position;
    }


}
