/*
 * Base activity for the music player screen: it binds to the playback service through osc, mirrors
 * service state in the play, repeat, shuffle, seek and volume controls, and loads the service
 * queue into a drag-reorderable playlist. Broadcasts and button clicks do not touch the UI
 * directly; they post message codes to mHandler, which calls refresh methods or hook methods that
 * subclasses override (updatePhoto, applySongInfo, applyComments and others are empty here). The
 * time display runs as a self-rescheduling loop: TIME_REFRESH calls getDelayAfterApplyTime, which
 * redraws and returns the wait, and queueNextRefresh posts the next TIME_REFRESH only while not
 * paused. onCreate runs ensureUi, so the player views must already be findable by then;
 * ensureMoreUi and initPlaylist wire the pager, volume, lyrics and playlist views and are not
 * invoked from this class's lifecycle methods.
 */
package com.drabedex.music;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.drabedex.Mironid;
import com.drabedex.MironidSettings;
import com.drabedex.R;
import com.drabedex.preferences.Preferences;
import com.drabedex.types.Album;
import com.drabedex.types.Artist;
import com.drabedex.types.Song;
import com.drabedex.util.RecycleUtils;
import com.drabedex.util.RemoteResourceManager;
import com.drabedex.util.ViewUnbindHelper;
import com.drabedex.widget.HorizontalPager;
import com.drabedex.widget.MyViewFlipper;
import com.drabedex.widget.RepeatingButton;
import com.drabedex.widget.adapter.BaseArrayListAdapter;
import com.drabedex.widget.adapter.FriendsFeedsListAdapter;
import com.drabedex.widget.adapter.PlayerLyricsAdapter;
import com.drabedex.widget.view.HeaderBestFanView;
import com.drabedex.widget.view.HeaderFriendsFanView;
import com.drabedex.widget.view.LoadMoreView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Shared player logic; subclasses provide the layout and fill in the empty hooks that mHandler and
 * mStatusListener dispatch to.
 */
public class BasePlayerActivity extends Activity implements MusicUtils.Defs {
	protected long replyId;
	protected long threadId;
	protected long deleteId;
	protected int mSelectedPosition;
	/**
	 * Index in mStateHolder.songs of the first song whose id equals the current audio id;
	 * recomputed by drop, refreshPlaylist and setResult, and used by SongListAdapter so that only
	 * this one row shows the now-playing overlay even when the same id appears twice.
	 */
	protected int nowPlayingPosition;
	protected LoadMoreView mLoadMoreView;
	protected LinearLayout mEmptyView;
	protected FriendsFeedsListAdapter mCommentsAdapter;
	byte gender;

	protected Context mContext;
	/**
	 * Null until osc connects and again after disconnect, so every service call in this class
	 * checks it first.
	 */
	protected IMediaPlaybackService mService = null;
	protected boolean mIsTimeSeekFromTouch = false;
	/**
	 * Position in ms shown instead of the service position while a seek drag or a scan is in
	 * progress; -1 means read the live position.
	 */
	protected long mTimePosOverride = -1;
	/**
	 * Track position captured when a prev/next button starts repeating; scanBackward and
	 * scanForward measure their offset from it.
	 */
	protected long mStartSeekPos = 0;
	/**
	 * Track length in ms; zero makes getDelayAfterApplyTime blank the time texts and makes
	 * seek-bar drags compute position 0.
	 */
	protected long mDuration;
	/**
	 * Set by applyPlayPauseButton; while true, queueNextRefresh schedules nothing, which ends the
	 * time refresh loop.
	 */
	protected boolean mIsPaused;
	/**
	 * Meta flags: mIsMetaReceived lets post and song-info open at once, mDidRequestMeta keeps them
	 * from asking twice per track, and both are cleared by the metachanged broadcast.
	 */
	protected boolean mIsMetaReceived = false;
	protected boolean mDidRequestMeta = false;
	/**
	 * Which of openCommentPost or openSongInfo to run when the metareceived broadcast arrives; one
	 * of the META_RECEIVE_CALLBACK_ values.
	 */
	protected int mMetaReceiveCallback = 0;
	protected long mLastId = -1;
	protected int mLastIndex = 0;
	protected String mImageResourceUrl;
	protected Song mCurrentSong = null;
	protected Song mCurrentSongRetrieved = null;
	protected Song mPlaylistCurrentSong = null;
	protected boolean mIsGoingPrev = false;
	protected boolean onFling = false;
	protected long mSongId = -1;
	protected boolean EQ_MENU_ENABLED = false;
	protected boolean lyricsApplied = false;

	protected String songPathFromOtherApp = null;

	protected boolean mWillShowInfoPanel;

	protected static final String TAG = "BasePLayer";
	protected static final int REMOVE = 15;
	/**
	 * Message codes handled by mHandler; each code maps to one refresh or hook method in its
	 * switch.
	 */
	protected static final int APPLY_SONG_INFO = 7;
	protected static final int APPLY_SONG_INFO_CHANGED = 6;
	protected static final int UPDATE_PHOTO = 3;
	protected static final int TIME_REFRESH = 2;
	protected static final int HIDE_VOLUME = 1;
	protected static final int APPLY_COMMENTS = 8;
	protected static final int ENSURE_UI = 9;

	protected static final long VOLUME_ANIMATION_DURATION = 300;
	/**
	 * Milliseconds the volume panel stays shown before a HIDE_VOLUME message hides it.
	 */
	protected static final long HIDE_VOLUME_DELAY = 2300;

	protected static final boolean DEBUG = false;

	protected static final int META_RECEIVE_CALLBACK_NONE = 0;
	protected static final int META_RECEIVE_CALLBACK_POST = 1;
	protected static final int META_RECEIVE_CALLBACK_SONGINFO = 2;

	protected static final int COMMENT_REPLY_REQUEST_CODE = 0;
	protected static final int COMMENT_THREAD_REQUEST_CODE = 1;
	protected static final int COMMENT_POST_REQUEST_CODE = 20;

	/**
	 * Playlist view; mDropListener and mRemoveListener are attached to it in initPlaylist.
	 */
	protected TouchInterceptor mPlaylist = null;

	protected HorizontalPager mHorizontalPager;
	protected MyViewFlipper mAlbumCoverFlipper;
	protected SeekBar mTimeSeekBar;
	protected SeekBar mVolumeSeekBar;

	protected RelativeLayout mLyricLayout;
	protected ListView mLyricsListView;
	protected RepeatingButton mBtnPrev;
	protected RepeatingButton mBtnNext;
	protected Button mBtnRepeat;
	protected ImageButton mBtnPost;
	protected Button mBtnShuffle;

	protected Button mBtnPlayPause;
	protected Button mBtnSetting;
	protected Button mBtnSongInfo;

	protected Button mVolumeButton;
	private RelativeLayout mVolumeLayout;
	protected LinearLayout mInfoLayout;
	protected LinearLayout mInfoLayoutTransparent;

	protected ImageView mAlbumCover;
	protected ImageView mAlbumCoverDefault;
	protected ImageView mAlbumCoverLeft;
	protected ImageView mAlbumCoverRight;
	protected ImageView mAlbumCoverNew;
	protected ImageView mAlbumCoverOld;

	protected ImageView mOntour_banner;

	protected TextView mTimeCurrent; // text on the left
	protected TextView mTimeLeft; // text on the right

	protected AudioManager mAudioManager;

	protected HeaderFriendsFanView mHeaderFriendsFanView;
	protected HeaderBestFanView mHeaderBestFanView;

	/**
	 * Holds the song list shown in the playlist; drop and removePlaylistItem edit it in place and
	 * then call notifyDataSetChanged.
	 */
	public StateHolder mStateHolder = new StateHolder();

	private ImageView mPageIndicator;

	protected MusicUtils.ServiceToken mToken;

	protected RemoteResourceManager mRrm;

	/**
	 * Seek throttle marker with two uses: the seek bar stores SystemClock.elapsedRealtime in it,
	 * while the scan methods store the scan offset in ms at the last seek they sent.
	 */
	protected long mLastSeekEventTime;

	protected Mironid mironid;

	protected Date mLastBackPressed;
	protected RemoteResourceManagerObserverPhoto mResourcesObserverPhoto;

	/**
	 * Observer added to the remote resource manager in onCreate; update posts UPDATE_PHOTO instead
	 * of calling updatePhoto, so the work runs on mHandler's thread whichever thread notifies.
	 */
	public class RemoteResourceManagerObserverPhoto implements Observer {
		public RemoteResourceManagerObserverPhoto() {
		}

		public void update(Observable arg0, Object imageKey) {
			mHandler.sendEmptyMessage(UPDATE_PHOTO);
		}

	}

	/**
	 * Any playlist-selected broadcast triggers a full reload of the queue through mReScanHandler.
	 */
	protected BroadcastReceiver mPlaylistListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			mReScanHandler.sendEmptyMessage(0);
		}
	};

	protected int currentPos;
	protected long[] currentQueue;
	/**
	 * Rebuilds the playlist from the service queue: reads queue ids, queries the media store for
	 * those ids, restores queue order and passes the list to setResult.
	 */
	private Handler mReScanHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The old adapter is dropped first, so the list stays empty if the query below returns
			// no cursor.
			mPlaylist.setAdapter(null);
			long[] queue;
			try {
				if (mService != null) {
					queue = mService.getQueue();
					currentPos = mService.getQueuePosition();
				} else {
					queue = new long[0];
					currentPos = 0;
				}
			} catch (RemoteException ex) {
				queue = new long[0];
			}

			// For a queue of ids 4, 9, 12 this builds "_id IN (4,9,12)"; an empty queue gives "_id
			// IN ()".
			StringBuilder where = new StringBuilder();
			where.append(MediaStore.Audio.Media._ID + " IN (");
			for (int i = 0; i < queue.length; i++) {
				where.append(queue[i]);
				if (i < queue.length - 1) {
					where.append(",");
				}
			}
			where.append(")");

			// Rows come back sorted by id, not in queue order, which is why they are collected
			// into a map first.
			Cursor c = MusicUtils.query(BasePlayerActivity.this,
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {
							MediaStore.Audio.Media._ID,
							MediaStore.Audio.Media.TITLE,
							MediaStore.Audio.Media.ALBUM,
							MediaStore.Audio.Media.ARTIST,
							MediaStore.Audio.Media.DATA }, where
							.toString(), null, MediaStore.Audio.Media._ID);

			if (c == null) {
				return;
			}

			// Keyed by media id; an id that appears several times in the queue maps to one shared
			// Song object.
			Map<Long, Song> mapSongs = new HashMap<Long, Song>(
					queue.length);
			if (c.moveToFirst()) {
				do {
					Song song = new Song();
					song.id = c.getLong(0);
					song.title = c.getString(1);
					song.album = new Album();
					song.album.name = c.getString(2);
					song.artist = new Artist();
					song.artist.name = c.getString(3);
					song.path = c.getString(4);
					mapSongs.put(c.getLong(0), song);
				} while (c.moveToNext());
			}
			c.close();

			ArrayList<Song> fileArray = new ArrayList<Song>(queue.length);
			Song song;
			int length = queue.length;
			// Walks the queue to restore play order; ids with no media-store row are skipped, so
			// for queue 5, 9, 5 with 9 missing the list is song5, song5 and its indexes no longer
			// match queue positions.
			for (int i = 0; i < length; i++) {
				long id = queue[i];
				song = mapSongs.get(id);
				if (song != null) {
					fileArray.add(song);
				}
			}

			BasePlayerActivity.this.setResult(fileArray);
		}
	};

	/**
	 * Reorders one item: the service queue moves first, then the local list is shifted to match,
	 * then the now-playing row is found again.
	 */
	private TouchInterceptor.DropListener mDropListener = new TouchInterceptor.DropListener() {
		public void drop(int from, int to) {
			try {

				// Current id is read before the move so the playing song can be located at its new
				// index afterwards.
				long currentaudiotid = MusicUtils.getCurrentAudioId();
				// If this remote call throws, the catch skips all local edits, so the list and the
				// service stay consistent.
				MusicUtils.sService.moveQueueItem(from, to);
				Song fromSong = mStateHolder.songs.get(from);

				// Moving down, e.g. from 1 to 3: items at 2 and 3 shift up to 1 and 2, then the
				// moved song goes into 3; moving up shifts the other way.
				if (from < to) {
					for (int i = from + 1; i <= to; i++) {
						mStateHolder.songs
								.set(i - 1, mStateHolder.songs.get(i));
					}
					mStateHolder.songs.set(to, fromSong);
				} else if (from > to) {
					for (int i = from - 1; i >= to; i--) {
						mStateHolder.songs
								.set(i + 1, mStateHolder.songs.get(i));
					}
					mStateHolder.songs.set(to, fromSong);
				}

				int idx = 0;
				if (mStateHolder.songs != null) {
					for (Song song : mStateHolder.songs) {
						if (currentaudiotid == song.id) {
							nowPlayingPosition = idx;
							break;
						}
						idx++;
					}
				}
				((BaseAdapter) mPlaylist.getAdapter()).notifyDataSetChanged();
			} catch (RemoteException ex) {
			}
		}
	};

	/**
	 * Forwards the index minus one to removePlaylistItem, which removes that position from both
	 * the service queue and the local list.
	 */
	private TouchInterceptor.RemoveListener mRemoveListener = new TouchInterceptor.RemoveListener() {
		public void remove(int which) {
			removePlaylistItem(which - 1);
		}
	};

	protected ServiceConnection osc = new ServiceConnection() {
		// Runs once the service binds: stores the interface, syncs the play button, sets up audio
		// effects, restarts the UI messages and reloads the playlist.
		public void onServiceConnected(ComponentName classname, IBinder obj) {
			mService = IMediaPlaybackService.Stub.asInterface(obj);

			applyPlayPauseButton();

			if (MironidSettings.versionSupportedforAudioEffect()) {	
				// With EQ on, a session id is attached only when the effect has none (negative)
				// and the service reports a positive one, then effects are initialised; an effect
				// that already has a session is only initialised if it was not yet. With EQ off
				// the session id is still stored but nothing is initialised.
				if (Preferences.getEQEnabled()) {
					if (mironid.getAudioEffect().getAudioSessionId() < 0) {
						if (MusicUtils.getAudioSessionId() > 0) {
							mironid.getAudioEffect().setAudioSessionId(MusicUtils.getAudioSessionId());
							mironid.getAudioEffect().initAudioEffectSetting();
						}
					} else {
						if (mironid.getAudioEffect().isAudioEfffectInit() == false) {
							mironid.getAudioEffect().initAudioEffectSetting();
						}
					}
				} else {
					mironid.getAudioEffect().setAudioSessionId(
							MusicUtils.getAudioSessionId());
				}
			}
			
			// Pending messages are cleared before reposting so a reconnect never leaves duplicate
			// refreshes queued.
			mHandler.removeMessages(APPLY_SONG_INFO_CHANGED);
			mHandler.removeMessages(APPLY_COMMENTS);
			mHandler.removeMessages(ENSURE_UI);
			mHandler.removeMessages(TIME_REFRESH);
			mHandler.sendEmptyMessage(ENSURE_UI);
			try {
				// Song info, comments and the time loop start only when already playing; otherwise
				// they wait for the meta and play-state broadcasts.
				if (mService.isPlaying()) {
					mHandler.sendEmptyMessage(APPLY_SONG_INFO_CHANGED);
					mHandler.sendEmptyMessage(TIME_REFRESH);
					mHandler.sendEmptyMessage(APPLY_COMMENTS);
				}
				//handle the options from other app
				if(songPathFromOtherApp != null){
					mService.stop();
					long songId = MusicUtils.getSongForPath(mContext, songPathFromOtherApp);
					if(songId > 0){
						long[] list = new long[1];
						list[0] = songId;
						MusicUtils.playAll(mContext, list, 0);
					}
					songPathFromOtherApp = null;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			
			// The queue can only be shown once the playlist view has been found by ensureMoreUi.
			if (mPlaylist != null) {
				mReScanHandler.sendEmptyMessage(0);
			}
		}

		public void onServiceDisconnected(ComponentName classname) {
			mService = null;
		}
	};

	protected BroadcastReceiver mStatusListener = new BroadcastReceiver() {
		// Play-state changes resync the button and restart the time loop; metachanged resets all
		// meta flags for the new track; metareceived marks meta as present and runs any action
		// deferred by the post or song-info button.
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.drabedex.playstatechanged")) {
				applyPlayPauseButton();
				queueNextRefresh(1);
			} else if (action.equals("com.drabedex.metachanged")) {
				mIsMetaReceived = false;
				mDidRequestMeta = false;
				mMetaReceiveCallback = META_RECEIVE_CALLBACK_NONE;
				lyricsApplied = false;
				// Remove-then-send keeps at most one APPLY_SONG_INFO pending even when broadcasts
				// arrive in bursts.
				mHandler.removeMessages(APPLY_SONG_INFO);
				mHandler.sendEmptyMessage(APPLY_SONG_INFO);
				
			} else if (action.equals("com.drabedex.metareceived")) {
				mIsMetaReceived = true;
				mDidRequestMeta = true;
				mHandler.removeMessages(APPLY_SONG_INFO);
				mHandler.sendEmptyMessage(APPLY_SONG_INFO);

				switch (mMetaReceiveCallback) {
				case META_RECEIVE_CALLBACK_POST:
					openCommentPost();
					break;
				case META_RECEIVE_CALLBACK_SONGINFO:
					openSongInfo();
					break;
				default:
					break;
				}
				// Reset so the deferred action runs only once per request.
				mMetaReceiveCallback = META_RECEIVE_CALLBACK_NONE;
			} else if (action.equals("com.drabedex.playbackcomplete")) {
				applyPlayPauseButton();
			}
		}


	};

	/**
	 * Runs on the thread that created the activity; every UI update triggered from broadcasts,
	 * observers and timers goes through here.
	 */
	protected Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HIDE_VOLUME:
				setVolumeLayoutVisibility(false, true);
				break;
			case TIME_REFRESH:
				// getDelayAfterApplyTime redraws the time and returns the wait; queueNextRefresh
				// then posts the next TIME_REFRESH, keeping the loop alive while playing.
				queueNextRefresh(getDelayAfterApplyTime());
				break;
			case UPDATE_PHOTO:
				updatePhoto();
				break;
			case APPLY_SONG_INFO_CHANGED:
				applySongInfoChanged();
				break;
			case ENSURE_UI:
				resetUi();
				break;
			case APPLY_COMMENTS:
				applyComments();
				break;
			case APPLY_SONG_INFO:
				applySongInfo();
				break;
			default:
				super.handleMessage(msg);
			}
		}
	};


	/**
	 * Adapter for the playlist rows; uses a ViewHolder stored in the row tag so recycled rows skip
	 * findViewById.
	 */
	public class SongListAdapter extends BaseArrayListAdapter<Song> {
		private LayoutInflater mInflater;
		private final Drawable mNowPlayingOverlay;

		public SongListAdapter(Context context) {
			super(context);
			mInflater = LayoutInflater.from(context);
			mNowPlayingOverlay = context.getResources().getDrawable(
					R.drawable.icon_nowplaying);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.edit_track_list_item,
						null);
				holder = new ViewHolder();
				holder.text1 = (TextView) convertView.findViewById(R.id.text1);
				holder.text2 = (TextView) convertView.findViewById(R.id.text2);
				holder.iv = (ImageView) convertView.findViewById(R.id.icon);
				holder.iv_nowplaying = (ImageView) convertView
						.findViewById(R.id.NowPlayingOverlay);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Song item = (Song) getItem(position);

			holder.text1.setText(item.title);
			// Artist "A" and album "B" give "A - B"; with only an album the text is "- B", with
			// neither it is empty.
			String subtitle = "";
			if (item.artist != null) {
				subtitle += item.artist.name + " ";
			}
			if (item.album != null) {
				subtitle += "- " + item.album.name;
			}
			holder.text2.setText(subtitle);

			holder.iv.setVisibility(View.VISIBLE);

			holder.iv.setImageDrawable(BasePlayerActivity.this.getResources().getDrawable(
					R.drawable.icon_playlist_move));

			long currentaudiotid = MusicUtils.getCurrentAudioId();

			// Both tests are needed because the same id can fill several rows; only the row at
			// nowPlayingPosition gets the overlay, and recycled rows have it cleared.
			if (currentaudiotid == item.id
					&& BasePlayerActivity.this.nowPlayingPosition == position) {
				holder.iv_nowplaying.setImageDrawable(mNowPlayingOverlay);
			} else {
				holder.iv_nowplaying.setImageDrawable(null);
			}

			return convertView;
		}

		private class ViewHolder {
			TextView text1;
			TextView text2;
			ImageView iv;
			ImageView iv_nowplaying;
		}
	}

	/**
	 * Keeps the song list in a separate object so it can be handed around independently of the
	 * adapter.
	 */
	public static class StateHolder {
		public ArrayList<Song> songs;
	}

	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		mironid = (Mironid) this.getApplication();

		mRrm = ((Mironid) this.getApplication()).getRemoteResourceManager();
		mResourcesObserverPhoto = new RemoteResourceManagerObserverPhoto();
		mImageResourceUrl = null;
		mRrm.addObserver(mResourcesObserverPhoto);
		mContext = getApplicationContext();
		ensureUi();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		mRrm.deleteObserver(mResourcesObserverPhoto);
		mHandler.removeMessages(TIME_REFRESH);
		RecycleUtils.recursiveRecycle(getWindow().getDecorView());
		ViewUnbindHelper.unbindReferences(getWindow().getDecorView());
		System.gc();
		super.onDestroy();
	}

	/**
	 * Finds the transport controls and seek bar and attaches their listeners; all of these views
	 * must exist in the current layout.
	 */
	protected void ensureUi() {
		
		mBtnPrev = (RepeatingButton) findViewById(R.id.btn_prev);
		mBtnNext = (RepeatingButton) findViewById(R.id.btn_next);
		mBtnPlayPause = (Button) findViewById(R.id.btn_play_pause);
		mTimeSeekBar = (SeekBar) findViewById(R.id.time_seekbar);
		mTimeCurrent = (TextView) findViewById(R.id.time_current);
		mTimeLeft = (TextView) findViewById(R.id.time_left);

		this.mAlbumCover = (ImageView) findViewById(R.id.album_cover);

		// Toggles play and pause on the service, drops any pending song-info update, and refreshes
		// time, button and shuffle display immediately.
		mBtnPlayPause.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onFling = false;
				try {
					if (mService != null) {
						if (mService.isPlaying()) {
							mService.pause();
						} else {
							mService.play();
						}
						
						mHandler.removeMessages(APPLY_SONG_INFO);
						
						// Called only for its side effect of redrawing the time; the returned
						// delay is ignored.
						getDelayAfterApplyTime();
						applyPlayPauseButton();
						if(mBtnShuffle != null){
							applyShuffleButton();
						}
					}
				} catch (RemoteException ex) {
				}
			}
		});

		mBtnPrev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onFling = false;
				if (mService != null) {
					try {
						// Within the first 2000 ms of a track prev goes to the previous track;
						// later it restarts the current one, e.g. at 1500 ms prev is called, at
						// 5000 ms the service seeks to 0.
						if (mService.position() < 2000) {
							mIsGoingPrev = true;
							mService.prev();
						} else {
							mIsGoingPrev = false;
							mService.seek(0);
						}
					} catch (RemoteException ex) {
						mIsGoingPrev = false;
					}
				}

				// Times and progress are blanked at once; the refresh loop fills them in again for
				// the new track.
				mTimeCurrent.setText("");
				mTimeLeft.setText("");
				mTimeSeekBar.setProgress(0);

				getDelayAfterApplyTime();
				applyPlayPauseButton();

			}
		});

		// While prev is held, repeated callbacks drive scanBackward with the repeat count and hold
		// time.
		mBtnPrev.setRepeatListener(new RepeatingButton.RepeatListener() {
			public void onRepeat(View v, long howlong, int repcnt) {
				scanBackward(repcnt, howlong);
			}
		}, 260);

		mBtnNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mService != null) {
					try {
						mIsGoingPrev = false;
						mService.next();

					} catch (RemoteException ex) {
					}
				}

				mTimeCurrent.setText("");
				mTimeLeft.setText("");
				mTimeSeekBar.setProgress(0);

				getDelayAfterApplyTime();
				applyPlayPauseButton();

			}
		});

		mBtnNext.setRepeatListener(new RepeatingButton.RepeatListener() {
			public void onRepeat(View v, long howlong, int repcnt) {
				scanForward(repcnt, howlong);
			}
		}, 260);

		// At this point mService is normally still null, so applyPlayPauseButton marks the player
		// paused and queueNextRefresh posts nothing; the loop is started later by osc or a
		// play-state broadcast.
		applyPlayPauseButton();
		queueNextRefresh(getDelayAfterApplyTime());

		// Disabled until applyPlayPauseButton sees a connected service; the range 0 to 1000 means
		// progress is in thousandths of the track.
		mTimeSeekBar.setEnabled(false);
		mTimeSeekBar.setMax(1000);
		mTimeSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onStartTrackingTouch(SeekBar bar) {
						mLastSeekEventTime = 0;
						mIsTimeSeekFromTouch = true;
					}

					public void onProgressChanged(SeekBar bar, int progress,
							boolean fromuser) {
						if (!fromuser || (mService == null))
							return;

						// At most one seek per 250 ms of real time is sent while dragging.
						long now = SystemClock.elapsedRealtime();
						// Throttle seek requests
						if ((now - mLastSeekEventTime) > 250) {
							mLastSeekEventTime = now;
							// Example: duration 200000 ms and progress 250 give a seek to 50000
							// ms.
							mTimePosOverride = mDuration * progress / 1000;
							try {
								mService.seek(mTimePosOverride);
								getDelayAfterApplyTime();
							} catch (RemoteException ex) {
							}

							// not a touch drag, allow progress updates
							if (!mIsTimeSeekFromTouch) {
								getDelayAfterApplyTime();
								mTimePosOverride = -1;
							}
						}
					}

					public void onStopTrackingTouch(SeekBar bar) {
						mTimePosOverride = -1;
						mIsTimeSeekFromTouch = false;
					}
				});
	}

	/**
	 * Finds the pager, volume, lyrics, cover, playlist and extra buttons and wires their
	 * listeners; every id looked up here must exist in the layout.
	 */
	protected void ensureMoreUi() {

		mHorizontalPager = (HorizontalPager) findViewById(R.id.horizontal_pager);
		mPageIndicator = (ImageView) findViewById(R.id.img_pageindicator);
		mVolumeSeekBar = (SeekBar) findViewById(R.id.volume_seeker);
		mLyricsListView = (ListView) findViewById(R.id.lyrics_list);
		mOntour_banner = (ImageView) findViewById(R.id.ontour_banner);

		mAlbumCoverFlipper = (MyViewFlipper) findViewById(R.id.album_cover_flipper);
		mAlbumCoverDefault = (ImageView) findViewById(R.id.album_cover_default);
		mAlbumCoverLeft = (ImageView) findViewById(R.id.album_cover_left);
		mAlbumCoverRight = (ImageView) findViewById(R.id.album_cover_right);

		mBtnRepeat = (Button) findViewById(R.id.btn_repeat);

		mVolumeButton = (Button) findViewById(R.id.btn_volume);
		mVolumeLayout = (RelativeLayout) findViewById(R.id.volume_layout);
		mInfoLayoutTransparent = (LinearLayout) findViewById(R.id.info_layout_transparent);
		mInfoLayout = (LinearLayout) findViewById(R.id.info_layout);
		mBtnShuffle = (Button) findViewById(R.id.btn_shuffle);
		mBtnSetting = (Button) findViewById(R.id.btn_player_setting);
		mBtnPost = (ImageButton) findViewById(R.id.btn_post);
		mBtnSongInfo = (Button) findViewById(R.id.btn_songinfo);

		mPlaylist = (TouchInterceptor) findViewById(R.id.playlist);

		mLyricLayout = (RelativeLayout) findViewById(R.id.lyric_layout);
		mPlaylist.setDivider(getResources().getDrawable(
				R.drawable.divider_100px));

		// Loading view with the spinner shown and the text hidden; it is only inflated here, not
		// attached.
		mEmptyView = (LinearLayout) getLayoutInflater().inflate(
				R.layout.empty_loading, null);
		ProgressBar progressBar = (ProgressBar) mEmptyView
				.findViewById(R.id.emptyProgress);
		progressBar.setVisibility(View.VISIBLE);
		TextView emptyText = (TextView) mEmptyView
				.findViewById(R.id.emptyText);
		emptyText.setVisibility(View.GONE);
		mEmptyView.setBackgroundColor(0xCCE6E6E6);

		mWillShowInfoPanel = false;

		// Switching screens updates the indicator; returning to screen 0 (the playlist) rescrolls
		// it to the playing song.
		mHorizontalPager
				.setOnScreenSwitchListener(new HorizontalPager.OnScreenSwitchListener() {
					public void onScreenSwitched(int screen) {
						applyPageIndicator();

						if (screen == 0) {
							refreshPlaylist();
						}
					}
				});

		// Tapping the shown panel hides it at once and cancels the pending auto-hide.
		mVolumeLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mHandler.removeMessages(HIDE_VOLUME);
				setVolumeLayoutVisibility(false, true);
			}
		});

		// Shows the panel and queues an auto-hide after HIDE_VOLUME_DELAY.
		mVolumeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setVolumeLayoutVisibility(true, true);
				mHandler.sendEmptyMessageDelayed(HIDE_VOLUME,
						HIDE_VOLUME_DELAY);
			}
		});

		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Progress maps one to one onto the music stream's volume steps.
		mVolumeSeekBar.setMax(mAudioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		mVolumeSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					// Auto-hide is paused during a drag and rescheduled when the finger lifts.
					public void onStartTrackingTouch(SeekBar seekBar) {
						mHandler.removeMessages(HIDE_VOLUME);
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
						mHandler.sendEmptyMessageDelayed(HIDE_VOLUME,
								HIDE_VOLUME_DELAY);
					}

					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Applied for every progress change, including programmatic ones from
						// applyVolumeSeekbar; flags 0 means no system volume UI is shown.
						mAudioManager.setStreamVolume(
								AudioManager.STREAM_MUSIC, progress, 0);
					}
				});

		mLyricsListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						toggleInfoPanelTransparency();
					}
				});

		// The transparent layer only restores the info panel when on screen 1 and the panel is
		// currently hidden.
		mInfoLayoutTransparent.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mHorizontalPager.getCurrentScreen() == 1
						&& mInfoLayout.getVisibility() == View.INVISIBLE) {
					toggleInfoPanelTransparency();
				}
			}
		});

		mAlbumCoverDefault.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleInfoPanelTransparency();
			}
		});

		// Starting roles for the two side covers, which subclasses can swap when flipping covers.
		mAlbumCoverOld = mAlbumCoverRight;
		mAlbumCoverNew = mAlbumCoverLeft;

		mPlaylist.setSoundEffectsEnabled(false);
		mLyricsListView.setSoundEffectsEnabled(false);
		mBtnPlayPause.setSoundEffectsEnabled(false);
		mBtnPrev.setSoundEffectsEnabled(false);
		mBtnNext.setSoundEffectsEnabled(false);
		mInfoLayout.setSoundEffectsEnabled(false);
		
		// Repeat cycles 0 to 2 to 1 and back to 0; any unexpected mode resets to 0.
		// applyRepeatButton then draws 2 as all and 1 as one.
		mBtnRepeat.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					if (mService != null) {
						// cycle: none -> all -> current -> none
						switch (mService.getRepeatMode()) {
						case 0:
							mService.setRepeatMode(2);
							break;
						case 2:
							mService.setRepeatMode(1);
							break;
						default:
							mService.setRepeatMode(0);
							break;
						}
						applyRepeatButton();
					}
				} catch (RemoteException ex) {
				}
			}
		});

		// Shuffle toggles between 0 and 1; any non-zero mode goes back to 0.
		mBtnShuffle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					if (mService != null) {
						switch (mService.getShuffleMode()) {
						case 0:
							mService.setShuffleMode(1);
							break;
						default:
							mService.setShuffleMode(0);
							break;
						}
						applyShuffleButton();
					}
				} catch (RemoteException ex) {
					ex.printStackTrace();
				}
			}
		});
		
		mBtnSetting.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(BasePlayerActivity.this, PlayerSettingActivity.class);
				intent.setAction(Intent.ACTION_VIEW);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_up, R.anim.hold);
			}
		});

		// Without meta yet the click is remembered in mMetaReceiveCallback and a single request is
		// sent; the metareceived broadcast then opens the post screen. Further clicks only
		// overwrite the callback, so the last of post or song-info wins.
		mBtnPost.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Request the meta first if it has not been received yet
				if (!mIsMetaReceived) {
					mMetaReceiveCallback = META_RECEIVE_CALLBACK_POST;
					if (!mDidRequestMeta) {
						mDidRequestMeta = true;
						requestMetaDirectly(true);
					}
				} else {
					openCommentPost();
				}
			}
		});

		mBtnSongInfo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Request the meta first if it has not been received yet
				if (!mIsMetaReceived) {
					mMetaReceiveCallback = META_RECEIVE_CALLBACK_SONGINFO;
					if (!mDidRequestMeta) {
						mDidRequestMeta = true;
						requestMetaDirectly(true);
					}
				} else {
					openSongInfo();
				}
			}
		});

	}

	/**
	 * Enables or disables both meta-dependent buttons together.
	 */
	protected void toggleInfoButton(boolean in) {
		mBtnSongInfo.setEnabled(in);
		mBtnPost.setEnabled(in);
	}

	/**
	 * Re-finds the playing song, redraws rows and scrolls to it; if the current id is not in the
	 * list, nowPlayingPosition keeps its old value.
	 */
	protected void refreshPlaylist() {
		if (mPlaylist == null || mStateHolder.songs == null) {
			return;
		}

		int idx = 0;
		long currentaudiotid = MusicUtils.getCurrentAudioId();
		if (mStateHolder.songs != null) {
			for (Song song : mStateHolder.songs) {
				if (currentaudiotid == song.id) {
					nowPlayingPosition = idx;
					break;
				}
				idx++;
			}
		}
		mPlaylist.requestFocusFromTouch();
		if ((BaseAdapter) mPlaylist.getAdapter() != null) {
			((BaseAdapter) mPlaylist.getAdapter()).notifyDataSetChanged();
		}
		mPlaylist.setSelection(nowPlayingPosition);
		mPlaylist.requestFocusFromTouch();
	}

	/**
	 * Listens for playlist-selected broadcasts and attaches the drag, remove and click handlers; a
	 * row click plays the whole list from that row and switches to screen 1.
	 */
	protected void initPlaylist() {
		IntentFilter f = new IntentFilter();
		f.addAction("com.drabedex.INTENT_PLAYLIST_SELECTED");

		registerReceiver(mPlaylistListener, f);
		
		
		mPlaylist.setDropListener(mDropListener);
		mPlaylist.setRemoveListener(mRemoveListener);
		mPlaylist.setCacheColorHint(0);

		mPlaylist
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int position, long arg3) {

						long[] list = MusicUtils
								.getIdList(mStateHolder.songs);
						currentPos = position;
						MusicUtils.playAll(BasePlayerActivity.this, list, position);
						mHorizontalPager.setCurrentScreen(1, true);
					}
				});
		registerForContextMenu(mPlaylist);
	}

	/**
	 * Acts only on real state changes: showing from GONE enables the seek bar and queues an
	 * auto-hide, hiding from VISIBLE disables it and cancels any pending hide.
	 */
	protected void setVolumeLayoutVisibility(boolean visibility,
			boolean withAnimation) {

		if (visibility && mVolumeLayout.getVisibility() == View.GONE) {
			mHandler.sendEmptyMessageDelayed(HIDE_VOLUME,
					HIDE_VOLUME_DELAY);
			mVolumeSeekBar.setEnabled(true);
			mVolumeLayout.setVisibility(View.VISIBLE);
		} else if (!visibility && mVolumeLayout.getVisibility() == View.VISIBLE) {
			mVolumeSeekBar.setEnabled(false);
			mVolumeLayout.setVisibility(View.GONE);
			mHandler.removeMessages(HIDE_VOLUME);
		}
	}

	/**
	 * Stores the loaded songs, finds the playing index and installs a fresh adapter; an empty list
	 * closes any context menu and leaves the playlist without an adapter.
	 */
	private void setResult(ArrayList<Song> result) {

		mStateHolder.songs = result;

		int idx = 0;
		long currentaudiotid = MusicUtils.getCurrentAudioId();
		for (Song song : result) {
			if (currentaudiotid == song.id) {
				nowPlayingPosition = idx;
				break;
			}
			idx++;
		}

		if (result == null || result.isEmpty()) {
			closeContextMenu();
		} else {
			SongListAdapter adapter = new SongListAdapter(this);
			adapter.setGroup(mStateHolder.songs);
			if (mPlaylist != null) {
				mPlaylist.setAdapter(adapter);
			}

			// The list only scrolls to the playing song when something is actually playing.
			if (mService != null) {
				try {
					if (mService.isPlaying() && mPlaylist != null) {
						mPlaylist.setSelection(nowPlayingPosition);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void resetPlayPosition() {
	}

	/**
	 * removeTracks returns how many tracks the service removed; only on a non-zero result is the
	 * same index removed locally, and an emptied list detaches the adapter.
	 */
	public void removePlaylistItem(int which) {
		try {
			if (MusicUtils.sService.removeTracks(which, which) != 0) {
				mStateHolder.songs.remove(which);
				if (mStateHolder.songs.isEmpty()) {
					mPlaylist.setAdapter(null);
				} else {
					((BaseAdapter) mPlaylist.getAdapter())
							.notifyDataSetChanged();
				}
			}
		} catch (RemoteException ex) {
		}
	}

	/**
	 * Screen 0 shows the left indicator image; any other screen shows the right one.
	 */
	protected void applyPageIndicator() {
		Drawable d;
		if (mHorizontalPager.getCurrentScreen() == 0) {
			d = this.getResources().getDrawable(
					R.drawable.img_player_pageindicator_left);
		} else {
			d = this.getResources().getDrawable(
					R.drawable.img_player_pageindicator_right);
		}
		mPageIndicator.setImageDrawable(d);
	}

	/**
	 * Also enables the time seek bar once a service exists; a missing service or a remote failure
	 * both show the play image and mark the player paused.
	 */
	protected void applyPlayPauseButton() {
		if (mService == null) {
			mIsPaused = true;
			mBtnPlayPause
					.setBackgroundResource(R.drawable.btn_player_play);
			return;
		}

		try {
			mTimeSeekBar.setEnabled(true);
			mIsPaused = !mService.isPlaying();
			if (mIsPaused) {
				mBtnPlayPause
						.setBackgroundResource(R.drawable.btn_player_play);
			} else {
				mBtnPlayPause
						.setBackgroundResource(R.drawable.btn_player_pause);
			}
		} catch (RemoteException ex) {
			mIsPaused = true;
			mBtnPlayPause
					.setBackgroundResource(R.drawable.btn_player_play);
		}
	}

	/**
	 * Zeroing mDuration makes later getDelayAfterApplyTime calls keep the time texts blank until a
	 * duration is set again.
	 */
	protected void applyBlankTimeSeekbar() {
		mDuration = 0;
		mTimeSeekBar.setProgress(0);
		mTimeCurrent.setText("");
		mTimeLeft.setText("");
	}

	public boolean isPlaying() throws RemoteException {
		return mService == null ? false : mService.isPlaying();
	}

	/**
	 * Determine the delay for the next call to queueNextRefresh after a call to
	 * applyTime...
	 * 
	 * @return the delay to use in queueNextRefresh
	 */
	protected long getDelayAfterApplyTime() {
		// Besides returning the delay this redraws the elapsed and remaining time and the seek
		// bar, which is why other methods call it and ignore the result.
		if (mService == null) {
			return 500;
		}

		long delay = 500;

		try {
			long pos;
			if (mTimePosOverride < 0) {
				pos = mService.position();
			} else {
				pos = mTimePosOverride;
			}

			// Aligns the next tick to the next whole second, e.g. position 12345 ms gives a delay
			// of 655 ms.
			delay = 1000 - (pos % 1000);

			// Texts are filled only when the position is valid and a duration is known; otherwise
			// everything is blanked.
			if (pos >= 0 && mDuration > 0) {
				mTimeCurrent
						.setText(MusicUtils.makeTimeString(this, pos / 1000));
				mTimeLeft.setText("-"
						+ MusicUtils.makeTimeString(this, (mDuration - pos)
								/ 1000));

				// use a fixed refresh delay while paused
				if (!mService.isPlaying()) {
					delay = 500;
				}

				// Example: position 60000 of 240000 ms gives progress 250 on the 0 to 1000 bar.
				mTimeSeekBar.setProgress((int) (1000 * pos / mDuration));
			} else {
				mTimeCurrent.setText("");
				mTimeLeft.setText("");
				mTimeSeekBar.setProgress(0);
			}

		} catch (RemoteException ex) {
			delay = 500;
		}

		return delay;
	}

	/**
	 * Queue the next refresh of the play position
	 * 
	 * @param delay
	 */
	protected void queueNextRefresh(long delay) {
		// Removing before sending keeps at most one TIME_REFRESH queued; the freshly obtained
		// message is not yet queued, so it survives the removal.
		if (!mIsPaused) {
			Message msg = mHandler.obtainMessage(TIME_REFRESH);
			mHandler.removeMessages(TIME_REFRESH);
			mHandler.sendMessageDelayed(msg, delay);
		}
	}

	/**
	 * Repeat count 0 records the start position; later calls seek back from it by an amount that
	 * grows with hold time, and a negative count marks the final call, which always seeks and
	 * clears the override.
	 */
	protected void scanBackward(int repcnt, long delta) {
		if (mService == null) {
			return;
		}

		try {
			if (repcnt == 0) {
				mStartSeekPos = mService.position();
				mLastSeekEventTime = 0;
			} else {
				long duration;
				long newpos;
				// Example: held 3000 ms seeks 30000 ms back; held 8000 ms seeks 50000 + 3000 * 40
				// = 170000 ms back.
				if (delta < 5000) {
					// seek at 10x speed for the first 5 seconds
					duration = delta * 10;
				} else {
					// seek at 40x after that
					duration = 50000 + (delta - 5000) * 40;
				}

				newpos = mStartSeekPos - duration;

				// Passing the start moves into the previous track and shifts both values by its
				// length, e.g. start 20000, offset 30000 gives -10000, and with a 180000 ms
				// previous track the seek goes to 170000.
				if (newpos < 0) {
					// move to previous track
					mService.prev();
					long prevduration = mService.duration();
					mStartSeekPos += prevduration;
					newpos += prevduration;
				}

				// Seeks only when the offset has grown more than 250 ms since the last seek, which
				// throttles calls during a long hold.
				if (((duration - mLastSeekEventTime) > 250) || (repcnt < 0)) {
					mService.seek(newpos);
					mLastSeekEventTime = duration;
				}

				// The override keeps the display on the scan target while holding.
				if (repcnt >= 0) {
					mTimePosOverride = newpos;
				} else {
					mTimePosOverride = -1;
				}

				getDelayAfterApplyTime();
			}
		} catch (RemoteException ex) {
		}
	}

	/**
	 * Mirror of scanBackward moving forward; the current track's length is read before next() so
	 * crossing the end subtracts it from both the start and the target.
	 */
	protected void scanForward(int repcnt, long delta) {
		if (mService == null) {
			return;
		}

		try {
			if (repcnt == 0) {
				mStartSeekPos = mService.position();
				mLastSeekEventTime = 0;
			} else {
				long duration;
				long newpos;
				if (delta < 5000) {
					// seek at 10x speed for the first 5 seconds
					duration = delta * 10;
				} else {
					// seek at 40x after that
					duration = 50000 + (delta - 5000) * 40;
				}

				newpos = mStartSeekPos + duration;
				long totalDuration = mService.duration();
				if (newpos >= totalDuration) {
					// move to next track
					mService.next();
					mStartSeekPos -= totalDuration;
					newpos -= totalDuration;
				}

				if (((duration - mLastSeekEventTime) > 250) || (repcnt < 0)) {
					mService.seek(newpos);
					mLastSeekEventTime = duration;
				}

				if (repcnt >= 0) {
					mTimePosOverride = newpos;
				} else {
					mTimePosOverride = -1;
				}

				getDelayAfterApplyTime();
			}
		} catch (RemoteException ex) {
		}
	}

	/**
	 * true asks the service for play info, false asks it to update play info; the post and
	 * song-info buttons rely on a later metareceived broadcast to run their deferred action.
	 */
	private void requestMetaDirectly(boolean request) {
		IMediaPlaybackService mService = this.mService;
		try {
			if (mService != null) {
				if (request) {
					this.mService.requestPlayinfo();
				} else {
					this.mService.updatePlayinfo();
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fades the info panel out when mWillShowInfoPanel is false and in when true; the flag flips
	 * only in onAnimationEnd, so a toggle started mid-animation still sees the old direction.
	 */
	public synchronized void toggleInfoPanelTransparency() {

		Animation fadeOut;
		if (mWillShowInfoPanel) {
			fadeOut = new AlphaAnimation(0, 1);
		} else {
			fadeOut = new AlphaAnimation(1, 0);
		}
		fadeOut.setDuration(500);
		fadeOut.setRepeatCount(0);
		fadeOut.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				if (mWillShowInfoPanel == false) {
					mInfoLayout.setVisibility(View.INVISIBLE);
				}
				mWillShowInfoPanel = !mWillShowInfoPanel;
			}

			public void onAnimationRepeat(Animation animation) {

			}

			public void onAnimationStart(Animation animation) {
				if (mWillShowInfoPanel == true) {
					mInfoLayout.setVisibility(View.VISIBLE);
				}
			}
		});
		mInfoLayout.startAnimation(fadeOut);
		mInfoLayout.invalidate();
		// Clears the panel's background so only its contents are animated.
		mInfoLayout.setBackgroundColor(0x00000000);
	}

	/**
	 * Works only after the lyrics list has a measured height, which the adapter receives; before
	 * layout nothing happens and lyricsApplied stays false. Empty lyrics make the list transparent
	 * without animating and also leave lyricsApplied false.
	 */
	protected void applyLyrics(String lyrics, boolean isDefault) {
		int height = mLyricsListView.getHeight();
		if (height > 0) {
			if (lyrics == null) {
				lyrics = "";
			}

			ArrayList<String> _arraylist = new ArrayList<String>(1);
			_arraylist.add(lyrics);
			PlayerLyricsAdapter adapter;
			if (isDefault) {
				adapter = new PlayerLyricsAdapter(
						BasePlayerActivity.this,
						R.id.player_lyrics_text, _arraylist,
						height, isDefault);
			} else {
				adapter = new PlayerLyricsAdapter(
						BasePlayerActivity.this,
						R.id.player_lyrics_text, _arraylist, height);
			}
			mLyricsListView.setAdapter(adapter);

			if (lyrics.length() <= 0) {
				mLyricsListView.setBackgroundColor(0x00000000);
			} else {
				Animation fadeIn;
				fadeIn = new AlphaAnimation(0, 1);
				fadeIn.setDuration(500);
				fadeIn.setRepeatCount(0);
				fadeIn.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationEnd(Animation animation) {
					}

					public void onAnimationRepeat(Animation animation) {

					}

					public void onAnimationStart(Animation animation) {
						mLyricsListView.setVisibility(View.VISIBLE);
					}
				});
				mLyricsListView.startAnimation(fadeIn);
				lyricsApplied = true;
			}
		}
	}

	/**
	 * Empty hooks that subclasses override; mHandler, the observer and the meta callbacks call
	 * them.
	 */
	protected void updatePhoto(){};
	
	protected void applyComments(){};
	
	protected void openCommentPost(){};
	
	protected void openSongInfo(){};
	
	protected void resetUi(){};
	
	protected void applySongInfo(){};
	
	/**
	 * Returns null here; subclasses override it to apply a changed song.
	 */
	protected Song applySongInfoChanged() {
		return null;
	}
	
	/**
	 * Slides a view in from one parent width to the right over 300 ms, speeding up as it goes; the
	 * three helpers below use the same timing in other directions.
	 */
	public static Animation inFromRightAnimation() {
		Animation inFromRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, +1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromRight.setDuration(300);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		return inFromRight;
	}

	public static Animation outToLeftAnimation() {
		Animation outtoLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		outtoLeft.setDuration(300);
		outtoLeft.setInterpolator(new AccelerateInterpolator());
		return outtoLeft;
	}

	public static Animation inFromLeftAnimation() {
		Animation inFromLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromLeft.setDuration(300);
		inFromLeft.setInterpolator(new AccelerateInterpolator());
		return inFromLeft;
	}

	public static Animation outToRightAnimation() {
		Animation outtoRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, +1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		outtoRight.setDuration(300);
		outtoRight.setInterpolator(new AccelerateInterpolator());
		return outtoRight;
	}

	/**
	 * Mode 2 shows repeat all, 1 repeat one; other modes, a missing service or a remote failure
	 * show repeat off.
	 */
	protected void applyRepeatButton() {

		if (mService == null) {
			mBtnRepeat.setBackgroundResource(R.drawable.btn_player_repeat_off);
			return;
		}

		try {
			switch (mService.getRepeatMode()) {
			case 2:
				mBtnRepeat
						.setBackgroundResource(R.drawable.btn_player_repeat_all);
				break;
			case 1:
				mBtnRepeat
						.setBackgroundResource(R.drawable.btn_player_repeat_one);
				break;
			default:
				mBtnRepeat
						.setBackgroundResource(R.drawable.btn_player_repeat_off);
				break;
			}
		} catch (RemoteException ex) {
			mBtnRepeat.setBackgroundResource(R.drawable.btn_player_repeat_off);
			ex.printStackTrace();
		}
	}
	
	/**
	 * Mode 0, a missing service or a remote failure show shuffle off; any other mode shows shuffle
	 * on.
	 */
	protected void applyShuffleButton() {

		if (mService == null) {
			mBtnShuffle.setBackgroundResource(R.drawable.btn_player_shuffle_off);
			return;
		}

		try {
			switch (mService.getShuffleMode()) {
			case 0:
				mBtnShuffle
				.setBackgroundResource(R.drawable.btn_player_shuffle_off);
				break;
			default:
				mBtnShuffle
				.setBackgroundResource(R.drawable.btn_player_shuffle_on);
				break;
			}
		} catch (RemoteException ex) {
			mBtnShuffle.setBackgroundResource(R.drawable.btn_player_shuffle_off);
			ex.printStackTrace();
		}
	}

	/**
	 * Syncs the bar to the system music volume; the progress change also fires onProgressChanged,
	 * which writes the same value back.
	 */
	protected void applyVolumeSeekbar() {
		mVolumeSeekBar.setProgress(mAudioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

}
