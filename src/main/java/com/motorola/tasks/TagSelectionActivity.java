/*
 * Lets the user check tags of one account and create new ones, then returns the checked tags to
 * the caller. The account arrives in EXTRA_ACCOUNT, and the starting selection comes from
 * EXTRA_SELECTED_TAGS_ARRAY, or from saved state after recreation. tagArray holds that selection,
 * and the list is backed by a cursor of the account's real tags plus a SelectTagAdapter seeded
 * with tagArray. Before the adapter is rebuilt or a result is sent, the current checks are copied
 * back into tagArray. Done and Back return RESULT_OK with the selection; Cancel returns
 * RESULT_CANCELED without it.
 */
package com.motorola.tasks;

import android.accounts.Account;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.tasks.provider.Tasks;

import java.util.ArrayList;

public class TagSelectionActivity extends Activity{
    private static final String TAG = "Task.TagSelectionDialog";
    /**
     * Placeholder tags are excluded, so only real tags can be checked.
     */
    private static final String TAG_WHERE = "is_untagged = 0 AND account_name=? AND account_type=?";
    /**
     * Ids for the managed alert dialogs that AddTag shows.
     */
    private static final int EMPTY_TAG_DIALOG_ID = 0;
    private static final int SPACE_TAG_DIALOG_ID = 1;
    private static final int DUP_TAG_DIALOG_ID = 2;

    public ListView corpusList;
    public EditText mTagEdit;

    public static final String EXTRA_ACCOUNT = "ACCOUNT";
    public static final String EXTRA_SELECTED_TAGS_ARRAY = "SELECTED_TAGS";

    private ActionBar mActionBar;
    private Cursor mSelectTagCursor;
    private SelectTagAdapter mAdapter;
    private Account mAccount;
    /**
     * Current selection. getCheckedTagInfo replaces it with the adapter's list, so it is up to
     * date only right after that call.
     */
    private ArrayList<TagInformation> tagArray = new ArrayList<TagInformation>();
    /**
     * Return codes of AddTag and AddNewTag; VAILD_TAG makes the click handler clear the edit box.
     */
    private int INVAILD_TAG = 0;
    private int VAILD_TAG =1;

    /**
     * Closes the previous cursor before querying again. It then builds a new adapter over the
     * account's real tags, sorted by name, with selectedTag pre-checked. The caller must set
     * mAdapter on the list itself.
     */
    private void getAdapter(ArrayList<TagInformation> selectedTag) {
        if(mSelectTagCursor != null){
           mSelectTagCursor.close();
        }
        mSelectTagCursor = getContentResolver().query(Tasks.Tags.CONTENT_URI, null,
                TAG_WHERE,new String[] { mAccount.name, mAccount.type }, "name ASC");
        mAdapter = new SelectTagAdapter(this, mSelectTagCursor, selectedTag);
    }

    private int AddNewTag(String tagName) {
        // Takes a snapshot of the current checks before the adapter is replaced, so they survive
        // the rebuild below.
        getCheckedTagInfo();
        Log.d("tag dialog","begin insert the name " + tagName);
        ContentValues values = new ContentValues();
        values.put("account_name",mAccount.name);
        values.put("account_type",mAccount.type);
        values.put("name",tagName);
        values.put("is_untagged",Tasks.Tags.VALUE_NOT_UNTAGGED);
        Uri uri = getContentResolver().insert(Tasks.Tags.CONTENT_URI,values);
        // The new row's id is parsed from the returned URI; 0 or less is treated as failure.
        int tagId = (int)ContentUris.parseId(uri);
        int ret = 0;
        if(tagId <=0) {
            Log.d(TAG, "after insert the name");
            ret = INVAILD_TAG;
        } else {
            TagInformation tagInfo = new TagInformation(tagId, tagName, false, mAccount);
            // A newly created tag is added to the selection, so it appears already checked.
            tagArray.add(tagInfo);
            getAdapter(tagArray);
            corpusList.setAdapter(mAdapter);
            ret = VAILD_TAG;
        }
        return ret;
    }

    private int AddTag() {
        // Checks the typed name in order. Empty text shows one dialog and keeps the text. Text of
        // only spaces, such as "  " (trimmed to length 0), shows another and returns VAILD_TAG so
        // the box is cleared. A trimmed name already present for the account shows the duplicate
        // dialog. Otherwise the trimmed name is stored.
        String tagName = mTagEdit.getText().toString();
        if(tagName.length() == 0)
        {
            showDialog(EMPTY_TAG_DIALOG_ID);
            return INVAILD_TAG;
        }
        tagName = tagName.trim();
        if(tagName.length() == 0)
        {
            showDialog(SPACE_TAG_DIALOG_ID);
            return VAILD_TAG;
        }
        else {
            int duptag = TagInformation.getTagIdByTagName(this, mAccount, tagName);
            if( duptag!= -1)
            {
                showDialog(DUP_TAG_DIALOG_ID);
                return INVAILD_TAG;
            }
        }
        return AddNewTag(tagName);
    }
    /**
     * Replaces tagArray with the adapter's current selection; call it before rebuilding the
     * adapter, saving state or returning a result.
     */
    private void getCheckedTagInfo(){
        tagArray.clear();
        tagArray = mAdapter.getCurrentSelect();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tag_selection_dialog);
        Intent intent = getIntent();
        // This extra is required; its name and type are dereferenced below and in every query.
        mAccount = intent.getParcelableExtra(EXTRA_ACCOUNT);
        // Saved state takes precedence over the intent's selection, so checks made before
        // recreation are kept.
        if (savedInstanceState != null)
        {
            ArrayList<TagInformation> selected = savedInstanceState.getParcelableArrayList(EXTRA_SELECTED_TAGS_ARRAY);
            tagArray.addAll(selected);
        }
        else
        {
            if (intent.hasExtra(EXTRA_SELECTED_TAGS_ARRAY)) {
                ArrayList<TagInformation> preSelected = intent.getParcelableArrayListExtra(EXTRA_SELECTED_TAGS_ARRAY);
                tagArray.addAll(preSelected);
            }
        }
        mActionBar = getActionBar();
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setTitle(R.string.select_tags);
        TextView accountView= (TextView)findViewById(R.id.edit_tags_top_text);
        String account =mAccount.name;
        // The local account is labelled with a string resource instead of its account name.
        if(TaskUtility.isLocalAccount(mAccount)){
            account = getString(R.string.name_local_tasks_account);
        }
        accountView.setText(account);
        corpusList = ((ListView)findViewById(android.R.id.list));
        corpusList.setEmptyView(findViewById(android.R.id.empty));
        ImageButton button = (ImageButton)findViewById(R.id.button);
        mTagEdit = (EditText)findViewById(R.id.edit_tag);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(AddTag() == VAILD_TAG ){
                    mTagEdit.setText("");
                }
            }
        });
        getAdapter(tagArray);
        corpusList.setAdapter(mAdapter);
        corpusList.setFocusable(false);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog dialog1 = null;
        {
            int title = 0;
            int message = 0;
            switch(id){
                case EMPTY_TAG_DIALOG_ID:
                    title = R.string.empty_tag_title;
                    message = R.string.empty_tag_message;
                    break;
                case SPACE_TAG_DIALOG_ID:
                    title = R.string.space_tag_title;
                    message = R.string.space_tag_message;
                    break;
                case DUP_TAG_DIALOG_ID:
                    title = R.string.duplicate_tag_title;
                    message = R.string.duplicate_tag_message;
                    break;
            }
            if(title != 0 && message != 0) {
                AlertDialog.Builder ad = new AlertDialog.Builder(this);
                ad.setIconAttribute(android.R.attr.alertDialogIcon);

                // The OK button only dismisses the dialog.
                ad.setNegativeButton(R.string.OK,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        });
                ad.setCancelable(true);

                ad.setTitle(title);
                ad.setMessage(message);
                dialog1 = ad.create();
            }
        }
        return dialog1;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.select_tag_option, menu);
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case R.id.menu_done:
                setResultAndExit(RESULT_OK);
                break;
            case R.id.menu_cancel:
                setResultAndExit(RESULT_CANCELED);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onStart()
    {
        Log.d(TAG, "onStart()");
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        // Closes the last cursor made by getAdapter.
        super.onDestroy();
        if( mSelectTagCursor != null){
            mSelectTagCursor.close();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the live checks rather than the selection the activity started with.
        getCheckedTagInfo();
        outState.putParcelableArrayList(EXTRA_SELECTED_TAGS_ARRAY,tagArray);
    }

    @Override
    public void onBackPressed() {
       setResultAndExit(RESULT_OK);
    }

    /**
     * Only RESULT_OK carries the selection; a cancelled result still gets an intent with no
     * extras.
     */
    private void setResultAndExit(int resultCode) {
        Intent intent = new Intent();
        if(resultCode == RESULT_OK) {
            getCheckedTagInfo();
            intent.putParcelableArrayListExtra(EXTRA_SELECTED_TAGS_ARRAY, tagArray);
        }
        setResult(resultCode, intent);
        finish();
    }
 }
