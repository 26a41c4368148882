/*
 * Binds User items into list rows whose layout, looked-up views and per-row binding depend on the
 * mode passed to the constructor. getView inflates a row only when no recycled view is given,
 * caches its child views in a ViewHolder kept in the row's tag, and registers that holder with one
 * Observable shared by the whole adapter. Each bind then applies mode-specific visibility and
 * text, loads the photo, sets the friend icon, and tags the clickable views with the item
 * position. When the shared Observable is notified, every registered holder hides its delete
 * button.
 */
package com.drabedex.widget.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drabedex.R;
import com.drabedex.types.User;
import com.drabedex.util.ImageUtil;
import com.drabedex.util.StringFormatters;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.Observable;
import java.util.Observer;

public class UserListAdapter extends BaseGroupAdapter<User> {
    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Mode constants decide which layout is inflated, which optional views are looked up and how
     * each row is bound; LISTENTING_INFO matches no case in getView, so it gets the default layout
     * and only the common binding.
     */
    public static final int TOP_LISTENERS = 1;
    public static final int FRIENDS = 2;
    public static final int BESTFAN = 3;
    public static final int FRIENDS_CAN_DELETE = 4;
    public static final int LISTENTING_INFO = 5;

    private int mMode;
    private DisplayImageOptions userOptions;
    /**
     * Observable only notifies observers after setChanged has been called, so setting it here
     * makes every notifyObservers(data) call reach all registered holders.
     */
    private class FlipperObservable extends Observable{
        @Override
        public void notifyObservers(Object data) {
            setChanged();
            super.notifyObservers(data);
        }
    };
    /**
     * One instance for all rows of this adapter; getView adds each newly created ViewHolder to it
     * once.
     */
    private FlipperObservable mFlipperObservable = new FlipperObservable();
    private int mLayoutToInflate;
    private OnUserClickHandler mOnUserClick;
    private OnDeleteClickHandler mOnDeleteClick;

    public UserListAdapter(Context c,  int mode) {
        super(c);
        mInflater = LayoutInflater.from(c);
        mMode = mode;
        mContext = c;

        // Shows user_default while a photo loads and when its URL is empty, caches downloads on
        // disc and draws the bitmap with a rounded displayer of radius 100.
        userOptions = new DisplayImageOptions.Builder()
        .showStubImage(R.drawable.user_default)
        .showImageForEmptyUri(R.drawable.user_default)
        .cacheOnDisc()
        .displayer(new RoundedBitmapDisplayer(100))
        .build();

        // BESTFAN has its own row layout; every other mode value, known or not, falls to
        // list_item_2_photo_bestfan.
        switch (mMode) {
        case BESTFAN:
            mLayoutToInflate  = R.layout.list_item_bestfan;
            break;
        default:
            mLayoutToInflate  = R.layout.list_item_2_photo_bestfan;
            break;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Lookups and listener setup happen only for newly inflated rows; a recycled row reuses
        // the holder from its tag, so anything that differs per item must be set in the binding
        // below.
        if (convertView == null) {
            convertView = mInflater.inflate(mLayoutToInflate, null);
            holder = new ViewHolder();
            holder.whole_layout = (LinearLayout) convertView.findViewById(R.id.whole_layout);
            holder.photo = (ImageView) convertView.findViewById(R.id.photo);
            holder.username = (TextView) convertView.findViewById(R.id.text1);
            // nickname is looked up only in these three modes and stays null otherwise, which is
            // why the binding below checks it for null.
            if (mMode == TOP_LISTENERS || mMode == FRIENDS || mMode == FRIENDS_CAN_DELETE)
                holder.nickname = (TextView) convertView.findViewById(R.id.user_id);
            holder.friendImage = (ImageView) convertView.findViewById(R.id.friend_image);
            holder.bio = (TextView) convertView.findViewById(R.id.text2);
            holder.desc = (TextView) convertView.findViewById(R.id.desc);
            holder.icon = (ImageView) convertView.findViewById(R.id.bestfan_icon);

            // Outside FRIENDS_CAN_DELETE deleteButtonView stays null, and the holder's update
            // relies on that being handled.
            if(mMode == FRIENDS_CAN_DELETE)
                holder.deleteButtonView = (Button) convertView.findViewById(R.id.delete_button_new);

            convertView.setTag(holder);
            // Add observer to flipper state, 
            // we want all items to flip front when any of the items flip to back
            mFlipperObservable.addObserver(holder);

            if(mMode == FRIENDS_CAN_DELETE){
                holder.deleteButtonView.setOnClickListener(mOnDeleteClickListener);
                holder.whole_layout.setOnTouchListener(mOnTouchListener);
            }
            // In BESTFAN the photo and name get no click listener.
            if (mMode != BESTFAN) {
                holder.photo.setOnClickListener(mOnUserClickListener);
                holder.username.setOnClickListener(mOnUserClickListener);
            }
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        User user = (User) getItem(position);

        switch (mMode) {
        case TOP_LISTENERS:
            holder.bio.setVisibility(View.GONE);
            holder.desc.setText(StringFormatters.getPlayCount(mContext, user.playCount));
            holder.desc.setVisibility(View.VISIBLE);
            holder.nickname.setVisibility(View.VISIBLE);
            break;
        case BESTFAN:
            break;
        case FRIENDS:
            holder.nickname.setVisibility(View.VISIBLE);
            holder.bio.setVisibility(View.VISIBLE);
            holder.bio.setText(user.bio);
            break;
        case FRIENDS_CAN_DELETE:
            holder.nickname.setVisibility(View.VISIBLE);
            holder.bio.setVisibility(View.VISIBLE);
            holder.bio.setText(user.bio);

            // showDelete is a one-shot flag: the button shows for this bind and the flag is
            // cleared, so the next bind of the same user hides it again.
            if(user.showDelete){
                holder.deleteButtonView.setVisibility(View.VISIBLE);
                user.showDelete = false;
            }
            else
                holder.deleteButtonView.setVisibility(View.GONE);

            break;
        }

        ImageUtil.setUrlImage(user.photo, holder.photo, userOptions);
        // In FRIENDS nickname is always looked up, so no null check is needed on this branch.
        if (mMode == FRIENDS)
        {
            holder.username.setText(user.nickname);
            holder.nickname.setText("@"+ user.username);
            holder.nickname.setTextColor(Color.GRAY);
        }
        else
        {
            holder.username.setText(user.nickname);
            // nickname view is only looked up in some modes
            if (holder.nickname != null) {
                holder.nickname.setText("@"+ user.username);
                holder.nickname.setTextColor(Color.GRAY);
            }
        }
        // A relation of exactly "F" shows the friend icon; any other value sets resource 0,
        // clearing an icon a recycled row may still show.
        if (user.relation.contentEquals("F"))
            holder.friendImage.setBackgroundResource(R.drawable.icon_near_friend);
        else
            holder.friendImage.setBackgroundResource(0);

        // The position is stored on each clickable view on every bind, because a recycled row now
        // shows a different item and handlers need the position to find it.
        Integer tag = new Integer(position);
        if(mMode == FRIENDS_CAN_DELETE){
            holder.deleteButtonView.setTag(tag);
            holder.whole_layout.setTag(tag);
        }
        holder.photo.setTag(tag);
        holder.username.setTag(tag);

        return convertView;
    }

    /**
     * Returning false leaves the touch unconsumed, so whole_layout keeps its normal press and
     * click handling.
     */
    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return false;
        }
    };

    private View.OnClickListener mOnDeleteClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
        }

    };

    private View.OnClickListener mOnUserClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
        }
    };

    public interface OnDeleteClickHandler {
        abstract void onBtnClick(User user);
    }

    /**
     * Stores a single handler; a later call replaces it.
     */
    public void setOnDeleteClickListener(OnDeleteClickHandler deleteHandler) {
        mOnDeleteClick = deleteHandler;
    }

    public interface OnUserClickHandler {
        abstract void onUserClick(User user);
    }

    public void setOnUserClickListener(OnUserClickHandler userClickHandler) {
        mOnUserClick = userClickHandler;
    }


    /**
     * Caches one row's child views and observes the shared flipper state; optional fields stay
     * null in modes that do not look them up.
     */
    public static class ViewHolder implements Observer{
        ImageView photo;
        TextView username;
        TextView nickname;
        TextView bio;
        TextView desc;
        ImageView friendImage;
        ImageView icon;
        
        Button deleteButtonView;
        LinearLayout whole_layout;

        @Override
        public void update(Observable observable, Object data) {

            // INVISIBLE keeps the button's layout space, unlike the GONE that getView uses.
            try{
                deleteButtonView.setVisibility(View.INVISIBLE);
            }
            catch(Exception e){
                // deleteButtonView exists only in FRIENDS_CAN_DELETE mode
            }

        }
    }


}
