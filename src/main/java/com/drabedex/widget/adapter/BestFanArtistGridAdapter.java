/*
 * Fills grid cells for a list of artists: getView reuses a recycled cell or inflates the best-fan
 * grid layout, then loads the artist's photo through the image helper and sets the name and a
 * formatted play count. The display options are built once in the constructor. They show the
 * default artist drawable while loading or when the photo address is empty, and they cache
 * downloaded images on disk.
 */
package com.drabedex.widget.adapter;

import android.content.Context;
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

/**
 * Grid cells of artists: photo, name and the plays counted.
 */
public class BestFanArtistGridAdapter extends BaseGroupAdapter<Artist> {

	/**
	 * Kept so that the play count can be formatted with the app's resources on every getView call.
	 */
	private final Context mContext;
	private final LayoutInflater mInflater;
	private final DisplayImageOptions mOptions;

	public BestFanArtistGridAdapter(Context context) {
		super(context);
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mOptions = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.artist_default)
			.showImageForEmptyUri(R.drawable.artist_default)
			.cacheOnDisc()
			.build();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled cell already has the layout, so it is filled again instead of inflated; the
		// song grid uses this same layout and these ids, so a change to them affects both
		// adapters.
		View v = convertView != null ? convertView : mInflater.inflate(R.layout.grid_item_bestfan, parent, false);
		Artist artist = (Artist) getItem(position);
		// All three fields are set on every call, so nothing from the artist a recycled cell
		// showed before stays visible.
		ImageUtil.setUrlImage(artist.photo, (ImageView) v.findViewById(R.id.grid_photo), mOptions);
		((TextView) v.findViewById(R.id.grid_title)).setText(artist.name);
		((TextView) v.findViewById(R.id.grid_desc)).setText(StringFormatters.getPlayCount(mContext, artist.myPlayCount));
		return v;
	}
}
