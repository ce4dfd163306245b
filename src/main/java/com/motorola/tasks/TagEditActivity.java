/*
 * Queries the local account's tags, without the untagged one, sorted by name, and hands the cursor
 * to EditTagAdapter. After a confirmed delete the list is refreshed by querying again and swapping
 * in the new cursor. onDestroy swaps in null so the last cursor is let go.
 */
package com.motorola.tasks;

import android.accounts.Account;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;

import com.motorola.tasks.provider.Tasks;

/**
 * Lists the tags of the phone's own account; each row can delete its tag.
 */
public class TagEditActivity extends ListActivity {

    /**
     * Leaves out the untagged tag. The two placeholders take the account name and then the account
     * type, in that order.
     */
    private static final String TAG_WHERE = "is_untagged = 0 AND account_name=? AND account_type=?";

    private final Account mAccount = TaskUtility.getLocalAccount();

    private EditTagAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tag_edit_activity);
        setTitle(R.string.edit_tags);
        mAdapter = new EditTagAdapter(this, queryTags(), mAccount);
        setListAdapter(mAdapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // changeCursor closes the cursor it replaces, so the adapter's cursor is closed here when
        // the activity ends.
        mAdapter.changeCursor(null);
    }

    private Cursor queryTags() {
        return getContentResolver().query(Tasks.Tags.CONTENT_URI, null, TAG_WHERE,
                new String[] { mAccount.name, mAccount.type }, "name ASC");
    }

    /**
     * Asks first, then deletes the tag; its tasks fall back to the untagged tag.
     */
    void showDeleteTagDialog(String tagName, final int tagId) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.delet_tag_title)
                .setMessage(getString(R.string.tag_delete_message, tagName))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        getContentResolver().delete(
                                ContentUris.withAppendedId(Tasks.Tags.CONTENT_URI, tagId), null,
                                null);
                        // A fresh query replaces the cursor so the deleted row disappears.
                        // changeCursor closes the old cursor.
                        mAdapter.changeCursor(queryTags());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
