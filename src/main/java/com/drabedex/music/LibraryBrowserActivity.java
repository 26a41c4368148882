/*
 * Builds one flat list of rows from the media store, chosen in load by the starting intent: a
 * search, a list of playlists, artists or albums, a folder of the app's index, or the songs of one
 * group. Each row carries either an intent that reopens this activity one level down, or a song.
 * mRows drives the display, while mSongs holds only the songs, in row order, as the queue a tap
 * plays. Inside an ActivityGroupWithCustomTitle the next level opens in the same tab; otherwise it
 * opens as a new activity of this class.
 */
package com.drabedex.music;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.drabedex.Mironid;
import com.drabedex.R;
import com.drabedex.app.ActivityGroupWithCustomTitle;
import com.drabedex.app.LoadableListActivity;
import com.drabedex.types.Album;
import com.drabedex.types.Artist;
import com.drabedex.types.Song;

import java.util.ArrayList;
import java.util.List;

/**
 * The library's lists over the media store, one per tab of BrowserActivity, chosen by the action
 * it is started with: playlists, artists, songs, albums and folders. A playlist, artist, album or
 * folder opens its songs in the same tab; a song plays the list from there on the player.
 */
public class LibraryBrowserActivity extends LoadableListActivity {

	/**
	 * Actions that pick which list load builds; with any other action, load falls through to the
	 * checks on the extras.
	 */
	static final String PLAYLIST = "com.drabedex.music.PLAYLIST_BROWSER_ACTIVITY";
	static final String ARTIST = "com.drabedex.music.ARTIST_BROWSER_ACTIVITY";
	static final String TRACK = "com.drabedex.music.TRACK_BROWSER_ACTIVITY";
	static final String ALBUM = "com.drabedex.music.ALBUM_BROWSER_ACTIVITY";
	static final String FOLDER = "com.drabedex.music.FOLDER_BROWSER_ACTIVITY";

	/**
	 * The order matters: addSongs reads id, title, artist, album and path by index 0 to 4.
	 */
	private static final String[] SONG_COLUMNS = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
			MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DATA };

	/** One row: what it shows and what a tap opens (an intent) or plays (a song). */
	private static final class Row {
		final String title;
		final String subtitle;
		final Intent open;
		final Song song;

		Row(String title, String subtitle, Intent open, Song song) {
			this.title = title;
			this.subtitle = subtitle;
			this.open = open;
			this.song = song;
		}
	}

	/**
	 * Rows in display order; the list view's positions index into it directly.
	 */
	private final List<Row> mRows = new ArrayList<Row>();
	/**
	 * Only the song rows, in the same relative order, so a song's index here is its place in the
	 * queue handed to the player.
	 */
	protected final ArrayList<Song> mSongs = new ArrayList<Song>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Inside the library's tabs the tab's title bar is used; alone (the alarm's picker) it
		// gets its own.
		if (!isChild()) {
			initPopupCustomTitle();
			setCustomTitleText(R.string.library);
		}
		load(getIntent());
		setListAdapter(new RowAdapter());
		if (mRows.isEmpty()) {
			setEmptyView();
		}
	}

	private void load(Intent intent) {
		String action = intent.getAction();
		Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
		// A search query takes precedence over the action: any intent carrying one lists the
		// matching music.
		if (extras.getString(SearchManager.QUERY) != null) {
			// The query is passed as an argument rather than spliced into the SQL, and it matches
			// anywhere in title, artist or album: "rock" becomes "%rock%".
			String like = "%" + extras.getString(SearchManager.QUERY) + "%";
			addSongs(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.IS_MUSIC + "=1 AND ("
					+ MediaStore.Audio.Media.TITLE + " LIKE ? OR " + MediaStore.Audio.Media.ARTIST + " LIKE ? OR "
					+ MediaStore.Audio.Media.ALBUM + " LIKE ?)", new String[] { like, like, like });
		} else if (PLAYLIST.equals(action)) {
			addGroups(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, MediaStore.Audio.Playlists.NAME, null, "playlist_id");
		} else if (ARTIST.equals(action)) {
			addGroups(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, MediaStore.Audio.Artists.ARTIST,
					MediaStore.Audio.Artists.NUMBER_OF_TRACKS, "artist_id");
		} else if (ALBUM.equals(action)) {
			addGroups(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, MediaStore.Audio.Albums.ALBUM,
					MediaStore.Audio.Albums.ARTIST, "album_id");
		} else if (FOLDER.equals(action)) {
			// Without a "folder" extra the listing starts at the root "/".
			addFolder(extras.getString("folder", "/"));
		} else if (extras.containsKey("playlist_id")) {
			addSongs(MediaStore.Audio.Playlists.Members.getContentUri("external", extras.getLong("playlist_id")), null, null);
		} else if (extras.containsKey("artist_id")) {
			addSongs(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.ARTIST_ID + "=?",
					new String[] { Long.toString(extras.getLong("artist_id")) });
		} else if (extras.containsKey("album_id")) {
			addSongs(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.ALBUM_ID + "=?",
					new String[] { Long.toString(extras.getLong("album_id")) });
		} else {
			addSongs(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.IS_MUSIC + "=1", null);
		}
	}

	private void addGroups(Uri uri, String nameColumn, String detailColumn, String key) {
		Cursor c = MusicUtils.query(this, uri, detailColumn == null ? new String[] { "_id", nameColumn }
				: new String[] { "_id", nameColumn, detailColumn }, null, null, nameColumn);
		if (c == null) {
			return;
		}
		while (c.moveToNext()) {
			// Each group row opens the TRACK list with the group's id under key, which load later
			// turns into a songs query.
			Intent open = new Intent(TRACK).putExtra(key, c.getLong(0));
			// By index, 0 is _id, 1 the name, and 2 the detail, which exists only when a detail
			// column was asked for.
			mRows.add(new Row(c.getString(1), detailColumn == null ? null : c.getString(2), open, null));
		}
		c.close();
	}

	private void addSongs(Uri uri, String selection, String[] args) {
		// A playlist's members table keeps the audio id in a column of its own and has its own
		// play order, so for it the first column and the sort are swapped.
		boolean members = uri.getPath().contains("/members");
		// The array is cloned so the swap does not alter the shared static array.
		String[] columns = SONG_COLUMNS.clone();
		if (members) {
			columns[0] = MediaStore.Audio.Playlists.Members.AUDIO_ID;
		}
		Cursor c = MusicUtils.query(this, uri, columns, selection, args,
				members ? MediaStore.Audio.Playlists.Members.PLAY_ORDER : MediaStore.Audio.Media.TITLE);
		if (c == null) {
			return;
		}
		while (c.moveToNext()) {
			Song song = new Song();
			song.id = c.getLong(0);
			song.title = c.getString(1);
			song.artist = new Artist();
			song.artist.name = c.getString(2);
			song.album = new Album();
			song.album.name = c.getString(3);
			song.path = c.getString(4);
			addSong(song);
		}
		c.close();
	}

	private void addSong(Song song) {
		mSongs.add(song);
		mRows.add(new Row(song.title, song.artist == null ? null : song.artist.name, null, song));
	}

	/** The subfolders and songs of the folder, from the index Mironid keeps. */
	private void addFolder(String folder) {
		Mironid mironid = (Mironid) getApplication();
		List<String> subfolders = mironid.getFolderMap(folder);
		if (subfolders != null) {
			for (String name : subfolders) {
				// Joins without doubling the slash at the root: "/" and "Music" give "/Music",
				// while "/Music" and "Rock" give "/Music/Rock".
				String path = folder.equals("/") ? "/" + name : folder + "/" + name;
				// The trailing slash marks the row as a folder.
				mRows.add(new Row(name + "/", null, new Intent(FOLDER).putExtra("folder", path), null));
			}
		}
		List<Song> songs = mironid.getSongMap(folder);
		if (songs != null) {
			for (Song song : songs) {
				addSong(song);
			}
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Row row = mRows.get(position);
		if (row.open != null) {
			// Inside the tab group, the next list replaces this one in the same tab.
			if (getParent() instanceof ActivityGroupWithCustomTitle) {
				((ActivityGroupWithCustomTitle) getParent()).startChildActivity(row.open);
			} else {
				// Row intents carry only an action and extras, so the class is set here to reopen
				// this activity.
				startActivity(row.open.setClass(this, getClass()));
			}
		} else {
			// indexOf gives the place of the row's song in mSongs, which is the queue index
			// onSongClick expects.
			onSongClick(mSongs.indexOf(row.song));
		}
	}

	/** Plays the songs of the list from this one on, and goes back to the player. */
	protected void onSongClick(int index) {
		MusicUtils.playAll(this, MusicUtils.getIdList(mSongs), index);
		((Mironid) getApplication()).setFromLibrary();
		// Walks up to the outermost activity, so goPlayer acts on the top of a nested tab group.
		Activity root = this;
		while (root.getParent() != null) {
			root = root.getParent();
		}
		BrowserActivity.goPlayer(root);
	}

	private class RowAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mRows.size();
		}

		@Override
		public Object getItem(int position) {
			return mRows.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView != null ? convertView : LayoutInflater.from(LibraryBrowserActivity.this)
					.inflate(android.R.layout.simple_list_item_2, parent, false);
			Row row = mRows.get(position);
			((TextView) v.findViewById(android.R.id.text1)).setText(row.title);
			((TextView) v.findViewById(android.R.id.text2)).setText(row.subtitle);
			return v;
		}
	}
}
