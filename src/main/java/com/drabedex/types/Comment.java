/*
 * Holds one comment with its author, target object, like and reply counts, nested replies, an
 * optional preview and link metadata. Only id passes through a Parcel, so a copy rebuilt from one
 * has every other field at its default.
 */
package com.drabedex.types;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class Comment implements DrabedexType, Parcelable {
    public long id;
    public User user;
    public String objName;
    /**
     * type, subtype and meta_link_type start as empty strings, not null. So on a Comment from the
     * no-argument constructor, equals can be called on these three without a null check.
     */
    public String type = "";
    public String subtype = "";
    public Date submitDate;
    public String comment;
    public int likeCount;
    public boolean me_liked;
    public String content_type;
    public long object_id;
    public int replyCount;
    public boolean showDelete = false;
    public Group<Comment> replies;
    public Preview preview;
    public long meta_link_id;
    public String meta_link_type = "";
    public String meta_name;
    public String meta_caption;
    public String meta_photo;
    public int privacy;
    public String extra;
    public String object_desc;
    public String object_name_ori;

    public Comment() {
    }

    private Comment(Parcel in) {
        id = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
    }

    public static final Parcelable.Creator<Comment>
            CREATOR
            = new Parcelable.Creator<Comment>() {
        public Comment createFromParcel(Parcel in) {
            return new Comment(in);
        }

        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };
}
