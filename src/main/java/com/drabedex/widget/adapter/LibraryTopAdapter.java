/*
 * Array adapter for library top rows that pairs each title string with one optional icon shared by
 * all rows. Both constructors keep the titles in mTitles, which getView reads by position, and
 * store the icon resource. getView inflates a row only when none is recycled and reuses its
 * ViewHolder after that.
 */
package com.drabedex.widget.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabedex.R;

import java.util.ArrayList;
import java.util.List;

public class LibraryTopAdapter extends ArrayAdapter<String> {

	static class ViewHolder {
		ImageView icon;
		TextView text;
	}

	private Context mContext;
	private List<String> mTitles;
	/**
	 * A negative value hides the icon in every row.
	 */
	private int mIconResourceId = -1;

	public LibraryTopAdapter(Context context, List<String> objects, int resource) {
		super(context, R.layout.library_list_item_top, objects);
		mContext = context;
		// Keeps the caller's own list, which is the same list passed to ArrayAdapter.
		mTitles = objects;
		mIconResourceId = resource;
	}

	public LibraryTopAdapter(Context context, String[] strings, int resource) {
		super(context, R.layout.library_list_item_top, strings);
		mContext = context;
		// The array is copied into a new list, so mTitles has the same titles in the same order as
		// the array given to the superclass.
		mTitles = new ArrayList<String>(strings.length);
		for (String e : strings) {
			mTitles.add(e);
		}
		mIconResourceId = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;

		if (v == null) {
			LayoutInflater li = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = li.inflate(R.layout.library_list_item_top, null);

			holder = new ViewHolder();
			holder.icon = (ImageView)v.findViewById(R.id.icon1);
			holder.text = (TextView)v.findViewById(R.id.text1);

			v.setTag(holder);
		}
		else {
			holder = (ViewHolder)v.getTag();
		}

		// Every row gets the same icon, and the drawable is looked up again on each bind.
		if (mIconResourceId >= 0) {
			holder.icon.setVisibility(View.VISIBLE);
			holder.icon.setImageDrawable(mContext.getResources().getDrawable(mIconResourceId));
		}
		else {
			holder.icon.setVisibility(View.GONE);
		}

		holder.text.setText(mTitles.get(position));

		return v;
	}
}
