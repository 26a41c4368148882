/*
 * Binds User items into rows showing what each user is listening to: photo, nickname, relative
 * time, song, artist and "@" username. The ViewHolder saves the row's default background and text
 * colors as soon as the row is inflated, and every bind resets to those before highlighting, so a
 * recycled row never carries another item's highlight. The entry whose id equals the stored
 * preferences user id gets a dark background, visible photo backdrop and light text. Three click
 * listeners read an Integer position tag from the clicked view, look up the user and forward it to
 * handlers registered through overloaded setOnClickListener methods.
 */
package com.drabedex.widget.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabedex.R;
import com.drabedex.preferences.Preferences;
import com.drabedex.types.User;
import com.drabedex.util.ImageUtil;
import com.drabedex.util.SquareImageDisplayer;
import com.drabedex.util.StringFormatters;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class UserNowListenListAdapter extends BaseGroupAdapter<User> {
    private LayoutInflater mInflater;
    private Context mContext;
   
    private OnUsernameClickHandler mOnUsernameClick;
    private OnSongClickHandler mOnSongClick;
    private OnButtonClickHandler mOnButtonClick;
    private DisplayImageOptions userOptions;

   

    public UserNowListenListAdapter(Context c) {
        super(c);
        mInflater = LayoutInflater.from(c);
        mContext = c;
        

        // RGB_565 stores bitmaps without alpha at two bytes per pixel, and EXACTLY scales images
        // to the target view size before the square displayer draws them.
        userOptions = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.user_default)
                .showImageForEmptyUri(R.drawable.user_default)
                .cacheOnDisc()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .displayer(new SquareImageDisplayer(100))
                .build();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
       
        // The item is fetched before the row view so both branches bind the same user.
        User user = (User) getItem(position);
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_now_listen_activity, null);

            holder = new ViewHolder();
            holder.photo = (ImageView) convertView.findViewById(R.id.photo);
            holder.photoBackground = (ImageView) convertView.findViewById(R.id.photo_bg);
            holder.username = (TextView) convertView.findViewById(R.id.username);
            holder.date = (TextView) convertView.findViewById(R.id.date);
            holder.songTitle = (TextView) convertView.findViewById(R.id.songTitle);
            holder.artist = (TextView) convertView.findViewById(R.id.artist);
            holder.userId = (TextView) convertView.findViewById(R.id.user_id);
            holder.layout = convertView.findViewById(R.id.usernowlistenlayout);
            holder.songClickable = convertView.findViewById(R.id.song);
            // Defaults are captured from the freshly inflated layout, before any highlight touches
            // it; reading them from a recycled row could capture highlight values instead.
            holder.defaultBackground = holder.layout.getBackground();
            holder.defaultUsernameColors = holder.username.getTextColors();
            holder.defaultDateColors = holder.date.getTextColors();
            holder.defaultArtistColors = holder.artist.getTextColors();
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

 

        ImageUtil.setUrlImage(user.photo, holder.photo, userOptions);
       
        holder.username.setText(user.nickname);
        holder.date.setText(StringFormatters.getRelativeTimeSpanString(mContext, user.date));
        holder.songTitle.setText(user.song.title);
        holder.artist.setText(user.song.artist.name);
        holder.userId.setText("@"+user.username);
        holder.userId.setTextColor(Color.GRAY);

        // Restoring defaults on every bind undoes a highlight left on a recycled row by the user's
        // own entry.
        holder.photoBackground.setVisibility(View.GONE);
        holder.layout.setBackgroundDrawable(holder.defaultBackground);
        holder.username.setTextColor(holder.defaultUsernameColors);
        holder.date.setTextColor(holder.defaultDateColors);
        holder.artist.setTextColor(holder.defaultArtistColors);

        // highlight the logged in user's own entry
        if(Preferences.getUserId() == user.id) {
            // The highlight overrides the defaults just restored; userId stays gray in both
            // branches.
            holder.photoBackground.setVisibility(View.VISIBLE);
            holder.layout.setBackgroundDrawable(new ColorDrawable(0xff222222));
            
            
            holder.username.setTextColor(Color.WHITE);
            holder.userId.setTextColor(Color.GRAY);
            holder.date.setTextColor(0xffeeeeee);
            holder.artist.setTextColor(0xffeeeeee);
        }
        return convertView;
    }


    /**
     * Holds one row's views plus the default drawable and color lists used to reset it.
     */
    static class ViewHolder {
        ImageView photo;
        ImageView photoBackground;
        TextView username;
        TextView userId;
        TextView date;
        TextView desc;
        TextView artist;
        TextView songTitle;
        View layout;
        View songClickable;
        Drawable defaultBackground;
        ColorStateList defaultUsernameColors;
        ColorStateList defaultDateColors;
        ColorStateList defaultArtistColors;
    }

  

    /**
     * The clicked view must carry an Integer position tag; with no handler registered the click is
     * ignored.
     */
    private View.OnClickListener mOnClickListenerUsername = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mOnUsernameClick != null) {
                Integer position = (Integer)v.getTag();
                User user = (User) getItem(position);
                mOnUsernameClick.onBtnClick(user);
            }
        }
    };

    private View.OnClickListener mOnClickListenerSong = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mOnSongClick != null) {
                Integer position = (Integer)v.getTag();
                User user = (User) getItem(position);
                mOnSongClick.onBtnClick(user);
            }
        }
    };

    private View.OnClickListener mOnClickListenerButton = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mOnButtonClick != null) {
                Integer position = (Integer)v.getTag();
                User user = (User) getItem(position);
                mOnButtonClick.onBtnClick(user);
            }
        }
    };

  

    public interface OnUsernameClickHandler {
        abstract void onBtnClick(User user);
    }

    /**
     * The three overloads are chosen at compile time by handler type, so a bare null argument
     * would be ambiguous; each call replaces only its own handler.
     */
    public void setOnClickListener(OnUsernameClickHandler usernameClick) {
        mOnUsernameClick = usernameClick;
    }

    public interface OnSongClickHandler {
        abstract void onBtnClick(User user);
    }

    public void setOnClickListener(OnSongClickHandler songClick) {
        mOnSongClick = songClick;
    }

    public interface OnButtonClickHandler {
        abstract void onBtnClick(User user);
    }

    public void setOnClickListener(OnButtonClickHandler buttonClick) {
        mOnButtonClick = buttonClick;
    }

}
