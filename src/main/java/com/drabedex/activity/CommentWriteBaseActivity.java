package com.drabedex.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.drabedex.Drabedex;
import com.drabedex.Mironid;
import com.drabedex.R;
import com.drabedex.types.Song;
import com.drabedex.util.NotificationsUtil;

/**
 * The comment composer: its views, what the caller asked to comment on, the lyrics of a song, the
 * share and privacy switches, and the post of each mode. Modes: song, artist, concert, reply,
 * badge, bestfan_song, bestfan_artist, report, chart, profile, and user or conversation (a post
 * on a user's page, about the song, artist or concert in userMode).
 */
public abstract class CommentWriteBaseActivity extends SherlockActivity {

	/** What the composer is about, from the starting intent. */
	public static final class StateHolder {
		public String mode = "";
		public String title;
		public String desc1;
		public String desc2;
		public String photoUrl;
		public String text;
		public String lyric;
		public String songTitle;
		public String artistName;
		public String type;
		public String subtype;
		public long songId;
		public long artistId;
		public long concertId;
		public long commentId;
		public long userId;
		public long id;
		public boolean standalone;
	}

	protected final StateHolder mStateHolder = new StateHolder();
	protected Mironid mironid;

	protected View mUserLayout;
	protected View mCommonLayout;
	protected View mUserCommentLayout;
	protected View mButtonCollectionLayout;
	protected View mLyricLayout;
	protected TextView mCommonDesc1;
	protected TextView mCommonDesc2;
	protected TextView mUserDesc1;
	protected TextView mUserDesc2;
	protected TextView mLyricText;
	protected ImageView mCommonCommentImage;
	protected ImageView mUserCommentImage;
	protected ImageView mPicCover;
	protected ImageView mBestfanIcon;
	protected View mFacebook;
	protected View mTwitter;
	protected View mPrivacyBtn;
	protected View mSongSelect;
	protected View mBtnLyricConver;
	protected EditText mEditText;

	protected boolean mBtnLyricOn = false;
	protected String savedString;
	/** The kind of a user-page post's subject: song, artist or concert. */
	protected String userMode;

	private boolean mShareFacebook;
	private boolean mShareTwitter;
	private boolean mPrivate;
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mironid = (Mironid) getApplication();
		setContentView(R.layout.comment_write_activity);

		mUserLayout = findViewById(R.id.user_layout);
		mCommonLayout = findViewById(R.id.common_layout);
		mUserCommentLayout = findViewById(R.id.user_comment_layout);
		mButtonCollectionLayout = findViewById(R.id.button_collection_layout);
		mLyricLayout = findViewById(R.id.lyric_layout);
		mCommonDesc1 = (TextView) findViewById(R.id.common_desc1);
		mCommonDesc2 = (TextView) findViewById(R.id.common_desc2);
		mUserDesc1 = (TextView) findViewById(R.id.user_desc1);
		mUserDesc2 = (TextView) findViewById(R.id.user_desc2);
		mLyricText = (TextView) findViewById(R.id.lyric_text);
		mCommonCommentImage = (ImageView) findViewById(R.id.common_comment_image);
		mUserCommentImage = (ImageView) findViewById(R.id.user_comment_image);
		mPicCover = (ImageView) findViewById(R.id.pic_cover);
		mBestfanIcon = (ImageView) findViewById(R.id.bestfan_icon);
		mFacebook = findViewById(R.id.btn_facebook);
		mTwitter = findViewById(R.id.btn_twitter);
		mPrivacyBtn = findViewById(R.id.btn_privacy);
		mSongSelect = findViewById(R.id.song_select);
		mBtnLyricConver = findViewById(R.id.btn_lyric_conver);
		mEditText = (EditText) findViewById(R.id.comment_edittext);

		mFacebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mShareFacebook = !mShareFacebook;
				v.setSelected(mShareFacebook);
			}
		});
		mTwitter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mShareTwitter = !mShareTwitter;
				v.setSelected(mShareTwitter);
			}
		});
		mPrivacyBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPrivate = !mPrivate;
				v.setSelected(mPrivate);
			}
		});
		mBtnLyricConver.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mBtnLyricOn = !mBtnLyricOn;
				mLyricText.setText(mStateHolder.lyric);
				mLyricLayout.setVisibility(mBtnLyricOn ? View.VISIBLE : View.GONE);
			}
		});
		mLyricText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap on the lyrics quotes them in the comment.
				mEditText.append(mLyricText.getText());
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (savedString != null) {
			mEditText.setText(savedString);
		}
	}

	/** Reads what the caller asked to comment on. */
	protected void getIntentInfo() {
		Bundle e = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
		StateHolder s = mStateHolder;
		s.mode = e.getString("com.drabedex.MODE", "");
		s.title = e.getString("com.drabedex.TITLE");
		s.photoUrl = e.getString("com.drabedex.PHOTOURL");
		s.songId = e.getLong("com.drabedex.SONG_ID");
		s.songTitle = e.getString("com.drabedex.SONG_TITLE");
		s.artistName = e.getString("com.drabedex.ARTIST_NAME");
		s.lyric = e.getString("com.drabedex.SONG_LYRIC");
		s.artistId = e.getLong("com.drabedex.ARTIST_ID");
		s.concertId = e.getLong("com.drabedex.CONCERT_ID");
		s.commentId = e.getLong("com.drabedex.COMMENT_ID");
		s.userId = e.getLong("com.drabedex.USER_ID");
		s.id = e.getLong("com.drabedex.ID");
		s.type = e.getString("com.drabedex.TYPE");
		s.subtype = e.getString("com.drabedex.SBUTYPE");
		s.text = e.getString("com.drabedex.COMMENT");
		s.standalone = e.getBoolean("com.drabedex.MODE_STANDALONE");

		if (s.mode.equals("artist") || s.mode.equals("bestfan_artist")) {
			s.desc1 = s.artistName;
		} else if (s.mode.equals("concert")) {
			s.desc1 = e.getString("com.drabedex.CONCERT_NAME");
		} else if (s.mode.equals("reply")) {
			s.desc1 = e.getString("com.drabedex.USERNAME");
			s.desc2 = s.text;
		} else if (s.mode.equals("badge")) {
			s.desc1 = e.getString("com.drabedex.BADGENAME");
		} else if (s.mode.equals("report")) {
			s.desc1 = e.getString("com.drabedex.DESC");
		} else if (s.mode.equals("profile") || s.mode.equals("chart")) {
			s.desc1 = s.title;
		} else {
			s.desc1 = s.songTitle;
			s.desc2 = s.artistName;
		}
		if (s.mode.equals("user") || s.mode.equals("conversation")) {
			userMode = s.songId > 0 ? "song" : s.concertId > 0 ? "concert" : s.artistId > 0 ? "artist" : null;
			s.desc1 = e.getString("com.drabedex.USERNAME");
		}
		if (s.title != null) {
			getSupportActionBar().setTitle(s.title);
		}
	}

	/** No song is chosen yet: nothing to quote. */
	protected void initLyricEmpty() {
		mLyricLayout.setVisibility(View.GONE);
		mBtnLyricConver.setVisibility(View.GONE);
	}

	protected void lyricExist() {
		mButtonCollectionLayout.setVisibility(View.VISIBLE);
		setBtnLyricConverVisible();
		setMslotImage();
	}

	protected void lyricNotExist() {
		setLyricLayoutGone();
		mBtnLyricConver.setVisibility(View.GONE);
	}

	protected void setLyricLayoutGone() {
		mLyricLayout.setVisibility(View.GONE);
		mBtnLyricOn = false;
	}

	protected void setBtnLyricConverVisible() {
		mBtnLyricConver.setVisibility(View.VISIBLE);
	}

	protected void setMslotImage() {
		mBtnLyricConver.setBackgroundResource(R.drawable.m_slot_normal);
	}

	public void showProgress() {
		if (mProgressDialog == null) {
			mProgressDialog = ProgressDialog.show(this, null, getString(R.string.wait_for_process));
		} else {
			mProgressDialog.show();
		}
	}

	public void hideProgress() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.comment_write_post, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_post) {
			post();
			return true;
		}
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Sends the comment; the composer closes with RESULT_OK once the server has it. */
	protected void post() {
		String text = mEditText.getText().toString().trim();
		if (TextUtils.isEmpty(text) && !mStateHolder.mode.equals("profile")) {
			Toast.makeText(this, R.string.comment, Toast.LENGTH_SHORT).show();
			return;
		}
		new PostTask().execute(text);
	}

	private String share() {
		return (mShareFacebook ? "F" : "") + (mShareTwitter ? "T" : "");
	}

	/** The post of the composer's mode. */
	protected void send(Drabedex drabedex, String text) throws Exception {
		StateHolder s = mStateHolder;
		String privacy = mPrivate ? "1" : "0";
		String mode = s.mode;
		if (mode.equals("song")) {
			drabedex.songCommentAdd(s.songId, text, share());
		} else if (mode.equals("artist")) {
			drabedex.artistCommentAdd(s.artistId, text, share());
		} else if (mode.equals("concert")) {
			drabedex.concertCommentAdd(s.concertId, text, share());
		} else if (mode.equals("reply")) {
			drabedex.commentCommentAdd(s.commentId, text, mPrivate ? 1 : 0);
		} else if (mode.equals("badge")) {
			drabedex.badgeCommentAdd(Long.toString(s.id), text, share());
		} else if (mode.equals("bestfan_song")) {
			drabedex.songBestfanCommentAdd(s.songId, text, share());
		} else if (mode.equals("bestfan_artist")) {
			drabedex.artistBestfanCommentAdd(s.artistId, text, share());
		} else if (mode.equals("report")) {
			drabedex.report(Long.toString(s.id), s.type, s.subtype, text);
		} else if (mode.equals("chart")) {
			drabedex.shareChart(text, share(), "1");
		} else if (mode.equals("profile")) {
			drabedex.settingsBio(text);
		} else if ("artist".equals(userMode)) {
			drabedex.userCommentArtistAdd(s.userId, s.artistId, text, privacy);
		} else if ("concert".equals(userMode)) {
			drabedex.userCommentConcertAdd(s.userId, s.concertId, text, privacy);
		} else {
			drabedex.userCommentSongAdd(s.userId, s.songId, text, privacy);
		}
	}

	private class PostTask extends AsyncTask<String, Void, Exception> {
		@Override
		protected void onPreExecute() {
			showProgress();
		}

		@Override
		protected Exception doInBackground(String... params) {
			try {
				send(mironid.getDrabedex(), params[0]);
				return null;
			} catch (Exception e) {
				return e;
			}
		}

		@Override
		protected void onPostExecute(Exception error) {
			hideProgress();
			if (error != null) {
				NotificationsUtil.ToastReasonForFailure(CommentWriteBaseActivity.this, error);
				return;
			}
			setResult(RESULT_OK);
			finish();
		}
	}

	/** Fetches the lyrics of the song; params[0] is its id. */
	public class SongLyricsTask extends AsyncTask<Long, Void, Song> {
		@Override
		protected Song doInBackground(Long... params) {
			try {
				return mironid.getDrabedex().songLyrics(params[0]);
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(Song song) {
			if (song != null && !TextUtils.isEmpty(song.lyrics)) {
				mStateHolder.lyric = song.lyrics;
				lyricExist();
			} else {
				lyricNotExist();
			}
		}
	}
}
