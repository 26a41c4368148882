/*
 * Builds a sectioned list from titled adapters: each section takes one header row followed by its
 * adapter's rows, so a section with n rows occupies n + 1 positions. getItem, getItemViewType and
 * getView all walk the sections in insertion order, subtracting each section's size, and answer
 * with the header at a section's position 0. One shared observer, attached in addSection and
 * detached in removeObserver, passes a section's changes on to this adapter's observers.
 */
package com.drabedex.widget.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drabedex.R;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A list of sections, each a header row with its title followed by the rows of its adapter.
 * Header rows cannot be clicked.
 */
public class SeparatedListAdapter extends BaseAdapter implements ObservableAdapter {

    /**
     * Header rows use type 0; the rows of the sections are numbered from 1 upward, in one block
     * per section.
     */
    private static final int TYPE_HEADER = 0;

    /**
     * Keyed by title in a LinkedHashMap, so adding a section under an existing title replaces its
     * adapter but keeps the section's original place in the order.
     */
    public final Map<String, Adapter> sections = new LinkedHashMap<String, Adapter>();
    private final LayoutInflater mInflater;
    private final int mHeaderLayout;
    private final Typeface mTypeface;
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    public SeparatedListAdapter(Context context) {
        // Without a typeface, the header keeps the font that its layout sets.
        this(context, R.layout.list_header, null);
    }

    public SeparatedListAdapter(Context context, Typeface typeface) {
        this(context, R.layout.list_header, typeface);
    }

    public SeparatedListAdapter(Context context, int headerLayout) {
        this(context, headerLayout, null);
    }

    private SeparatedListAdapter(Context context, int headerLayout, Typeface typeface) {
        mInflater = LayoutInflater.from(context);
        mHeaderLayout = headerLayout;
        mTypeface = typeface;
    }

    public void addSection(String section, Adapter adapter) {
        sections.put(section, adapter);
        adapter.registerDataSetObserver(mObserver);
    }

    @Override
    public void removeObserver() {
        for (Adapter adapter : sections.values()) {
            adapter.unregisterDataSetObserver(mObserver);
        }
    }

    @Override
    public Object getItem(int position) {
        for (Map.Entry<String, Adapter> section : sections.entrySet()) {
            int size = section.getValue().getCount() + 1;
            if (position == 0) {
                return section.getKey();
            }
            if (position < size) {
                // The header takes offset 0, so the section's own row index is one less. Example:
                // sections of 2 and 3 rows have sizes 3 and 4; position 5 passes the first section
                // (5 >= 3), becomes 2, and returns row 1 of the second section.
                return section.getValue().getItem(position - 1);
            }
            position -= size;
        }
        return null;
    }

    @Override
    public int getCount() {
        int total = 0;
        for (Adapter adapter : sections.values()) {
            // Each section adds one for its header even when its adapter is empty, so an empty
            // section still shows a header row.
            total += adapter.getCount() + 1;
        }
        return total;
    }

    @Override
    public int getViewTypeCount() {
        // Starts at one for the header type that all sections share.
        int total = 1;
        for (Adapter adapter : sections.values()) {
            total += adapter.getViewTypeCount();
        }
        return total;
    }

    @Override
    public int getItemViewType(int position) {
        int type = 1;
        for (Adapter adapter : sections.values()) {
            int size = adapter.getCount() + 1;
            if (position == 0) {
                return TYPE_HEADER;
            }
            if (position < size) {
                int own = adapter.getItemViewType(position - 1);
                // A section's types are shifted past the header type and past the types of earlier
                // sections; negative types such as IGNORE_ITEM_VIEW_TYPE pass through unshifted.
                return own < 0 ? own : type + own;
            }
            position -= size;
            type += adapter.getViewTypeCount();
        }
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only header rows are disabled; a position past all sections gets IGNORE_ITEM_VIEW_TYPE
        // and so counts as enabled.
        return getItemViewType(position) != TYPE_HEADER;
    }

    @Override
    public boolean isEmpty() {
        // Reports empty when every section's adapter is empty, even though getCount still counts
        // their header rows.
        for (Adapter adapter : sections.values()) {
            if (!adapter.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        for (Map.Entry<String, Adapter> section : sections.entrySet()) {
            int size = section.getValue().getCount() + 1;
            if (position == 0) {
                // A recycled convertView here is always a header, since headers have their own
                // view type, so only its title and typeface need setting again.
                View header = convertView != null ? convertView : mInflater.inflate(mHeaderLayout, parent, false);
                TextView title = (TextView) header.findViewById(R.id.list_header_title);
                title.setText(section.getKey());
                if (mTypeface != null) {
                    title.setTypeface(mTypeface);
                }
                return header;
            }
            if (position < size) {
                // The convertView is handed on to the section's adapter; the shifted view type
                // means it came from a row of that same adapter and type.
                return section.getValue().getView(position - 1, convertView, parent);
            }
            position -= size;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
