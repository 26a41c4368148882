/*
 * Renders song rows in one of six modes chosen at construction. The mode decides both which layout
 * new rows inflate and which of the rank, description and search icon views getView fills in. Rows
 * are recycled through a ViewHolder stored as the view's tag. Because the mode never changes, a
 * recycled row always has the layout its mode expects. Cover images are loaded through ImageUtil
 * with one options object built in the constructor.
 */
package com.drabedex.widget.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabedex.R;
import com.drabedex.types.Song;
import com.drabedex.util.ImageUtil;
import com.drabedex.util.StringFormatters;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

public class SongListAdapter extends BaseGroupAdapter<Song>{
	
	private LayoutInflater mInflater;
	private Context mContext;
	/**
	 * Set once by the constructor; a value outside the constants below falls to the default layout
	 * and gets no mode-specific binding.
	 */
	private int mMode = 0;
	private int mLayoutToInflate;
	public static final int TOP_SONGS = 1;
	public static final int HOT_SONGS = 2;
	public static final int HOT_SONGS_FRIEND = 3;
	public static final int PLAY_LIST = 4;
	public static final int BEST_FAN = 5;
	public static final int SEARCH = 6;
	/**
	 * Shows song_default while loading or when the URI is empty, caches on disc and fades images
	 * in over 1000 ms.
	 */
	private DisplayImageOptions songOptions;
	
	
	public SongListAdapter(Context context,int mode) {
		super(context);
		this.mInflater = LayoutInflater.from(context);
		this.mMode = mode;
		this.mContext = context;
		songOptions = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.song_default)
		.showImageForEmptyUri(R.drawable.song_default)
		.cacheOnDisc()
		.displayer(new FadeInBitmapDisplayer(1000))
		.build();
		// TOP_SONGS uses the relative two-photo row, both hot modes share the hot-song row, and
		// every other value, including unknown ones, uses list_item_2_photo.
		switch(mMode){
		case TOP_SONGS:
			mLayoutToInflate = R.layout.list_item_2_photo_relative;
			break;
		case HOT_SONGS:
		case HOT_SONGS_FRIEND:
			mLayoutToInflate = R.layout.list_item_hot_song;
			break;
		case PLAY_LIST:
		case BEST_FAN:
		case SEARCH:
		default:
			mLayoutToInflate = R.layout.list_item_2_photo;
			break;
		
		}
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
			convertView = mInflater.inflate(mLayoutToInflate, null);

			// Creates a ViewHolder and store references to the two children
			// views
			// we want to bind data to.
			holder = new ViewHolder();
			// The photo, text1 and text2 views are dereferenced in every mode, so every layout
			// must contain them; the rank and desc views are needed in all named modes, and
			// search_ic only in SEARCH.
			holder.rank = (TextView) convertView.findViewById(R.id.rank);
			holder.photo = (ImageView) convertView.findViewById(R.id.photo);
			holder.title = (TextView) convertView.findViewById(R.id.text1);
			holder.artist = (TextView) convertView.findViewById(R.id.text2);
			holder.desc = (TextView) convertView.findViewById(R.id.desc);
			holder.desc_ic = (ImageView) convertView.findViewById(R.id.search_ic);

			convertView.setTag(holder);
			
		} else {
			// Get the ViewHolder back to get fast access to the TextViews.
			holder = (ViewHolder) convertView.getTag();
		}

		// Bind the data efficiently with the holder.

		Song mSong = (Song) getItem(position);
		ImageUtil.setUrlImage(mSong.photo, holder.photo,songOptions);
		holder.title.setText(mSong.title);
		// Visibility is set on both branches so a recycled row never keeps the previous song's
		// artist showing.
		if (mSong.artist != null) {
			holder.artist.setText(mSong.artist.name);
			holder.artist.setVisibility(View.VISIBLE);
		} else {
			holder.artist.setVisibility(View.GONE);
		}

		switch (mMode) {
		case TOP_SONGS:
			holder.desc.setText(StringFormatters.getPlayCount(mContext, mSong.playCount));
			// Rank is one-based: position 0 shows "#1", position 9 shows "#10".
			holder.rank.setText("#" + Integer.toString(position + 1));
			holder.rank.setVisibility(View.VISIBLE);
			holder.desc.setVisibility(View.VISIBLE);
			break;
		case HOT_SONGS:
			holder.rank.setText("#" + Integer.toString(position + 1));
			// Cleared explicitly so a recycled row shows no leftover description.
			holder.desc.setText("");
			holder.rank.setVisibility(View.VISIBLE);
			holder.desc.setVisibility(View.VISIBLE);
			break;
		case HOT_SONGS_FRIEND:
			Resources res = mContext.getResources();
			// Uses the top listener's nickname when present, otherwise the localized "You" string.
			String prefix = mSong.toplistener != null ? mSong.toplistener.nickname
					: res.getString(R.string.You);
			prefix += " ";
			// A count of 1 or 2 gets a fixed phrase; any other count, including 0, uses the
			// formatted string with one subtracted, so 5 becomes 4 and 0 becomes -1.
			if (mSong.listenerCount == 1) {
				holder.desc.setText(prefix
						+ res.getString(R.string.haslistened));
			} else if (mSong.listenerCount == 2) {
				holder.desc
						.setText(prefix + res.getString(R.string.friendlistened));
			} else {
				holder.desc
						.setText(prefix
								+ String.format(
										res.getString(R.string.friendslistened), mSong.listenerCount - 1));
			}
			holder.rank.setText("#" + Integer.toString(position + 1));
			holder.rank.setVisibility(View.VISIBLE);
			holder.desc.setVisibility(View.VISIBLE);
			break;
		case PLAY_LIST:
			holder.desc.setText(
					StringFormatters.getRelativeTimeSpanString(mContext, mSong.date));
			holder.rank.setVisibility(View.GONE);
			holder.desc.setVisibility(View.VISIBLE);
			break;
			
		case SEARCH:
			holder.desc_ic.setVisibility(View.VISIBLE);
			// Shows the raw listener count next to the search icon, which is made visible only in
			// this mode.
			holder.desc.setText(Integer.toString(mSong.listenerCount));
			holder.rank.setVisibility(View.GONE);
			holder.desc.setVisibility(View.VISIBLE);
			break;
		// No mode-specific binding here, so rank and desc keep whatever the layout or an earlier
		// binding left.
		default:
		}

		return convertView;
	}

	/**
	 * Caches the row's child views so rebinding a recycled row skips findViewById.
	 */
	static private class ViewHolder {
		TextView rank;
		ImageView photo;
		TextView title;
		TextView artist;
		TextView desc;
		ImageView desc_ic;
	}
	
}
