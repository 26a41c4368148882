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
import com.drabedex.types.User;
import com.drabedex.util.ImageUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

/**
 * Rows of incoming friend requests, each with an info area and add and ignore buttons. Each
 * reports the row's User to the handler.
 */
public class UserFriendRequestedAddListAdapter extends BaseGroupAdapter<User>{

	static class ViewHolder {
		TextView name;
		ImageView photo;
		Button add;
		Button ignore;
		LinearLayout clickable;
	}

	private LayoutInflater mInflater;
	private ButtonRowClickHandler mClickListener;
	private DisplayImageOptions userOptions;

	public static interface ButtonRowClickHandler {
		public void onInfoAreaClick(User nFriendUser);

		public void onBtnClickAdd(User nFriendUser);
		
		public void onBtnClickIgnore(User nFriendUser);
	}

	public UserFriendRequestedAddListAdapter(Context context,
			ButtonRowClickHandler nBtnClickListener) {
		super(context);
		this.mInflater = LayoutInflater.from(context);
		this.mClickListener = nBtnClickListener;
		userOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.user_default)
				.showImageForEmptyUri(R.drawable.user_default)
				.cacheInMemory().cacheOnDisc()
				.displayer(new SimpleBitmapDisplayer())
				.build();
	}
	
	private View.OnClickListener mOnClickListenerAdd = new View.OnClickListener() {
		public void onClick(View v) {
			// There is no null check here, unlike info and ignore, so the handler must be non-null
			// for add clicks.
			Integer i = (Integer) v.getTag();
			mClickListener.onBtnClickAdd((User) getItem(i));
		}
	};
	private View.OnClickListener mOnClickListenerInfo = new View.OnClickListener() {
		public void onClick(View v) {
			if (mClickListener != null) {
				Integer i = (Integer) v.getTag();
				mClickListener.onInfoAreaClick((User) getItem(i));
			}
		}
	};
	
	private View.OnClickListener mOnClickListenerIgnore = new View.OnClickListener() {
		public void onClick(View v) {
			if (mClickListener != null) {
				Integer i = (Integer) v.getTag();
				// Ignoring does not remove the row. The caller decides whether to call removeItem.
				mClickListener.onBtnClickIgnore((User) getItem(i));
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
			convertView = mInflater.inflate(R.layout.list_item_add_friends_request,
					null);

			// Creates a ViewHolder and store references to the two children
			// views
			// we want to bind data to.
			holder = new ViewHolder();
			holder.clickable = (LinearLayout) convertView
					.findViewById(R.id.addFriendListItemClickableArea);
			holder.photo = (ImageView) convertView.findViewById(R.id.photo);
			holder.name = (TextView) convertView.findViewById(R.id.username);
			holder.add = (Button) convertView.findViewById(R.id.add_button);
			holder.ignore = (Button) convertView.findViewById(R.id.ignore_button);

			// All three listeners are attached once at inflation. Which user they act on comes
			// only from the tags written below.
			convertView.setTag(holder);
			holder.clickable.setOnClickListener(mOnClickListenerInfo);
			holder.add.setOnClickListener(mOnClickListenerAdd);
			holder.ignore.setOnClickListener(mOnClickListenerIgnore);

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
		// Both button tags must be refreshed on every bind, since recycled rows keep the tags of
		// their previous user.
		holder.add.setTag(new Integer(position));
		holder.ignore.setTag(new Integer(position));
		return convertView;
	}

	/**
	 * An index outside the group throws IndexOutOfBoundsException. notifyDataSetInvalidated
	 * follows the removal.
	 */
	public void removeItem(int index) throws IndexOutOfBoundsException {
		this.group.remove(index);
		this.notifyDataSetInvalidated();
	}
}
