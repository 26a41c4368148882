/*
 * Application object that prepares app-wide services when the process starts and holds state that
 * activities share through it. onCreate runs a fixed sequence: it starts a background MediaStore
 * scan, records first-run status and preference defaults, builds resource managers, registers
 * broadcast receivers, creates the API client and image loader, fetches a notice on a worker
 * thread, and loads fonts. The folder browser data comes from mediaScan and addMusicRootPath.
 * These fill songMap (parent folder to songs) and folderMap (path to child folder names). A
 * pendingScans counter guarded by scanLock sets folderBrowserReady and sends INTENT_FOLDER_SCANNED
 * only when the last overlapping scan finishes. The class also holds the intent action and extra
 * keys, location listener wrappers and notification building.
 */
package com.drabedex;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.drabedex.activity.MainActivity;
import com.drabedex.error.LocationException;
import com.drabedex.location.BestLocationListener;
import com.drabedex.music.AlbumArtManager;
import com.drabedex.music.MediaPlaybackService;
import com.drabedex.music.DrabedexAudioEffect;
import com.drabedex.music.MusicUtils;
import com.drabedex.preferences.Preferences;
import com.drabedex.types.Album;
import com.drabedex.types.Artist;
import com.drabedex.types.Notice;
import com.drabedex.types.Song;
import com.drabedex.util.IconUtils;
import com.drabedex.util.JavaLoggingHandler;
import com.drabedex.util.NullDiskCache;
import com.drabedex.util.RemoteResourceManager;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.nullwire.trace.ExceptionHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Observer;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Mironid extends Application {

	private static final String TAG = "Mironid";
	private static final boolean DEBUG = false;

	static {
		// Runs once when the class loads, before onCreate, so every logger under "com.drabedex"
		// goes to JavaLoggingHandler at all levels from the first log call.
		Logger.getLogger("com.drabedex").addHandler(new JavaLoggingHandler());
		Logger.getLogger("com.drabedex").setLevel(Level.ALL);
	}

	public static final String PACKAGE_NAME = "com.drabedex";

	/** Facebook Api Permission */
	public static final String[] FB_PERMISSION = { "user_about_me", "email", "user_likes", "publish_stream",
			"offline_access", "user_birthday" };

	public static final String FLURRY_API = "YOUR_FLURRY_API_KEY";

	public static final String GENDER_MALE = "M";
	public static final String GENDER_FEMALE = "F";
	public static final String GENDER_UNKNOWN = "U";

	public static final String SENDER_ID = "sender@musicapp.example";

	private static final String MUSICPATH = Environment.getExternalStorageDirectory().getPath();

	public static final String INTENT_ACTION_REFRESH_BROWSER = "com.drabedex.INTENT_REFRESH_BROWSER";

	public static final String INTENT_ACTION_PLAYLIST_SELECTED = "com.drabedex.INTENT_PLAYLIST_SELECTED";

	public static final String INTENT_ACTION_PROFILE_CHANGED = "com.drabedex.INTENT_PROFILE_CHANGED";

	public static final String INTENT_ACTION_LOGGED_IN = "com.drabedex.INTENT_LOGGED_IN";

	public static final String INTENT_ACTION_LOGGED_OUT = "com.drabedex.INTENT_LOGGED_OUT";

	public static final String INTENT_ACTION_FEED_UPDATE = "com.drabedex.INTENT_FEED_UPDATE";

	public static final String INTENT_ACTION_UPDATE_BADGE_COUNT = "com.drabedex.UPDATE_BADGE_COUNT";

	public static final String INTENT_EXTRA_MODE = "com.drabedex.MODE";
	public static final String INTENT_EXTRA_CHART = "com.drabedex.CHART";
	public static final String INTENT_EXTRA_USER = "com.drabedex.USER";
	public static final String INTENT_EXTRA_USER_ID = "com.drabedex.USER_ID";
	public static final String INTENT_EXTRA_USER_NAME = "com.drabedex.USER_NAME";
	public static final String INTENT_EXTRA_COMMENT = "com.drabedex.COMMENT";
	public static final String INTENT_EXTRA_COMMENT_ID = "com.drabedex.COMMENT_ID";
	public static final String INTENT_EXTRA_NICKNAME = "com.drabedex.NICKNAMAE";
	public static final String INTENT_EXTRA_DATE = "com.drabedex.DATE";
	public static final String INTENT_EXTRA_BADGE = "com.drabedex.BADGE";
	public static final String INTENT_EXTRA_BADGENAME = "com.drabedex.BADGENAME";
	public static final String INTENT_EXTRA_BESTFAN = "com.drabedex.BESTFAN";
	public static final String INTENT_EXTRA_PLAYLIST = "com.drabedex.PLAYLIST";
	public static final String INTENT_EXTRA_ALBUM = "com.drabedex.ALBUM";
	public static final String INTENT_EXTRA_ALBUM_ID = "com.drabedex.ALBUM_ID";
	public static final String INTENT_EXTRA_ALBUM_NAME = "com.drabedex.ALBUM_NAME";
	public static final String INTENT_EXTRA_PATH = "com.drabedex.PATH";
	public static final String INTENT_EXTRA_URL = "com.drabedex.URL";
	public static final String INTENT_EXTRA_METHOD = "com.drabedex.METHOD";
	public static final String INTENT_EXTRA_ARTIST = "com.drabedex.ARTIST";
	public static final String INTENT_EXTRA_ARTISTS = "com.drabedex.ARTISTS";
	public static final String INTENT_EXTRA_ARTIST_ID = "com.drabedex.ARTIST_ID";
	public static final String INTENT_EXTRA_ARTIST_NAME = "com.drabedex.ARTIST_NAME";
	public static final String INTENT_EXTRA_SONG = "com.drabedex.SONG";
	public static final String INTENT_EXTRA_SONG_TITLE = "com.drabedex.SONG_TITLE";
	public static final String INTENT_EXTRA_SONG_ID = "com.drabedex.SONG_ID";
	public static final String INTENT_EXTRA_SONG_DURATION = "com.drabedex.SONG_DURATION";
	public static final String INTENT_EXTRA_YOUTUBE_VIDEOS = "com.drabedex.YOUTOUBE_VIDEOS";
	public static final String INTENT_EXTRA_YOUTUBE_VIDEO = "com.drabedex.YOUTOUBE_VIDEO";
	public static final String INTENT_EXTRA_CONCERT_ID = "com.drabedex.CONCERT_ID";
	public static final String INTENT_EXTRA_CONCERT_TITLE = "com.drabedex.CONCERT_NAME";
	public static final String INTENT_EXTRA_MODE_PLAYER = "com.drabedex.MODE_PLAYER";
	public static final String INTENT_EXTRA_MODE_STANDALONE = "com.drabedex.MODE_STANDALONE";
	public static final String INTENT_EXTRA_LYRIC = "com.drabedex.SONG_LYRIC";
	public static final String INTENT_EXTRA_IS_LYRIC = "com.drabedex.SONG_IS_LYRIC";
	public static final String INTENT_EXTRA_POPUP_FINISH = "com.drabedex.POPUP_FINISH";
	public static final String INTENT_EXTRA_MAIN_FRIENDS = "com.drabedex.MAIN_FRIENDS";
	public static final String INTENT_EXTRA_PHOTO = "com.drabedex.ID";
	public static final String INTENT_EXTRA_PHOTOURL = "com.drabedex.PHOTOURL";
	public static final String INTENT_EXTRA_PHOTOURL_BLOW = "com.drabedex.PHOTOURL_BLOW";
	public static final String INTENT_EXTRA_ARTIST_MODE = "com.drabedex.ARTIST_MODE";
	public static final String INTENT_EXTRA_ID = "com.drabedex.ID";
	public static final String INTENT_EXTRA_DESC = "com.drabedex.DESC";
	public static final String INTENT_EXTRA_NAME = "com.drabedex.NAME";
	public static final String INTENT_EXTRA_TITLE = "com.drabedex.TITLE";
	public static final String INTENT_EXTRA_TYPE = "com.drabedex.TYPE";
	public static final String INTENT_EXTRA_SUBTYPE = "com.drabedex.SBUTYPE";
	public static final String INTENT_EXTRA_HOTLIST_MODE = "com.drabedex.HOTLIST_MODE";
	public static final String INTENT_EXTRA_HOT_MODE = "com.drabedex.HOT_MODE";
	public static final String INTENT_EXTRA_ID_LIST = "com.drabedex.ID_LIST";
	public static final String INTENT_EXTRA_TEXT = "com.drabedex.TEXT";
	public static final String INTENT_EXTRA_USERNAME = "com.drabedex.USERNAME";

	public static final String INTENT_FOLDER_SCANNED = "com.drabedex.FOLDER_SCANNED";

	private Drabedex mDrabedex;

	private NotificationManager mNotificationManager;

	private AlbumArtManager mAlbumArtManager;

	private RemoteResourceManager mRemoteResourceManager;

	private BestLocationListener mBestLocationListener = new BestLocationListener();

	private boolean mIsFirstRun;

	/**
	 * Maps a folder path ("/" for the root) to the names of its direct child folders, filled by
	 * addMusicRootPath.
	 */
	private HashMap<String, List<String>> folderMap = new HashMap<String, List<String>>();
	/**
	 * Maps a folder path without a trailing slash to the songs whose files sit directly in it,
	 * filled by mediaScan.
	 */
	private HashMap<String, List<Song>> songMap = new HashMap<String, List<Song>>();
	/**
	 * Guards pendingScans together with the write that sets folderBrowserReady to true, so the
	 * count and the flag change as one step.
	 */
	private final Object scanLock = new Object();
	/**
	 * Number of scans started by makeFolderBrowserList that have not yet finished makeListNew;
	 * only the scan that brings it back to 0 marks the browser ready.
	 */
	private int pendingScans = 0;

	public int mTitleBarMode;
	public int mTitlePopupMode;
	public boolean popupFinish = false;
	public boolean selectedFromLibrary = false;
	/**
	 * Shared by every makeTimeString call, which clears the builder and refills the argument array
	 * each time.
	 */
	private static StringBuilder sFormatBuilder = new StringBuilder();
	private static Formatter sFormatter = new Formatter(sFormatBuilder, Locale.getDefault());
	private static final Object[] sTimeArgs = new Object[5];
	/**
	 * Volatile because scan threads write it while UI code reads it through isFolderBrowserReady.
	 */
	public volatile boolean folderBrowserReady = false;
	public float logicalDensity;
	DisplayImageOptions default_display_options;
	public Notice notice = null;
	public boolean maintenanceCheck = false;
	KeyguardManager km = null;
	KeyguardManager.KeyguardLock keyLock = null;
	public DrabedexAudioEffect audioEffect = null;
	public String userCommentSearch = null;
	public long mDateRefreshed = 0;
	public boolean noticeParsing = false;
	public boolean isMainFeed = false;
	public Facebook facebookSDK;
	public static Typeface CONCORD_THIN, CONCORD_BOLD, CONCORD_LIGHT;

	@Override
	public void onCreate() {

		Log.i(TAG, "Using Debug Log:\t" + DEBUG);

		ExceptionHandler.register(this, "http://api.musicapp.example/api/v1/crashlog");

		// Started first so the MediaStore query runs on its own thread while the rest of startup
		// continues; the maps stay incomplete until folderBrowserReady turns true.
		makeFolderBrowserList();
		// Read before Preferences.setupDefaults runs on the next step, and kept in mIsFirstRun for
		// getIsFirstRun.
		mIsFirstRun = checkIfIsFirstRun();
		// initialize the settings
		Preferences.setupDefaults(PreferenceManager.getDefaultSharedPreferences(this));
		// A device id is generated only when none is stored, so once saved the same value is
		// reused on later launches.
		if (TextUtils.isEmpty(Preferences.getUDID())) {
			Preferences.setUDID(getUDID());
		}
		float mDensity = getApplicationContext().getResources().getDisplayMetrics().density;
		// Any density above 1 requests high-density icons; for example 1.5 does, while 1.0 does
		// not.
		IconUtils.get().setRequestHighDensityIcons(mDensity > 1);
		deletePreviousCache();
		loadResourceManagers();
		// initialize managers
		addScanListener();
		// Registered after loadResourceManagers, so getRemoteResourceManager is already non-null
		// when an unmount broadcast arrives.
		new MediaCardStateBroadcastReceiver().register();
		// Registered before loadDrabedex, which sends the logged-in or logged-out broadcast this
		// receiver listens for.
		new LoggedInOutBroadcastReceiver().register();

		// initialize the notification manager
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Creates the API client that checkNotice's thread calls, so it must come before
		// checkNotice.
		loadDrabedex();
		initUIL();
		checkNotice();

		// When the version check fails, audioEffect stays null, and getAudioEffect callers must
		// handle that.
		if (MironidSettings.versionSupportedforAudioEffect()) {
			initAudioEffect();
		}

		// Title bar mode starts at 1 on each launch; activities change it through setTitleBarMode.
		mTitleBarMode = 1;

		// initialize facebook plugin
		facebookSDK = new Facebook("YOUR_FACEBOOK_APP_ID");

		// initialize cookie manager
		CookieSyncManager.createInstance(this);

		// synchronize cookie manager
		CookieSyncManager.getInstance().startSync();

		Runtime rt = Runtime.getRuntime();
		rt.maxMemory();
		// Runs on every launch, so on Jelly Bean a lockscreen setting the user turned on is turned
		// off again at each start.
		checkLockscreenSupport();
		initTypeface();
	}

	/**
	 * Nothing clears this flag on its own; it stays true after setFromLibrary until
	 * resetFromLibrary is called.
	 */
	public boolean isFromLibrary() {
		return selectedFromLibrary;
	}

	public void checkLockscreenSupport() {
		// In Android Versions that Support JellY Bean , LockScreen Feature Will be Disabled.
		if (MironidSettings.isJellyBean()) {
			Preferences.setLockscreenPreference(false);
		}
	}

	public void setFromLibrary() {
		selectedFromLibrary = true;
	}

	public void resetFromLibrary() {
		selectedFromLibrary = false;
	}

	public int getTitleBarMode() {
		return mTitleBarMode;
	}

	public void setTitleBarMode(int mode) {
		this.mTitleBarMode = mode;
	}

	public boolean getPopUpFinish() {
		return popupFinish;
	}

	public void setPopUpFinish(boolean finish) {
		this.popupFinish = finish;
	}

	public int getTitlePopupMode() {
		return mTitlePopupMode;
	}

	public void setTitlePopupMode(int mode) {
		this.mTitlePopupMode = mode;
	}

	public DrabedexAudioEffect getAudioEffect() {
		return audioEffect;
	}

	/**
	 * The effect object is always created, but it is bound to a session and configured only when
	 * EQ is enabled and MusicUtils reports a session id above 0; otherwise it is left without a
	 * session.
	 */
	public void initAudioEffect() {
		audioEffect = new DrabedexAudioEffect();
		if (Preferences.getEQEnabled()) {
			if (MusicUtils.getAudioSessionId() > 0) {
				audioEffect.setAudioSessionId(MusicUtils.getAudioSessionId());
				audioEffect.initAudioEffectSetting();
			}
		}
	}

	/**
	 * Configures the ImageLoader singleton, which must happen before any image is displayed
	 * through it. It uses one worker thread below normal priority with tasks in FIFO order, and
	 * weak-reference memory caching with decoding bounded by 480x800. The disc cache sits in the
	 * app cache directory with hashed file names and a size of 100 * 1024 * 1024 = 104,857,600
	 * bytes.
	 */
	private void initUIL() {
		// Create global configuration and initialize ImageLoader with this
		// configuration
		File cacheDir = StorageUtils.getCacheDirectory(this);
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
				.memoryCacheExtraOptions(480, 800).threadPoolSize(1)
				.threadPriority(Thread.NORM_PRIORITY - 1)
				.denyCacheImageMultipleSizesInMemory().memoryCache(new WeakMemoryCache())
				.discCache(new UnlimitedDiscCache(cacheDir))
				.discCacheSize(100 * 1024 * 1024).discCacheFileNameGenerator(new HashCodeFileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.FIFO)
				.defaultDisplayImageOptions(DisplayImageOptions.createSimple()).build();
		ImageLoader.getInstance().init(config);

	}

	/**
	 * Returns null until setKeyguard has created the lock.
	 */
	public KeyguardManager.KeyguardLock getKeyguard() {
		return keyLock;
	}

	@SuppressWarnings("deprecation")
	private void setKeyguard() {
		if (km == null) {
			km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		}
		if (keyLock == null) {
			keyLock = km.newKeyguardLock("keyguard");
		}
	}

	/**
	 * Each of these actions makes mScanListener rebuild the folder maps. Media scanner and unmount
	 * broadcasts carry file: data URIs, so the filter matches them only because of the "file"
	 * scheme.
	 */
	public void addScanListener() {
		IntentFilter iF = new IntentFilter();
		iF.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
		iF.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		iF.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		iF.addDataScheme("file");
		this.registerReceiver(mScanListener, iF);
	}

	public NotificationManager getNotificationManager() {
		return mNotificationManager;
	}

	/**
	 * Determines if the user has set up their account on this device.
	 * 
	 * @return A flag indicating that the user has propertly set up their
	 *         account
	 */
	public boolean isReady() {
		// True only when both the stored username and the stored password are non-empty.
		return !(TextUtils.isEmpty(Preferences.getUsername()) || TextUtils.isEmpty(Preferences.getPassword()));
	}

	/**
	 * @return the drabedex
	 */
	public Drabedex getDrabedex() {
		return mDrabedex;
	}

	/**
	 * @return the remoteResourceManager
	 */
	public RemoteResourceManager getRemoteResourceManager() {
		return mRemoteResourceManager;
	}

	public BestLocationListener requestLocationUpdates(boolean oneshot) {
		// Registers the shared listener with the system location manager and passes oneshot on to
		// it.
		mBestLocationListener.register((LocationManager) getSystemService(Context.LOCATION_SERVICE), oneshot);
		return mBestLocationListener;
	}

	/**
	 * Adds the observer before registering, so it is attached when the first fix is delivered;
	 * registration is always one-shot here.
	 */
	public BestLocationListener requestLocationUpdates(Observer observer) {
		mBestLocationListener.addObserver(observer);
		mBestLocationListener.register((LocationManager) getSystemService(Context.LOCATION_SERVICE), true);
		return mBestLocationListener;
	}

	public void removeLocationUpdates() {
		mBestLocationListener.unregister((LocationManager) getSystemService(Context.LOCATION_SERVICE));
	}

	/**
	 * Detaches the observer, then unregisters the shared listener from the location manager.
	 */
	public void removeLocationUpdates(Observer observer) {
		mBestLocationListener.deleteObserver(observer);
		removeLocationUpdates();
	}

	public Location getLastKnownLocation() {
		return mBestLocationListener.getLastKnownLocation();
	}

	/**
	 * Throws LocationException instead of returning null when no location has been recorded.
	 */
	public Location getLastKnownLocationOrThrow() throws LocationException {
		Location loc = mBestLocationListener.getLastKnownLocation();
		if (loc != null) {
			return loc;
		}
		throw new LocationException();
	}

	/**
	 * Clears the last known location. This is useful in situations where your
	 * app needs a new location even if the current one is still good.
	 */
	public void clearLastKnownLocation() {
		mBestLocationListener.clearLastKnownLocation();
	}

	/**
	 * Creates the API client, stores the device's music track count, then announces whether
	 * credentials are present. The count query asks for count(*) over external media rows with
	 * is_music=1. Any failure, such as a null cursor or unavailable storage, stores -1 instead.
	 */
	private void loadDrabedex() {
		mDrabedex = new Drabedex("api.musicapp.example");
		final String username = Preferences.getUsername();
		final String password = Preferences.getPassword();
		Cursor mCursor = null;
		try {
			mCursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					new String[] { "count(*)" }, "is_music=1", null, null);
			// An aggregate query returns a single row, so one moveToNext lands on it.
			mCursor.moveToNext();
			Preferences.setSongCount(mCursor.getLong(0));
		} catch (Exception e) {
			Preferences.setSongCount(-1L);
		} finally {
			if (mCursor != null) {
				mCursor.close();
			}
		}

		// Notify other components whether an account is logged in
		if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
			// Same test as isReady: both username and password must be non-empty for the logged-in
			// broadcast.
			sendBroadcast(new Intent(Mironid.INTENT_ACTION_LOGGED_IN));
		} else {
			sendBroadcast(new Intent(Mironid.INTENT_ACTION_LOGGED_OUT));
		}
	}

	private void loadResourceManagers() {

		try {
			// If building the manager on the ".cache" directory throws IllegalStateException, a
			// NullDiskCache-backed manager is used instead, so the field is never left null.
			mRemoteResourceManager = new RemoteResourceManager(".cache");
		} catch (IllegalStateException e) {
			mRemoteResourceManager = new RemoteResourceManager(new NullDiskCache());
		}

		try {
			// Same fallback as above, for album thumbnails kept in ".albumthumbs".
			mAlbumArtManager = new AlbumArtManager(".albumthumbs");
		} catch (IllegalStateException e) {
			mAlbumArtManager = new AlbumArtManager(new NullDiskCache());
		}

	}

	public boolean getIsFirstRun() {
		return mIsFirstRun;
	}

	/**
	 * Counts as a first run when the default shared preferences file is not yet present in the
	 * app's data directory.
	 */
	private boolean checkIfIsFirstRun() {
		final File file = new File("/data/data/com.drabedex/shared_prefs/com.drabedex_preferences.xml");
		return file.exists() ? false : true;
	}

	/**
	 * Values under 3600 seconds pick the short format, others the long one. The five arguments are
	 * hours, total minutes, minutes within the hour, total seconds and seconds within the minute;
	 * the format string decides which it uses. For example, 3725 gives 1, 62, 2, 3725, 5 with the
	 * long format, and 125 gives 0, 2, 2, 125, 5 with the short format.
	 */
	public String makeTimeString(final long secs) {
		final String durationformat = getResources().getString(
				secs < 3600 ? R.string.durationformatshort : R.string.durationformatlong);
		// sFormatter appends into sFormatBuilder, so clearing it first keeps earlier results out
		// of the returned text.
		sFormatBuilder.setLength(0);
		final Object[] timeArgs = sTimeArgs;
		timeArgs[0] = secs / 3600;
		timeArgs[1] = secs / 60;
		timeArgs[2] = (secs / 60) % 60;
		timeArgs[3] = secs;
		timeArgs[4] = secs % 60;

		return sFormatter.format(durationformat, timeArgs).toString();
	}

	/**
	 * @return the albumArtManager
	 */
	public AlbumArtManager getAlbumArtManager() {
		return mAlbumArtManager;
	}

	/**
	 * On unmount it shuts down the remote resource manager's work; mount broadcasts are also
	 * matched by the filter.
	 */
	private class MediaCardStateBroadcastReceiver extends BroadcastReceiver {

		/**
		 * {@inheritDoc}
		 */
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_MEDIA_UNMOUNTED.equals(intent.getAction())) {
				getRemoteResourceManager().shutdown();
			} else if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {

			}
		}

		public void register() {
			final IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			// Mount and unmount broadcasts carry file: URIs, so the filter needs this scheme to
			// match them.
			intentFilter.addDataScheme("file");
			registerReceiver(this, intentFilter);
		}
	}

	/**
	 * Both actions are registered, but only the logged-in broadcast leads to a widget refresh.
	 */
	private class LoggedInOutBroadcastReceiver extends BroadcastReceiver {
		/**
		 * {@inheritDoc}
		 */
		public void onReceive(Context context, Intent intent) {
			if (INTENT_ACTION_LOGGED_IN.equals(intent.getAction())) {
				widgetUpdate();
			}
		}

		public void register() {
			final IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(INTENT_ACTION_LOGGED_IN);
			intentFilter.addAction(INTENT_ACTION_LOGGED_OUT);
			registerReceiver(this, intentFilter);
		}
	}

	/**
	 * Sends the widget update command straight to MediaPlaybackService through an explicit
	 * component; startService also starts the service if it is not running.
	 */
	public void widgetUpdate() {
		// Ask the playback service to update the widget (if any)
		final ComponentName serviceName = new ComponentName(getApplicationContext(), MediaPlaybackService.class);
		final Intent intent = new Intent("com.drabedex.musicsvccmd.widgetupdate");
		intent.setComponent(serviceName);
		startService(intent);
	}

	public void Toast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Builds and posts the push notification. Lights and auto-cancel are always set. Setting 3
	 * adds vibration, setting 1 adds only vibration, and any other value gets lights only.
	 * Settings 3 and 2 add sound only when the playback service is bound and not playing, so a
	 * notification never plays sound over music. A RemoteException leaves sound off.
	 */
	public void showNotification(String msg) {
		final CharSequence tickerText = getResources().getString(R.string.NotificationTicker);
		final long when = System.currentTimeMillis();
		Notification notification;
		final CharSequence contentTitle = getResources().getString(R.string.NotificationTitle);
		final CharSequence contentText = msg;

		// SDK 11 and later get the stat_notify_push_3 icon; older versions get stat_notify_push.
		if (Integer.valueOf(Build.VERSION.SDK_INT) > 10) {
			notification = new Notification(R.drawable.stat_notify_push_3, tickerText, when);
		} else {
			notification = new Notification(R.drawable.stat_notify_push, tickerText, when);
		}

		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		// 3 = vibrate and sound, 2 = sound, 1 = vibrate
		if (Preferences.getNotificationSetting() == 3) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
			try {
				if (MusicUtils.sService != null && !MusicUtils.sService.isPlaying()) {
					notification.defaults |= Notification.DEFAULT_SOUND;
				}
			} catch (final RemoteException e) {
			}
		} else if (Preferences.getNotificationSetting() == 2) {
			try {
				if (MusicUtils.sService != null && !MusicUtils.sService.isPlaying()) {
					notification.defaults |= Notification.DEFAULT_SOUND;
				}
			} catch (final RemoteException e) {
			}
		} else if (Preferences.getNotificationSetting() == 1) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}

		// Open the main activity when the notification is tapped
		Intent notificationIntent = new Intent(this, MainActivity.class).putExtra("MODE", "NOTIFICATION");
		// With CLEAR_TOP, if MainActivity is already in the task, the activities above it are
		// finished and it receives this intent.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses the same pending intent and replaces its
		// extras on each call.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		notification.setLatestEventInfo(getApplicationContext(), contentTitle, contentText, contentIntent);
		final int TIME_ID = 1;
		// The fixed id 1 makes each new notification replace the previous one, not stack beside
		// it.
		getNotificationManager().notify(TIME_ID, notification);
	}

	/**
	 * Returns null for a path that has no child folders recorded.
	 */
	public List<String> getFolderMap(String key) {
		return folderMap.get(key);
	}

	public void setFolderMap(String key, List<String> value) {
		folderMap.put(key, value);
	}

	public List<Song> getSongMap(String key) {
		return songMap.get(key);
	}

	public void setSongMap(String key, List<Song> value) {
		songMap.put(key, value);
	}

	/**
	 * True when the path has either child folders or songs of its own.
	 */
	public boolean pathExist(String key) {
		return folderMap.containsKey(key) || songMap.containsKey(key);
	}

	/**
	 * Replaces both maps instead of clearing them, so a map handed out earlier by getFoldermap or
	 * getSongmap keeps its old contents.
	 */
	public void resetMaps() {
		folderMap = new HashMap<String, List<String>>();
		songMap = new HashMap<String, List<Song>>();
	}

	/**
	 * Fetches the notice on a new thread so startup does not wait on the network. Any exception is
	 * dropped, which leaves notice and mDateRefreshed at their previous values.
	 */
	public void checkNotice() {
		new Thread(new Runnable() {

			public void run() {
				try {
					// The flag skips a new fetch while one is running, and is cleared however the
					// fetch ends. mDateRefreshed changes only when notice() returns without throwing.
					if (!noticeParsing) {
						noticeParsing = true;
						try {
							notice = mDrabedex.notice();
							mDateRefreshed = new Date().getTime();
						} finally {
							noticeParsing = false;
						}
					}

				} catch (Exception e) {

				}
			}
		}).start();
	}

	/**
	 * On a scanner start, scanner finish or unmount, it clears the ready flag and the maps, then
	 * starts a fresh background scan.
	 */
	private BroadcastReceiver mScanListener = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			folderBrowserReady = false;
			resetMaps();
			makeFolderBrowserList();

		}
	};

	/**
	 * The counter goes up before the thread starts, so an earlier scan that finishes meanwhile
	 * cannot mark the browser ready. For example, A starts (1), B starts (2), A ends (1, not
	 * ready), and B ends (0, ready plus broadcast).
	 */
	private void makeFolderBrowserList() {
		synchronized (scanLock) {
			pendingScans++;
			folderBrowserReady = false;
		}
		new Thread(new Runnable() {

			public void run() {
				makeListNew();
			}
		}).start();
	}

	public boolean isFolderBrowserReady() {
		return folderBrowserReady;
	}

	/**
	 * Reads music rows ordered by upper-case title, builds a Song for each and files it under its
	 * parent folder. Because of that order, each folder's list starts out title-sorted. It also
	 * collects each distinct folder into folderList; a null cursor adds nothing.
	 */
	private void mediaScan(Uri location, ArrayList<String> folderList) {
		ContentResolver cr = getContentResolver();
		Cursor cur = cr.query(location, new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
				MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.ALBUM_ID }, "is_music=1", null, "upper(" + MediaStore.Audio.Media.TITLE + ")");

		if (cur != null) {
			if (cur.moveToFirst()) {
				do {
					Song mSong = new Song();
					mSong.id = cur.getInt(0);
					mSong.title = cur.getString(1);
					mSong.album = new Album();
					mSong.album.name = cur.getString(2);
					mSong.album.id = cur.getInt(5);
					mSong.artist = new Artist();
					mSong.artist.name = cur.getString(3);
					mSong.path = cur.getString(4);
					File file = new File(mSong.path);
					String filename = file.getName();
					// Strips the file name to get the parent; "/sdcard/Music/a.mp3" gives
					// "/sdcard/Music/", and the next step drops the trailing slash to give
					// "/sdcard/Music".
					String folder = mSong.path.replace(filename, "");
					try {
						// If the path has no parent part, folder is empty, so substring throws and
						// the catch drops that song.
						folder = folder.substring(0, folder.length() - 1);
						putSongtoPath(folder, mSong);
						if (!folderList.contains(folder)) {
							folderList.add(folder);
						}
					} catch (Exception e) {

					}

				} while (cur.moveToNext());
			}
			cur.close();
		}
	}

	/**
	 * Turns each folder into tree edges in folderMap. For example, "/sdcard/Music" adds "sdcard"
	 * under "/" and "Music" under "/sdcard". Empty pieces from the leading slash or from doubled
	 * slashes are skipped, and putFoldertoPath keeps each child name once.
	 */
	private void addMusicRootPath(ArrayList<String> folderList) {
		// Iterates over a copy of the list passed in.
		ArrayList<String> folderListNew = (ArrayList<String>) folderList.clone();
		for (String path : folderListNew) {
			String[] pathSub = path.split("/");
			String currentFolder = "";
			for (String current : pathSub) {
				if (!TextUtils.isEmpty(current)) {
					if (TextUtils.isEmpty(currentFolder)) {
						putFoldertoPath("/", current.trim());
					} else {
						putFoldertoPath(currentFolder, current.trim());
					}
					currentFolder += "/" + current.trim();
				}
			}

		}

	}

	/**
	 * Synchronized so that overlapping scan threads run one after another against the shared maps.
	 * The steps are: reset the maps, scan external and then internal media, build the folder tree,
	 * and sort every child list and song list. A sort failure is dropped, which leaves that list
	 * in insertion order.
	 */
	private synchronized void makeListNew() {
		resetMaps();
		ArrayList<String> folderList = new ArrayList();
		mediaScan(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, folderList);
		mediaScan(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, folderList);
		addMusicRootPath(folderList);

		ArrayList<String> folderListNew = (ArrayList<String>) folderList.clone();

		try {
			final Set<String> folderKeys = folderMap.keySet();
			for (String key : folderKeys) {
				MusicUtils.sortFolders(folderMap.get(key));
			}
		} catch (Exception e) {
		}

		try {
			final Set<String> songKeys = songMap.keySet();
			for (String key : songKeys) {
				MusicUtils.sortSongs(songMap.get(key));
			}
		} catch (Exception e) {
		}

		boolean last;
		// Only the scan that drops the pending count to 0 sets the ready flag. The broadcast is
		// sent after the lock is released.
		synchronized (scanLock) {
			last = --pendingScans == 0;
			if (last) {
				folderBrowserReady = true;
			}
		}
		if (last) {
			sendBroadcast(new Intent(INTENT_FOLDER_SCANNED));
		}
	}

	public HashMap<String, List<String>> getFoldermap() {
		return folderMap;
	}

	/**
	 * True when either map has any entry, that is, at least one song was filed.
	 */
	public boolean hasSong() {
		return (folderMap.size() > 0 || songMap.size() > 0);
	}

	public HashMap<String, List<Song>> getSongmap() {
		return songMap;
	}

	/**
	 * The list for a path is created on its first song; later songs append to it.
	 */
	private void putSongtoPath(String path, Song mSong) {
		if (!songMap.containsKey(path)) {
			songMap.put(path, new ArrayList());
		}
		getSongMap(path).add(mSong);
	}

	/**
	 * Creates the child list on first use and adds each folder name only once per parent.
	 */
	private void putFoldertoPath(String path, String folder) {
		if (!folderMap.containsKey(path)) {
			folderMap.put(path, new ArrayList());
		}
		if (!getFolderMap(path).contains(folder)) {
			getFolderMap(path).add(folder);
		}
	}

	/**
	 * Builds the id from the Android ID, the telephony device id and the SIM serial. Prefixing ""
	 * turns a null value into "null", so a missing value still hashes. The Android ID hash fills
	 * the upper 64 bits. The device id hash shifted left by 32, ORed with the serial hash, fills
	 * the lower 64 bits. The same inputs always give the same UUID.
	 */
	private String getUDID() {
		final TelephonyManager telephonyManager = (TelephonyManager) getBaseContext().getSystemService(
				Context.TELEPHONY_SERVICE);

		final String tmDevice, tmSerial, androidId;
		tmDevice = "" + telephonyManager.getDeviceId();
		tmSerial = "" + telephonyManager.getSimSerialNumber();
		androidId = "" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

		UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
		return deviceUuid.toString();
	}

	/**
	 * Deletes only the files directly inside drabedex/cache on external storage, then the
	 * directory itself. File.delete on a directory that still holds subfolders returns false, and
	 * any exception is dropped.
	 */
	private void deletePreviousCache() {

		try {
			File directory = new File(Environment.getExternalStorageDirectory() + "/drabedex/cache");
			if (directory.isDirectory()) {
				String[] children = directory.list();
				for (int i = 0; i < children.length; i++) {
					new File(directory, children[i]).delete();
				}
				directory.delete();
			}
		} catch (Exception e) {

		}

	}

	/**
	 * Loaded last in onCreate; until then the static fonts and the getters below return null.
	 */
	private void initTypeface() {
		CONCORD_THIN = Typeface.createFromAsset(getAssets(), "Concord_thin.otf");
		CONCORD_BOLD = Typeface.createFromAsset(getAssets(), "Concord_bold.otf");
		CONCORD_LIGHT = Typeface.createFromAsset(getAssets(), "Concord_light.otf");
	}

	/**
	 * The default typeface is the light weight; the bold and thin weights have their own getters.
	 */
	public Typeface getTypeface() {
		return CONCORD_LIGHT;
	}

	public Typeface getTypefaceBold() {
		return CONCORD_BOLD;
	}

	public Typeface getTypefaceThin() {
		return CONCORD_THIN;
	}

}
