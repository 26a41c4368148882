/*
 * Binds nearby User items into rows showing photo, nickname, "@" username, a friend icon, a
 * distance line and the user's current song. Child views are found once per inflated row and kept
 * in a ViewHolder in the row's tag. Every per-item property, including colors and compound
 * drawables, is set on each bind so recycled rows do not keep the previous user's look. The
 * distance in meters is shown in km with truncated tenths: 2350 gives 2 and 350/100=3, so "2.3km";
 * 850 gives "0.8km"; 40 gives "0.0km".
 */
package com.drabedex.widget.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabedex.R;
import com.drabedex.types.User;
import com.drabedex.util.ImageUtil;
import com.drabedex.util.SquareImageDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class UserNearbyListAdapter extends BaseGroupAdapter<User> {
    private LayoutInflater mInflater;
    private Context mContext;
    
    private DisplayImageOptions userOptions;

    public UserNearbyListAdapter(Context c) {
        super(c);
        mContext = c;
        mInflater = LayoutInflater.from(c);

        // Same stub and empty-URL image as the other user lists, cached on disc, but drawn through
        // SquareImageDisplayer with 100 as its argument.
        userOptions = new DisplayImageOptions.Builder()
        .showStubImage(R.drawable.user_default)
        .showImageForEmptyUri(R.drawable.user_default)
        .cacheOnDisc()
        .displayer(new SquareImageDisplayer(100))
        .build();

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Views are resolved only when a row is newly inflated; recycled rows take the holder from
        // their tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_nearby_activity, null);

            holder = new ViewHolder();
            holder.photo = (ImageView) convertView.findViewById(R.id.photo);
            holder.username = (TextView) convertView.findViewById(R.id.username);
            holder.userId = (TextView) convertView.findViewById(R.id.user_id);
            holder.distance = (TextView) convertView.findViewById(R.id.distance);
            holder.artist = (TextView) convertView.findViewById(R.id.artist);
            holder.songTitle = (TextView) convertView.findViewById(R.id.songTitle);
            holder.friend = (ImageView) convertView.findViewById(R.id.friend_indicator);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        User user = (User) getItem(position);

        ImageUtil.setUrlImage(user.photo, holder.photo, userOptions);
        
        // "M" and "F" each get their own distance color and anything else gets #000000; gender
        // must be non-null or equals throws.
        if(user.gender.equals("M"))
        	holder.distance.setTextColor(Color.parseColor("#58b3ec"));
        else   if(user.gender.equals("F"))
        	holder.distance.setTextColor(Color.parseColor("#ec588c"));
        else
        	holder.distance.setTextColor(Color.parseColor("#000000"));

        // The friend icon goes to the right of the user id as a compound drawable; other relations
        // clear all four drawables so a recycled row loses an old icon.
        if (user.relation.contentEquals("F"))
        	holder.userId.setCompoundDrawablesWithIntrinsicBounds(null, null, mContext.getResources()
        			.getDrawable(R.drawable.icon_near_friend), null);
        else
        	holder.userId.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        	
        holder.username.setText(user.nickname);        

        
        holder.userId.setText("@"+user.username);
        holder.userId.setTextColor(Color.GRAY);
        
        // distance is in meters; show km with one decimal
        if(user.dist >= 1000)
        holder.distance.setText(Integer.toString(user.dist/1000) + '.' + Integer.toString(user.dist%1000/100) + "km");
        else
        holder.distance.setText("0."+ Integer.toString(user.dist%1000/100) + "km");

        // Padding in pixels between the distance text and any compound drawable it has.
        holder.distance.setCompoundDrawablePadding(5);
        // user.song and its artist must be set, since both are dereferenced without a check.
        holder.artist.setText(user.song.artist.name);
        holder.songTitle.setText(user.song.title);

        return convertView;
    }
    
    /**
     * Caches the child views of one row so findViewById runs once per inflated view.
     */
    private static class ViewHolder {
        ImageView photo;
        TextView username;
        TextView userId;
        TextView distance;
        TextView bio;
        TextView artist;
        TextView songTitle;
        ImageView friend;
    }
}
