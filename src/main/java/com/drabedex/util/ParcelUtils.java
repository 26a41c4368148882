package com.drabedex.util;

import android.os.Parcel;

/**
 * Writes a string that may be null: a 1 and the string, or a 0 alone.
 */
public class ParcelUtils {

    public static void writeStringToParcel(Parcel out, String str) {
        if (str != null) {
            out.writeInt(1);
            out.writeString(str);
        } else {
            out.writeInt(0);
        }
    }

    public static String readStringFromParcel(Parcel in) {
        return in.readInt() == 1 ? in.readString() : null;
    }
}
