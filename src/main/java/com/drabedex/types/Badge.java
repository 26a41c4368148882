/*
 * Holds a badge's id, two photo strings, name, description, award time and linked song, and copies
 * part of this through a Parcel.
 */
package com.drabedex.types;

import android.os.Parcel;
import android.os.Parcelable;

import com.drabedex.util.ParcelUtils;

import java.util.Date;

public class Badge implements DrabedexType, Parcelable {
    public long id;
    public String photoB;
    public String photo;
    public String name;
    public String desc;
    public Date time;
    public Song song;

    public Badge() {

    }

    /**
     * Reads id, photoB, photo, name and desc in the order writeToParcel writes them. time and song
     * are not parcelled, so a Badge rebuilt from a Parcel has both null.
     */
    private Badge(Parcel in) {
        id = in.readLong();
        photoB = ParcelUtils.readStringFromParcel(in);
        photo = ParcelUtils.readStringFromParcel(in);
        name = ParcelUtils.readStringFromParcel(in);
        desc = ParcelUtils.readStringFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This write order is the layout the constructor above depends on.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        ParcelUtils.writeStringToParcel(dest, photoB);
        ParcelUtils.writeStringToParcel(dest, photo);
        ParcelUtils.writeStringToParcel(dest, name);
        ParcelUtils.writeStringToParcel(dest, desc);
    }

    public static final Parcelable.Creator<Badge>
            CREATOR
            = new Parcelable.Creator<Badge>() {
        public Badge createFromParcel(Parcel in) {
            return new Badge(in);
        }

        public Badge[] newArray(int size) {
            return new Badge[size];
        }
    };
}
