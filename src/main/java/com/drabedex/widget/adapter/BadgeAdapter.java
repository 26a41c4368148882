/*
 * Shows Badge items in a grid, each cell holding the badge image loaded from its photo URL and the
 * badge name. getView inflates a cell only when none is recycled and keeps its child views in a
 * ViewHolder stored as the view's tag.
 */
package com.drabedex.widget.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabedex.R;
import com.drabedex.types.Badge;
import com.drabedex.util.ImageUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

public class BadgeAdapter extends BaseGroupAdapter<Badge> {

	private LayoutInflater mInflater;
	private DisplayImageOptions badgeOptions;

	static class ViewHolder {
		ImageView badgePhoto;
		TextView badgeTitle;
		boolean applied = false;
	}

	public BadgeAdapter( Context c ) {
		super(c);
		mInflater = LayoutInflater.from(c);
		// Loading or missing images show the default badge drawable. Images are cached in memory
		// as well as on disc and fade in over 1000 ms.
		badgeOptions = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.badge_default)
			.showImageForEmptyUri(R.drawable.badge_default)
			.cacheInMemory()
			.cacheOnDisc()
			.displayer(new FadeInBitmapDisplayer(1000))
		.build();
		
	}

	public View getView (int index, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.badge_grid_item, null);
			holder = new ViewHolder();
			holder.badgePhoto = (ImageView)convertView.findViewById(R.id.badgePhoto);
			holder.badgeTitle = (TextView)convertView.findViewById(R.id.badgeTitle);			

			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder)convertView.getTag();
		}

		final Badge badge = (Badge)getItem(index);

		// The photo URL goes to ImageUtil without a null check, together with the badge options.
		ImageUtil.setUrlImage(badge.photo, holder.badgePhoto, badgeOptions);
		holder.badgeTitle.setText(badge.name);

		return convertView;
	}
}
