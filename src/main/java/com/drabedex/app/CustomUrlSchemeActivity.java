/*
 * Turns a link opened through a custom URL scheme into navigation. onCreate saves the link's text
 * in Preferences. onResume acts on it only once a username is stored: it clears the saved link and
 * opens the song, artist or user screen named by the host, using the first path segment as a
 * numeric id. Without a username it opens MainActivity and leaves the link saved, so a later
 * resume can still act on it.
 */
package com.drabedex.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.drabedex.activity.ArtistActivity;
import com.drabedex.activity.MainActivity;
import com.drabedex.activity.SongActivity;
import com.drabedex.activity.UserActivity;
import com.drabedex.preferences.Preferences;
import com.drabedex.util.RecycleUtils;

import java.util.List;

public class CustomUrlSchemeActivity extends Activity {
	
	private static final String TAG = "CustomUrlSchemeActivity";
	private static final boolean DEBUG = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		
		// Launched without data, nothing new is saved, and onResume works from whatever link an
		// earlier launch stored.
		if (intent == null || intent.getData() == null)
			return;
		
		String uri = intent.getData().toString();
		
		if (!TextUtils.isEmpty(uri))
			Preferences.setRefUri(uri);
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
    	if (!TextUtils.isEmpty(Preferences.getUsername())) {
    		
    		String uri = Preferences.getRefUri();
    		
    		if (!TextUtils.isEmpty(uri)) {
    			
    			// Cleared before parsing, so the same link is not handled again on the next
    			// resume, even when the id turns out not to be numeric.
    			Preferences.setRefUri(null);
    			
    			Uri u = Uri.parse(uri);
    			
    			// Uri.getHost returns null when the link has no authority; the empty string then
    			// matches no branch, and the activity finishes.
    			String host = u.getHost() != null ? u.getHost() : "";
    			List<String> pathSegments = u.getPathSegments();
    			
    			try {
    			if (host.equals("song")) {
    				if (pathSegments.size() > 0) {
	    				// Only the first segment is read: host song with path /42/extra gives
	    				// songId 42, while a segment like abc throws NumberFormatException.
	    				long songId = Long.parseLong(pathSegments.get(0));
	    				
	    				Intent intent = new Intent(this, SongActivity.class);
	    				intent.putExtra("com.drabedex.SONG_ID", songId);
	    				startActivity(intent);
	    				
	    				// Returns without calling finish(), so this activity stays on the back
	    				// stack under the opened screen.
	    				return;
    				}
    			}
    			else if (host.equals("artist")) {
    				if (pathSegments.size() > 0) {
	    				long artistId = Long.parseLong(pathSegments.get(0));
	    				
	    				Intent intent = new Intent(this, ArtistActivity.class);
	    				intent.putExtra("com.drabedex.ARTIST_ID", artistId);
	    				startActivity(intent);
	    				
	    				return;
    				}
    			}
    			else if (host.equals("user")) {
    				if (pathSegments.size() > 0) {
	    				long userId = Long.parseLong(pathSegments.get(0));
	    				
	    				Intent intent = new Intent(this, UserActivity.class);
	    				intent.putExtra("com.drabedex.USER_ID", userId);
	    				startActivity(intent);
	    				
	    				return;
    				}
    			}
    			} catch (NumberFormatException e) {
    				// Not a numeric id; fall through to finish().
    			}
    			
    			
    		}

    		// Reached when no link is stored, the host is not song, artist or user, or there is no
    		// numeric id segment.
    		finish();
    		
    	}
    	else {
    		Intent intent = new Intent(this, MainActivity.class);
    		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		startActivity(intent);
    	}
	}
	
    @Override
    protected void onDestroy() {
    	RecycleUtils.recursiveRecycle(getWindow().getDecorView());
    	System.gc();
    	
        super.onDestroy();
    }
	
}
