/*
 * Builds one sentence saying which friends listened to a song or an artist. Each setData overload
 * starts with "You " when myPlayCount is above zero, then adds the top friend's nickname. A phrase
 * chosen by friend_listener_count follows, with that count minus one giving the number of other
 * friends. In player mode a translucent grey background is applied: to the wrapper for songs and
 * to the inner layout for artists.
 */
package com.drabedex.widget.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drabedex.R;
import com.drabedex.types.Artist;
import com.drabedex.types.Song;
import com.drabedex.util.RemoteResourceManager;

public class HeaderFriendsFanView extends RelativeLayout {
	private TextView mFriendTextView;
	private Song song;
	private Artist artist;
	
	private boolean mIsPlayer = false;
	private RelativeLayout mWrapperLayout;
	
	private RelativeLayout mFriendLayout;
	
	public HeaderFriendsFanView(Context context, RemoteResourceManager remoteResourceManager) {
		super(context);
		
		((Activity) this.getContext()).getLayoutInflater().inflate(R.layout.song_activity_friendfan, this);
		this.mWrapperLayout = (RelativeLayout) this.findViewById(R.id.song_friendfan_layout);
		this.mFriendTextView = (TextView) this.findViewById(R.id.friendfan_label);
		this.mFriendLayout = (RelativeLayout) this.findViewById(R.id.layout);
	}
	
	public HeaderFriendsFanView(Context context, RemoteResourceManager remoteResourceManager,boolean isPlayer) {
		this(context, remoteResourceManager);
		this.mIsPlayer = isPlayer;
	}
	
	public void setData(Song song){
		
		if(this.mIsPlayer){
			this.mWrapperLayout.setBackgroundColor(0xcce6e6e6);
		}
		
		
		
		this.song = song;
		
		Resources res = getContext().getResources();
		
		String meString = "";
		String haslistenedFriendsString = "";
		String haslistenedString;
		if(this.song.myPlayCount > 0 ){
			meString = res.getString(R.string.You) + " ";
		}
		
		// Above one, both plural phrases are formatted with the count minus one, the friends
		// besides the top one, e.g. 4 formats 3; at one or below, only haslistened is set, without
		// a leading space.
		if(this.song.friend_listener_count > 1 ){
			haslistenedString = " " + String.format(res.getString(R.string.friendlistened),this.song.friend_listener_count - 1);
			haslistenedFriendsString = " " + String.format(res.getString(R.string.friendslistened),this.song.friend_listener_count - 1);
		} else {
			haslistenedString = res.getString(R.string.haslistened);
		}
		
		// Counts below three use friendlistened or haslistened, and three or more use
		// friendslistened. E.g. 2 yields nickname plus friendlistened formatted with 1.
		// friend_top_listener must be non-null whatever the count, since its nickname is always
		// read.
		if(this.song.friend_listener_count < 3){
			this.mFriendTextView.setText(meString+this.song.friend_top_listener.nickname+ " "+haslistenedString);
		} else {
			this.mFriendTextView.setText(meString+this.song.friend_top_listener.nickname+ " "+haslistenedFriendsString);
		}
	}
	
	public void setData(Artist artist){
		if(this.mIsPlayer){
			// The artist overload tints mFriendLayout rather than mWrapperLayout.
			this.mFriendLayout.setBackgroundColor(0xcce6e6e6);
		}
		
		this.artist = artist;
		
		
		Resources res = getContext().getResources();
		
		String meString = "";
		String haslistenedFriendsString = "";
		String haslistenedString;
		if(this.artist.myPlayCount > 0 ){
			meString = res.getString(R.string.You) + " ";
		}
		
		if(this.artist.friend_listener_count > 1 ){
			haslistenedString = " " + String.format(res.getString(R.string.friendlistened),this.artist.friend_listener_count - 1);
			haslistenedFriendsString = " " + String.format(res.getString(R.string.friendslistened),this.artist.friend_listener_count - 1);
		} else {
			haslistenedString = res.getString(R.string.haslistened);
		}
		
		// Same threshold as the song overload: counts of three or more switch to the
		// friendslistened phrase.
		if(this.artist.friend_listener_count < 3){
			this.mFriendTextView.setText(meString+this.artist.friend_top_listener.nickname+ " "+haslistenedString);
		} else {
			this.mFriendTextView.setText(meString+this.artist.friend_top_listener.nickname+ " "+haslistenedFriendsString);
		}
	}
}
