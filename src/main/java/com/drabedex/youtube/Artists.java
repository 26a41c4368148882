/*
 * Carries a Group of Artist objects through an Android Parcel: writeToParcel writes the count and
 * then each artist, and CREATOR rebuilds the group by reading them back in that same order.
 */
package com.drabedex.youtube;

import android.os.Parcel;
import android.os.Parcelable;

import com.drabedex.types.Artist;
import com.drabedex.types.Group;
import com.drabedex.types.DrabedexType;

public class Artists implements DrabedexType, Parcelable {
	public Artists() {}
	
	public Artists(Group<Artist> artists) {
		this.artists = artists;
	}
	
	public Group<Artist> artists;
	
	/**
	 * Reads the int count first, then that many artists; a count of zero still gives an empty
	 * group, not null.
	 */
	private Artists(Parcel in) {
		int listSize = in.readInt();
		artists = new Group<Artist>();
		for(int i = 0; i < listSize; ++i) {
			Artist artist = (Artist)in.readParcelable(Artist.class.getClassLoader());
			artists.add(artist);
		}
		
		
	}
	
	public static final Parcelable.Creator<Artists> CREATOR = new Parcelable.Creator<Artists>() {
		@Override
		public 	Artists createFromParcel(Parcel in) {
			return new Artists(in); 
		}

		@Override
		public Artists[] newArray(int size) {
			return new Artists[size];
		}
	};
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(artists.size());
		for(Artist artist:artists)
			dest.writeParcelable(artist, flags);
		
	}	
}
