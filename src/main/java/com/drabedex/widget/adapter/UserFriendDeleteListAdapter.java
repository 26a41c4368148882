package com.drabedex.widget.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drabedex.R;
import com.drabedex.types.User;
import com.drabedex.util.ImageUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

/**
 * Rows of existing friends, each with an info area and a delete button that report the row's User.
 */
public class UserFriendDeleteListAdapter extends BaseGroupAdapter<User>{

	static class ViewHolder {
		TextView name;
		TextView userId;
		ImageView photo;
		Button delete;
		LinearLayout clickable;
	}

	private LayoutInflater mInflater;
	private ButtonRowClickHandler mClickListener;
	private DisplayImageOptions userOptions;

	public static interface ButtonRowClickHandler {
		public void onInfoAreaClick(User nFriendUser);

		public void onBtnClickDelete(User nFriendUser);
	}

	public UserFriendDeleteListAdapter(Context context,
			ButtonRowClickHandler nBtnClickListener) {
		super(context);
		this.mInflater = LayoutInflater.from(context);
		this.mClickListener = nBtnClickListener;
		// Only disc caching is enabled here. Memory caching is not requested.
		userOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.user_default)
				.showImageForEmptyUri(R.drawable.user_default)
				.cacheOnDisc()
				.displayer(new SimpleBitmapDisplayer())
				.build();
	}
	
	private View.OnClickListener mOnClickListenerInfo = new View.OnClickListener() {
		public void onClick(View v) {
			if (mClickListener != null) {
				Integer i = (Integer) v.getTag();
				mClickListener.onInfoAreaClick((User) getItem(i));
			}
		}
	};

	private View.OnClickListener mOnClickListenerDelete = new View.OnClickListener() {
		public void onClick(View v) {
			if (mClickListener != null) {
				Integer i = (Integer) v.getTag();
				// The callback does not remove the row. The caller must call removeItem to drop it
				// from the list.
				mClickListener.onBtnClickDelete((User) getItem(i));
			}
		}
	};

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
			convertView = mInflater.inflate(R.layout.list_item_delete_friends,
					null);

			// Creates a ViewHolder and store references to the two children
			// views
			// we want to bind data to.
			holder = new ViewHolder();
			// This layout reuses the id addFriendListItemClickableArea, so
			// list_item_delete_friends must define it.
			holder.clickable = (LinearLayout) convertView
					.findViewById(R.id.addFriendListItemClickableArea);
			holder.photo = (ImageView) convertView.findViewById(R.id.photo);
			holder.name = (TextView) convertView.findViewById(R.id.username);
			holder.delete = (Button) convertView.findViewById(R.id.delete_button);
			holder.userId = (TextView) convertView.findViewById(R.id.user_id);

			convertView.setTag(holder);
			holder.clickable.setOnClickListener(mOnClickListenerInfo);
			holder.delete.setOnClickListener(mOnClickListenerDelete);

		} else {
			// Get the ViewHolder back to get fast access to the TextViews.
			holder = (ViewHolder) convertView.getTag();
		}

		// Bind the data efficiently with the holder.
		User mUser = (User) getItem(position);
		ImageUtil.setUrlImage(mUser.photo, holder.photo, userOptions);
		
		// store the tag position this way you avoid parsing every time the
		// onClick happens
		holder.clickable.setTag(new Integer(position));
		holder.name.setText(mUser.nickname);
		
		// The text is built by string concatenation, so a null username shows as " @null".
		holder.userId.setText(" @" + mUser.username);
		holder.userId.setTextColor(Color.GRAY);
		
		// Rewritten on each bind so a recycled row deletes the user it now shows.
		holder.delete.setTag(new Integer(position));
		return convertView;
	}

	/**
	 * An index outside the group throws IndexOutOfBoundsException. The list is invalidated after
	 * removal.
	 */
	public void removeItem(int index) throws IndexOutOfBoundsException {
		this.group.remove(index);
		this.notifyDataSetInvalidated();
	}
}
