/*
 * Runs the now-playing screen on top of BasePlayerActivity. It binds to the music service in
 * onResume and unbinds in onPause, and broadcast receivers turn playback and metadata events into
 * flag resets and handler messages. The shared flags lyricsApplied, photoApplied and
 * mIsMetaReceived decide when lyrics, cover art and comments are reloaded. The cover is decoded
 * from a content URI, or read from the mRrm cache for http URLs, then shown directly or slid in
 * with the flipper. The comments page is filled by AsyncTasks that call the Drabedex client, and a
 * context menu acts on long-pressed playlist rows.
 */
package com.drabedex.music;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.drabedex.Drabedex;
import com.drabedex.Mironid;
import com.drabedex.R;
import com.drabedex.activity.CommentThreadActivity;
import com.drabedex.activity.CommentWriteActivity;
import com.drabedex.activity.MainActivity;
import com.drabedex.app.BaseCustomTitleNew;
import com.drabedex.app.CustomTitleNew;
import com.drabedex.app.CustomUrlSchemeActivity;
import com.drabedex.app.Refreshable;
import com.drabedex.app.Refresher;
import com.drabedex.preferences.Preferences;
import com.drabedex.types.Comment;
import com.drabedex.types.Comments;
import com.drabedex.types.Song;
import com.drabedex.util.AppUtil;
import com.drabedex.util.NotificationsUtil;
import com.drabedex.widget.adapter.FriendsFeedsListAdapter;
import com.drabedex.widget.adapter.MergeAdapter;
import com.drabedex.widget.view.HeaderBestFanView;
import com.drabedex.widget.view.HeaderFriendsFanView;
import com.drabedex.widget.view.LoadMoreView;

import java.io.BufferedInputStream;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * Implements Refreshable, but isEmpty always returns false and refresh has an empty body, so the
 * refresh() that onResume calls when mRefresher.refreshRequired() is true has no effect.
 */
public class PlayerActivity extends BasePlayerActivity implements
		Refreshable {
	private static final String TAG = "PlayerActivity";
	protected static final boolean DEBUG = false;

	/**
	 * SongTask.onPostExecute writes only the photo field of this song.
	 */
	public Song mSong;

	/**
	 * The running task handles are kept so that applyComments and the load-more click can cancel
	 * an earlier request before starting a new one.
	 */
	private SongCommentInfoTask mSongCommentInfoTask = null;
	private SongCommentsTask mSongCommentsTask = null;

	private CustomTitleNew mCustomTitle;
    private Refresher mRefresher;

	private String link;

	/**
	 * Set by openCommentPost to whether the playing song has non-null lyrics.
	 */
	private boolean mIsLyrics;

	/**
	 * True once a locally decoded cover has been shown for the current track. The metachanged
	 * broadcast and onPause reset it, so that the next applySongInfoChanged decodes the cover
	 * again.
	 */
	private boolean photoApplied = false;

	/**
	 * Registered in onCreate and unregistered in onDestroy. On the logout broadcast it asks the
	 * application to update its widgets, then closes this screen.
	 */
	protected BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Mironid app = (Mironid) getApplication();
			app.widgetUpdate();
			finish();
		}

	};

	/**
	 * Registered for ACTION_AUDIO_BECOMING_NOISY, which the platform sends when audio output is
	 * about to move to the speaker, for example when headphones are unplugged. mService is null
	 * while the screen is paused, so the pause happens only while the screen is bound.
	 */
	protected BroadcastReceiver mEarphoneListener = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (mService != null) {
					mService.pause();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Registered in onResume only when the service bind succeeds, and removed in onPause.
	 */
	protected BroadcastReceiver mStatusListener = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals("com.drabedex.playstatechanged")) {
				applyPlayPauseButton();
				queueNextRefresh(1);
			} else if (action.equals("com.drabedex.metachanged")) {
				mIsMetaReceived = false;
				mDidRequestMeta = false;
				mMetaReceiveCallback = 0;
				lyricsApplied = false;
				photoApplied = false;
				mOntour_banner.setVisibility(View.INVISIBLE);

				// Each message type is removed before it is sent, so at most one copy of message 6
				// and one of message 8 wait in the queue however many broadcasts arrive.
				mHandler.removeMessages(7);
				mHandler.removeMessages(6);
				mHandler.removeMessages(8);
				mHandler.sendEmptyMessage(6);
				mHandler.sendEmptyMessage(8);
				refreshPlaylist();
			} else if (action.equals("com.drabedex.metareceived")) {
				// Metadata has arrived, so the screen switches to message 7 in place of 6. Message
				// 8 is sent again as on metachanged.
				mIsMetaReceived = true;
				mDidRequestMeta = true;

				mHandler.removeMessages(6);
				mHandler.removeMessages(7);
				mHandler.removeMessages(8);
				mHandler.sendEmptyMessage(7);
				mHandler.sendEmptyMessage(8);

				// run the action that was waiting for the song metadata
				switch (mMetaReceiveCallback) {
				case 1:
					openCommentPost();
					break;
				case 2:
					openSongInfo();
					break;
				default:
					break;
				}
				// Cleared after the switch, so a deferred comment-post or song-info action runs
				// once for each metadata arrival.
				mMetaReceiveCallback = 0;
			} else if (action.equals("com.drabedex.playbackcomplete")) {
				applyPlayPauseButton();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Inside a parent activity the parent supplies the title bar and must implement
		// CustomTitleNew, otherwise the cast throws ClassCastException. A standalone screen builds
		// its own title.
		if (isChild()) {
			mCustomTitle = (CustomTitleNew) getParent();
		} else {
			mCustomTitle = new BaseCustomTitleNew(this);
		}
		
		mRefresher = new Refresher(this);
		mRefresher.setForcedRefreshable(true);

		// Uses a 32-bit window format with dithering, which lets gradients such as album art
		// display with less banding.
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

		setContentView(R.layout.player_activity_new);

		// super.onCreate runs after setContentView, and ensureUi, ensureMoreUi and initPlaylist
		// run after both.
		super.onCreate(savedInstanceState);

		if (!isChild()) {
			mCustomTitle.initPlayerCustomTitle();
		}
		mCustomTitle.resetCustomTitle();
		mCustomTitle.setCustomTitle("", "", "");
		mCustomTitle.setLeftImageButton(R.drawable.btn_back_dark_left, mBack);
		mCustomTitle.setRightImageButton(R.drawable.btn_lib_dark_left, mOpen);

		// Puts the player-mode flag on the launching intent, so it stays there for later
		// getIntent() calls.
		getIntent().putExtra("com.drabedex.MODE_PLAYER", true);

		ensureUi();
		ensureMoreUi();
		setOnTourListener();
		initPlaylist();

		// These two receivers live for the whole activity and are unregistered in onDestroy,
		// unlike mStatusListener, which is tied to resume and pause.
		IntentFilter iFilter = new IntentFilter(
				AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		registerReceiver(mEarphoneListener, iFilter);
		registerReceiver(mLoggedOutReceiver, new IntentFilter(
				"com.drabedex.INTENT_LOGGED_OUT"));

		// The pager opens on screen 1. applyComments loads comments only when screen 2 is current.
		mHorizontalPager.setCurrentScreen(1, false);
		applyPageIndicator();
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mLoggedOutReceiver);
		unregisterReceiver(mEarphoneListener);
		// The playlist drop and remove listeners are detached before the base teardown runs.
		mPlaylist.setDropListener(null);
		mPlaylist.setRemoveListener(null);
		unregisterReceiver(mPlaylistListener);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// When a notice is already loaded, it is shown. It is fetched again only if more than 5 *
		// 60 * 1000 = 300000 ms have passed since the last refresh and maintenance is on. For
		// example, a notice fetched 4 minutes ago is not fetched again. With no notice at all it
		// is always fetched.
		if (((Mironid) getApplication()).notice != null) {
			AppUtil.checkNotice(this);
			if (new Date().getTime()
					- ((Mironid) getApplication()).mDateRefreshed > 5 * 60 * 1000
					&& ((Mironid) getApplication()).notice.maintenanceOn == 1) {
				((Mironid) getApplication()).checkNotice();
			}
		} else {
			((Mironid) getApplication()).checkNotice();
		}

		AppUtil.setTitleBarModePlayer(this);

		if (mHorizontalPager.getVisibility() != View.VISIBLE)
			toggleInfoPanelTransparency();

		if (mRefresher.refreshRequired())
			refresh();

		// The screen binds on every resume. If binding fails, a toast is shown and nothing below
		// runs: no status receiver, no comments, no handling of an incoming file.
		mToken = MusicUtils.bindToService(this, osc);
		if (mToken == null) {
			Toast.makeText(this, R.string.bind_service_error, Toast.LENGTH_LONG)
					.show();
		} else {
			IntentFilter f = new IntentFilter();
			f.addAction("com.drabedex.playstatechanged");
			f.addAction("com.drabedex.metachanged");
			f.addAction("com.drabedex.metareceived");
			f.addAction("com.drabedex.playbackcomplete");
			registerReceiver(mStatusListener, new IntentFilter(f));

			// A stored referral URI is handed to CustomUrlSchemeActivity.
			if (!TextUtils.isEmpty(Preferences.getRefUri())) {
				Intent intent = new Intent(this, CustomUrlSchemeActivity.class);
				startActivity(intent);
			}

			applyComments();

			// Must run after binding, because it reads the intent that onNewIntent may have
			// replaced and records the path for playback.
			checkAndPlayMusicFileFromOtherApp();

			// Returning from the library clears the one-shot flag after selecting screen 1.
			if (((Mironid) getApplication()).isFromLibrary()) {
				mHorizontalPager.setCurrentScreen(1, false);
				applyPageIndicator();
				((Mironid) getApplication()).resetFromLibrary();
			}

			// Every successful resume then resets the pager to screen 1 and hides the tour banner,
			// whatever the flag said.
			mOntour_banner.setVisibility(View.INVISIBLE);
			mHorizontalPager.setCurrentScreen(1, false);
			mLyricLayout.setBackgroundColor(0);
		}
	}

	@Override
	protected void onPause() {
		// The playing state is saved while mService is still bound, since it is nulled a few lines
		// below.
		try {
			if (mService != null) {
				Preferences.setPlayerStatusPlaying(mService.isPlaying());
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		// mStatusListener is registered only when binding succeeded in onResume. Unregistering a
		// receiver that was never registered throws IllegalArgumentException, which is ignored
		// here.
		try {
			unregisterReceiver(mStatusListener);
		} catch (IllegalArgumentException ex) {

		}

		MusicUtils.unbindFromService(mToken);
		mService = null;

		// The photo observer is removed and the comment-info request cancelled only when the
		// activity is really finishing, not on an ordinary pause.
		if (isFinishing()) {
			if (mRrm != null && mResourcesObserverPhoto != null) {
				mRrm.deleteObserver(mResourcesObserverPhoto);
			}
			try {
				if (mSongCommentInfoTask != null)
					mSongCommentInfoTask.cancel(true);
			} catch (Exception e) {

			}
		}
		// These flags are reset so that the next resume re-applies lyrics and the cover.
		lyricsApplied = false;
		photoApplied = false;

		System.gc();
		super.onPause();
	}

	
	@Override
	public void onWindowFocusChanged(boolean focus) {
		super.onWindowFocusChanged(focus);

		if (focus) {
			// On regaining focus, any queued message 7 is dropped, and message 9 is re-queued so
			// that only one copy is pending.
			mHandler.removeMessages(7);
			mHandler.removeMessages(9);
			mHandler.sendEmptyMessage(9);
		}
	}

	/**
	 * When AppUtil.checkNotice(this, true) returns true the screen stays open. Otherwise the title
	 * bar switches back to navigation mode before the screen closes with the slide-out animation.
	 */
	private View.OnClickListener mBack = new View.OnClickListener() {
		@Override
        public void onClick(View v) {

			if (AppUtil.checkNotice(PlayerActivity.this, true)) {
				return;
			}
			AppUtil.setTitleBarModeNav(PlayerActivity.this);

			finish();
			overridePendingTransition(R.anim.hold, R.anim.slide_out_right);
		}
	};

	/**
	 * Opens BrowserActivity sliding up over this screen, which is held in place.
	 */
	private View.OnClickListener mOpen = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent i = new Intent(PlayerActivity.this,
                    BrowserActivity.class);
            i.setAction(Intent.ACTION_VIEW);
            startActivity(i);
            overridePendingTransition(R.anim.slide_up, R.anim.hold);
        }
    };

	/**
	 * Uses the same exit animation as the back button in the title bar, but skips its notice check
	 * and title-mode switch.
	 */
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.hold, R.anim.slide_out_right);
	}

	/**
	 * Adds item ids 5, 1 (submenu), 15, 2 and 16. onContextItemSelected also handles ids 3 and 4,
	 * which this method does not add itself.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) menuInfo;
		menu.add(0, 5, 0, R.string.play_selection);
		SubMenu sub = menu.addSubMenu(0, 1, 0,
				R.string.add_to_playlist);
		MusicUtils.makePlaylistMenu(this, sub);
		menu.add(0, 15, 0, R.string.remove_from_playlist);
		menu.add(0, 2, 0, R.string.ringtone_menu);
		menu.add(0, 16, 0, R.string.tagedit_title);

		// The menu items do not carry the row, so the long-pressed song and its position are saved
		// here for onContextItemSelected. The adapter must be a BaseAdapter whose items are Song
		// objects.
		BaseAdapter adapter = (BaseAdapter) mPlaylist.getAdapter();
		mPlaylistCurrentSong = (Song) adapter.getItem(mi.position);
		mSelectedPosition = mi.position;
		menu.setHeaderTitle(mPlaylistCurrentSong.title);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case 2:
			MusicUtils.setRingtone(this, mPlaylistCurrentSong.id);
			break;

		// The playlist id travels in the item's intent extra "playlist" and defaults to 0 when
		// absent.
		case 3: {
			// an existing playlist picked from the playlist submenu
			long[] list = { mPlaylistCurrentSong.id };
			long playlist = item.getIntent().getLongExtra("playlist", 0);
			MusicUtils.addToPlaylist(this, list, playlist);
			break;
		}

		// Opens CreatePlaylist with request code 4. A RESULT_OK from it reaches onActivityResult
		// like any other request.
		case 4: {
			Intent i = new Intent(this, CreatePlaylist.class);
			i.setAction(Intent.ACTION_VIEW);
			i.putExtra("com.drabedex.MODE", "song");
			i.putExtra("com.drabedex.ID", mPlaylistCurrentSong.id);
			startActivityForResult(i, 4);
			break;
		}

		// Plays the whole mStateHolder.songs list, starting at the saved row. For example, a long
		// press on the third row starts at index 2.
		case 5: {
			int position = mSelectedPosition;
			long[] list = MusicUtils.getIdList(mStateHolder.songs);
			MusicUtils.playAll(this, list, position);
			break;
		}

		// Clearing mCurrentSong makes the next applySongInfoChanged treat the playing song as new.
		// The title and buttons are then reapplied, and onDecodeFileComplete shows the cover
		// without a slide.
		case 15:
			removePlaylistItem(mSelectedPosition);
			mCurrentSong = null;
			break;

		case 16: {
			Intent i = new Intent(this, TagEditActivity.class);
			i.putExtra("song", mPlaylistCurrentSong);
			startActivity(i);
			break;
		}
		default:
			return super.onContextItemSelected(item);
		}
		// Handled ids consume the selection. Any other id falls through to the superclass.
		return true;
	}

	/**
	 * Cancels pending messages 1 and 2, redraws every control from the current state, and
	 * schedules the next progress refresh. Message 6 is re-queued as a single copy.
	 */
	@Override
	protected void resetUi() {
		mHandler.removeMessages(1);
        mHandler.removeMessages(2);
        
        applyVolumeSeekbar();
        applyRepeatButton();
        applyShuffleButton();
		applyPlayPauseButton();
        
        queueNextRefresh(getDelayAfterApplyTime());
        
        mHandler.removeMessages(6);
        mHandler.sendEmptyMessage(6);
	}

	/**
	 * Volume keys are consumed here, so the system does not also change the volume. Each press
	 * moves STREAM_MUSIC one step with flags 0, so no system volume UI appears, and the in-app
	 * volume layout is shown instead. Removing message 1 cancels the one queued by an earlier
	 * onKeyUp while a key is pressed again or held.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			mHandler.removeMessages(1);
            mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
            applyVolumeSeekbar();
            setVolumeLayoutVisibility(true, true);
			return true;

		case KeyEvent.KEYCODE_VOLUME_DOWN:
			mHandler.removeMessages(1);
			mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
            applyVolumeSeekbar();
            setVolumeLayoutVisibility(true, true);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * ADJUST_SAME leaves the level unchanged and only lets the seekbar read it again. Message 1 is
	 * queued 2300 ms later, and a new key press within that window cancels it in onKeyDown.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, 0);
            applyVolumeSeekbar();
            mHandler.sendEmptyMessageDelayed(1, 2300L);
            
			return true;

		case KeyEvent.KEYCODE_VOLUME_DOWN:
			mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, 0);
            applyVolumeSeekbar();
            mHandler.sendEmptyMessageDelayed(1, 2300L);   
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Shows the cover on displayed child 0 with animations cleared, so the change is instant. A
	 * null bitmap hides the flipper and blanks all four image views. On OutOfMemoryError the
	 * method runs gc and calls itself with null, so a failed decode leaves an empty cover rather
	 * than a half-set one.
	 */
	private void applyAlbumCoverDirect(Bitmap bitmap) {
		try {
			mAlbumCoverOld = mAlbumCoverRight;
			mAlbumCoverNew = mAlbumCoverLeft;

			mAlbumCoverFlipper.setInAnimation(null);
			mAlbumCoverFlipper.setOutAnimation(null);
			mAlbumCoverFlipper.setDisplayedChild(0); 

			if (bitmap == null) {
				mAlbumCoverFlipper.setVisibility(View.INVISIBLE);
				mAlbumCoverNew.setImageResource(0);
				mAlbumCoverOld.setImageResource(0);
				mAlbumCoverLeft.setImageResource(0);
				mAlbumCoverRight.setImageResource(0);
				
				mAlbumCoverNew.setImageDrawable(null);
				mAlbumCoverNew.setBackgroundResource(android.R.color.transparent);
				mAlbumCoverOld.setBackgroundResource(android.R.color.transparent);
				mAlbumCoverLeft.setBackgroundResource(android.R.color.transparent);
				mAlbumCoverRight.setBackgroundResource(android.R.color.transparent);
				
				mIsGoingPrev = false;
			} else {
				mAlbumCoverNew.setImageBitmap(bitmap);
			}
		} catch (OutOfMemoryError e) {
			System.gc();
			applyAlbumCoverDirect(null);
		}
	}

	/**
	 * The drawable is copied into the old slot before the Old and New references are swapped.
	 * Swapping first would copy into the wrong view. The flipper snaps to child 0 without
	 * animation, puts the new bitmap on the right view, and animates to child 1 from the right.
	 */
	private void applyAlbumCoverNext(Bitmap bitmap) {
		mAlbumCoverOld.setImageDrawable(mAlbumCoverNew.getDrawable());
		mAlbumCoverOld = mAlbumCoverLeft;
		mAlbumCoverNew = mAlbumCoverRight;

		mAlbumCoverFlipper.setInAnimation(null);
		mAlbumCoverFlipper.setOutAnimation(null);
		mAlbumCoverFlipper.setDisplayedChild(0); 

		if (bitmap == null) {
			mAlbumCoverNew.setImageResource(0);
			mAlbumCoverNew.setBackgroundResource(android.R.color.transparent);
		} else {
			mAlbumCoverNew.setImageBitmap(bitmap);
		}

		mAlbumCoverFlipper.setInAnimation(inFromRightAnimation());
		mAlbumCoverFlipper.setOutAnimation(outToLeftAnimation());
		mAlbumCoverFlipper.setDisplayedChild(1); 
	}

	/**
	 * Mirrors applyAlbumCoverNext. The new bitmap goes on the left view, the flipper snaps to
	 * child 1, and then it slides to child 0 from the left.
	 */
	private void applyAlbumCoverPrev(Bitmap bitmap) {
		mAlbumCoverOld.setImageDrawable(mAlbumCoverNew.getDrawable());
		mAlbumCoverOld = mAlbumCoverRight;
		mAlbumCoverNew = mAlbumCoverLeft;

		mAlbumCoverFlipper.setInAnimation(null);
		mAlbumCoverFlipper.setOutAnimation(null);
		mAlbumCoverFlipper.setDisplayedChild(1); 

		if (bitmap == null) {
			mAlbumCoverNew.setImageResource(0);
			mAlbumCoverNew.setBackgroundResource(android.R.color.transparent);
		} else {
			mAlbumCoverNew.setImageBitmap(bitmap);
		}

		mAlbumCoverFlipper.setInAnimation(inFromLeftAnimation());
		mAlbumCoverFlipper.setOutAnimation(outToRightAnimation());
		mAlbumCoverFlipper.setDisplayedChild(0); 
	}

	/**
	 * Resets every per-song view. Nulling mCurrentSong and mImageResourceUrl makes updatePhoto
	 * ignore a download that finishes later.
	 */
	private void applySongInfoNull() {
		mCustomTitle.setCustomTitle(null, null, null);
		applyBlankTimeSeekbar();
		applyLyrics(null, false);
		mOntour_banner.setVisibility(View.INVISIBLE);
		applyAlbumCoverDirect(null);
		mBtnPost.setEnabled(false);
		mBtnSongInfo.setEnabled(false);
		mCurrentSong = null;

		mImageResourceUrl = null;
	}

	
	/**
	 * Returns the service's current song after updating the title, lyrics, buttons, banner and
	 * cover, or null after clearing everything. It runs while mCurrentSong still holds the
	 * previous song, and onDecodeFileComplete relies on that to pick the slide direction.
	 */
	@Override
	protected Song applySongInfoChanged() {
		if (mService == null) {
			applySongInfoNull();
			return null;
		}

		Song song = null;
		try {
			song = mService.getSong();
			if (song == null) {
				applySongInfoNull();
				return null;
			}
		} catch (RemoteException e) {
			applySongInfoNull();
			return null;
		}

		// This is a reference comparison. Only when the same Song object comes back are the title,
		// lyrics and buttons left as they are.
		if (mCurrentSong == song) {

		} else {
			mDuration = song.length;

			mCustomTitle.setCustomTitle(song.artist.name, song.title,
					song.album.name);

			// Lyrics are applied once per track. lyricsApplied is cleared on metachanged, on pause
			// and by applyOnTour.
			if (lyricsApplied == false) {
				applyLyrics(song.lyrics, false);
			}

			// Post and info are enabled only when both artist and title are non-empty. A song with
			// title "" disables both buttons.
			if (song.artist.name.length() > 0 && song.title.length() > 0 ) {
				mBtnPost.setEnabled(true);
				mBtnSongInfo.setEnabled(true);
			} else {
				mBtnPost.setEnabled(false);
				mBtnSongInfo.setEnabled(false);
			}
		}
		
		applyOnTour(song);

		if (photoApplied == false) {
			if (TextUtils.isEmpty(song.photo)) {
				applyAlbumCoverDirect(null);
			} else if (song.photo == null) {
				applyAlbumCoverDirect(null);
			} else {
				// URLs starting with "http" go through the stream cache. Anything else is opened
				// as a content URI.
				if (!song.photo.startsWith("http")) {
					// local album art, read through the content resolver
					try {
						ContentResolver res = mContext.getContentResolver();
						Bitmap bitmap = null;
						Uri uri = Uri.parse(song.photo);

						try {
							// The file descriptor is opened read-only and decoded.
							// onDecodeFileComplete receives the result even when decoding yields
							// null.
							ParcelFileDescriptor pfd = res.openFileDescriptor(
									uri, "r");
							if (pfd != null) {
								FileDescriptor fd = pfd.getFileDescriptor();
								bitmap = BitmapFactory.decodeFileDescriptor(fd);
								onDecodeFileComplete(bitmap);
								pfd.close();
							}
						} catch (IOException ex) {
						}

						if (bitmap == null) {
							applyAlbumCoverDirect(null);
						}
					} catch (Exception e) {
						Toast.makeText(this, R.string.album_fetch_error,
								Toast.LENGTH_SHORT).show();
						applyAlbumCoverDirect(null);
					}
				} else {
					applyStreamAlbumart(song.photo);
				}
			}
		}
		return song;
	}
	
	/**
	 * Returns the DATA column of the first row the query returns. getColumnIndexOrThrow throws
	 * IllegalArgumentException if that column is absent, and the caller must expect at least one
	 * row.
	 */
	public String getPath(Uri uri) 
    {
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        int column_index = 
                    cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }
	
	
	/**
	 * mCurrentSong is assigned only after applySongInfoChanged has compared against it.
	 * mIsGoingPrev is then cleared, so the next cover change slides forward unless something sets
	 * it again.
	 */
	@Override
	protected void applySongInfo() {
		Song song = applySongInfoChanged();
		if (song != null) {
			 applyOnTour(song);
			 mCurrentSong = song;
			 mIsGoingPrev = false;
		}
	}
	
	/**
	 * A song on tour shows the banner, rebinds its click, and applies lyrics in tour mode.
	 * lyricsApplied is then cleared, so the normal lyrics are applied again on the next info pass.
	 */
	private void applyOnTour(Song song) {
		if (song.ontour == 1) {
			mOntour_banner.setVisibility(View.VISIBLE);
			setOnTourListener();
			applyLyrics(song.lyrics, true);
			lyricsApplied = false;
		} else {
			mOntour_banner.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * mImageResourceUrl is cleared first, so only a failed cache read leaves a pending URL. The
	 * literal string "null" is never requested.
	 */
	private void applyStreamAlbumart(String photo) {
		mImageResourceUrl = null;

		try {
			Uri uriResource = Uri.parse(photo);

			try {
				InputStream inputStream = mRrm.getInputStream(uriResource);

				BufferedInputStream buf = new BufferedInputStream(
						inputStream, 1024);
				Bitmap albumartBitmap = BitmapFactory.decodeStream(buf);
				if (inputStream != null) {
					inputStream.close();
				}
				if (buf != null) {
					buf.close();
				}
				onDecodeFileComplete(albumartBitmap);
			} catch (IOException e) {
				// not cached yet: request it and show it once it arrives
				if (!photo.contentEquals("null")) {
					mImageResourceUrl = photo;
					mRrm.request(uriResource);
				}

				applyAlbumCoverDirect(null);

			} catch (Exception e) {
				applyAlbumCoverDirect(null);
			}
		} catch (Exception e) {
			Toast.makeText(this, R.string.album_fetch_error, Toast.LENGTH_SHORT)
					.show();
			applyAlbumCoverDirect(null);
		}
	}

	/**
	 * The service's song is fetched again to decide how the bitmap is shown. With no song,
	 * everything is cleared. When mCurrentSong is null, the bitmap is shown directly. For a local
	 * cover whose artist and album match the previous song, it is also shown directly. Otherwise
	 * it slides in, backward when mIsGoingPrev is set. For example, going from track 3 to track 4
	 * of the same album gives no animation.
	 */
	private void onDecodeFileComplete(Bitmap bitmap) {
		if (mService == null) {
			applySongInfoNull();
			return;
		}

		Song song = null;

		try {
			song = mService.getSong();
		} catch (RemoteException e) {
			// After a RemoteException song stays null, so the branch below also calls
			// applySongInfoNull.
			applyAlbumCoverDirect(null);
		}

		if (song == null) {
			applySongInfoNull();
		} else if (mCurrentSong == null) {
			if (song != null) {
				mAlbumCoverFlipper.setVisibility(View.VISIBLE);
				applyAlbumCoverDirect(bitmap);
				// photoApplied is set only when a real bitmap was shown, so a null decode is
				// retried on the next info pass.
				if (bitmap != null)
					photoApplied = true;
			}
		} else if (bitmap == null) {
			applyAlbumCoverDirect(null);
		} else {
			mAlbumCoverFlipper.setVisibility(View.VISIBLE);
			if (bitmap != null && song.photo != null) {
				if (song.photo.startsWith("http")) {
					applyAlbumCoverDirect(bitmap);
				} else {
					if (song.artist.name.equals(mCurrentSong.artist.name)
							&& song.album.name
									.equals(mCurrentSong.album.name)) {
						applyAlbumCoverDirect(bitmap);
					} else if (mIsGoingPrev == true) {
						applyAlbumCoverPrev(bitmap);
					} else {
						applyAlbumCoverNext(bitmap);
					}

					// Only the local-file branch marks the photo applied. An http cover is read
					// from the cache again on each applySongInfoChanged.
					photoApplied = true;
				}
			}
		}
	}

	/**
	 * A banner click opens the artist page for mCurrentSong in MainActivity, and does nothing
	 * while no song is current.
	 */
	private void setOnTourListener() {
		mOntour_banner.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PlayerActivity.this, MainActivity.class);
				if (mCurrentSong != null) {
					intent.setAction(Intent.ACTION_VIEW);
					intent.putExtra("com.drabedex.ARTIST_ID",
							mCurrentSong.artist.id);
					intent.putExtra("com.drabedex.ARTIST_NAME",
							mCurrentSong.artist.name);
					intent.putExtra("MODE", "ARTIST");
					startActivity(intent);
					overridePendingTransition(R.anim.hold, R.anim.slide_out_right);
				}
			}
		});
	}

	/**
	 * Comments load only when screen 2 is showing, metadata has been received and the song id is
	 * not negative. Every other case shows the empty view.
	 */
	@Override
	protected void applyComments() {
		if (mCurrentSong == null) {
			mEmptyView.setVisibility(View.VISIBLE);
		} else {
			if (mHorizontalPager.getCurrentScreen() == 2) {
				if (mIsMetaReceived == true) {
					if (mCurrentSong.id < 0) {
						mEmptyView.setVisibility(View.VISIBLE);
					} else {
						setListLoading();
						// The previously retrieved song is cleared, and both running tasks are
						// cancelled. Their handles may be null, and the resulting exception is
						// ignored.
						mCurrentSongRetrieved = null;
						try {
							mSongCommentsTask.cancel(true);
						} catch (Exception e) {
						}
						try {
							mSongCommentInfoTask.cancel(true);
						} catch (Exception e) {
						}

						Song song = null;
						try {
							song = mService.getSong();
						} catch (Exception e) {
						}
						// The id comes from the service's song when available, with mCurrentSong
						// as the fallback. For example, a service song with id 42 requests
						// comments for 42.
						if (song != null) {
							mSongId = song.id;
						} else {
							mSongId = mCurrentSong.id;
                        }
						if (mSongId >= 0) {
							mSongCommentInfoTask = new SongCommentInfoTask();
							mSongCommentInfoTask.execute(new Long(mSongId));
						}
					}
				} else {
					setListLoading();
					mEmptyView.setVisibility(View.VISIBLE);
				}
			} else {
				setListLoading();
				mEmptyView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Needs the service's current song with an id above 0, so an id of 0 fails here even though
	 * applyComments accepts it. Request code 20 goes through onActivityResult, where RESULT_OK
	 * opens the feed.
	 */
	@Override
	protected void openCommentPost() {
		if (AppUtil.checkNotice(this, true))
			return;

		Song song = null;
		try {
			song = mService.getSong();
			if (song == null) {
				metaRecieveFailed();
				return;
			}
		} catch (RemoteException e) {
			metaRecieveFailed();
			return;
		}

		if (song.lyrics != null) {
			mIsLyrics = true;
		} else {
			mIsLyrics = false;
		}

		if (song.id > 0) {
			Intent intent = new Intent(PlayerActivity.this,
					CommentWriteActivity.class);
			intent.setAction(Intent.ACTION_VIEW);
			intent.putExtra("com.drabedex.MODE", "song");
			intent.putExtra("com.drabedex.SONG_TITLE", song.title);
			intent.putExtra("com.drabedex.ARTIST_NAME", song.artist.name);
			intent.putExtra("com.drabedex.SONG_ID", song.id);
			intent.putExtra("com.drabedex.PHOTOURL", song.photo);
			intent.putExtra("com.drabedex.SONG_LYRIC", song.lyrics);
			intent.putExtra("com.drabedex.TITLE", this.getString(R.string.feed));
			startActivityForResult(intent, 20);
			overridePendingTransition(R.anim.slide_up, R.anim.hold);
		} else {
			metaRecieveFailed();
		}
	}

	/**
	 * Opens the song page in MainActivity and closes the player. A null service, a missing song or
	 * an id of 0 or below shows the metadata error toast.
	 */
	@Override
	protected void openSongInfo() {
		if (AppUtil.checkNotice(this, true))
			return;

		if (mService != null) {
			Song song = null;
			try {
				song = mService.getSong();
				if (song == null) {
					metaRecieveFailed();
					return;
				}
			} catch (RemoteException e) {
				metaRecieveFailed();
				return;
			}

			if (song.id > 0) {
				Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("com.drabedex.SONG_ID", song.id);
                intent.putExtra("com.drabedex.SONG_TITLE", song.title);
                intent.putExtra("com.drabedex.MODE_PLAYER", true);
                intent.putExtra("MODE", "SONG");
				
                startActivity(intent);
				overridePendingTransition(R.anim.hold, R.anim.slide_out_right);
				finish();
			} else {
				metaRecieveFailed();
			}
		} else {
			metaRecieveFailed();
		}
	}

	/**
	 * Clears both metadata flags, as the metachanged broadcast does, and tells the user the song
	 * has no usable metadata.
	 */
	private void metaRecieveFailed() {
		mIsMetaReceived = false;
		mDidRequestMeta = false;

		Toast.makeText(this, R.string.meta_error_for_songinfo,
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Called when the image cache changes. The pending cover is applied only if it still belongs
	 * to mCurrentSong and mRrm reports it exists, so a download for an earlier track is ignored.
	 */
	@Override
	protected void updatePhoto() {
		if (mImageResourceUrl != null && !TextUtils.isEmpty(mImageResourceUrl)) {
			if (mCurrentSong != null
					&& mImageResourceUrl.equals(mCurrentSong.photo)) {
				Uri uri = Uri.parse(mImageResourceUrl);
				if (mRrm.exists(uri)) {
					try {
						applyStreamAlbumart(mImageResourceUrl);
					} catch (Exception e) {
						onDecodeFileComplete(null);
					}
				}
			}
		}
	}

	private void setListLoading() {
		MergeAdapter adapter = new MergeAdapter();
		adapter.addView(mEmptyView);
	}

	/**
	 * With a song, builds the best-fan header, plus the friends header when friend_listener_count
	 * is above 0, and the song takes mCurrentSong's id. Comments go into a
	 * FriendsFeedsListAdapter. The last comment's id becomes the paging cursor: for ids 90, 85 and
	 * 80, mLastId is 80, and load-more requests (mSongId, 80).
	 */
	private void onSongTaskComplete(Song song, Comments comments) {
		if (song == null) {
			if (comments == null) {
				mEmptyView.setVisibility(View.VISIBLE);
			}
		} else {
			MergeAdapter adapter = new MergeAdapter();

			if (song != null) {
				song.id = mCurrentSong.id;
				mHeaderBestFanView = new HeaderBestFanView(this, mRrm,  true);
				mHeaderBestFanView.setData(song);
				adapter.addView(mHeaderBestFanView);
				if (song.friend_listener_count > 0) {
					mHeaderFriendsFanView = new HeaderFriendsFanView(this, mRrm, true);
					mHeaderFriendsFanView.setData(song);
					adapter.addView(mHeaderFriendsFanView);
				}
				mCurrentSongRetrieved = song;
			}

			if (mCurrentSongRetrieved == null) {
			} else if (mCurrentSongRetrieved.comments.commentsList.size() > 0) {
				mLastId = mCurrentSongRetrieved.comments.commentsList
						.get(mCurrentSongRetrieved.comments.commentsList.size() - 1).id;
				mCommentsAdapter = new FriendsFeedsListAdapter(this, true,
						false);
				setOnClickListenerHelper(mCommentsAdapter);
				mCommentsAdapter
						.setGroup(mCurrentSongRetrieved.comments.commentsList);
				adapter.addAdapter(mCommentsAdapter);

				// The load-more row appears only when the server reports more comments. Its click
				// cancels any running page request before starting a new one.
				if (mCurrentSongRetrieved.comments.hasnext == true) {
					mLoadMoreView = new LoadMoreView(this);
					 mLoadMoreView.setLoadmoreClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                mSongCommentsTask.cancel(true);
                            } catch (Exception e) {
                            }
                            mSongCommentsTask = new SongCommentsTask();
                            mSongCommentsTask.execute(new Long(mSongId), new Long(mLastId));
                            mLoadMoreView.setloading();
                        }
                    });
					adapter.addView(mLoadMoreView);
				}
			} else {
				mLastIndex = 0;
			}
		}
	}

	/**
	 * Removes the first comment with the given id by its index. The loop breaks straight after the
	 * removal, because continuing a for-each over a list changed inside it would throw
	 * ConcurrentModificationException. The toast is shown even when no comment matched.
	 */
	private void onCommentDelTaskComplete(long id) {
		int i = 0;
		for (Comment cmt : mCurrentSongRetrieved.comments.commentsList) {
			if (cmt.id == id) {
				mCurrentSongRetrieved.comments.commentsList.remove(i);
				mCommentsAdapter.notifyDataSetChanged();
				break;
			}

			i++;
		}
		Toast.makeText(this, getString(R.string.deleteconfirm),
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Attaches the five comment actions. Reply and thread record replyId and threadId and use
	 * request codes 0 and 1. Like and unlike change the count and the flag before the server call,
	 * so the list updates at once.
	 */
	private void setOnClickListenerHelper(FriendsFeedsListAdapter adapter) {
		adapter.setOnReplyClickListener(new FriendsFeedsListAdapter.OnCommentClickHandler() {
			@Override
			public void onBtnClick(Comment comment) {
				if (AppUtil.checkNotice(PlayerActivity.this, true))
					return;

				if (comment.id > 0) {
					Intent intent = new Intent(PlayerActivity.this,
							CommentWriteActivity.class);
					intent.setAction(Intent.ACTION_VIEW);
					intent.putExtra("com.drabedex.COMMENT_ID",
							comment.id);
					replyId = comment.id;
					intent.putExtra("com.drabedex.PHOTOURL",
							comment.user.photo);
					intent.putExtra("com.drabedex.USERNAME",
							comment.user.username);
					intent.putExtra("com.drabedex.COMMENT",
							comment.comment);
					intent.putExtra("com.drabedex.MODE", "reply");
					intent.putExtra("com.drabedex.TITLE", getString(R.string.reply));
					startActivityForResult(intent, 0);
					overridePendingTransition(R.anim.slide_up, R.anim.hold);
				}
			}
		});

		adapter.setOnCommentClickListener(new FriendsFeedsListAdapter.OnCommentClickHandler() {
			@Override
			public void onBtnClick(Comment comment) {
				Intent intent = new Intent(PlayerActivity.this,
						CommentThreadActivity.class);
				intent.putExtra("com.drabedex.COMMENT_ID", comment.id);
				threadId = comment.id;
				startActivityForResult(intent, 1);
				overridePendingTransition(R.anim.slide_down_from_top,
						R.anim.hold);
			}
		});

		adapter.setOnDeleteClickListener(new FriendsFeedsListAdapter.OnCommentClickHandler() {
			@Override
			public void onBtnClick(Comment comment) {
				// deleteId is a field read when the dialog's yes button is pressed. The dialog
				// cannot be dismissed without choosing, since setCancelable is false.
				deleteId = comment.id;
				AlertDialog.Builder builder = new AlertDialog.Builder(PlayerActivity.this);
				builder.setMessage(
						getResources().getString(R.string.deletequestion))
						.setCancelable(false)
						.setPositiveButton(
								getResources().getString(R.string.yes),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int id) {
										new CommentDelete()
												.execute(deleteId);
									}
								})
						.setNegativeButton(
								getResources().getString(R.string.no),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});

		adapter.setOnLikeClickListener(new FriendsFeedsListAdapter.OnCommentClickHandler() {
			@Override
			public void onBtnClick(Comment comment) {
				if (comment.id > 0) {
					comment.likeCount++;
					comment.me_liked = true;
					new CommentLikeTask().execute(new Long(comment.id), 1L);
					mCommentsAdapter.notifyDataSetChanged();
				}
			}

		});

		adapter.setOnUnLikeClickListener(new FriendsFeedsListAdapter.OnCommentClickHandler() {
			@Override
			public void onBtnClick(Comment comment) {
				if (comment.id > 0) {
					comment.likeCount--;
					comment.me_liked = false;
					new CommentLikeTask().execute(new Long(comment.id), 0L);
					mCommentsAdapter.notifyDataSetChanged();
				}
			}

		});
	}

	/**
	 * Any RESULT_OK, whatever the request code, sets the main-feed flag and brings MainActivity to
	 * the top in FEED mode. CLEAR_TOP together with SINGLE_TOP reuses the existing instance.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			((Mironid) getApplication()).isMainFeed = true;
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("MODE", "FEED");
			startActivity(intent);
		}
	}

	/**
	 * On failure, a toast is shown and the comments are reloaded through applyComments, which
	 * replaces the locally adjusted like count with the server's list.
	 */
	private class CommentLikeTask extends AsyncTask<Long, Void, Void> {

		private static final boolean DEBUG = false;
		private static final String TAG = "CommentLikeTask";
		private Exception mException;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Void doInBackground(Long... params) {
			try {
				// second parameter: 1 = like, otherwise unlike
				if (params[1] == 1) {
					((Mironid) getApplication()).getDrabedex().commentLike(params[0]);
				} else {
					((Mironid) getApplication()).getDrabedex().commentUnlike(params[0]);
				}
			} catch (Exception e) {
				mException = e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void things) {

			if (mException != null) {
				NotificationsUtil.ToastReasonForFailure(
						PlayerActivity.this, mException);
				applyComments();
			}
		}

		@Override
		protected void onCancelled() {

		}

	}

	private class CommentDelete extends AsyncTask<Long, Void, Void> {

		private static final boolean DEBUG = false;
		private static final String TAG = "CommentDelete";
		private Exception mException;
		/**
		 * Recorded before the server call, so onPostExecute knows which comment to remove from the
		 * list.
		 */
		private long mId;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Long... params) {
			Mironid mi = (Mironid) getApplication();
			Drabedex drabedex = mi.getDrabedex();
			try {
				mId = params[0];
				drabedex.commentDel(params[0]);
			} catch (Exception e) {
				mException = e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void things) {

			if (mException == null) {
				onCommentDelTaskComplete(mId);
			} else {
				NotificationsUtil.ToastReasonForFailure(
						PlayerActivity.this, mException);
			}
		}

		@Override
		protected void onCancelled() {

		}

	}

	/**
	 * Fetches the next page of comments with parameters (song id, last comment id).
	 */
	private class SongCommentsTask extends
			AsyncTask<Long, Void, Comments> {

		private static final boolean DEBUG = false;
		private static final String TAG = "SongCommentsTask";
		private Exception mException;

		@Override
		protected void onPreExecute() {
			if (mCurrentSongRetrieved.comments != null) {
				// Sets mLastIndex two below the current count. For example, 20 loaded comments
				// give 18.
				mLastIndex = mCurrentSongRetrieved.comments.commentsList.size() - 2;
			}
		}

		@Override
		protected Comments doInBackground(Long... params) {
			Mironid mi = (Mironid) getApplication();
			Drabedex drabedex = mi.getDrabedex();
			Comments comments = null;

			try {
				comments = drabedex.songComment(params[0], params[1]);
			} catch (Exception e) {
				mException = e;
			}
			return comments;
		}

		@Override
		protected void onPostExecute(Comments comments) {
			// A missing retrieved song or a failed fetch shows the failure toast and the empty
			// view.
			if (mCurrentSongRetrieved == null || comments == null) {
				NotificationsUtil.ToastReasonForFailure(
						PlayerActivity.this, mException);
				mEmptyView.setVisibility(View.VISIBLE);
			} else {
				onSongTaskComplete(null, comments);
			}
		}

		@Override
		protected void onCancelled() {
			mEmptyView.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Fetches the song with its fan and comment data by id. On success it stores the song and
	 * builds the list, and any exception from building it is ignored. The empty view is shown in
	 * every case.
	 */
	private class SongCommentInfoTask extends
			AsyncTask<Long, Void, Song> {

		private static final boolean DEBUG = false;
		private static final String TAG = "SongCommentInfoTask";
		private Exception mException;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Song doInBackground(Long... params) {
			Mironid mi = (Mironid) getApplication();
			Drabedex drabedex = mi.getDrabedex();
			Song song = null;

			try {
				song = drabedex.songCommentPlayer(params[0]);
			} catch (Exception e) {
				mException = e;
			}

			return song;
		}

		@Override
		protected void onPostExecute(Song song) {
			if (song != null) {
				mCurrentSongRetrieved = song;
				try {
					onSongTaskComplete(song, null);
				} catch (Exception e) {

				}
			} else {
				NotificationsUtil.ToastReasonForFailure(
						PlayerActivity.this, mException);
			}
			mEmptyView.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Fetches a song by id and copies only its photo into mSong. A failure or a cancellation
	 * closes the activity.
	 */
	public class SongTask extends AsyncTask<Long, Void, Song> {

		private static final boolean DEBUG = false;
		private static final String TAG = "SongTask";
		private Exception mException;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Song doInBackground(Long... params) {
			Song song = null;
			try {
				song = AppUtil.getDrabedex(PlayerActivity.this).song(params[0]);
			} catch (Exception e) {
				mException = e;
			}
			return song;
		}

		@Override
		protected void onPostExecute(Song song) {
			if (song != null) {
				mSong.photo = song.photo;
			} else {
				NotificationsUtil.ToastReasonForFailure(
						PlayerActivity.this, mException);
				finish();
			}
		}

		@Override
		protected void onCancelled() {
			finish();
		}
	}

	/** singleTop: a file opened from another app while this screen is on top comes here; onResume plays it. */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent replaces what getIntent returns. Without it, checkAndPlayMusicFileFromOtherApp
		// would keep reading the intent that first created the activity.
		setIntent(intent);
	}

	private void checkAndPlayMusicFileFromOtherApp() {
		String filePath = null;
		songPathFromOtherApp = filePath;
		Intent localIntent = getIntent();
		String fileType = localIntent.getType();

		if (fileType != null && fileType.contains("audio")) {
			Uri uri = localIntent.getData();
			if ("file".equals(uri.getScheme())) {
				filePath = uri.getPath();
			} else {
				filePath = uri.toString();
			}
			songPathFromOtherApp = filePath;
			localIntent.setType(null);
		}
	}

	/**
	 * Always reports the screen as non-empty.
	 */
	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
    public void refresh() {
    }
}
