/*
 * Holds a user's profile, listening statistics, top and recent songs and artists, concerts and
 * linked accounts. Only id, username and photo pass through a Parcel, written and read in that
 * order. Every other field comes back at its default.
 */
package com.drabedex.types;

import android.os.Parcel;
import android.os.Parcelable;

import com.drabedex.util.ParcelUtils;

import java.util.Date;

import org.json.JSONArray;

public class User implements DrabedexType, Parcelable {
    public long id;
    public String username;
    public String nickname;
    public String email;
    public String photo;
    public String photoB;
    public String photoBadgeSelected;
    public String site_username;

    public Group<Song> recentSongs;
    public Group<Artist> topArtists;
    public Group<Song> topSongs;
    public Group<Concert> concerts;
    public Group<MashUp> mashUp;
    public Song song;

    public Group<Artist> sArtists;
    public Group<Song> sSongs;
    /**
     * sAlbumarts is a raw org.json JSONArray rather than a typed Group, so callers read its
     * entries by index.
     */
    public JSONArray sAlbumarts;
    public int sArtistCount;
    public int sSongCount;

    public int playCount;
    /**
     * gender starts as "U" and relation as an empty string, so both are non-null on a new User.
     */
    public String gender = "U";
    public String bio;
    public int dist;
    public boolean bestfan;
    public Group<Artist> bestArtists;
    public Group<Song> bestSongs;
    public Group<Artist> similarArtists;

    public int friendCount;
    public int badgeCount;
    public String relation = "";
    public boolean showDelete = false;
    public int maniaCount;
    public String desc;
    public int similarity;
    public Date date;

    public User() {

    }

    /**
     * Must read exactly what writeToParcel writes: a long, then two strings. A new parcelled field
     * has to be added to both methods at the same position.
     */
    private User(Parcel in) {
        id = in.readLong();
        username = ParcelUtils.readStringFromParcel(in);
        photo = ParcelUtils.readStringFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        ParcelUtils.writeStringToParcel(dest, username);
        ParcelUtils.writeStringToParcel(dest, photo);
    }

    public static final Parcelable.Creator<User>
            CREATOR
            = new Parcelable.Creator<User>() {
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
