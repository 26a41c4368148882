/*
 * Lets the user write a comment about a song, artist or concert, building on
 * CommentWriteBaseActivity's views and state. In "user" or "conversation" mode with a song id,
 * SongTask fetches the song's lyrics to enable the lyric toggle. Picking a new subject opens
 * SearchActivity; the pick is read back from mironid.userCommentSearch as a comma-separated
 * string, which sets one of songId, artistId or concertId, resets the other two to -1 and sets
 * userMode. SongTask results are applied only when the task is still mSongTask, so only the latest
 * song pick's lyrics count.
 */
package com.drabedex.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.drabedex.R;
import com.drabedex.types.Song;
import com.drabedex.util.AppUtil;
import com.drabedex.util.ImageUtil;
import com.drabedex.util.NotificationsUtil;

public class CommentUserWriteActivity extends CommentWriteBaseActivity {

    private static final String TAG = "CommentWriteActivity";
    private static final boolean DEBUG = false;

    /**
     * Request code for the subject search, matched in onActivityResult.
     */
    public static final int USER_COMMENT_ADD_REQUEST_CODE = 300;

    private String lyric;
    private String userTab;
    /**
     * Holds the only SongTask whose result is used; replaced on each song pick and set to null on
     * artist or concert picks so a pending result is dropped.
     */
    private SongTask mSongTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getIntentInfo();

        // Lyric setup runs only in these modes; a positive song id loads lyrics and shows the
        // lyric toggle, otherwise the empty lyric state is used.
        if (mStateHolder.mode.contains("user") || mStateHolder.mode.contains("conversation")) {
            if (mStateHolder.songId > 0){
                mSongTask = new SongTask();
                mSongTask.execute(mStateHolder.songId);
                addLyricFunction();
            }else{
                initLyricEmpty();
            }
        }

        applyUserInfo();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // On a switch to portrait the typed text is kept in savedString and the header is refilled
        // from mStateHolder's song title, artist name and photo URL.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            savedString = mEditText.getText().toString();
            applyUserInfo();
        }
    }

    protected void applyUserInfo() {
        mCommonLayout.setVisibility(View.GONE);
        mUserDesc1.setText(mStateHolder.songTitle);
        mUserDesc2.setText(mStateHolder.artistName);
        mEditText.setHint(getString(R.string.lyrics_new_feature));
        ImageUtil.setUrlImage(mStateHolder.photoUrl, mUserCommentImage);
        mSongSelect.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View button) {
                // The lyric panel is hidden before searching, since the subject, and so its
                // lyrics, may change.
                mLyricLayout.setVisibility(View.GONE);
                Intent intent = new Intent(CommentUserWriteActivity.this, SearchActivity.class);
                intent.putExtra("MODE", "USER_COMMENT");
                startActivityForResult(intent, USER_COMMENT_ADD_REQUEST_CODE);
                overridePendingTransition(R.anim.slide_up, R.anim.hold);
            }
        });
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == USER_COMMENT_ADD_REQUEST_CODE) {
            // The search result comes from a shared application field, not from data, and
            // resultCode is not checked. The kinds are tested in the order artist, song, concert
            // against the leading field, and the first match wins.
            String ret = mironid.userCommentSearch;
            if (ret != null) {
                if (ret.startsWith("artist,")) {
                    // Field 1 is parsed as the artist id, field 2 becomes the first description
                    // line and field 3 the image URL; e.g. "artist,42,A,u" sets artistId 42, and a
                    // non-numeric id throws NumberFormatException.
                    String[] artist = ret.split(",");
                    mUserDesc1.setText(artist[2]);
                    mUserDesc2.setVisibility(View.GONE);
                    mStateHolder.artistId = new Long(artist[1]);

                    mStateHolder.songId = -1;
                    mStateHolder.concertId = -1;
                    userMode = "artist";
                    // Dropping the task reference makes any pending song fetch discard its result,
                    // so old lyrics never reappear for an artist.
                    mSongTask = null;

                    mLyricLayout.setVisibility(View.GONE);
                    mBtnLyricConver.setVisibility(View.GONE);
                    ImageUtil.setUrlImage(artist[3], mUserCommentImage);

                } else if (ret.startsWith("song,")) {
                    // Field 1 is the song id, fields 2 and 3 the two description lines and field 4
                    // the image URL.
                    String[] song = ret.split(",");
                    Log.i("Song Parser Result", String.valueOf(song));
                    mUserDesc1.setText(song[2]);
                    mUserDesc2.setText(song[3]);
                    mUserDesc2.setVisibility(View.VISIBLE);
                    ImageUtil.setUrlImage(song[4], mUserCommentImage);
                    mStateHolder.songId = new Long(song[1]);

                    // Old lyrics are cleared before the new fetch so none are used while it runs;
                    // the new task replaces mSongTask, so an older task's result is ignored.
                    mStateHolder.lyric = null;
                    lyric = null;
                    mSongTask = new SongTask();
                    mSongTask.execute(mStateHolder.songId);

                    // Hides the keyboard so the refreshed header and lyric toggle are visible.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);

                    setLyricLayoutGone();
                    setBtnLyricConverVisible();
                    setMslotImage();
                    mBtnLyricOn = false;

                    mStateHolder.artistId = -1;
                    mStateHolder.concertId = -1;
                    userMode = "song";

                } else if (ret.startsWith("concert,")) {
                    // Field 1 is the concert id, field 2 the description line and field 3 the
                    // image URL.
                    String[] concert = ret.split(",");
                    mUserDesc1.setText(concert[2]);
                    mUserDesc2.setVisibility(View.GONE);
                    ImageUtil.setUrlImage(concert[3], mUserCommentImage);
                    mStateHolder.concertId = new Long(concert[1]);

                    setLyricLayoutGone();
                    mBtnLyricConver.setVisibility(View.GONE);

                    mStateHolder.artistId = -1;
                    mStateHolder.songId = -1;
                    userMode = "concert";
                    mSongTask = null;
                }
            }
        }
    }

    /**
     * Shows the button row and privacy button, with the lyric panel hidden and the lyric toggle
     * visible but switched off until the user turns it on.
     */
    protected void addLyricFunction() {
        mButtonCollectionLayout.setVisibility(View.VISIBLE);
        mPrivacyBtn.setVisibility(View.VISIBLE);

        mLyricLayout.setVisibility(View.GONE);
        mBtnLyricConver.setVisibility(View.VISIBLE);
        mBtnLyricConver.setBackgroundResource(R.drawable.m_slot_normal);
        mBtnLyricOn = false;
    }

    protected class SongTask extends AsyncTask<Long, Void, Song> {

        private Exception mException;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Song doInBackground(Long... params) {
            Song result = null;
            try {
                result = AppUtil.getDrabedex(CommentUserWriteActivity.this).song(params[0]);
            } catch (Exception e) {
                mException = e;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Song result) {
            // A result from a task that is no longer mSongTask is discarded, though the progress
            // indicator is still hidden.
            if (this != mSongTask) {
                hideProgress();
                return;
            }
            if (result != null) {

                // Lyrics are stored both here and in mStateHolder; an empty or null value takes
                // the no-lyrics path.
                lyric = result.lyrics;
                mStateHolder.lyric = lyric;

                if (!TextUtils.isEmpty(lyric)) {
                    lyricExist();

                } else {
                    lyricNotExist();
                }
            } else {
                // A failed song fetch closes the whole write screen, including after a song picked
                // from search.
                NotificationsUtil.ToastReasonForFailure(CommentUserWriteActivity.this, mException);
                finish();
            }
            hideProgress();

        }

        @Override
        protected void onCancelled() {
            hideProgress();
            finish();
        }
    }
}
