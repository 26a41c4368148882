/*
 * Links a user to an account on an outside site, coded in site as "F" or "T". It maps that code to
 * a display string resource and a mobile profile URL. Only site_userid goes through a Parcel.
 */
package com.drabedex.types;

import android.os.Parcel;
import android.os.Parcelable;

import com.drabedex.R;

public class MashUp implements DrabedexType, Parcelable {
    public long site_userid;
    public String site;
    public String site_username;
    
    public MashUp() {

    }

    private MashUp(Parcel in) {
        site_userid = in.readLong();
    }

    /**
     * Returns -1 for any code other than "F" or "T". site must not be null, since equals is called
     * on it.
     */
    public int getSiteNameId() {
        if (site.equals("F")) {
            return R.string.facebook;
        } else if (site.equals("T")) {
            return R.string.twitter;
        } else {
            return -1;
        }
    }

    /**
     * For "F" the numeric id is appended and for "T" the username. For example, site "F" with
     * site_userid 42 ends in profile.php?id=42. Any other code returns null.
     */
    public String getWebURL() {
        if (site.equals("F")) {
            return "http://m.facebook.com/profile.php?id=" + site_userid;
        } else if (site.equals("T")) {
            return "http://mobile.twitter.com/" + site_username;
        } else {
            return null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(site_userid);
    }

    public static final Parcelable.Creator<MashUp>
            CREATOR
            = new Parcelable.Creator<MashUp>() {
        public MashUp createFromParcel(Parcel in) {
            return new MashUp(in);
        }

        public MashUp[] newArray(int size) {
            return new MashUp[size];
        }
    };
}
