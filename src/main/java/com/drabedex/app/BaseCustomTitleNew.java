/*
 * Runs an activity's custom window title bar in one of three layouts: navigation, player or popup.
 * The layout is fixed by whichever init method is called first after construction. Navigation mode
 * also hosts a mini player that slides in on a long press. That mini player is bound to the
 * playback service through this object's ServiceConnection callbacks. Broadcast receivers keep the
 * badge, cover and song text current between registerReciverAndService and
 * unregisterBadgeReciever. Most setters act only outside navigation mode, keyed on the titleMode
 * chosen at init.
 */
package com.drabedex.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Debug;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drabedex.Mironid;
import com.drabedex.R;
import com.drabedex.activity.NewsListMoreActivity;
import com.drabedex.activity.SearchActivity;
import com.drabedex.music.IMediaPlaybackService;
import com.drabedex.music.MusicUtils;
import com.drabedex.music.PlayerActivity;
import com.drabedex.preferences.Preferences;
import com.drabedex.types.Song;
import com.drabedex.util.AppUtil;
import com.drabedex.util.RemoteResourceManager;
import com.drabedex.widget.MyViewFlipper;
import com.drabedex.widget.RepeatingButton;

import java.io.IOException;
import java.io.InputStream;

/**
 * Implements ServiceConnection so that the instance itself is passed to MusicUtils.bindToService,
 * and onServiceConnected then fills mService.
 */
public class BaseCustomTitleNew implements CustomTitleNew, ServiceConnection {
	/**
	 * The first three constants are values of titleMode. POPUP_NOTIFICATION through POPUP_NONE are
	 * stored with AppUtil.setPopUpMode and read back by the popup close button.
	 */
	public static final int NAVIGATION_MODE = 0;
	public static final int PLAYER_MODE = 1;
	public static final int POPUP_MODE = 2;
	public static final int POPUP_NOTIFICATION = 3;	
	public static final int POPUP_SEARCH = 4;
	public static final int POPUP_CONVERSATION = 5;
	public static final int POPUP_NONE = 6;
	

	private Activity mActivity;
	/**
	 * Set only by an init method. Before any init it holds the int default 0, which equals
	 * NAVIGATION_MODE.
	 */
	private int titleMode;

	private LinearLayout mBackground;
	private ImageView mLogo;

	private TextView mTitle;
	private TextView mTitle1;
	private TextView mTitle2;
	private TextView mTitle3;
	
	private ImageView mImageButtonLeft;
	private ImageView mImageButtonRight;

	private ImageView mSongImage;
	private ImageButton mButtonSearch;
	private ImageButton mButtonNotification;
	private ImageButton mButtonConversation;
	private ImageView mButtonBack;
	private ImageView mButtonPlayer;
	private TextView mBadge;

	private MyViewFlipper mPlayerViewFlipper;
	protected TextView mSongTitle;
	protected TextView mArtistName;
	protected RepeatingButton mBtnPrev;
	protected RepeatingButton mBtnNext;
	protected Button mBtnPlayPause;

	/**
	 * Message code posted to mHandler to slide the mini player away; HIDE_PLAYER_DELAY is 3500 ms.
	 */
	protected static final int HIDE_PLAYER = 1;
	protected static final long HIDE_PLAYER_DELAY = 3500;
	/**
	 * Makes the three init methods one-shot. Once any of them has run, every later init call
	 * returns at once, so the mode cannot change.
	 */
	private boolean mInitialized = false;
	/**
	 * Pairs register and unregister so that each side runs only once per registration.
	 */
	private boolean recieverRegistered = false;

	protected boolean mIsPaused;
	/**
	 * This plain default is replaced during navigation init by a handler that turns HIDE_PLAYER
	 * into toggleMiniPlayer(false).
	 */
	protected Handler mHandler = new Handler();
	/**
	 * Scan state shared by scanBackward and scanForward: the position where a hold began and the
	 * seek amount last sent to the service.
	 */
	protected long mStartSeekPos = 0;
	protected long mLastSeekEventTime;
	/**
	 * Holds the pending scan position while a hold is in progress; -1 means there is no override.
	 */
	protected long mTimePosOverride = -1;
	protected IMediaPlaybackService mService = null;

	/**
	 * Android requires requestWindowFeature before setContentView, so this object must be built
	 * before the activity sets its content. An init method must run afterwards to install the
	 * title layout.
	 */
	public BaseCustomTitleNew(Activity activity) {
		mActivity = activity;
		mActivity.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	}
	public ImageView getWriteButton(){
		return mImageButtonLeft;
	}
	/**
	 * Popup layout: the left button finishes the activity, and the right button closes the popup
	 * according to the stored popup mode.
	 */
	public void initPopupCustomTitle() {
		if (mInitialized) return;
		mActivity.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_title_2);
		titleMode = POPUP_MODE;
		mBackground = (LinearLayout) mActivity
				.findViewById(R.id.internal_background);
		mLogo = (ImageView) mActivity.findViewById(R.id.internal_logo);

		mTitle = (TextView) mActivity.findViewById(R.id.internal_title);
		mTitle1 = (TextView) mActivity.findViewById(R.id.internal_title1);
		mTitle2 = (TextView) mActivity.findViewById(R.id.internal_title2);
		mTitle3 = (TextView) mActivity.findViewById(R.id.internal_title3);

		mImageButtonLeft = (ImageView) mActivity
				.findViewById(R.id.internal_imagebutton_left);
		mImageButtonLeft.setImageResource(R.drawable.btn_back_left);
		mImageButtonLeft.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mActivity.finish();
			}
		});
		mImageButtonLeft.setVisibility(View.VISIBLE);

		mImageButtonRight = (ImageView) mActivity
				.findViewById(R.id.internal_imagebutton_right);
		mImageButtonRight.setImageResource(R.drawable.btn_close_right);
		mImageButtonRight.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				AppUtil.setTitleBarModeNav(mActivity);
				Intent intent = null;
				// Three outcomes. For a mode other than NOTIFICATION or SEARCH, the activity just
				// finishes with a slide-down. For SEARCH, SearchActivity is relaunched. For
				// NOTIFICATION, intent stays null and the next branch runs.
				if (AppUtil.getPopUpMode(mActivity) != POPUP_NOTIFICATION) {
					if (AppUtil.getPopUpMode(mActivity) != POPUP_SEARCH) {
						mActivity.finish();
						mActivity.overridePendingTransition(R.anim.hold,
								R.anim.slide_down);
						return;
					}
					intent = new Intent(mActivity, SearchActivity.class);
				}
				// Reached with a null intent only when the popup mode is POPUP_NOTIFICATION; the
				// mode is reset to POPUP_NONE before finishing.
				if (intent == null) {
					AppUtil.setPopUpMode(mActivity, POPUP_NONE);
					mActivity.finish();
					mActivity.overridePendingTransition(R.anim.hold,
							R.anim.slide_down);
					return;
				}
				intent.setAction(Intent.ACTION_VIEW);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Flags the popup as finished and clears the mode before CLEAR_TOP brings
				// SearchActivity back to the top of the task.
				AppUtil.setPopUpFinish(mActivity, true);
				AppUtil.setPopUpMode(mActivity, POPUP_NONE);
				mActivity.startActivity(intent);
			}
		});
		mImageButtonRight.setVisibility(View.VISIBLE);

		mBadge = (TextView) mActivity.findViewById(R.id.internal_badge);
		mInitialized = true;
	}

	/**
	 * Player layout: white, shadowless title text and a dark close button. The left button is only
	 * looked up here; setLeftImageButton gives it an image and a listener.
	 */
	public void initPlayerCustomTitle() {
		if (mInitialized) return;
		mActivity.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_title_2);
		titleMode = PLAYER_MODE;
		mBackground = (LinearLayout) mActivity.findViewById(R.id.internal_background);
		mBackground.setBackgroundResource(R.drawable.bg_titlebar_player);
		mLogo = (ImageView) mActivity.findViewById(R.id.internal_logo);
		mLogo.setImageResource(R.drawable.img_top_logo2x);
		mTitle = (TextView) mActivity.findViewById(R.id.internal_title);
		mTitle.setShadowLayer(0f, 0f, 0f, 0);
		mTitle.setTextColor(Color.WHITE);
		mTitle1 = (TextView) mActivity.findViewById(R.id.internal_title1);
		mTitle2 = (TextView) mActivity.findViewById(R.id.internal_title2);
		mTitle2.setPaintFlags(mTitle2.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
		mTitle3 = (TextView) mActivity.findViewById(R.id.internal_title3);
		mImageButtonLeft = (ImageView) mActivity
				.findViewById(R.id.internal_imagebutton_left);
		
		mImageButtonRight = (ImageView) mActivity
				.findViewById(R.id.internal_imagebutton_right);
		mImageButtonRight.setImageResource(R.drawable.btn_close_dark_right);
		mImageButtonRight.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// CLEAR_TOP with SINGLE_TOP brings an existing PlayerActivity instance forward
				// instead of stacking a new one.
				Intent intent = new Intent(mActivity, PlayerActivity.class);
				intent.setAction(Intent.ACTION_VIEW);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				mActivity.startActivity(intent);
				mActivity.overridePendingTransition(R.anim.hold,
						R.anim.slide_down);
			}
		});
		mImageButtonRight.setVisibility(View.VISIBLE);
		mBadge = (TextView) mActivity.findViewById(R.id.internal_badge);

		mInitialized = true;
	}

	public void initNavCustomTitle() {
		if (mInitialized) return;
		mActivity.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_title_nav);
		titleMode = NAVIGATION_MODE;
		// Handler
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case HIDE_PLAYER:
					toggleMiniPlayer(false);
					break;
				default:
					super.handleMessage(msg);
				}
			}
		};

		// Logo
		mLogo = (ImageView) mActivity.findViewById(R.id.internal_logo);
		mLogo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				AppUtil.setTitleBarModeNav(mActivity);
				AppUtil.toMain(mActivity);
				mActivity.overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);
			}
		});

		// Mini Player
		mPlayerViewFlipper = (MyViewFlipper) mActivity
				.findViewById(R.id.player_flipper);
		// Child 0 of the flipper is the mini player and child 1 the normal bar, as
		// toggleMiniPlayer shows. Moving to child 1 starts with the mini player hidden.
		if (mPlayerViewFlipper.getDisplayedChild() == 0) {
			mPlayerViewFlipper.showNext();
		}

		mButtonBack = (ImageView) mActivity.findViewById(R.id.internal_nav_back);
		mSongImage = (ImageView) mActivity.findViewById(R.id.internal_btn_song);
		mSongImage.setImageResource(R.drawable.ic_navtop_defalt_song);

		mButtonSearch = (ImageButton) mActivity
				.findViewById(R.id.internal_btn_search);
		mButtonSearch.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Storing POPUP_SEARCH before the search opens is what makes a later popup close
				// button reopen SearchActivity.
				AppUtil.setPopUpFinish(mActivity, false);
				AppUtil.setPopUpMode(mActivity, POPUP_SEARCH);
				
				mActivity.onSearchRequested();
			}
		});

		// 互動
		mButtonConversation = (ImageButton) mActivity.findViewById(R.id.internal_btn_conversation);
		mButtonConversation.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
			}
		});
		
		mButtonNotification = (ImageButton) mActivity.findViewById(R.id.internal_btn_notification);
		mButtonNotification.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Switches the bar to popup mode and records POPUP_NOTIFICATION before the news
				// list opens. The close button then finishes that list rather than relaunching
				// anything.
				AppUtil.setTitleBarModePopup(mActivity);
				AppUtil.setPopUpMode(mActivity, POPUP_NOTIFICATION);
				Intent intent = new Intent(mActivity, NewsListMoreActivity.class);
				intent.setAction(Intent.ACTION_VIEW);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				AppUtil.setPopUpFinish(mActivity, false);
				mActivity.startActivity(intent);
				mActivity.overridePendingTransition(R.anim.slide_up, R.anim.hold);
			}
		});

		mButtonPlayer = (ImageView) mActivity.findViewById(R.id.internal_btn_player);
		mButtonPlayer.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// A tap while the mini player is shown (child 0), or while a flip is running,
				// hides it. Otherwise the tap opens the full player screen.
				if (mPlayerViewFlipper.getDisplayedChild() == 0 || mPlayerViewFlipper.isFlipping()) {
					toggleMiniPlayer(false);
				} else {
					AppUtil.setTitleBarModePlayer(mActivity);
					AppUtil.toPlayer(mActivity);
					mActivity.overridePendingTransition(R.anim.hold, R.anim.slide_up_to_top);
				}
			}
		});
		mButtonPlayer.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View v) {
				// Returning true consumes the long press so the click listener does not also fire.
				// The queued HIDE_PLAYER hides the mini player after 3.5 s.
				toggleMiniPlayer(true);
				mHandler.sendEmptyMessageDelayed(HIDE_PLAYER, HIDE_PLAYER_DELAY);
				return true;
			}
		});

		// Badge
		mBadge = (TextView) mActivity.findViewById(R.id.internal_badge);
		setBadgeCount(Preferences.getBadgeCount());

		// Mini Player
		mSongTitle = (TextView) mActivity.findViewById(R.id.song_title);
		mArtistName = (TextView) mActivity.findViewById(R.id.artist_name);
		mBtnPrev = (RepeatingButton) mActivity.findViewById(R.id.btn_prev);
		mBtnNext = (RepeatingButton) mActivity.findViewById(R.id.btn_next);
		mBtnPlayPause = (Button) mActivity.findViewById(R.id.btn_play_pause);
		mSongTitle.setPaintFlags(mSongTitle.getPaintFlags()|Paint.FAKE_BOLD_TEXT_FLAG);
		
		// At this point mService is normally still null, so setPlayerCover shows the default
		// image. onServiceConnected calls it again once the binding completes.
		setMiniPlayerControl();
		setPlayerCover();
		mInitialized = true;
	}

	/**
	 * In navigation mode this only re-shows the player button. Other modes hide every title and
	 * side button and restore the default logo. Both paths clear the logo's click listener, which
	 * in navigation mode removes the go-to-main action set at init.
	 */
	public void resetCustomTitle() {
		if (titleMode == NAVIGATION_MODE) {
			mButtonPlayer.setVisibility(View.VISIBLE);
		} else {
			mTitle.setVisibility(View.GONE);
			mTitle1.setVisibility(View.GONE);
			mTitle2.setVisibility(View.GONE);
			mTitle3.setVisibility(View.GONE);
			mImageButtonLeft.setVisibility(View.GONE);
			mImageButtonRight.setVisibility(View.GONE);
			mLogo.setImageResource(R.drawable.img_navtop_logo);
		}
		mLogo.setVisibility(View.VISIBLE);
		setLogoListener(null);
		mBadge.setVisibility(View.GONE);
	}

	/**
	 * Both single-line setters do nothing in navigation mode. Elsewhere they show only mTitle and
	 * hide the logo and the three-line titles.
	 */
	public void setCustomTitleText(int resourceId) {
		if (titleMode != NAVIGATION_MODE) {
			mTitle.setText(resourceId);
			mLogo.setVisibility(View.GONE);
			mTitle.setVisibility(View.VISIBLE);
			mTitle1.setVisibility(View.GONE);
			mTitle2.setVisibility(View.GONE);
			mTitle3.setVisibility(View.GONE);
		}
	}

	public void setCustomTitle(String title) {
		if (titleMode != NAVIGATION_MODE) {
			mTitle.setText(title);
			mLogo.setVisibility(View.GONE);
			mTitle.setVisibility(View.VISIBLE);
			mTitle1.setVisibility(View.GONE);
			mTitle2.setVisibility(View.GONE);
			mTitle3.setVisibility(View.GONE);
		}
	}

	/**
	 * A null title1 blanks all three lines, and an empty title1 shows "Unknown Artist". An empty
	 * or null title3 hides the third line. The second line is set selected, which a TextView needs
	 * for marquee scrolling.
	 */
	public void setCustomTitle(String title1, String title2, String title3) {
		if (titleMode != NAVIGATION_MODE) {
			mLogo.setVisibility(View.GONE);
			mTitle.setVisibility(View.GONE);
			mTitle1.setVisibility(View.VISIBLE);
			mTitle2.setVisibility(View.VISIBLE);
			mTitle2.setSelected(true);
			mTitle3.setVisibility(View.VISIBLE);
			if (title1 == null){
				mTitle1.setText("");
				mTitle2.setText("");
				mTitle3.setText("");
			}
			else {
				if (title1.length() == 0) {
					mTitle1.setText("Unknown Artist");
				}
				else {
					mTitle1.setText(title1);
				}
				mTitle2.setText(title2);
				if (TextUtils.isEmpty(title3)) {
					mTitle3.setVisibility(View.GONE);
				}
				else {
					mTitle3.setText(title3);
				}

			}
			
		}
	}

	/**
	 * Outside navigation mode the image replaces every title. In navigation mode only the logo
	 * drawable changes.
	 */
	public void setCustomTitleImage(int resourceId) {
		if (titleMode != NAVIGATION_MODE) {
			mLogo.setImageResource(resourceId);
			mLogo.setVisibility(View.VISIBLE);
			mTitle.setVisibility(View.GONE);
			mTitle1.setVisibility(View.GONE);
			mTitle2.setVisibility(View.GONE);
			mTitle3.setVisibility(View.GONE);
		} else if (titleMode == NAVIGATION_MODE) {
			mLogo.setImageResource(resourceId);
		}
	}

	/**
	 * A resourceId of -1 hides the button as INVISIBLE, keeping its space, and drops its listener.
	 * Any call outside navigation mode also clears the logo listener.
	 */
	public void setLeftImageButton(int resourceId, OnClickListener event) {
		if (titleMode != NAVIGATION_MODE) {
			mLogo.setOnClickListener(null);
			if (resourceId != -1){
				mImageButtonLeft.setImageResource(resourceId);
				mImageButtonLeft.setOnClickListener(event);
				mImageButtonLeft.setVisibility(View.VISIBLE);
			}
			else{
				mImageButtonLeft.setOnClickListener(null);
				mImageButtonLeft.setVisibility(View.INVISIBLE);
			}	
		}
	}

	public void setRightImageButton(int resourceId,
			OnClickListener event) {
		if (titleMode != NAVIGATION_MODE) {
			if (resourceId != -1){
				mImageButtonRight.setImageResource(resourceId);
				mImageButtonRight.setOnClickListener(event);
				mImageButtonRight.setVisibility(View.VISIBLE);
			}
			else{
				mImageButtonRight.setOnClickListener(null);
				mImageButtonRight.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Only in navigation mode: swaps the logo for a back button that resets the bar mode and
	 * finishes the activity.
	 */
	public void setNavBackButton() {
		if (titleMode == NAVIGATION_MODE) {
			mLogo.setVisibility(View.GONE);
			mButtonBack.setVisibility(View.VISIBLE);
			mButtonBack.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					AppUtil.setTitleBarModeNav(mActivity);
					mActivity.finish();
				}
			});
		}
	}

	public void setLogoListener(OnClickListener event) {
		mLogo.setOnClickListener(event);
	}
	
	/**
	 * A positive count shows the number in navigation and player modes; only navigation also swaps
	 * the notification button background. In popup mode a positive count changes nothing. A count
	 * of zero or below always hides the badge.
	 */
	public void setBadgeCount(int badgeCount) {
		if (badgeCount > 0) {
			if (titleMode == NAVIGATION_MODE) {
				mBadge.setText(Integer.toString(badgeCount));
				mButtonNotification.setBackgroundResource(R.drawable.btn_nav_notification_badge);
				mBadge.setVisibility(View.VISIBLE);
				
			} else if (titleMode == PLAYER_MODE) {
				mBadge.setText(Integer.toString(badgeCount));
				mBadge.setVisibility(View.VISIBLE);
			}
		} else {
			if (titleMode == NAVIGATION_MODE) {
				mButtonNotification.setBackgroundResource(R.drawable.btn_nav_notification);
			}
			mBadge.setVisibility(View.GONE);
		}
	}
	
	public int getTitleMode() {
		return titleMode;
	}

	public void setCustomTitleBackground(int resourceId) {
		mBackground.setBackgroundResource(resourceId);
	}

	public void toMain() {
		
	}

	public void refresh() {
		
	}

	public void post() {
		
	}

	public void toPlayer() {

	}

	/**
	 * Shared between the cover worker thread and the UI thread. Writes from the worker happen
	 * under the instance lock.
	 */
	Bitmap bitmap;
	Bitmap oldbitmap;
	/**
	 * Each call starts a new thread. Synchronizing on the instance makes overlapping calls, for
	 * example a broadcast arriving with a service connection, run one after another. Http photos
	 * load through the application's RemoteResourceManager; other URIs load through the
	 * ContentResolver.
	 */
	public void setPlayerCover() {
		new Thread(new Runnable() {
			public void run() {
				synchronized (BaseCustomTitleNew.this) {
				oldbitmap = bitmap;
				Song song = null;
				try{
					// With mService still null this throws, and the catch turns that into song ==
					// null, so the default image is shown.
					song = mService.getSong();
				}catch (Exception e) {
				}
				if (song == null){
					mActivity.runOnUiThread(new Runnable() {
						public void run() {
							try{
								mSongImage.setImageResource(R.drawable.ic_navtop_defalt_song);
							}catch (OutOfMemoryError e) {
								bitmap = null;
							}
						}
					});
				}
				else {
					RemoteResourceManager mRrm = ((Mironid) mActivity.getApplication()).getRemoteResourceManager();
					if (song.photo == null) {
						bitmap = null;
					} else if (song.photo.startsWith("http")) {
						try {
							Log.i("Bitmap", String.valueOf(Debug.getNativeHeapAllocatedSize()));
							Uri uri = Uri.parse(song.photo);
							InputStream is = mRrm.getInputStream(uri);
							try {
								bitmap = BitmapFactory.decodeStream(is);
							} finally {
								if (is != null) is.close();
							}

						} catch (IOException e) {
							bitmap = null;
						}
					} else if (!TextUtils.isEmpty(song.photo)) {
						try {
							Uri uri = Uri.parse(song.photo);
							InputStream is = mActivity.getContentResolver()
									.openInputStream(uri);
							try {
								bitmap = BitmapFactory.decodeStream(is);
							} finally {
								if (is != null) is.close();
							}

						} catch (OutOfMemoryError e) {
							bitmap = null;
						} catch (Exception ex) {
							bitmap = null;
						}
					}
					// Copies into final locals so the UI runnable uses the values from this pass,
					// not ones a later pass writes to the fields.
					final Bitmap shown = bitmap;
					final Bitmap previous = oldbitmap;
					// The old bitmap is recycled on the UI thread just before the view gets the
					// new bitmap or the default drawable.
					mActivity.runOnUiThread(new Runnable() {
						public void run() {
							if (shown == null){
								if(previous != null){
									previous.recycle();
								}
								mSongImage.setImageResource(R.drawable.ic_navtop_defalt_song);
								
							}
							else{
								if(previous != null){
									previous.recycle();
								}
								mSongImage.setImageBitmap(shown);
							}
							
						}
					});
				}
				}
			}
		}).start();
	}

	public void registerReciverAndService() {
		// Acts only in navigation mode and only once per registration. Each step has its own try
		// so that one failure does not skip the others, and the flag is set even if a step failed.
		if (!recieverRegistered && titleMode == NAVIGATION_MODE) {
			try{
				mToken = MusicUtils.bindToService(mActivity, this);
			}catch (Exception e) {
			}
			try{
				mActivity.registerReceiver(mBadgeUpdateReceiver, new IntentFilter(
						"com.drabedex.UPDATE_BADGE_COUNT"));
			}catch (Exception e) {
			}
			try{
				IntentFilter f = new IntentFilter();
				f.addAction("com.drabedex.playstatechanged");
				f.addAction("com.drabedex.metachanged");
				f.addAction("com.drabedex.metareceived");
				f.addAction("com.drabedex.playbackcomplete");
				// The four playback actions all refresh the cover and the mini player text.
				mActivity.registerReceiver(mPlayerButtonUpdateReceiver, new IntentFilter(f));
			}catch (Exception e) {
			}
			recieverRegistered = true;
		}
	}

	public void unregisterBadgeReciever() {
		// Mirrors registration: the same guard, and each step is wrapped separately.
		if (recieverRegistered && titleMode == NAVIGATION_MODE) {
			try{
				mActivity.unregisterReceiver(mBadgeUpdateReceiver);
			}catch (Exception e) {
			}
			try{
				mActivity.unregisterReceiver(mPlayerButtonUpdateReceiver);
			}catch (Exception e) {
			}
			try{
				MusicUtils.unbindFromService(mToken);
			}catch (Exception e) {
			}
			recieverRegistered = false;
		}
	}

	private BroadcastReceiver mBadgeUpdateReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			setBadgeCount(Preferences.getBadgeCount());
		}
	};

	private BroadcastReceiver mPlayerButtonUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			setPlayerCover();
			setPlayerTitle();
		}
	};

	private MusicUtils.ServiceToken mToken;

	/**
	 * Ignored while a flip animation runs. Showing applies only from child 1: it fills the title
	 * and button, slides in from the left and focuses the title. Hiding applies only from child 0
	 * and cancels any pending auto-hide. Other combinations do nothing.
	 */
	private void toggleMiniPlayer(boolean visibility) {
		if (!mPlayerViewFlipper.isFlipping()) {
			if (visibility && mPlayerViewFlipper.getDisplayedChild() == 1) {
				setPlayerTitle();
				applyPlayPauseButton();
				mPlayerViewFlipper.setInAnimation(AppUtil.inFromLeftAnimation());
				mPlayerViewFlipper.setOutAnimation(AppUtil.outToRightAnimation());
				mPlayerViewFlipper.showPrevious();
				mSongTitle.requestFocus();
			} else if (!visibility && mPlayerViewFlipper.getDisplayedChild() == 0) {
				mHandler.removeMessages(HIDE_PLAYER);
				mPlayerViewFlipper.setInAnimation(AppUtil.inFromRightAnimation());
				mPlayerViewFlipper.setOutAnimation(AppUtil.outToLeftAnimation());
				mPlayerViewFlipper.showNext();
			}
		}
	}

	/**
	 * Restarts the 3.5 s countdown so that each button press keeps the mini player open.
	 */
	private void resetHidePlayer() {
		mHandler.removeMessages(HIDE_PLAYER);
		mHandler.sendEmptyMessageDelayed(HIDE_PLAYER, HIDE_PLAYER_DELAY);
	}

	private void setMiniPlayerControl() {
		mBtnPlayPause.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				resetHidePlayer();
				try {
					if (mService != null) {
						if (mService.isPlaying()) {
							mService.pause();
						} else {
							mService.play();
						}
						applyPlayPauseButton();
					}
				} catch (RemoteException ex) {
				}
			}
		});

		mBtnPrev.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (mService != null) {
					resetHidePlayer();
					try {
						// Positions are in milliseconds. At 1500 the button goes to the previous
						// track; at 8000 it restarts the current one with seek(0).
						if (mService.position() < 2000) {
							mService.prev();
						} else {
							mService.seek(0);
						}
					} catch (RemoteException ex) {
					}
				}
				applyPlayPauseButton();
			}
		});
		// Holding the button instead sends repeat callbacks with a repeat count and the time held,
		// which scanBackward turns into a seek position.
		mBtnPrev.setRepeatListener(new RepeatingButton.RepeatListener() {
			public void onRepeat(View v, long howlong, int repcnt) {
				resetHidePlayer();
				scanBackward(repcnt, howlong);
			}
		}, 260);

		mBtnNext.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				resetHidePlayer();
				if (mService != null) {
					try {
						mService.next();
					} catch (RemoteException ex) {
					}
				}
				applyPlayPauseButton();
			}
		});
		mBtnNext.setRepeatListener(new RepeatingButton.RepeatListener() {
			public void onRepeat(View v, long howlong, int repcnt) {
				resetHidePlayer();
				scanForward(repcnt, howlong);
			}
		}, 260);
	}

	/**
	 * Blanks both lines when there is no service, no song, or a remote failure.
	 */
	public void setPlayerTitle() {
		if (mService == null) {
			mSongTitle.setText("");
			mArtistName.setText("");
		} else {
			try {
				Song song = mService.getSong();
				if (song == null) {
					mSongTitle.setText("");
					mArtistName.setText("");
				} else {
					mSongTitle.setText(song.title);
					mArtistName.setText(song.artist.name);
				}
			} catch (RemoteException ex) {
				mSongTitle.setText("");
				mArtistName.setText("");
			}
		}
	}

	/**
	 * Records mIsPaused and shows the play icon whenever the service is missing, paused or
	 * unreachable.
	 */
	protected void applyPlayPauseButton() {
		if (mService == null) {
			mIsPaused = true;
			mBtnPlayPause.setBackgroundResource(R.drawable.btn_navtop_player_play);
		} else {
			try {
				mIsPaused = !mService.isPlaying();
				if (mIsPaused) {
					mBtnPlayPause.setBackgroundResource(R.drawable.btn_navtop_player_play);
				} else {
					mBtnPlayPause.setBackgroundResource(R.drawable.btn_navtop_player_pause);
				}
			} catch (RemoteException ex) {
				mIsPaused = true;
				mBtnPlayPause.setBackgroundResource(R.drawable.btn_navtop_player_play);
			}
		}
	}

	/**
	 * A repeat count of 0 records the start position. After that the seek amount is ten times the
	 * hold time below 5000; at 3000 it is 30000. From 5000 on it is 50000 + (delta - 5000) * 40;
	 * at 6000 it is 90000.
	 */
	protected void scanBackward(int repcnt, long delta) {
		if (mService == null)
			return;
		try {
			if (repcnt == 0) {
				mStartSeekPos = mService.position();
				mLastSeekEventTime = 0;
			} else {
				long seekAmount;
				if (delta < 5000) {
					// seek at 10x speed for the first 5 seconds
					seekAmount = delta * 10;
				} else {
					// seek at 40x after that
					seekAmount = 50000 + (delta - 5000) * 40;
				}
				long newpos = mStartSeekPos - seekAmount;
				// Example: start 20000 with amount 30000 gives -10000, so the previous track is
				// loaded. If that track's duration is 180000, the target becomes 170000.
				if (newpos < 0) {
					// move to previous track
					mService.prev();
					long duration = mService.duration();
					mStartSeekPos += duration;
					newpos += duration;
				}
				// Throttles seeks to moments when the amount has grown by more than 250 since the
				// last seek. A negative repeat count always seeks and also clears the override
				// below.
				if (((seekAmount - mLastSeekEventTime) > 250) || repcnt < 0) {
					mService.seek(newpos);
					mLastSeekEventTime = seekAmount;
				}
				if (repcnt >= 0) {
					mTimePosOverride = newpos;
				} else {
					mTimePosOverride = -1;
				}
			}
		} catch (RemoteException ex) {
		}
	}

	/**
	 * Mirrors scanBackward in the forward direction. Duration is read on each step so the end
	 * check follows the current track.
	 */
	protected void scanForward(int repcnt, long delta) {
		if (mService == null)
			return;
		try {
			if (repcnt == 0) {
				mStartSeekPos = mService.position();
				mLastSeekEventTime = 0;
			} else {
				long seekAmount;
				if (delta < 5000) {
					// seek at 10x speed for the first 5 seconds
					seekAmount = delta * 10;
				} else {
					// seek at 40x after that
					seekAmount = 50000 + (delta - 5000) * 40;
				}
				long newpos = mStartSeekPos + seekAmount;
				long duration = mService.duration();
				// Example: start 170000, duration 180000, hold 2000 gives an amount of 20000 and a
				// target of 190000. That triggers next(), and the target becomes 10000 into the
				// new track.
				if (newpos >= duration) {
					// move to next track
					mService.next();
					mStartSeekPos -= duration; // is OK to go negative
					newpos -= duration;
				}
				if (((seekAmount - mLastSeekEventTime) > 250) || repcnt < 0) {
					mService.seek(newpos);
					mLastSeekEventTime = seekAmount;
				}
				if (repcnt >= 0) {
					mTimePosOverride = newpos;
				} else {
					mTimePosOverride = -1;
				}
			}
		} catch (RemoteException ex) {
		}
	}

	public void onServiceConnected(ComponentName name, IBinder service) {
		// mSongImage is set only by navigation init, so the cover refresh happens only once those
		// views exist.
		mService = IMediaPlaybackService.Stub.asInterface(service);
		if (mSongImage != null)
			setPlayerCover();
	}

	public void onServiceDisconnected(ComponentName name) {
		// Every user of mService checks for null, so calls made after a disconnect fall back to
		// defaults.
		mService = null;
	}

	/**
	 * Pauses only if the service reports playing. playerPlay below calls play without checking the
	 * state.
	 */
	public void playerPause() {
		if (mService != null) {
			try {
				if (mService.isPlaying()) {
					mService.pause();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	public void playerPlay() {
		if (mService != null) {
			try {
				mService.play();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns false when there is no service or the remote call fails.
	 */
	public boolean isPlaying() {
		boolean playing = false;
		if (mService != null) {
			try {
				playing = mService.isPlaying();
			} catch (RemoteException ex) {
			}
		}
		return playing;
	}
}
