package com.drabedex.widget.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drabedex.R;
import com.drabedex.types.Shortcut;

/**
 * Rows of shortcuts with an info area and a delete button. Clicks go to ButtonRowClickHandler with
 * the row's Shortcut.
 */
public class ShortcutAdapter extends BaseGroupAdapter<Shortcut>{

	private ButtonRowClickHandler mClickListener;
	private LayoutInflater mInflater;
	private boolean mDeleteMode;
	
	private View.OnClickListener mOnClickListenerInfo = new View.OnClickListener() {
		public void onClick(View v) {
			if (mClickListener != null) {
				// The tag is the row position written on every bind, so a recycled view reports
				// the row it currently shows.
				Integer i = (Integer) v.getTag();
				mClickListener.onInfoAreaClick((Shortcut) getItem(i));
			}
		}
	};

	private View.OnClickListener mOnClickListenerDelete = new View.OnClickListener() {
		public void onClick(View v) {
			if (mClickListener != null) {
				Integer i = (Integer) v.getTag();
				mClickListener.onBtnClickDelete((Shortcut) getItem(i));
				// Removal follows the callback, so the handler gets the item while it is still in
				// the group. With no handler nothing is removed.
				removeItem(i);
			}
		}
	};
	
	public ShortcutAdapter(Context context,ButtonRowClickHandler nClickListener,boolean nDeleteMode) {
		super(context);
		this.mInflater = LayoutInflater.from(context);
		this.mClickListener = nClickListener;
		this.mDeleteMode = nDeleteMode;
	}
	
	/**
	 * Make a view to hold each row.
	 * 
	 * @see android.widget.ListAdapter#getView(int, android.view.View,
	 *      android.view.ViewGroup)
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		// A ViewHolder keeps references to children views to avoid unneccessary
		// calls
		// to findViewById() on each row.
		ViewHolder holder;

		// When convertView is not null, we can reuse it directly, there is no
		// need
		// to re-inflate it. We only inflate a new View when the convertView
		// supplied
		// by ListView is null.
		if (convertView == null) {
			// Listeners are attached once per inflated view. The row identity comes only from the
			// tags refreshed below.
			convertView = mInflater.inflate(R.layout.list_item_shortcut, null);

			// Creates a ViewHolder and store references to the two children
			// views
			// we want to bind data to.
			holder = new ViewHolder();
			holder.text1 = (TextView) convertView.findViewById(R.id.text1);
			holder.text2 = (TextView) convertView.findViewById(R.id.text2);
			holder.clickable = (LinearLayout)convertView.findViewById(R.id.shortcutarea);
			holder.delete = (Button)convertView.findViewById(R.id.delete_button);
			holder.clickable.setOnClickListener(mOnClickListenerInfo);
			holder.delete.setOnClickListener(mOnClickListenerDelete);
			convertView.setTag(holder);
			
		} else {
			// Get the ViewHolder back to get fast access to the TextViews.
			holder = (ViewHolder) convertView.getTag();
		}

		// Bind the data efficiently with the holder.

		Shortcut mShortcut = (Shortcut) getItem(position);
		
		//store the tag position this way you avoid parsing every time the onClick happens
		holder.clickable.setTag(new Integer(position));
		// Both tags must be rewritten on each bind, or a recycled row would act on the item it
		// showed before.
		holder.delete.setTag(new Integer(position));
		
		// type must be non-null, or equals throws. Only "S" and "U" fill and show the second line.
		if(mShortcut.type.equals("S")){
			holder.text1.setText(mShortcut.title);
			holder.text2.setText(mShortcut.title2);
			holder.text2.setVisibility(View.VISIBLE);
		} else  if(mShortcut.type.equals("A")){
			holder.text1.setText(mShortcut.title);
			holder.text2.setVisibility(View.GONE);
		}
		
		
		if(mShortcut.type.equals("C")){
			holder.text1.setText(mShortcut.title);
			holder.text2.setVisibility(View.GONE);
		}
		
		if(mShortcut.type.equals("U")){
			holder.text1.setText(mShortcut.title);
			holder.text2.setText(mShortcut.title2);
			holder.text2.setVisibility(View.VISIBLE);
		}
		
		
		// Set both ways on every bind, because a recycled view keeps whatever visibility it had
		// last.
		if(mDeleteMode){
			holder.delete.setVisibility(View.VISIBLE);
		} else {
			holder.delete.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * An index outside the group throws IndexOutOfBoundsException. notifyDataSetChanged then
	 * rebinds the remaining positions.
	 */
	public void removeItem(int index) throws IndexOutOfBoundsException  {
		this.group.remove( index );
		this.notifyDataSetChanged();
	}
	
	 public static interface ButtonRowClickHandler {
		 public void onInfoAreaClick(Shortcut nShortcut);
		 public void onBtnClickDelete(Shortcut nShortcut);
	}
	 
	
	static private class ViewHolder {
		TextView text1;
		TextView text2;
		ImageView icon;
		LinearLayout clickable;
		Button delete;
	}

}
