/*
 * Holds one concert's venue, schedule, artists, links in several languages, likes, comments and
 * image list. Its writer puts nothing into the Parcel and its Parcel constructor reads nothing. So
 * createFromParcel yields a Concert with every field at its default: null, zero or false.
 */
package com.drabedex.types;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.List;

public class Concert implements DrabedexType, Parcelable {
    public long id;
    public String name;
    public String vname;
    public Date date;
    public String image;
    public String image_b;
    public Group<Artist> artists;
    public Date time_start;
    public Date time_end;
    public String info;
    public double venue_lat;
    public double venue_lng;
    public int dist;
    public String link;
    public String link_ja;
    public String link_ko;
    public String link_en;
    public int event;
    public Date timestamp;
    public int like_count;
    public int liked;
    public Comments comments;
    public String text;
    public User friend_top_liker;
    public int friend_likes_count;
    public int ontour;
    public int gone_button;
    /**
     * concertImages has no initializer, so it is null until assigned and must be checked before it
     * is iterated.
     */
    public List<String> concertImages;

    public Concert() {

    }

    private Concert(Parcel in) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Parcelable.Creator<Concert>
            CREATOR
            = new Parcelable.Creator<Concert>() {
        public Concert createFromParcel(Parcel in) {
            return new Concert(in);
        }

        public Concert[] newArray(int size) {
            return new Concert[size];
        }
    };
}
