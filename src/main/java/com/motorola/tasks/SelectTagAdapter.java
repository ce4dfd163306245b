/*
 * Shows a tag cursor as rows with check boxes and keeps the checked state in a map keyed by tag
 * id, not in the views. The map starts from the caller's selection. Each row's click listener adds
 * or removes its tag, and getCurrentSelect hands back the result.
 */
package com.motorola.tasks;

import android.accounts.Account;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The tags of an account, each with a check box. A touch on a row toggles its tag.
 */
public class SelectTagAdapter extends CursorAdapter {

    /**
     * The LinkedHashMap keeps order: tags passed in come first, in their given order, and tags
     * checked later follow in click order.
     */
    private final LinkedHashMap<Integer, TagInformation> mChecked =
            new LinkedHashMap<Integer, TagInformation>();

    public SelectTagAdapter(TagSelectionActivity context, Cursor c,
            ArrayList<TagInformation> selected) {
        super(context, c, true);
        for (TagInformation tag : selected) {
            // A repeated id keeps its first position but takes the later object.
            mChecked.put(tag.getId(), tag);
        }
    }

    /**
     * A new list of the checked tags, each once.
     */
    public ArrayList<TagInformation> getCurrentSelect() {
        return new ArrayList<TagInformation>(mChecked.values());
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.select_tag_listview_item, parent,
                false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        final String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        final Account account = new Account(
                cursor.getString(cursor.getColumnIndexOrThrow("account_name")),
                cursor.getString(cursor.getColumnIndexOrThrow("account_type")));
        ((TextView) view.findViewById(R.id.message)).setText(name);
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
        // The box takes neither clicks nor focus, so a touch anywhere on the row reaches the row's
        // listener.
        checkBox.setClickable(false);
        checkBox.setFocusable(false);
        // This is set on every bind because row views are reused for other tags.
        checkBox.setChecked(mChecked.containsKey(id));
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // remove returns null when the tag was not checked, so one call both unchecks a
                // checked tag and tells when to add an unchecked one.
                if (mChecked.remove(id) == null) {
                    mChecked.put(id, new TagInformation(id, name, false, account));
                }
                checkBox.setChecked(mChecked.containsKey(id));
            }
        });
    }
}
