/*
 * Holds one track's metadata, its artist and album, play and listener statistics, lyrics and
 * preview links, and a decoded album-art Bitmap. The Parcel form carries id, track, title, length,
 * year, artist, album, path, pid and porder, and writeToParcel and the private constructor must
 * walk that list in the same order. The Bitmap and all other fields are not parcelled, so a Song
 * rebuilt from a Parcel has them at their defaults.
 */
package com.drabedex.types;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.drabedex.util.ParcelUtils;

import java.util.Date;

public class Song implements DrabedexType, Parcelable {
    public long id;
    public int track;
    public String title;
    public int length;
    public int year;
    public Artist artist;
    public Album album;
    public String path;
    public long pid;
    public int porder;
    public String photo;
    public Comments comments;
    public User toplistener;
    public User friend_top_listener;
    public int listenerCount;
    public int friend_listener_count;
    public Date date;
    public int score;
    public int myPlayCount;
    public int playCount;
    public String lyrics;
    public int version;
    public String preview_a;
    public String preview_a_buy;
    public String youtube;
    public Bitmap albumArt;
    public String albumart_b;
    public int hasLyrics;
    public int ontour;
    public Song() {

    }

    private Song(Parcel in) {
        id = in.readLong();
        track = in.readInt();
        title = ParcelUtils.readStringFromParcel(in);
        length = in.readInt();
        year = in.readInt();
        // Each nested object has an int marker in front: 1 means a parcelled object follows, and 0
        // means the field was null. For example, with artist null and album set, the writer emits
        // 0, then 1 and the album. This read then leaves artist null and loads album.
        if (in.readInt() == 1)
            artist = in.readParcelable(Artist.class.getClassLoader());
        if (in.readInt() == 1)
            album = in.readParcelable(Album.class.getClassLoader());
        path = ParcelUtils.readStringFromParcel(in);
        pid = in.readLong();
        porder = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeInt(track);
        ParcelUtils.writeStringToParcel(dest, title);
        dest.writeInt(length);
        dest.writeInt(year);
        if (artist != null) {
            dest.writeInt(1);
            dest.writeParcelable(artist, flags);
        } else {
            dest.writeInt(0);
        }

        if (album != null) {
            dest.writeInt(1);
            dest.writeParcelable(album, flags);
        } else {
            dest.writeInt(0);
        }

        ParcelUtils.writeStringToParcel(dest, path);
        dest.writeLong(pid);
        dest.writeInt(porder);
    }

    public static final Parcelable.Creator<Song>
            CREATOR
            = new Parcelable.Creator<Song>() {
        public Song createFromParcel(Parcel in) {
            return new Song(in);
        }

        public Song[] newArray(int size) {
            return new Song[size];
        }
    };
}
