/*
 * Creates a playlist in the external MediaStore, named from the text field. When the starting
 * intent carries a song id, that song is added to the new playlist. The result code tells the
 * caller whether the insert returned a row.
 */
package com.drabedex.music;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import com.drabedex.R;

/**
 * Makes a playlist of the device under the name typed, with the song (extra com.drabedex.ID) in
 * it.
 */
public class CreatePlaylist extends Activity {

	private EditText mName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_playlist);
		setTitle(R.string.new_playlist);
		mName = (EditText) findViewById(R.id.playlist_name);
		findViewById(R.id.create).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				create();
			}
		});
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void create() {
		String name = mName.getText().toString().trim();
		// A blank or whitespace-only name does nothing and leaves the screen open.
		if (name.length() == 0) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Playlists.NAME, name);
		Uri uri = getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
		if (uri == null) {
			setResult(RESULT_CANCELED);
		} else {
			long songId = getIntent().getLongExtra("com.drabedex.ID", -1);
			if (songId >= 0) {
				// The new playlist's id is the last path segment of the uri the insert returned.
				MusicUtils.addToPlaylist(this, new long[] { songId }, Long.parseLong(uri.getLastPathSegment()));
			}
			setResult(RESULT_OK);
		}
		finish();
	}
}
