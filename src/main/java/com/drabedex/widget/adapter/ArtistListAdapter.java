/*
 * Binds Artist items to list rows whose layout and text depend on a mode fixed at construction.
 * The constructor picks the row layout from the mode and builds one set of image options. getView
 * then reuses recycled rows through a ViewHolder, loads the artist photo or a default drawable,
 * and fills the rank and description according to the same mode. Because rows are recycled, each
 * mode that shows rank or description sets their visibility on every bind instead of relying on
 * the inflated state.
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
import com.drabedex.types.Artist;
import com.drabedex.util.ImageUtil;
import com.drabedex.util.StringFormatters;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

public class ArtistListAdapter extends BaseGroupAdapter<Artist> {

	/**
	 * Mode values passed to the constructor; they select both the row layout and what getView
	 * writes.
	 */
	public final static int TOP_ARTISTS 	= 1;
	public final static int HOT_ARTISTS 	= 2;
	public final static int HOT_ARTISTS_FRIEND		= 3;
	public final static int BEST_FAN 		= 4;
	public final static int SEARCH 			= 5;

	private int mMode;
	private int mLayoutToInflate;
	private LayoutInflater mInflater;
	private DisplayImageOptions artistOptions;
	private Context mContext;

	public ArtistListAdapter ( Context context, int mode ) {
		super(context);
		mInflater = LayoutInflater.from(context);
		mMode = mode;
		mContext = context;

		// Both the stub and the empty-URI cases show the default artist drawable. Images are
		// cached on disc only and fade in over 1000 ms.
		artistOptions = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.artist_default)
			.showImageForEmptyUri(R.drawable.artist_default)
			.cacheOnDisc()
			.displayer(new FadeInBitmapDisplayer(1000))
		.build();
		
		switch (mMode) {
		case TOP_ARTISTS:
			mLayoutToInflate = R.layout.list_item_1_photo;
			break;
		case HOT_ARTISTS:
			mLayoutToInflate = R.layout.list_item_hot_artist;
			break;
		case HOT_ARTISTS_FRIEND:
			mLayoutToInflate = R.layout.list_item_hot_artist;
			break;
		case BEST_FAN:
			mLayoutToInflate = R.layout.list_item_1_photo;
			break;
		// SEARCH and any unknown mode fall through to the single-photo row layout.
		default:
			mLayoutToInflate = R.layout.list_item_1_photo;
		}
	}

	@Override
	public View getView (int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = mInflater.inflate(mLayoutToInflate, null);

			// creates a ViewHolder and store reference to child views
			holder = new ViewHolder();
			// findViewById returns null for an id missing from the inflated layout, so a holder
			// field can be null. getView dereferences rank, desc and desc_ic only inside the modes
			// that use them.
			holder.rank = (TextView)convertView.findViewById(R.id.rank);
			holder.photo = (ImageView)convertView.findViewById(R.id.photo);
			holder.name = (TextView)convertView.findViewById(R.id.text1);
			holder.desc = (TextView)convertView.findViewById(R.id.desc);
			holder.desc_ic = (ImageView)convertView.findViewById(R.id.search_ic);

			convertView.setTag(holder);
		}
		else {
			// uses ViewHolder stored with the view
			holder = (ViewHolder)convertView.getTag();
		}

		final Artist artist = (Artist)getItem(position);

		// A null photo URL shows the default drawable through the same options instead of
		// requesting a URL.
		if (artist.photo == null) {
			ImageUtil.setResImage(R.drawable.artist_default, holder.photo, artistOptions);
		}
		else {
			ImageUtil.setUrlImage(artist.photo, holder.photo, artistOptions);
		}

		holder.name.setText(artist.name);
		
		switch (mMode) {
			case TOP_ARTISTS:
				// The rank is 1-based: position 0 shows "#1".
				holder.rank.setText("#" + Integer.toString(position + 1));
				holder.desc.setText(StringFormatters.getPlayCount(mContext, artist.playCount));
				holder.rank.setVisibility(View.VISIBLE);
				holder.desc.setVisibility(View.VISIBLE);
				break;
			case HOT_ARTISTS:
				holder.rank.setText("#" + Integer.toString(position + 1));
				holder.desc.setText("");
				holder.rank.setVisibility(View.VISIBLE);
				holder.desc.setVisibility(View.VISIBLE);
				break;
			case HOT_ARTISTS_FRIEND: 
				Resources res = mContext.getResources();
				// The lead name is the top listener's nickname, or the localized "You" string when
				// there is none. A trailing space separates it from the phrase that follows.
				String u = (artist.toplistener != null?artist.toplistener.nickname:res.getString(R.string.You)) + " ";
				// listenerCount includes the lead listener. A count of 1 uses the listened-alone
				// phrase and 2 uses the one-friend phrase. Above that, the friends phrase receives
				// listenerCount - 1, so 5 listeners print the lead name with 4.
				if (artist.listenerCount == 1) holder.desc.setText(u + res.getString(R.string.haslistened));
				else if (artist.listenerCount == 2) holder.desc.setText(u + res.getString(R.string.friendlistened));
				else holder.desc.setText(u + String.format(res.getString(R.string.friendslistened), artist.listenerCount - 1));
				holder.rank.setText("#" + Integer.toString(position + 1));
				holder.rank.setVisibility(View.VISIBLE);
				holder.desc.setVisibility(View.VISIBLE);
				break;
			// Only the photo and name are bound; rank and description stay as the layout defines
			// them.
			case BEST_FAN:
				break;
			case SEARCH:
				// Shows the search icon and the listener count as the description, and removes the
				// rank from the layout.
				holder.desc_ic.setVisibility(View.VISIBLE);
				holder.desc.setText(Integer.toString(artist.listenerCount));
				holder.rank.setVisibility(View.GONE);
				holder.desc.setVisibility(View.VISIBLE);
				break;
		}
		return convertView;
	}

	private static class ViewHolder {
		TextView rank;
		TextView desc;
		ImageView photo;
		TextView name;
		ImageView desc_ic; //search only
	}
}
