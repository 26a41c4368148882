/*
 * Binds YouTubeVideo items into rows with thumbnail, title and formatted duration. Rows get a
 * click listener only when a handler was passed to the constructor; a click reads the row's
 * position from the ViewHolder in its tag and hands the matching video to that handler. Duration
 * text comes from makeTimeString, which fills a format string resource through one static
 * Formatter shared by every call.
 */
package com.drabedex.widget.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabedex.R;
import com.drabedex.types.YouTubeVideo;
import com.drabedex.util.ImageUtil;

import java.util.Formatter;
import java.util.Locale;

public class YoutubeListAdapter extends BaseGroupAdapter<YouTubeVideo> {
    private LayoutInflater mInflater;
    private Context mContext;

    /**
     * Set only by the two-argument constructor; when null, rows are not made clickable.
     */
    private ButtonRowClickHandler mClickListener;
    
    /**
     * Shared by all calls to makeTimeString: each call clears and refills this one buffer and
     * argument array.
     */
    private static StringBuilder sFormatBuilder = new StringBuilder();
    /**
     * The locale is taken once when the class loads, so later locale changes do not reach duration
     * formatting.
     */
    private static Formatter sFormatter = new Formatter(sFormatBuilder, Locale.getDefault());
    private static final Object[] sTimeArgs = new Object[5];
    
    public YoutubeListAdapter(Context c) {
        super(c);
        mContext = c;
        mInflater = LayoutInflater.from(c);
    }

    public YoutubeListAdapter(Context c, ButtonRowClickHandler clicklistener) {
        super(c);
        mContext = c;
        mInflater = LayoutInflater.from(c);
        mClickListener = clicklistener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_video, null);
            holder = new ViewHolder();
            holder.videoPhoto = (ImageView)convertView.findViewById(R.id.videoPhoto);
            holder.videoTitle = (TextView)convertView.findViewById(R.id.videoTitle);
            holder.videoDuration = (TextView)convertView.findViewById(R.id.videoDuration);
            convertView.setTag(holder);
            // The listener is attached only at inflation, so whether rows are clickable is fixed
            // by the handler present when each row was created.
            if (mClickListener != null) {
                convertView.setOnClickListener(mOnclickListener);
            }
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Updated on every bind because a recycled row now shows a different item, and the click
        // listener reads this value.
        holder.position = position;

        YouTubeVideo video = (YouTubeVideo) getItem(position);

        // Uses the two-argument image call, so no DisplayImageOptions are passed from here.
        ImageUtil.setUrlImage(video.thumbnail, holder.videoPhoto);
        holder.videoTitle.setText(video.title);
        holder.videoDuration.setText(makeTimeString(mContext, video.duration));
        return convertView;
    }
    
    
    private static class ViewHolder {
        ImageView videoPhoto;
        TextView videoTitle;
        TextView videoDuration;
        int position;
    }

    public static String makeTimeString(Context context, long secs) {
        
        // Under 3600 seconds the short format resource is used, otherwise the long one.
        String durationformat = context.getString(
                secs < 3600 ? R.string.durationformatshort : R.string.durationformatlong);
        /* Provide multiple arguments so the format can be changed easily
         * by modifying the xml.
         */
        sFormatBuilder.setLength(0);

        final Object[] timeArgs = sTimeArgs;
        // Every field is supplied so the format resource can pick any of them: 3725 seconds gives
        // 1, 62, 2, 3725, 5 and 125 seconds gives 0, 2, 2, 125, 5.
        timeArgs[0] = secs / 3600;
        timeArgs[1] = secs / 60;
        timeArgs[2] = (secs / 60) % 60;
        timeArgs[3] = secs;
        timeArgs[4] = secs % 60;

        // The Formatter appends into sFormatBuilder, which was emptied above; toString copies its
        // current contents into the returned String.
        return sFormatter.format(durationformat, timeArgs).toString();
    }
    
    private View.OnClickListener mOnclickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            // The position comes from the ViewHolder held in the clicked row's tag.
            if (mClickListener != null) {
                // The tag is the ViewHolder set in getView, whose position field holds the row's
                // latest bound position.
                int position = ((ViewHolder) v.getTag()).position;
                YouTubeVideo song = (YouTubeVideo) getItem(position);
                mClickListener.onBtnClickAdd(song);
            }
        }
    };
    

    public interface ButtonRowClickHandler {
        abstract void onBtnClickAdd(YouTubeVideo video);
    }
}
