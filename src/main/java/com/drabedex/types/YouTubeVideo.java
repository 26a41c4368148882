/*
 * Carries one video's title, link, thumbnail and duration, and lets Android pass it between
 * components as a Parcel. writeToParcel and the private Parcel constructor must handle the fields
 * in the same order. The three strings go through ParcelUtils so that a null survives, and the
 * duration follows as an int.
 */
package com.drabedex.types;

import android.os.Parcel;
import android.os.Parcelable;

import com.drabedex.util.ParcelUtils;

/**
 * One entry of a video feed.
 */
public class YouTubeVideo implements DrabedexType, Parcelable {
    public String title;
    public String url;
    public String thumbnail;
    public int duration;

    public YouTubeVideo() {
    }

    /**
     * Used only by CREATOR. It reads back exactly what writeToParcel wrote, in the same order.
     */
    private YouTubeVideo(Parcel in) {
        title = ParcelUtils.readStringFromParcel(in);
        url = ParcelUtils.readStringFromParcel(in);
        thumbnail = ParcelUtils.readStringFromParcel(in);
        duration = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeStringToParcel(dest, title);
        ParcelUtils.writeStringToParcel(dest, url);
        ParcelUtils.writeStringToParcel(dest, thumbnail);
        dest.writeInt(duration);
    }

    public static final Parcelable.Creator<YouTubeVideo>
            CREATOR
            = new Parcelable.Creator<YouTubeVideo>() {
        public YouTubeVideo createFromParcel(Parcel in) {
            return new YouTubeVideo(in);
        }

        public YouTubeVideo[] newArray(int size) {
            return new YouTubeVideo[size];
        }
    };
}
