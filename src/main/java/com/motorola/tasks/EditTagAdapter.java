/*
 * Shows the user's tags in an editable list, one row per cursor row, with the tag name read from
 * the "name" column. Each row's delete button passes that row's name and "_id" to
 * TagEditActivity.showDeleteTagDialog, which handles the confirmation.
 */
package com.motorola.tasks;

import android.accounts.Account;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

/**
 * edit tag list adapter
 */
public class EditTagAdapter extends CursorAdapter {
   private LayoutInflater mInflater;
   Cursor mCursor;
   Context mcontext;
   TextView tvTagName;
   private Account mAccount;

   /**
    * The true flag turns on auto-requery in CursorAdapter. The context is typed as
    * TagEditActivity, which is what makes the cast in the delete listener hold.
    */
   public EditTagAdapter(TagEditActivity context, Cursor c, Account account) {
      super(context, c, true);
      mInflater = (LayoutInflater)context.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE);
      mcontext = context;
      mAccount = account;
   }

   @Override
   public View newView(Context context, Cursor cursor, ViewGroup parent) {

      return mInflater.inflate(R.layout.edit_tag_listview_item, parent, false);
   }

   @Override
   public void bindView(final View view, Context context, final Cursor cursor) {
      final int tag_name_index = cursor.getColumnIndex("name");
      final int tagid_index = cursor.getColumnIndex("_id");
      final int id = cursor.getInt(tagid_index);
      TextView tvTagName = (TextView)view.findViewById(R.id.edit_tag_name);
      final View deleteButton = view.findViewById(R.id.btn_delete);
      // Name and id are copied into finals at bind time because the shared cursor moves on to
      // other rows. The listener is replaced on every bind since list views get recycled for
      // different tags.
      final String currentText = cursor.getString(tag_name_index);
      tvTagName.setText(currentText);
      View.OnClickListener deleteListener = new View.OnClickListener() {
         public void onClick(View v) {
            ((TagEditActivity)mcontext).showDeleteTagDialog(currentText, id);
         }
      };
      deleteButton.setOnClickListener(deleteListener);
   }
}
