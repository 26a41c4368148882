/*
 * Holds an artist's profile, counts, and related users, songs and videos. Its Parcel form carries
 * only five fields: id, name, key, playCount and photo, in that order. The private constructor
 * reads them back in the exact order writeToParcel writes them, so a field added to one side must
 * be added to the other at the same position.
 */
package com.drabedex.types;

import android.os.Parcel;
import android.os.Parcelable;

import com.drabedex.util.ParcelUtils;

public class Artist implements DrabedexType, Parcelable {
    public String photo;
    public String photo_b;
    public long id;
    public String name;
    public String key;
    public int playCount;
    public String youtube;
    public Comments comments;
    public Group<YouTubeVideo> video;
    public int listenerCount;
    public User toplistener;
    public User friend_top_listener;
    public int friend_listener_count;
    public Song topSong;
    public int score;
    public int myPlayCount;
    public int ontour_count = 0;
    public int past_count = 0;

    public Artist() {

    }

    /**
     * Reached only through CREATOR. Fields outside the five parcelled ones stay at their defaults,
     * such as null for comments and 0 for ontour_count.
     */
    private Artist(Parcel in) {
        id = in.readLong();
        name = ParcelUtils.readStringFromParcel(in);
        key = ParcelUtils.readStringFromParcel(in);
        playCount = in.readInt();
        photo = ParcelUtils.readStringFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        ParcelUtils.writeStringToParcel(dest, name);
        ParcelUtils.writeStringToParcel(dest, key);
        dest.writeInt(playCount);
        ParcelUtils.writeStringToParcel(dest, photo);
    }

    public static final Parcelable.Creator<Artist>
            CREATOR
            = new Parcelable.Creator<Artist>() {
        public Artist createFromParcel(Parcel in) {
            return new Artist(in);
        }

        public Artist[] newArray(int size) {
            return new Artist[size];
        }
    };
}
