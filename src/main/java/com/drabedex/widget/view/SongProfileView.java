/*
 * Builds a song profile screen as a RelativeLayout: it inflates the song_profile_view layout,
 * looks up its child views, fills in fixed labels and wires tap handlers. The constructor does
 * this in a fixed order: inflate, build image options, initUi, setText, setListener. Later,
 * setSong supplies the Song shown in the photo and title. Four of the tap handlers replace the
 * main_content container with a song fragment built from song_id, add the change to the back stack
 * and hide the given menu item. The photo handler instead opens PhotoViewActivity for the current
 * Song.
 */
package com.drabedex.widget.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.drabedex.R;
import com.drabedex.activity.PhotoViewActivity;
import com.drabedex.fragment.SongBestFanFragment;
import com.drabedex.fragment.SongFriendsFragment;
import com.drabedex.fragment.SongLyricFragment;
import com.drabedex.fragment.SongYoutubeFragment;
import com.drabedex.types.Song;
import com.drabedex.util.ImageUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

public class SongProfileView extends RelativeLayout {

    public  Context mContext;
    /**
     * Built once in the constructor and used by setSong; both the loading stub and an empty URI
     * show song_default, and RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888, with
     * a 1000 ms fade-in.
     */
    public DisplayImageOptions songOptions;

    public LinearLayout mBackgroundLayout;
    public LinearLayout mMyPlayCountLayout;
    public LinearLayout mTotalLayout;
    public LinearLayout mBothLayout;
    public LinearLayout mListenerCountLayout;
    public LinearLayout mBestFanLayout;
    public LinearLayout mLyricLayout;
    public LinearLayout mYoutubeLayout;
    public RelativeLayout mArtistLayout;

    /** UI */
    public TextView mMyPlayCountTextTitle;
    public TextView mTotalTextTitle;
    public TextView mBothTextTitle;
    public TextView mListenerCountTextTitle;
    public TextView mBestFanTextTitle;
    public TextView mLyricTextTitle;
    public TextView mYoutubeTextTitle;

    public TextView mMyPlayCountTextDesc;
    public TextView mTotalTextDesc;
    public TextView mBothTextDesc;
    public TextView mListenerCountTextDesc;
    public TextView mBestFanTextDesc;
    public TextView mLyricTextDesc;
    public TextView mYoutubeTextDesc;

    public TextView mArtistTitle;
    public TextView mArtistName;

	public TextView mIDText;
    public TextView mTitleText;

    public ImageView mPhoto;
    public ImageView mArtistIcon;

    public Bitmap bitmap;
    public Bitmap bitmapImage;
    /**
     * Null until setSong runs; photoListener checks it before use.
     */
    public Song mSong;

    /**
     * Dereferenced without a null check by the four fragment handlers, so a null here only fails
     * when one of those layouts is tapped.
     */
    public  FragmentManager fragmentManager;
    /**
     * May be null; every handler checks it before hiding it.
     */
    public  MenuItem menuItem;
    public  String song_title;
    /**
     * Passed unchanged to each fragment a tap opens.
     */
    public  long song_id;

    /**
     * The context must be an Activity, because inflation casts getContext() to Activity and would
     * throw ClassCastException otherwise.
     */
    public SongProfileView(Context context, long song_id, String title, FragmentManager fm, MenuItem menuItem) {
        super(context);
        mContext = context;
        this.song_id = song_id;
        this.song_title = title;
        this.fragmentManager = fm;
        this.menuItem = menuItem;

        ((Activity) getContext()).getLayoutInflater().inflate(R.layout.song_profile_view, this);

        songOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading()
                .showStubImage(R.drawable.song_default)
                .showImageForEmptyUri(R.drawable.song_default)
                .cacheInMemory()
                .cacheOnDisc()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .displayer(new FadeInBitmapDisplayer(1000))
                .build();
        // Order matters: initUi needs the inflated layout or findViewById returns null, and
        // setText and setListener dereference the views that initUi stores.
        initUi();
        setText();
        setListener();
    }

    public void setListener(){
        // mMyPlayCountLayout, mTotalLayout and mArtistLayout get no listener here, so taps on them
        // do nothing unless a caller sets one through the public fields.
        mBothLayout.setOnClickListener(bothListener);
        mBestFanLayout.setOnClickListener(bestFanListener);
        mYoutubeLayout.setOnClickListener(youtubeListener);
        mLyricLayout.setOnClickListener(lyricListener);
        // Shares bestFanListener, so tapping the listener count opens the same best-fan fragment
        // as the best-fan row.
        mListenerCountLayout.setOnClickListener(bestFanListener);
        mPhoto.setOnClickListener(photoListener);
    }

    /**
     * Each id must exist in song_profile_view with the cast type; a missing id leaves the field
     * null and a different view type throws ClassCastException.
     */
    public void initUi() {
        mBackgroundLayout = (LinearLayout)findViewById(R.id.background_layout);
        mMyPlayCountLayout = (LinearLayout)findViewById(R.id.my_play_layout);
        mTotalLayout = (LinearLayout)findViewById(R.id.total_layout);
        mBothLayout = (LinearLayout)findViewById(R.id.friend_both_layout);
        mListenerCountLayout = (LinearLayout)findViewById(R.id.listener_count_layout);
        mBestFanLayout = (LinearLayout)findViewById(R.id.bestfan_layout);
        mLyricLayout = (LinearLayout)findViewById(R.id.lyric_layout);
        mYoutubeLayout = (LinearLayout)findViewById(R.id.youtube_layout);
        mArtistLayout = (RelativeLayout)findViewById(R.id.artist_layout);

        mMyPlayCountTextTitle = (TextView)findViewById(R.id.my_play_text_title);
        mTotalTextTitle  = (TextView) findViewById(R.id.total_text_title);
        mBothTextTitle   = (TextView) findViewById(R.id.both_text_title);
        mListenerCountTextTitle = (TextView) findViewById(R.id.listener_count_text_title);
        mBestFanTextTitle  = (TextView) findViewById(R.id.bestfan_text_title);
        mLyricTextTitle  = (TextView) findViewById(R.id.lyric_title);
        mYoutubeTextTitle  = (TextView) findViewById(R.id.youtube_title);

        mMyPlayCountTextDesc = (TextView)findViewById(R.id.my_play_text_desc);
        mTotalTextDesc  = (TextView) findViewById(R.id.total_text_desc);
        mBothTextDesc   = (TextView) findViewById(R.id.both_text_desc);
        mListenerCountTextDesc = (TextView) findViewById(R.id.listener_count_text_desc);
        mBestFanTextDesc  = (TextView) findViewById(R.id.bestfan_text_desc);
        mLyricTextDesc  = (TextView) findViewById(R.id.lyric_desc);
        mYoutubeTextDesc  = (TextView) findViewById(R.id.youtube_desc);

        mPhoto = (ImageView) findViewById(R.id.internal_photo);
        mTitleText = (TextView) findViewById(R.id.internal_title);
        mIDText = (TextView) findViewById(R.id.id_title);
        
        mArtistTitle  = (TextView) findViewById(R.id.artist_title_name);
        mArtistName = (TextView) findViewById(R.id.artist_desc_name);
    }

    /**
     * Only titles and the video description are set; the other description views keep whatever
     * text the layout gives them.
     */
    public void setText() {

        mMyPlayCountTextTitle.setText(R.string.my_play);
        mTotalTextTitle.setText(R.string.stat_plays);
        mBothTextTitle.setText(R.string.listened_friends);
        mBestFanTextTitle.setText(R.string.bestfan_profile);
        mListenerCountTextTitle.setText(R.string.listeners);
        mYoutubeTextTitle.setText(R.string.videos);
        mLyricTextTitle.setText(R.string.lyrics);

        mArtistTitle.setText(R.string.artist);
        mYoutubeTextDesc.setText(R.string.youtube);
    }

    /**
     * s must be non-null. The photo's click listener reads mSong, so a tap on the photo does
     * nothing until this has run.
     */
    public void setSong(Song s) {
        mSong = s;
        // Passes both the photo URL and the large album art URL, with the shared options, to
        // ImageUtil.setUrlImage.
        ImageUtil.setUrlImage(s.photo,mPhoto,songOptions, s.albumart_b);
        mTitleText.setText(s.title);
        // A TextView only scrolls marquee text while selected, so this lets a long title scroll if
        // the layout uses marquee ellipsizing.
        mTitleText.setSelected(true);
    }

    OnClickListener photoListener = new OnClickListener(){
        public void onClick(View v){
            // Covers taps that arrive before setSong has run.
            if (mSong == null) {
                return;
            }
            Intent intent = new Intent(mContext, PhotoViewActivity.class);

            // PhotoViewActivity has to read the same extra keys, the large album art URL and the
            // title, for the image to appear.
            intent.putExtra("com.drabedex.URL",mSong.albumart_b);
            intent.putExtra("com.drabedex.TITLE", mSong.title);
            mContext.startActivity(intent);
        }
    };

    OnClickListener youtubeListener = new OnClickListener(){
        public void onClick(View v){
            // A new fragment is built on every tap, so repeated taps stack several back-stack
            // entries.
            SongYoutubeFragment songYoutubeFragment = new SongYoutubeFragment(song_id);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // main_content belongs to the hosting activity's layout, not to this view, and the tag
            // lets findFragmentByTag locate the fragment later.
            transaction.replace(R.id.main_content, songYoutubeFragment, "SONG_YOUTUBE");
            // Recording the replace lets Back pop to the screen that held this view.
            transaction.addToBackStack(null);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // commit is asynchronous, and committing after the activity has saved its state throws
            // IllegalStateException.
            transaction.commit();
            // Hidden once the fragment opens; nothing in this class makes the item visible again.
            if(menuItem != null)
            {
                menuItem.setVisible(false);
            }
        }
    };

    OnClickListener lyricListener = new OnClickListener(){
        public void onClick(View v){
            // Same replace, back stack and menu steps as the video handler, with the lyric
            // fragment and the SONG_LYRIC tag.
            SongLyricFragment songLyricFragment = new SongLyricFragment(song_id);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.main_content, songLyricFragment, "SONG_LYRIC");
            transaction.addToBackStack(null);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.commit();
            if(menuItem != null)
            {
                menuItem.setVisible(false);
            }
        }
    };

    OnClickListener bothListener = new OnClickListener(){
        public void onClick(View v){

            // Opens the fragment for friends who listened to the song, tagged SONG_FRIENDS, using
            // the same steps as the other handlers.
            SongFriendsFragment songFriendsFragment = new SongFriendsFragment(song_id);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.main_content, songFriendsFragment, "SONG_FRIENDS");
            transaction.addToBackStack(null);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.commit();
            if(menuItem != null)
            {
                menuItem.setVisible(false);
            }
        }
    };

    /**
     * Attached to both the best-fan row and the listener count row.
     */
    OnClickListener bestFanListener = new OnClickListener(){
        public void onClick(View v){
            SongBestFanFragment songBestFanFragment = new SongBestFanFragment(song_id);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Tagged SONG_BESTFAN no matter which of the two rows was tapped.
            transaction.replace(R.id.main_content, songBestFanFragment, "SONG_BESTFAN");
            transaction.addToBackStack(null);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.commit();
            if(menuItem != null)
            {
                menuItem.setVisible(false);
            }
        }
    };
}
