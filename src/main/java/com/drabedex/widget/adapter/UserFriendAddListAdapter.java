package com.drabedex.widget.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;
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
import com.drabedex.util.SquareImageDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

/**
 * Rows of users who can be added as friends, with an info area and an add button. Both report the
 * row's User to the handler.
 */
public class UserFriendAddListAdapter extends BaseGroupAdapter<User>{

	static class ViewHolder {
		TextView name;
		ImageView photo;
		TextView sitename;
		Button add;
		LinearLayout clickable;
		CharSequence addText;
		float addTextSize;
	}

	private LayoutInflater mInflater;
	private ButtonRowClickHandler mClickListener;
	private DisplayImageOptions userOptions;

	public static interface ButtonRowClickHandler {
		public void onInfoAreaClick(User nFriendUser);

		public void onBtnClickAdd(User nFriendUser);
	}

	public UserFriendAddListAdapter(Context context,
			ButtonRowClickHandler nBtnClickListener) {
		super(context);
		this.mInflater = LayoutInflater.from(context);
		this.mClickListener = nBtnClickListener;
		// resetViewBeforeLoading clears the previous bitmap, so a recycled row does not show
		// another user's photo while loading. RGB_565 uses 2 bytes per pixel instead of 4.
		userOptions = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading()
				.showStubImage(R.drawable.user_default)
				.showImageForEmptyUri(R.drawable.user_default)
				.cacheInMemory().cacheOnDisc()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY)
				.displayer(new SquareImageDisplayer(100))
				.build();
	}
	
	private View.OnClickListener mOnClickListenerAdd = new View.OnClickListener() {
		public void onClick(View v) {
			// Unlike the info listener, there is no null check here, so a null handler throws on
			// an add click.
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
			convertView = mInflater.inflate(R.layout.list_item_add_friends,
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
			holder.addText = holder.add.getText();
			holder.addTextSize = holder.add.getTextSize();
			holder.sitename = (TextView) convertView
					.findViewById(R.id.site_username);

			convertView.setTag(holder);
			// Listeners are wired once at inflation. Per-row identity comes from the position tags
			// set on every bind.
			holder.clickable.setOnClickListener(mOnClickListenerInfo);
			holder.add.setOnClickListener(mOnClickListenerAdd);

		} else {
			// Get the ViewHolder back to get fast access to the TextViews.
			holder = (ViewHolder) convertView.getTag();
		}

		// Bind the data efficiently with the holder.
		User mUser = (User) getItem(position);
		ImageUtil.setUrlImage(mUser.photo, holder.photo, userOptions);
		
		// store the tag position this way you avoid parsing every time the
		// onClick happens
		if (mUser.relation != null && mUser.relation.equals("R")) {
			holder.add.setEnabled(false);
			holder.add.setTextSize(8);
			holder.add.setText(R.string.waitingfriendaccept2);
		} else {
			holder.add.setEnabled(true);
			holder.add.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.addTextSize);
			holder.add.setText(holder.addText);
		}
		holder.clickable.setTag(new Integer(position));
		holder.name.setText(mUser.nickname);
		holder.sitename.setText(mUser.site_username);
		// Must be set on every bind, or a recycled row would add the user it showed before.
		holder.add.setTag(new Integer(position));
		return convertView;
	}

	/**
	 * An index outside the group throws IndexOutOfBoundsException. notifyDataSetInvalidated is
	 * called after removal.
	 */
	public void removeItem(int index) throws IndexOutOfBoundsException {
		this.group.remove(index);
		this.notifyDataSetInvalidated();
	}
}
