/*
 * Holds a Group of News items and a hasnext flag. writeToParcel writes nothing and the Parcel
 * constructor reads nothing, so an instance rebuilt from a Parcel has newsList null and hasnext
 * false.
 */
package com.drabedex.types;

import android.os.Parcel;
import android.os.Parcelable;

public class Newses implements DrabedexType, Parcelable {
    public boolean hasnext;
    public Group<News> newsList;

    public Newses() {

    }

    private Newses(Parcel in) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Parcelable.Creator<Newses>
            CREATOR
            = new Parcelable.Creator<Newses>() {
        public Newses createFromParcel(Parcel in) {
            return new Newses(in);
        }

        public Newses[] newArray(int size) {
            return new Newses[size];
        }
    };
}
