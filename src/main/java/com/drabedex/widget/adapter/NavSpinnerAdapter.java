package com.drabedex.widget.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.drabedex.R;

import java.util.List;

/**
 * The action bar's list navigation: closed, it shows the title (a user's or a concert's name, or
 * the screen's) over the chosen item; open, the items.
 */
public class NavSpinnerAdapter extends ArrayAdapter<String> {

	private final LayoutInflater mInflater;
	private String mTitle;

	public NavSpinnerAdapter(Context context, List<String> items, String title) {
		super(context, R.layout.layout_nav_spinner_dropdown, items);
		mInflater = LayoutInflater.from(context);
		mTitle = title;
	}

	public void setUsername(String title) {
		mTitle = title;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : mInflater.inflate(R.layout.layout_nav_spinner, parent, false);
		((TextView) view.findViewById(R.id.nav_title)).setText(mTitle);
		((TextView) view.findViewById(R.id.nav_item)).setText(getItem(position));
		return view;
	}
}
