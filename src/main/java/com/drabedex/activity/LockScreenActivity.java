/*
 * Plays the music player over the keyguard: the window is flagged to show when locked and keep the
 * screen on. The activity binds to the player service in onResume and unbinds in onPause, closing
 * itself on every pause. Song data from the service fills the text fields, the lyrics list and the
 * album cover. A cover is decoded from a content URI directly, or from an "http" URL through a
 * background task that reads the remote resource cache; when the image is not cached yet,
 * updatePhoto re-runs the task once the resource exists. Gestures on the cover skip tracks, toggle
 * lyrics and play or pause, and an answered call stops playback and closes the screen.
 */
package com.drabedex.activity;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drabedex.Mironid;
import com.drabedex.R;
import com.drabedex.music.BasePlayerActivity;
import com.drabedex.music.MusicUtils;
import com.drabedex.preferences.Preferences;
import com.drabedex.types.Song;
import com.drabedex.util.AppUtil;
import com.drabedex.util.RecycleUtils;
import com.drabedex.util.RemoteResourceManager;
import com.drabedex.util.ViewUnbindHelper;
import com.drabedex.widget.adapter.PlayerLyricsAdapter;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Fields used here but not declared, such as mService, mAlbumCover, mRrm, mCurrentSong and
 * onFling, come from BasePlayerActivity.
 */
public class LockScreenActivity extends BasePlayerActivity {
	
	private static final boolean DEBUG = false;
	private static final String TAG = "LockScreen";
	
	// Custom thing
	private TextView mArtist;
	private TextView mSong;
	private TextView mAlbum;
	private ImageButton homeImageButton;
	private ImageButton unlockImageButton;
	private ImageView mHelpImage;
	private Bitmap newBitmap;
	private Bitmap oldBitmap;
	
	// for double-tap
	private final GestureDetector gdt = new GestureDetector(new GestureListener());
	
	private RelativeLayout infoLayout;
	
	/**
	 * Compared with raw MotionEvent coordinates, so the unit is pixels; a 150 px horizontal drag
	 * passes, a 100 px one does not.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
    /**
     * GestureDetector reports fling velocity in pixels per second, and only its absolute value is
     * tested.
     */
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
  
	Animation slideInPrev;
	Animation slideOutPrev;
	Animation slideInNext;
	Animation slideOutNext;
	
	/**
	 * Acts only when the phone state changes to off-hook, that is a call being answered or
	 * dialled; ringing alone does nothing.
	 */
	private BroadcastReceiver mIncomingCallReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
	      	if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action) && TelephonyManager.EXTRA_STATE_OFFHOOK
	      			.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))) {
	      		try {
	      			// mService is null after onPause or if binding never completed, in which case
	      			// the activity still finishes.
	      			if (mService != null)
	     				mService.stop();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
	   			finish();
	      	}
        }
	};
	
	/**
	 * Takes one URI string and returns a decoded bitmap, or null when the image is not in the
	 * cache yet or cannot be decoded.
	 */
	private class BitmapFromStreamWorkerTask extends AsyncTask<String, Void, Bitmap> {
		private String data = "";
		private RemoteResourceManager rrm;
   
		public BitmapFromStreamWorkerTask(RemoteResourceManager r) {
			rrm = r;
		}
		
		// Decode image in background.
		@Override
		protected Bitmap doInBackground(String... params) {
			// Only the first argument is read; any further ones are ignored.
			data = params[0];
			Uri uri = Uri.parse(data);
			Bitmap bitmap = null;
			InputStream is = null;
			try {
				is = rrm.getInputStream(uri);
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Not cached yet: request the download and wait for the observer
			if (is == null) {
				// Records the pending URL so that updatePhoto can match the finished download
				// against the current song's photo.
				mImageResourceUrl = data;
				mRrm.request(uri);
			} else {
				// decodeStream returns null for undecodable data, and onDecodeFileComplete then
				// shows the default cover.
				bitmap = BitmapFactory.decodeStream(is);
				try {
					is.close();
				} catch (IOException e) {
				}
			}

			return bitmap;
		}

		// Once complete, hand the bitmap over to the album cover.
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// Runs on the UI thread, so the view can be updated here.
			onDecodeFileComplete(bitmap);
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Remove title bar
	    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	  
	    // The no-title feature above works only because it is requested before content is set;
	    // Android throws if it is requested afterwards.
	    setContentView(R.layout.lockscreen_activity);
		super.onCreate(savedInstanceState);
		// FLAG_SHOW_WHEN_LOCKED lets this window appear above the keyguard without unlocking.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	   	
		// Custom initialize
		mironid = ((Mironid) getApplication());
		// The observer added below is removed in onPause, which always ends up finishing this
		// activity.
		mRrm = ((Mironid) getApplication()).getRemoteResourceManager();
		mResourcesObserverPhoto = new RemoteResourceManagerObserverPhoto();
		// Null means no download is pending.
		mImageResourceUrl = null;
		mRrm.addObserver(mResourcesObserverPhoto);
		
		slideInPrev = AnimationUtils.loadAnimation(this,R.anim.slide_in_prev_alpha);
        slideOutPrev = AnimationUtils.loadAnimation(this,R.anim.slide_out_prev_alpha);
        slideInNext = AnimationUtils.loadAnimation(this,R.anim.slide_in_next_alpha);
        slideOutNext = AnimationUtils.loadAnimation(this,R.anim.slide_out_next_alpha);
        
        // Setup UI
        ensureUi();	
	}
	
	
	/***********************************************************************************************
	 * Activity life cycle
	 **********************************************************************************************/
	@Override
    protected void onResume() {
        super.onResume();
        
        // Cleared so that the first applySongInfo after resuming reloads the lyrics.
        lyricsApplied = false;
        // On a null token only a toast is shown and neither receiver is registered; onPause then
        // catches the failed unregister.
        mToken = MusicUtils.bindToService(this, osc);
        if (mToken == null) {
            // something went wrong
        	Toast.makeText(this, R.string.bind_service_error, Toast.LENGTH_LONG).show();
        } else {
            IntentFilter f = new IntentFilter();
            f.addAction("com.drabedex.playstatechanged");
            f.addAction("com.drabedex.metachanged");
            f.addAction("com.drabedex.metareceived");
            f.addAction("com.drabedex.playbackcomplete");
            // The copy constructor yields a filter with the same four actions.
            registerReceiver(mStatusListener, new IntentFilter(f));
            
            IntentFilter callFilter = new IntentFilter();
            callFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		    registerReceiver(mIncomingCallReciever, callFilter);
		    
		    // Transition
			overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        }
    }
	
	@Override
    protected void onPause() {
		super.onPause();
		// The playing state is saved before the service is unbound below, because mService is
		// unusable afterwards.
		try {
			if (mService != null)
				Preferences.setPlayerStatusPlaying(mService.isPlaying());
		} catch (RemoteException e) {
		}
		
		
		Preferences.setLockScreenActivityOn(false);
		
		// Both receivers are registered together in onResume, so an exception here means neither
		// was registered.
		try {
			unregisterReceiver(mStatusListener);
			unregisterReceiver(mIncomingCallReciever);
		} catch (IllegalArgumentException e) {
		}
		
		MusicUtils.unbindFromService(mToken);
	    // Nulled so the call receiver and gesture handlers see no service while paused.
	    mService = null;
	    
	    // Any pause that is not already a finish, such as pressing home or turning the screen off,
	    // closes the screen so it never stays behind other apps.
	    if (!isFinishing()) {
			// If user click home
	    	finish();
	    }
	    // After finish() above this is always true, so the observer is removed on every pause.
	    if (isFinishing()) {
			// Destroy custom things
			if (mRrm != null)
				if (mResourcesObserverPhoto != null)
					mRrm.deleteObserver(mResourcesObserverPhoto);
		}
		
		// Transition
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		
	    System.gc();
	}
	
	@Override
	protected void onDestroy() {
		// Prevent memory leak problem
		// This must called before super.onDestroy
		RecycleUtils.recursiveRecycle(getWindow().getDecorView());
		// Both helpers walk the decor view tree, so they must run while the window and its views
		// still exist.
		ViewUnbindHelper.unbindReferences(getWindow().getDecorView());
		
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The flag is cleared here and in onPause; either path marks the lock screen as gone.
		Preferences.setLockScreenActivityOn(false);

		finish();
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
	}

	@Override
	protected void ensureUi() {
		// Call super method
		super.ensureUi();

		// Find view for UI setup
		mArtist = (TextView) findViewById(R.id.artist);
		mSong = (TextView) findViewById(R.id.song);
		mAlbum = (TextView) findViewById(R.id.album);
		homeImageButton = (ImageButton) findViewById(R.id.homeImageButton);
		unlockImageButton= (ImageButton) findViewById(R.id.unlockImageButton);
		
		// OR-ing keeps the existing paint flags and only adds fake bold.
		mSong.setPaintFlags(mSong.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
		
		// Both buttons only finish; home is hidden below and unlock stays visible.
		homeImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		unlockImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		homeImageButton.setVisibility(View.INVISIBLE);
		unlockImageButton.setVisibility(View.VISIBLE);
	
		// Setup data
		mWillShowInfoPanel = false;
		// False means the lyrics are currently shown, so the first toggle fades them out.
		mLyricsListView = (ListView) findViewById(R.id.lyrics_list);
		infoLayout = (RelativeLayout) findViewById(R.id.info_toggle_layout);

		// Set listener
		mLyricsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				toggleLyricTransparency();
			}
		});
		
		// Returning true consumes ACTION_DOWN; without that Android would not deliver the later
		// move and up events the detector needs to recognise flings and taps.
		mAlbumCover.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
	       	    // listen gestures on layout
	     		gdt.onTouchEvent(event);
	     		return true;
			}
		});
		
		// Display help image
		if (Preferences.getHelpList(1)) {
			// Help entry 1 stays on until the image is tapped, which switches it off in
			// preferences.
			displayHelpImage();
		}
	}

	private void displayHelpImage() {
		mHelpImage = (ImageView) findViewById(R.id.lockscreen_help);
    	// For any other language the image keeps whatever drawable the layout gives it.
    	if (AppUtil.isEng(LockScreenActivity.this))
    		mHelpImage.setImageDrawable(this.getResources().getDrawable(R.drawable.help_lock_eng));
    	else if (AppUtil.isKor(LockScreenActivity.this))
    		mHelpImage.setImageDrawable(this.getResources().getDrawable(R.drawable.help_lock_kor));
    	else if (AppUtil.isJap(LockScreenActivity.this)) 
        	mHelpImage.setImageDrawable(this.getResources().getDrawable(R.drawable.help_lock_jpn));
    	
        mHelpImage.postInvalidate();
    	mHelpImage.setVisibility(View.VISIBLE);
    	mHelpImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Preferences.setHelpListToggle(1, false);
				mHelpImage.setVisibility(View.GONE);
			}
    	});
	}
	
     	// Apply new playing data to display
	@Override
	protected Song applySongInfoChanged() {
		// Always returns null after refreshing the display.
		applySongInfo();
		return null;
	}

	// Apply playing song information/(change metadata)
	@Override
	protected void applySongInfo() {
		// Without a service there is nothing to show, so the views are reset and the screen
		// closes.
		if (mService == null) {
			applyBlankTimeSeekbar();
			applyLyrics(null, false);
			applyAlbumCoverDirect(null);
			mCurrentSong = null;
			mImageResourceUrl = null;
			finish();
		} else {
			try {
				Song song = mService.getSong();
				if (song == null) {
					// if fail to get song
					applyBlankTimeSeekbar();
					applyLyrics(null, false);
					applyAlbumCoverDirect(null);
					
					mCurrentSong = null;
					mImageResourceUrl = null;
				} else {
					// Stores the song length for the inherited time seekbar.
					mDuration = song.length;
					// Apply lyrics
					if (!lyricsApplied) {
						applyLyrics(song.lyrics, false);
					}
					
					// Set song text information 
					mArtist.setText(song.artist.name);
					mSong.setText(song.title);
					mAlbum.setText(song.album.name);
					
					// Apply photo of album cover
					mImageResourceUrl = null;
					
					// Three cases: empty photo shows the default, an "http" prefix loads through
					// the cache task, anything else is opened as a content URI.
					if (TextUtils.isEmpty(song.photo)) {
						// Reset album cover image
						applyAlbumCoverDirect(null);
					} else if (song.photo.startsWith("http")) {
						try {
							applyAlbumCoverDirect(null);
							// Set before the task starts so updatePhoto can check that a later
							// download still belongs to this song.
							mCurrentSong = song;
							BitmapFromStreamWorkerTask task = new BitmapFromStreamWorkerTask(mRrm);
							task.execute(song.photo);
						} catch (Exception e) {
							applyAlbumCoverDirect(null);
						}
					} else {
						
						try {
							ContentResolver res = mContext.getContentResolver();
							Bitmap bm = null;
							Uri uri = Uri.parse(song.photo);
							try {
								// The descriptor is closed in the finally block even if decoding
								// throws; a null result from openFileDescriptor skips decoding and
								// leaves bm null.
								ParcelFileDescriptor pfd = res.openFileDescriptor(uri, "r");
								if (pfd != null) {
									FileDescriptor fd = pfd.getFileDescriptor();
									try {
										bm = BitmapFactory.decodeFileDescriptor(fd);
									} finally {
										pfd.close();
									}
									onDecodeFileComplete(bm);
								}
							} catch (FileNotFoundException ex) {
								// do nothing
							}
							// if failed with local url
							if (bm == null) {
								// Covers a missing file, a null descriptor or an undecodable
								// image.
								applyAlbumCoverDirect(null);
							}
						} catch (Exception e) {
							applyAlbumCoverDirect(null);
						}
					}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void updatePhoto() {
		// Returns early when no download is pending.
		if (mImageResourceUrl == null
				|| TextUtils.isEmpty(mImageResourceUrl)) {
			return;
		}
		
		if (mCurrentSong == null) {
			return;
		}
		
		// A download that finishes after the user skipped songs has a URL that no longer matches
		// the current photo, and is dropped.
		if (!mImageResourceUrl.equals(mCurrentSong.photo)) {
			return;
		}
		
		Uri uri = Uri.parse(mImageResourceUrl);
		// The task then finds the resource in the cache and decodes it instead of requesting it
		// again.
		if (mRrm.exists(uri)) {
			try {
				BitmapFromStreamWorkerTask task = new BitmapFromStreamWorkerTask(mRrm);
				task.execute(uri.toString());
			} catch (Exception e) {
				applyAlbumCoverDirect(null);
			}
		}
	}

	// When bitmap done decoded: show it and remember the song now playing
	private void onDecodeFileComplete(Bitmap bitmap) {
		if (mService == null) {
			applyAlbumCoverDirect(null);
		} else {
			try {
				Song song = mService.getSong();
				// If no song was remembered and the service now has none, the default cover wins
				// even over a decoded bitmap; otherwise the bitmap is shown.
				if (mCurrentSong == null) {
					if (song != null) {
						applyAlbumCoverDirect(bitmap);
					} else {
						applyAlbumCoverDirect(null);
					}
				} else {
					applyAlbumCoverDirect(bitmap);
				}
				// Remembers whatever the service is playing now, which may be null.
				mCurrentSong = song;
			} catch (RemoteException e) {
				applyAlbumCoverDirect(bitmap);
			}
		}
	}

	// Apply album cover image
	private void applyAlbumCoverDirect(Bitmap bm) {
		// On OutOfMemoryError the retry passes null, which only sets a resource, so the recursion
		// stops after one level.
		try {
			if (bm == null) {
				mAlbumCover.setImageResource(R.drawable.lockscreen_default);
			} else {
				mAlbumCover.setImageBitmap(bm);
			}
		} catch (OutOfMemoryError e) {
			System.gc();
			applyAlbumCoverDirect(null);
		}
	}
	
	// Apply lyrics
	@Override
	protected void applyLyrics(String lyrics, boolean ontour) {
		// Before layout the height is 0 and nothing is applied, so lyrics appear only on a later
		// call once the list has been measured.
		int minimumHeight = mLyricsListView.getHeight();
		if (minimumHeight > 0 ) {
			
			if (lyrics == null)
				lyrics = "";
			
			// Generate lyric list
			ArrayList<String> lyricsArray = new ArrayList<String>(1);
			lyricsArray.add(lyrics);
			PlayerLyricsAdapter lyricsAdapter = new PlayerLyricsAdapter(LockScreenActivity.this, R.id.player_lyrics_text, lyricsArray, minimumHeight);
			mLyricsListView.setAdapter(lyricsAdapter);
			// Show or gone?
			if(lyrics.length() <=0 ){
				mLyricsListView.setVisibility(View.INVISIBLE);
			} else if(onFling == true) {
				mLyricsListView.setVisibility(View.INVISIBLE);
			} else if (mLyricsListView.getVisibility() == View.INVISIBLE) {
				Animation animation = new AlphaAnimation(0, 1);
				animation.setDuration(500);
				animation.setRepeatCount(0);
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) { }
					@Override
					public void onAnimationRepeat(Animation animation) { }
					@Override
					public void onAnimationStart(Animation animation) {
						mLyricsListView.setVisibility(View.VISIBLE);
					}
				});
				mLyricsListView.startAnimation(animation);
			}
		}
	}
	
	/**
	 * With mWillShowInfoPanel true the list fades in, made visible at the start; otherwise it
	 * fades out and is set GONE at the end. The flag flips only when the 500 ms animation ends, so
	 * a tap during it repeats the same direction.
	 */
	public void toggleLyricTransparency() {
		Animation animation;
		if (mWillShowInfoPanel) {
    		animation = new AlphaAnimation(0, 1);
    	} else {
    		animation = new AlphaAnimation(1, 0);
    	}
		animation.setDuration(500);
		animation.setRepeatCount(0);
		animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					if (!mWillShowInfoPanel) {
						mLyricsListView.setVisibility(View.GONE);
					}
					mWillShowInfoPanel = !mWillShowInfoPanel;
				}
				@Override
				public void onAnimationRepeat(Animation animation) { }
				@Override
				public void onAnimationStart(Animation animation) {
					if (mWillShowInfoPanel) {
						mLyricsListView.setVisibility(View.VISIBLE);
					}
				}
		});
		mLyricsListView.startAnimation(animation);
		// postInvalidate is callable from any thread; it queues a redraw of the three views on the
		// UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				infoLayout.postInvalidate();
				mAlbumCover.postInvalidate();
				mLyricsListView.postInvalidate();
			}
		}).start();
	}
	
	// To detect gesture on layout
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
	     
			// When skip next
			if (mService != null) {
				// Example: a drag from x=400 to x=250 at -900 px/s moves 150 px left, faster than
				// 200 px/s, and skips to the next song; horizontal tests run before vertical ones.
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					// Next
					mAlbumCover.startAnimation(slideOutNext);
					
					try {
						// mIsGoingPrev tells the base class which direction the skip went; it is
						// reset when a previous-skip call fails.
						mIsGoingPrev = false;
						mService.next();
					} catch (RemoteException e) {
					}
					
					applyPlayPauseButton();
					// With onFling set, applyLyrics keeps the lyrics list hidden for the incoming
					// song.
					onFling = true;
					mAlbumCover.startAnimation(slideInNext);
					
					return true;
		         
		        // When skip prev
				} else if(e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					// Prev
					mAlbumCover.startAnimation(slideOutPrev);
					
					try {
						mIsGoingPrev = true;
						mService.prev();
					} catch (RemoteException e) {
						mIsGoingPrev = false;
					}
					
					applyPlayPauseButton();
					onFling = true;
					mAlbumCover.startAnimation(slideInPrev);
					
					return true;
            	} else if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
            		
            		// Vertical swipes are recognised but return false, so they have no effect.
            		return false;
            		
            	} else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {

            		return false;
            	}
			}
			return false;
		}

		// Toggle lyrics when single-tapped
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
        	// Called only after the double-tap timeout passes, so a double tap never also toggles
        	// the lyrics.
        	toggleLyricTransparency();
        	return super.onSingleTapConfirmed(e);
        }
        
        // Double tap to pause or play music
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Without a service a double tap does nothing but return the default result.
            if (mService == null)
                return super.onDoubleTap(e);
            try {
				if (mService.isPlaying()) {
					mService.pause();
				} else {
					mService.play();
				}
			} catch (RemoteException e1) {
				e1.printStackTrace();
			}
			applyPlayPauseButton();
            return super.onDoubleTap(e);
        }
     }
}
