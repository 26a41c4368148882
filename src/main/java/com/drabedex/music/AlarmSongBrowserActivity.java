package com.drabedex.music;

import android.content.Intent;

import com.drabedex.types.Song;

/**
 * Picks the song the alarm plays: every song of the library; the one tapped goes back to the
 * caller as "song_id", "title" and "artist".
 */
public class AlarmSongBrowserActivity extends LibraryBrowserActivity {

	@Override
	protected void onSongClick(int index) {
		Song song = mSongs.get(index);
		Intent result = new Intent();
		result.putExtra("song_id", song.id);
		result.putExtra("title", song.title);
		result.putExtra("artist", song.artist.name);
		setResult(RESULT_OK, result);
		finish();
	}
}
