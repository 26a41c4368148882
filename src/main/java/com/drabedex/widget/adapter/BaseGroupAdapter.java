package com.drabedex.widget.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import com.drabedex.types.Group;

/**
 * An adapter over the caller's Group, which it keeps without copying.
 */
public abstract class BaseGroupAdapter<T> extends BaseAdapter {

    protected Group<T> group = null;

    public BaseGroupAdapter(Context context) {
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

    @Override
    public boolean isEmpty() {
        return getCount() == 0;
    }

    public void setGroup(Group<T> g) {
        group = g;
        notifyDataSetChanged();
    }

    /** Drops the group, when the screen goes away. */
    public void recycle() {
        group = null;
    }
}
