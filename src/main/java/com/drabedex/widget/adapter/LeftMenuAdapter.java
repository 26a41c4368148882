/*
 * Adapts a mixed list for the side menu, where each element is either a MenuCategory header or a
 * MenuItems entry. One instanceof test drives three decisions: the view type reported for
 * recycling, whether the row can be clicked, and which layout getView inflates and fills. The list
 * given to the constructor is kept by reference, so changes the caller makes to it are seen here.
 */
package com.drabedex.widget.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drabedex.R;
import com.drabedex.types.MenuCategory;
import com.drabedex.types.MenuItems;

import java.util.List;

/**
 * The side menu: category headers, and items with an icon; the selected item is highlighted.
 */
public class LeftMenuAdapter extends BaseAdapter {

	/**
	 * Separate view types keep recycled rows apart: the list only hands getView a convertView of
	 * the same type, so a category layout is never filled as an item.
	 */
	private static final int TYPE_ITEM = 0;
	private static final int TYPE_CATEGORY = 1;

	private final List<Object> mItems;
	private final LayoutInflater mInflater;
	private final Typeface mTypeface;

	public LeftMenuAdapter(List<Object> items, Context context, Typeface typeface) {
		mItems = items;
		mInflater = LayoutInflater.from(context);
		mTypeface = typeface;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Must equal the number of distinct values getItemViewType returns, here TYPE_ITEM and
		// TYPE_CATEGORY.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return getItem(position) instanceof MenuCategory ? TYPE_CATEGORY : TYPE_ITEM;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Category headers are not clickable, which is why areAllItemsEnabled returns false.
		return getItem(position) instanceof MenuItems;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object item = getItem(position);
		if (item instanceof MenuCategory) {
			View v = convertView != null ? convertView : mInflater.inflate(R.layout.menu_row_category, parent, false);
			TextView title = (TextView) v.findViewById(R.id.menu_title);
			title.setText(((MenuCategory) item).mTitle);
			title.setTypeface(mTypeface);
			return v;
		}
		MenuItems menuItem = (MenuItems) item;
		View v = convertView != null ? convertView : mInflater.inflate(R.layout.menu_row_item, parent, false);
		TextView title = (TextView) v.findViewById(R.id.menu_title);
		title.setText(menuItem.mTitle);
		title.setTypeface(mTypeface);
		// The icon goes to the left of the text; the zeros leave the other three sides without a
		// drawable.
		title.setCompoundDrawablesWithIntrinsicBounds(menuItem.mIconRes, 0, 0, 0);
		// The selected state and the background are both set on every call, so a recycled row does
		// not keep the highlight of the item it showed before.
		v.setSelected(menuItem.selected);
		v.setBackgroundResource(menuItem.selected ? R.color.menu_selected : android.R.color.transparent);
		return v;
	}
}
