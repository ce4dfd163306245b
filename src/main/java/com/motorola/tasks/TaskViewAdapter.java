/*
 * Supplies the filter spinner's rows from two parallel arrays, LABELS and ICONS, which must keep
 * the same length and order. The closed spinner and its drop-down share one binding method and
 * differ only in the layout they inflate.
 */
package com.motorola.tasks;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The action bar's filter list. An item's position, id and query mode are the same number.
 */
public class TaskViewAdapter extends BaseAdapter {

    /**
     * The order here fixes each filter's position, and so its id and query mode. A new filter
     * needs an entry in ICONS at the same index.
     */
    private static final int[] LABELS = {
            R.string.all_tasks, R.string.overdue, R.string.due_today, R.string.starred,
            R.string.by_priority
    };

    private static final int[] ICONS = {
            R.drawable.ic_filter_all_tasks, R.drawable.ic_filter_overdue,
            R.drawable.ic_filter_due_today, R.drawable.ic_filter_starred,
            R.drawable.ic_filter_by_priority
    };

    private final LayoutInflater mInflater;

    public TaskViewAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return LABELS.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the boxed string resource id, not the label text.
        return LABELS[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent, R.layout.task_filter_spinner_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent, R.layout.task_filter_spinner_pop_down_item);
    }

    private View bindView(int position, View convertView, ViewGroup parent, int layout) {
        // A recycled view is reused as it is, so both layouts need a TextView with the id
        // spinner_item_text.
        View view = convertView != null ? convertView
                : mInflater.inflate(layout, parent, false);
        TextView text = (TextView) view.findViewById(R.id.spinner_item_text);
        text.setText(LABELS[position]);
        // The icon goes on the left of the text; 0 means no drawable on the other sides.
        text.setCompoundDrawablesWithIntrinsicBounds(ICONS[position], 0, 0, 0);
        return view;
    }
}
