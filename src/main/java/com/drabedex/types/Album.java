/*
 * Holds one album's id, name, optional artist and art string, and flattens them into an Android
 * Parcel. A Parcel carries no field names, so writeToParcel and the private Parcel constructor
 * must step through the same fields in the same order.
 */
package com.drabedex.types;

import android.os.Parcel;
import android.os.Parcelable;

import com.drabedex.util.ParcelUtils;

public class Album implements Parcelable {
    public long id;
    public String name;
    public Artist artist;
    public String albumArt;

    public Album() {
    }

    private Album(Parcel in) {
        id = in.readLong();
        name = ParcelUtils.readStringFromParcel(in);
        // A 1 written ahead means an Artist follows. Any other value leaves artist null, which
        // matches the 0 that writeToParcel writes when there is no artist.
        if (in.readInt() == 1)
            artist = in.readParcelable(Artist.class.getClassLoader());
        albumArt = ParcelUtils.readStringFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        ParcelUtils.writeStringToParcel(dest, name);
        if (artist != null) {
            dest.writeInt(1);
            dest.writeParcelable(artist, flags);
        } else {
            dest.writeInt(0);
        }
        ParcelUtils.writeStringToParcel(dest, albumArt);
    }

    public static final Parcelable.Creator<Album>
            CREATOR
            = new Parcelable.Creator<Album>() {
        public Album createFromParcel(Parcel in) {
            return new Album(in);
        }

        public Album[] newArray(int size) {
            return new Album[size];
        }
    };
}
