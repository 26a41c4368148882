/*
 * A list adapter base that shows the items of an ArrayList given to setGroup, while subclasses
 * supply the views. Each item's id is its position.
 */
package com.drabedex.widget.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * An adapter over the caller's ArrayList, which it keeps without copying.
 */
public abstract class BaseArrayListAdapter<T> extends BaseAdapter {

    protected ArrayList<T> group = null;

    public BaseArrayListAdapter(Context context) {
    }

    @Override
    public int getCount() {
        return group == null ? 0 : group.size();
    }

    @Override
    public Object getItem(int position) {
        return group.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setGroup(ArrayList<T> g) {
        group = g;
        // Tells the list to redraw with the new items. A null list shows as empty.
        notifyDataSetChanged();
    }
}
