/*
 * Carries a Group of YouTubeVideo objects through an Android Parcel; writeToParcel and the private
 * Parcel constructor, reached via CREATOR, share one layout: an int count, then each video as a
 * parcelable.
 */
package com.drabedex.youtube;

import android.os.Parcel;
import android.os.Parcelable;

import com.drabedex.types.Group;
import com.drabedex.types.DrabedexType;
import com.drabedex.types.YouTubeVideo;

public class YouTubeVideos implements DrabedexType, Parcelable {
	public Group<YouTubeVideo> videos;
	
	public YouTubeVideos() {
		
	}
	
	public YouTubeVideos(Group<YouTubeVideo> youTubeVideos) {
		this.videos = youTubeVideos;
	}
	
	/**
	 * Must read in exactly the write order; the class loader lets readParcelable find the
	 * YouTubeVideo class.
	 */
	private YouTubeVideos(Parcel in) {
		int size = in.readInt();
		videos = new Group<YouTubeVideo>();
		for(int i = 0; i < size; ++i) {
			YouTubeVideo video = (YouTubeVideo)in.readParcelable(YouTubeVideo.class.getClassLoader());
			videos.add(video);
		}
	}
	
	public static final Parcelable.Creator<YouTubeVideos> CREATOR = new Parcelable.Creator<YouTubeVideos>() {
		@Override
		public YouTubeVideos createFromParcel(Parcel in) {
			return new YouTubeVideos(in);
		}

		@Override
		public YouTubeVideos[] newArray(int size) {
			return new YouTubeVideos[size];
		}
	};
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// videos must be set before writing, since the no-argument constructor leaves it null.
		dest.writeInt(videos.size());
		for(YouTubeVideo video:videos)
			dest.writeParcelable(video, flags);
	}
}
