/*
 * Presents several ListAdapters and single views as one list by walking its pieces in order,
 * subtracting each piece's count from the position until the position falls inside a piece. Item,
 * view type, enabled state and view are all found by that same walk. Changes reported by an added
 * adapter reach this adapter's own observers through one shared observer, which removeObserver
 * detaches again.
 */
package com.drabedex.widget.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins adapters and single views, in the order they are added, into one list. An added view is a
 * row of its own that cannot be clicked.
 */
public class MergeAdapter extends BaseAdapter implements ObservableAdapter {

    /**
     * Pieces in display order; a single view is wrapped in a ViewAdapter so that it can be walked
     * like any other adapter.
     */
    private final List<ListAdapter> pieces = new ArrayList<ListAdapter>();
    /**
     * Forwards a change or invalidation from any added adapter to whoever watches this merged
     * adapter, so the combined counts are read again.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    public MergeAdapter() {
    }

    public void addAdapter(ListAdapter adapter) {
        pieces.add(adapter);
        // Registering here is what makes the merged list refresh when this piece's data changes.
        adapter.registerDataSetObserver(observer);
    }

    public void addView(View view) {
        // Views get no observer, because a ViewAdapter always holds exactly one row.
        pieces.add(new ViewAdapter(view));
    }

    @Override
    public void removeObserver() {
        for (ListAdapter piece : pieces) {
            // Wrapped views are skipped because the observer was only registered on adapters added
            // through addAdapter.
            if (!(piece instanceof ViewAdapter)) {
                piece.unregisterDataSetObserver(observer);
            }
        }
    }

    @Override
    public int getCount() {
        int count = 0;
        for (ListAdapter piece : pieces) {
            count += piece.getCount();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        for (ListAdapter piece : pieces) {
            if (position < piece.getCount()) {
                return piece.getItem(position);
            }
            // Example: for pieces with counts 3, 1 and 5, position 5 fails 5 < 3 and becomes 2,
            // then fails 2 < 1 and becomes 1, and so it is item 1 of the third piece.
            position -= piece.getCount();
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The merged position is used as the id, so an id moves whenever an earlier piece changes
        // its count.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        int count = 0;
        for (ListAdapter piece : pieces) {
            count += piece.getViewTypeCount();
        }
        // Each piece gets its own block of type numbers; the result is at least 1 because a list
        // view requires a positive type count.
        return Math.max(count, 1);
    }

    @Override
    public int getItemViewType(int position) {
        int offset = 0;
        for (ListAdapter piece : pieces) {
            if (position < piece.getCount()) {
                int type = piece.getItemViewType(position);
                // Types are shifted by the type counts of earlier pieces so that two pieces never
                // share a number. A negative type such as IGNORE_ITEM_VIEW_TYPE from a wrapped
                // view passes through unshifted, which keeps that row out of recycling. Example:
                // after a first piece with 2 types, type 1 of the second piece becomes 3.
                return type < 0 ? type : offset + type;
            }
            position -= piece.getCount();
            offset += piece.getViewTypeCount();
        }
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        for (ListAdapter piece : pieces) {
            if (position < piece.getCount()) {
                return piece.isEnabled(position);
            }
            position -= piece.getCount();
        }
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        for (ListAdapter piece : pieces) {
            if (position < piece.getCount()) {
                return piece.getView(position, convertView, parent);
            }
            position -= piece.getCount();
        }
        return null;
    }

    /** One view as a piece of one row. */
    private static class ViewAdapter extends BaseAdapter {
        /**
         * The same view object is returned for its row and convertView is ignored, which is why
         * its view type keeps it out of recycling.
         */
        private final View mView;

        ViewAdapter(View view) {
            mView = view;
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Object getItem(int position) {
            return mView;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public int getItemViewType(int position) {
            return IGNORE_ITEM_VIEW_TYPE;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return mView;
        }
    }
}
