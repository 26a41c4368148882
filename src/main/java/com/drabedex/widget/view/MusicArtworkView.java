package com.drabedex.widget.view;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.drabedex.R;

/**
 * The artwork of a song in the tag editor: the bitmap given, or else the album art that the
 * media store holds for the song's album, or else a placeholder.
 */
public class MusicArtworkView extends ImageView {

	private static final Uri ALBUM_ART = Uri.parse("content://media/external/audio/albumart");
	private static final int SIZE = 300;

	private long mSongId = -1;
	private long mAlbumId = -1;
	private Bitmap mBitmap;

	public MusicArtworkView(Context context) {
		super(context);
	}

	public MusicArtworkView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSongId(long songId) {
		mSongId = songId;
	}

	public void setAlbumId(long albumId) {
		mAlbumId = albumId;
	}

	public void setBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
	}

	/** The bitmap scaled to fit the view's square. */
	public Bitmap getResizedBitmap(Bitmap bitmap) {
		int side = getWidth() > 0 ? getWidth() : SIZE;
		float scale = Math.min((float) side / bitmap.getWidth(), (float) side / bitmap.getHeight());
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
				Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
	}

	/** Shows the artwork; call it after changing the song or the bitmap. */
	public void onDraw() {
		if (mBitmap != null) {
			setImageBitmap(mBitmap);
			return;
		}
		long albumId = mAlbumId >= 0 ? mAlbumId : albumOf(mSongId);
		setImageResource(R.drawable.song_default);
		if (albumId >= 0) {
			Uri art = ContentUris.withAppendedId(ALBUM_ART, albumId);
			try {
				getContext().getContentResolver().openInputStream(art).close();
				setImageURI(art);
			} catch (Exception e) {
				// the album has no art
			}
		}
	}

	private long albumOf(long songId) {
		if (songId < 0) {
			return -1;
		}
		Cursor c = getContext().getContentResolver().query(
				ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId),
				new String[] { MediaStore.Audio.Media.ALBUM_ID }, null, null, null);
		if (c == null) {
			return -1;
		}
		try {
			return c.moveToFirst() ? c.getLong(0) : -1;
		} finally {
			c.close();
		}
	}
}
