/*
 * Home-screen player widget that draws track info, transport buttons and a cover image into
 * RemoteViews. onUpdate pushes a default layout and broadcasts a command asking the running
 * playback service to refresh. The service then calls notifyChange, which maps its broadcast
 * action to performUpdate. performUpdate builds fresh views from the current song and play state,
 * and linkButtons attaches click PendingIntents and the cover before pushUpdate sends the result
 * to AppWidgetManager. State is shared between these steps through fields: views, the last action
 * in change, and mStateHolder with the current song and service.
 */
package com.drabedex.music;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.drabedex.R;
import com.drabedex.activity.MainActivity;
import com.drabedex.activity.WelcomeActivity;
import com.drabedex.preferences.Preferences;
import com.drabedex.types.Comments;
import com.drabedex.types.Song;
import com.drabedex.util.ImageUtil;
import com.drabedex.util.NullDiskCache;
import com.drabedex.util.RemoteResourceManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Observable;
import java.util.Observer;

/**
 * button for main widget
 * play
 * pause
 * next
 * prev
 * text from TextView2
 * text from TextView3
 *  
 */
public class MediaAppWidgetProviderPlayer extends AppWidgetProvider {
	static final String TAG = "MusicAppWidgetProvider";	
	
	protected static final boolean DEBUG = false;
    
    /**
     * Sent as the "command" extra of the broadcast in onUpdate so the service knows the widget
     * asked for a refresh.
     */
    public static final String CMDAPPWIDGETUPDATE = "appwidgetupdate";

    /**
     * Created lazily by getInstance and kept for later calls.
     */
    private static MediaAppWidgetProviderPlayer sInstance;
    
    static Activity mActivity;
    
    /**
     * Holder for internal state.
     */
    private StateHolder mStateHolder = new StateHolder();
    
	/**
	 * Rebuilt by defaultAppWidget and performUpdate; linkButtons and applyAlbumCover then write
	 * into whichever views object is current.
	 */
	private RemoteViews views = null;
	/**
	 * Last action passed to notifyChange; linkButtons reads it to decide whether the song image's
	 * click target and meta layouts are reset.
	 */
	private String change = "";
	
	static Context mContext;
	
	/**
	 * URL of the cover whose download was last requested; a call from outside the observer path
	 * clears it.
	 */
	private String mImageUrl = null;
	
	/**
	 * Used as both width and height of the scaled cover. The default of 50 is replaced in
	 * linkButtons before each cover is drawn there.
	 */
	private int mImageWidth = 50;
	
	private RemoteResourceManager mRrm;
	private RemoteResourceManagerObserverPhoto mRrmObserver;
	
    /**
     * Synchronized so that two first calls at the same time still create only one instance.
     */
    static synchronized MediaAppWidgetProviderPlayer getInstance() {
        if (sInstance == null) {
            sInstance = new MediaAppWidgetProviderPlayer();
        }
        return sInstance;
    }
        
    public MediaAppWidgetProviderPlayer() {
    	// Create the resource manager and add an observer for when bitmaps download.
    	try {
    		// Uses a ".cache" disk cache and falls back to NullDiskCache when the manager throws
    		// IllegalStateException.
    		mRrm = new RemoteResourceManager(".cache");
    	} catch (IllegalStateException e) {
    		mRrm = new RemoteResourceManager(new NullDiskCache());
    	}
    	mRrmObserver = new RemoteResourceManagerObserverPhoto();
    	mRrm.addObserver(mRrmObserver);
    }
    
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
        // Shows a default layout at once so the widget has content even if no service answers the
        // broadcast.
        defaultAppWidget(context, appWidgetIds);
        
        // Update the widgets via the service
        mContext = context;
        Intent updateIntent = new Intent("com.drabedex.musicsvccmd");
        updateIntent.putExtra("command",
                MediaAppWidgetProviderPlayer.CMDAPPWIDGETUPDATE);
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        // Only dynamically registered receivers get this broadcast, so it reaches a service that
        // is already running; otherwise the default layout stays.
        updateIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        // Passing true keeps mImageUrl, so a download requested earlier is still matched to its
        // song.
        applyAlbumCover(context, true);  
        context.sendBroadcast(updateIntent);
    }
    
    private void defaultAppWidget(Context context, int[] appWidgetIds) {
        final Resources res = context.getResources();
        
        // Only "Transparent" selects a different layout; "Black" and any other value use the
        // standard one.
        if (Preferences.getWidgetColor().contentEquals("Black")){
        	views = new RemoteViews(context.getPackageName(), R.layout.appwidget_player);
        } else if(Preferences.getWidgetColor().contentEquals("Transparent")){
        	views = new RemoteViews(context.getPackageName(), R.layout.appwidget_player_transparent);
        }else{
        	views = new RemoteViews(context.getPackageName(), R.layout.appwidget_player);
        }
        // The title is hidden and the artist line carries the initial prompt text until the
        // service sends real data.
        views.setViewVisibility(R.id.title, View.GONE);
        views.setTextViewText(R.id.artist, res.getText(R.string.widget_initial_text));        
        // Called with playerActive and received both false.
        linkButtons(context, views, false, false);
        pushUpdate(context, appWidgetIds, views);
    }
       
    /**
     * Push update for this widget to the home screen
     * 
     * @param context The context
     * @param appWidgetIds The widget ids to update, or null for all instances
     * @param views The {@link RemoteViews} to update for this widget
     */
    private void pushUpdate(Context context, int[] appWidgetIds, RemoteViews views) {
        AppWidgetManager gm = AppWidgetManager.getInstance(context);
        // A null id array updates every instance of this provider through its ComponentName.
        if (appWidgetIds != null) {
            gm.updateAppWidget(appWidgetIds, views);
        } else {
            gm.updateAppWidget(new ComponentName(context, this.getClass()), views);
        }
    }
    
    private boolean hasInstances(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context); 
        int[] mAppWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, this.getClass()));
        // True when at least one widget of this provider is placed.
        return mAppWidgetIds.length > 0;
    }
    
    /**
     * This method will be called by the MediaPlaybackService. The purpose of this method is to
     * ensure that the widgets will always display the correct data
     * 
     * @param service The playback service
     * @param what The broadcast the service sent
     */
    void notifyChange(final MediaPlaybackService service, String what) {
		change = what;
        if (hasInstances(service)) {
            // Completion, meta-change and play-state actions redraw with received false,
            // metareceived redraws with received true, and any other action is ignored.
            if ("com.drabedex.playbackcomplete".equals(what) ||
                    "com.drabedex.metachanged".equals(what) ||
                    "com.drabedex.playstatechanged".equals(what)) {
                performUpdate(service, AppWidgetManager.getInstance(service).getAppWidgetIds(new ComponentName(service, this.getClass())), false);
            } else if ("com.drabedex.metareceived".equals(what)){
            	performUpdate(service, AppWidgetManager.getInstance(service).getAppWidgetIds(new ComponentName(service, this.getClass())), true);
            }
        }
    }
    
	void performUpdate(final MediaPlaybackService service, int[] appWidgetIds, boolean received) {
		// Cleared first so that the previous song is not reused when the service currently has
		// none.
		mStateHolder.song = null; 
        
        final Resources res = service.getResources();
        
        if (Preferences.getWidgetColor().contentEquals("Black")){
        	views = new RemoteViews(service.getPackageName(), R.layout.appwidget_player);
        } else if(Preferences.getWidgetColor().contentEquals("Transparent")){
        	views = new RemoteViews(service.getPackageName(), R.layout.appwidget_player_transparent);
        }else{
        	views = new RemoteViews(service.getPackageName(), R.layout.appwidget_player);
        }
        
        CharSequence titleName = service.getTrackName();
        CharSequence artistName = service.getArtistName();
        CharSequence errorState = null;
        
        mStateHolder.service = service;
        mStateHolder.appWidgetIds = appWidgetIds;
		// A Song from the service overrides the service's track and artist names.
		Song p = service.getSong();
		if(p != null) {
			mStateHolder.song = p;
			titleName = p.title;
			artistName = p.artist.name;			
		}
        
        // Show an SD card message if storage is unavailable
        final String status = Environment.getExternalStorageState();
        // Checks run in order, so a storage problem outranks an empty playlist: with the card
        // removed and no title, the missing-card message is shown.
        if (status.equals(Environment.MEDIA_SHARED)
                || status.equals(Environment.MEDIA_UNMOUNTED)) {
            errorState = res.getText(R.string.sdcard_busy_title);
        } else if (status.equals(Environment.MEDIA_REMOVED)) {
            errorState = res.getText(R.string.sdcard_missing_title);
        } else if (titleName == null) {
            errorState = res.getText(R.string.emptyplaylist);
        }
        
        if (errorState != null) {
            // Show error state to user
            views.setViewVisibility(R.id.title, View.GONE);
            views.setTextViewText(R.id.artist, errorState);
        } else {
            // no error to be shown, so display playing info
            views.setViewVisibility(R.id.title, View.VISIBLE);
            
            views.setTextViewText(R.id.title, titleName);
            views.setTextViewText(R.id.artist, artistName);
        }
        
        boolean playing = service.isPlaying();

        // The button shows pause while playing and play otherwise; both states send the same
        // togglepause command.
        if (playing) {
            views.setImageViewResource(R.id.control_play,
                    R.drawable.btn_appwidget_ic_pause);
        } else {
            views.setImageViewResource(R.id.control_play,
                    R.drawable.btn_appwidget_ic_play);
        }
        

        linkButtons(service, views, playing, received);
        pushUpdate(service, appWidgetIds, views);
    }
	
    /**
     * Link up various button actions using {@link PendingIntent}s.
     * 
     * @param context The context
     * @param views The {@link RemoteViews} to update for the widget
     * @param playerActive True if player is active in the system.
     */
    private void linkButtons(Context context, RemoteViews views, boolean playerActive, boolean received) {
        // Connect up various buttons and touch events
    	PendingIntent pendingIntent;
        

		// The transport buttons below target MediaPlaybackService explicitly.
		ComponentName serviceName = new ComponentName(context, MediaPlaybackService.class);
		        
        // The album area opens the player screen when logged in and the welcome screen otherwise.
        if(Preferences.isLoggedIn()) {
          	Intent album = new Intent(context, MainActivity.class);
        	album.putExtra("MODE", "PLAYER");
        	pendingIntent = PendingIntent.getActivity(context,
							                        0, album,
							                        PendingIntent.FLAG_UPDATE_CURRENT);
	    	views.setOnClickPendingIntent(R.id.album_appwidget, pendingIntent);
        }else{
        	Intent album = new Intent(context, WelcomeActivity.class);
        	pendingIntent = PendingIntent.getActivity(context,
			                        0, album,
			                        PendingIntent.FLAG_UPDATE_CURRENT);
        	views.setOnClickPendingIntent(R.id.album_appwidget, pendingIntent);
        }

		// All three use request code 0 but differ in action, so they stay distinct PendingIntents.
		Intent intent = new Intent("com.drabedex.musicsvccmd.previous");
		intent.setComponent(serviceName);
		pendingIntent = PendingIntent.getService(context,
                0, intent, 0);
		views.setOnClickPendingIntent(R.id.control_prev, pendingIntent);
		
		intent = new Intent("com.drabedex.musicsvccmd.togglepause");
		intent.setComponent(serviceName);
		pendingIntent = PendingIntent.getService(context,
                0, intent, 0);
		views.setOnClickPendingIntent(R.id.control_play, pendingIntent);

		intent = new Intent("com.drabedex.musicsvccmd.next");
		intent.setComponent(serviceName);
		pendingIntent = PendingIntent.getService(context,
                0, intent, 0);
		views.setOnClickPendingIntent(R.id.control_next, pendingIntent);
	      
        //open to logo
        if(Preferences.isLoggedIn()) {
          	Intent appWidgetHome = new Intent(context, MainActivity.class);
          	appWidgetHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	// Request code 1 keeps this MainActivity intent apart from the album intent above,
        	// which targets the same component with code 0 and would otherwise be replaced by
        	// FLAG_UPDATE_CURRENT.
        	pendingIntent = PendingIntent.getActivity(context,
								                        1, appWidgetHome,
								                        0);
        	views.setOnClickPendingIntent(R.id.appwidget_drabedex, pendingIntent);
        	views.setOnClickPendingIntent(R.id.appwidget_drabedex_disabled, pendingIntent);
        } else {
        	   Intent appWidgetHome = new Intent(context, WelcomeActivity.class);
 
        	   // With code 0 this matches the album's WelcomeActivity intent, so both clicks share
        	   // one PendingIntent.
        	   pendingIntent = PendingIntent.getActivity(context,
				                      0, appWidgetHome,
				                      0);
        	   views.setOnClickPendingIntent(R.id.appwidget_drabedex, pendingIntent);
        	   views.setOnClickPendingIntent(R.id.appwidget_drabedex_disabled, pendingIntent);
        }
        
        // 98 dp converted for this context, used before the cover is scaled below.
        mImageWidth = ImageUtil.dipToPixel(context, 98);
        
        // Passing false clears mImageUrl before the cover is redrawn.
        applyAlbumCover(context, false);
        
        // Without received data, every action except a play-state change resets the song image
        // click and shows the meta-changed layout. A play-state change makes no visibility change
        // here.
        if (!received){
			if (!change.equals("com.drabedex.playstatechanged")){
                // Tell the widget to not launch any activity
                Intent clickIntent = new Intent();
				pendingIntent = PendingIntent.getActivity(context,
				        0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				views.setOnClickPendingIntent(R.id.appwidget_song_image, pendingIntent);

                views.setViewVisibility(R.id.layout_meta_received, View.GONE);
                views.setViewVisibility(R.id.layout_meta_changed, View.VISIBLE);
            }
		} 
		else if (mStateHolder.song == null){
                views.setViewVisibility(R.id.layout_meta_received, View.GONE);
                views.setViewVisibility(R.id.layout_meta_changed, View.VISIBLE);
        }
		else {
			// Only songs with a positive id get the comment button and the meta-received layout;
			// other received songs leave both layouts as the fresh views define them.
			if (mStateHolder.song.id > 0){
				// The song image opens the player only when the song has a photo.
				if(mStateHolder.song.photo != null){
					if(Preferences.isLoggedIn()) {
					  	Intent songPlay = new Intent(context, MainActivity.class);
					  	songPlay.putExtra("MODE", "PLAYER");
					  	pendingIntent = PendingIntent.getActivity(context,
											                        0, songPlay,
											                        PendingIntent.FLAG_UPDATE_CURRENT);
					  	views.setOnClickPendingIntent(R.id.appwidget_song_image, pendingIntent);
					}else{
					   Intent songPlay = new Intent(context, WelcomeActivity.class);
					   pendingIntent = PendingIntent.getActivity(context,
					                        0, songPlay,
					                        PendingIntent.FLAG_UPDATE_CURRENT);
					   views.setOnClickPendingIntent(R.id.appwidget_song_image, pendingIntent);
						   
					}	
				}
                
                Intent intentActivity;
				if(Preferences.isLoggedIn()) {
					String title;
					
					 // When logged in, the comment button opens MainActivity with the song's
					 // title, artist, id, photo and lyrics as extras.
					 intentActivity = new Intent(context, MainActivity.class);
				     intentActivity.putExtra("com.drabedex.MODE", "song");
				     intentActivity.putExtra("com.drabedex.SONG_TITLE", mStateHolder.song.title);
				     intentActivity.putExtra("com.drabedex.ARTIST_NAME", mStateHolder.song.artist.name);
				     intentActivity.putExtra("com.drabedex.SONG_ID", mStateHolder.song.id);
				     intentActivity.putExtra("com.drabedex.MODE_STANDALONE", true);
				     intentActivity.putExtra("com.drabedex.PHOTOURL", mStateHolder.song.photo);
				     intentActivity.putExtra("com.drabedex.SONG_LYRIC", mStateHolder.song.lyrics);
				     title = context.getString(R.string.feed);
				     intentActivity.putExtra("com.drabedex.TITLE", title);
				     intentActivity.putExtra("MODE", "POST");
					
				} else {
					intentActivity = new Intent(context, WelcomeActivity.class);	
				}
				
				// request code 10 identifies the song post screen
				pendingIntent = PendingIntent.getActivity(mStateHolder.service, 10,
						intentActivity, PendingIntent.FLAG_UPDATE_CURRENT);
		        views.setOnClickPendingIntent(R.id.appwidget_comment, pendingIntent);
		        
		        views.setViewVisibility(R.id.layout_meta_received, View.VISIBLE);
		        views.setViewVisibility(R.id.layout_meta_changed, View.GONE);
			}
		}
    }

    
    /**
     * Non-observer calls first clear mImageUrl.
     */
    private void applyAlbumCover(Context mContext, final boolean isFromObserver) {    	
    	if (!isFromObserver)
    		mImageUrl = null;
    	
    	Bitmap bm;
 
    	try {
			// There is no photo yet to be had.
			if (mStateHolder == null || mStateHolder.song == null || TextUtils.isEmpty(mStateHolder.song.photo)) {
				views.setImageViewResource(R.id.appwidget_song_image, R.drawable.img_thumb_song_default);
			}
			// If the photoURL is a URL from the internet, we need to check image download/caching status.
			else if (mStateHolder.song.photo.contains("http")) {
				// Any photo string containing "http" counts as remote; other strings are opened as
				// content URIs.
				final Uri uri = Uri.parse(mStateHolder.song.photo);
	
				// bitmap is cached!
				if (mRrm.exists(uri)) {
					// received for another artist.
					if (isFromObserver && !mStateHolder.song.photo.equals(mImageUrl))
						return;
										
					InputStream cached = mRrm.getInputStream(uri);
					try {
						// If decoding yields null, createScaledBitmap throws NullPointerException
						// and the outer catch shows the default image.
						bm = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(cached), 
								mImageWidth, mImageWidth, true);
					} finally {
						cached.close();
					}
					if (bm != null)
						views.setImageViewBitmap(R.id.appwidget_song_image, bm);
					else 
						views.setImageViewResource(R.id.appwidget_song_image, R.drawable.img_thumb_song_default);	
				}
				// Request the bitmap to be downloaded.
				else {
					// Records the URL and starts the download; the image is not changed on this
					// pass.
					mImageUrl = mStateHolder.song.photo;
					mRrm.request(uri);
				}	
			} else {
				try {					
					final Uri uri = Uri.parse(mStateHolder.song.photo);
					InputStream is;
					try {
	                    is = mContext.getContentResolver().openInputStream(uri);
	                    try {
	                        bm = BitmapFactory.decodeStream(is);
	                    } finally {
	                        is.close();
	                    }
	                } catch (FileNotFoundException e) {
	                	bm = null;
	                } 
					
					if (bm != null){
                        bm = Bitmap.createScaledBitmap(bm, 
        						mImageWidth, mImageWidth, true);
                        
                        if (bm != null)
    						views.setImageViewBitmap(R.id.appwidget_song_image, bm);
    					else 
    						views.setImageViewResource(R.id.appwidget_song_image, R.drawable.img_thumb_song_default);
                    } else {
                    	views.setImageViewResource(R.id.appwidget_song_image, R.drawable.img_thumb_song_default);
                    }
				}  catch (OutOfMemoryError e) {
					// On running out of memory the default image is shown and collection is
					// requested.
					views.setImageViewResource(R.id.appwidget_song_image, R.drawable.img_thumb_song_default);
					System.gc();
	            } catch (final NullPointerException e) {
	            	views.setImageViewResource(R.id.appwidget_song_image, R.drawable.img_thumb_song_default);
				}
			}
		} catch (final OutOfMemoryError e) {
			views.setImageViewResource(R.id.appwidget_song_image, R.drawable.img_thumb_song_default);
			System.gc();
        } catch (final IOException e) {
        	// Failures to open or close a cached stream show the default image.
        	views.setImageViewResource(R.id.appwidget_song_image, R.drawable.img_thumb_song_default);
		} catch (final NullPointerException e) {
			views.setImageViewResource(R.id.appwidget_song_image, R.drawable.img_thumb_song_default);
		}
    }
    
    /**
     * Holder for the widget's current playback state.
     */
    public static class StateHolder {
    	
        /**
         * Written by performUpdate and read by linkButtons and applyAlbumCover.
         */
        Song song;
        int[] appWidgetIds;

        String titleName;
        String artistName;
        String length;
        int commentIndex = 0;

        Comments comments;
        
        /**
         * The service from the last performUpdate, used as the context for the comment
         * PendingIntent.
         */
        MediaPlaybackService service;
    }


	
	/**
	 * Observes events coming from RemoteResourceManager; updates are ignored.
	 */
	private class RemoteResourceManagerObserverPhoto implements Observer {
		/**
		 * Downloads requested by applyAlbumCover finish without redrawing the widget; the cached
		 * file is picked up on a later call through mRrm.exists.
		 */
		@Override
		public void update(final Observable observable, final Object data) {
		}
	}
}
