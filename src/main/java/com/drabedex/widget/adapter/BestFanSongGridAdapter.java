/*
 * Fills the same best-fan grid cells for songs: each cell gets the album art, the title and a
 * subtitle chosen in getView. The display options are built once; they show the default song
 * drawable while loading or for an empty photo address, and cache images on disk.
 */
package com.drabedex.widget.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabedex.R;
import com.drabedex.types.Song;
import com.drabedex.util.ImageUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * Grid cells of songs: album art, title, and the song's best fan or else its artist.
 */
public class BestFanSongGridAdapter extends BaseGroupAdapter<Song> {

	private final LayoutInflater mInflater;
	private final DisplayImageOptions mOptions;

	public BestFanSongGridAdapter(Context context) {
		super(context);
		mInflater = LayoutInflater.from(context);
		mOptions = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.song_default)
			.showImageForEmptyUri(R.drawable.song_default)
			.cacheOnDisc()
			.build();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The layout and ids are shared with the artist grid, so a change to grid_item_bestfan
		// affects both adapters.
		View v = convertView != null ? convertView : mInflater.inflate(R.layout.grid_item_bestfan, parent, false);
		Song song = (Song) getItem(position);
		// The subtitle prefers the top listener's nickname and falls back to the artist's name;
		// with neither it is set to an empty string, so a recycled cell never keeps an old
		// subtitle.
		ImageUtil.setUrlImage(song.photo, (ImageView) v.findViewById(R.id.grid_photo), mOptions);
		((TextView) v.findViewById(R.id.grid_title)).setText(song.title);
		((TextView) v.findViewById(R.id.grid_desc)).setText(song.toplistener != null ? song.toplistener.nickname
				: song.artist != null ? song.artist.name : "");
		return v;
	}
}
