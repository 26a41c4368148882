/*
 * Binds a list of Comment feed entries to rows inflated from list_item_friends_feed_popup. Each
 * row is drawn either as a normal row or, when type is S and subtype is A, as an aggregated card.
 * A normal row holds the author, the target user, the comment text, a linked artist, song, badge
 * or concert card, reply and like counts, and popup buttons. Each clickable child carries its row
 * position as its tag, and each click listener calls resetListView, looks the Comment up by that
 * tag, and then starts an activity or passes the Comment to an optional OnCommentClickHandler set
 * by the owner. Open-button state lives in mPopupPosition and in each Comment's showDelete flag:
 * resetListView clears both and requests a rebind, and getView turns them back into visibility.
 * Two AsyncTasks delete, like or unlike a comment through the adapter's Drabedex client and toast
 * any failure.
 */
package com.drabedex.widget.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drabedex.Drabedex;
import com.drabedex.R;
import com.drabedex.activity.ArtistActivity;
import com.drabedex.activity.ConcertActivity;
import com.drabedex.activity.SongActivity;
import com.drabedex.activity.UserActivity;
import com.drabedex.activity.UserBadgeGridActivity;
import com.drabedex.activity.WebViewActivity;
import com.drabedex.preferences.Preferences;
import com.drabedex.types.Comment;
import com.drabedex.util.ImageUtil;
import com.drabedex.util.NotificationsUtil;
import com.drabedex.util.SquareImageDisplayer;
import com.drabedex.util.StringFormatters;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Observable;
import java.util.Observer;

/**
 * Rows are bound in getView, and the listeners below map a tapped view back to its Comment through
 * the Integer position stored as that view's tag.
 */
public class FriendsFeedsListAdapter extends BaseGroupAdapter<Comment> {

	private static final boolean DEBUG = false;
	private static final String TAG = "FriendsFeedsFriendsFeedsPopListAdapterListAdapter";

	protected static final int COMMENT_REPLY_REQUEST_CODE = 0;
	protected static final int COMMENT_THREAD_REQUEST_CODE = 1;

	/**
	 * resetListView notifies through this on each reset, and FlipperObservable marks itself
	 * changed first so no notification is dropped.
	 */
	private FlipperObservable mFlipperObservable = new FlipperObservable();
	private LayoutInflater mInflater;
	private Context mContext;
	/**
	 * Gates both the reply button and the strip showing reply and like counts.
	 */
	private boolean mCanReply;
	/**
	 * When true, the delete action counts as available for every comment, not only those written
	 * by the current user.
	 */
	private boolean mCanDelete;
	/**
	 * When true, the plus button stays GONE whatever actions are available.
	 */
	private boolean mNoPlus;
	/**
	 * Network client shared by CommentDeleteTask and CommentLikeTask, one instance per adapter.
	 */
	protected Drabedex drabedex = new Drabedex("api.feedhost.example");
	private OnCommentClickHandler mOnCommentClick;
	private OnCommentClickHandler mOnReplyClick;
	private OnCommentClickHandler mOnDeleteClick;
	private OnCommentClickHandler mOnLikeClick;
	private OnCommentClickHandler mOnUnLikeClick;
	private OnCommentClickHandler mOnPreviewClick;
	private OnCommentClickHandler mOnPlusClick;
	/** The row whose plus opened its reply and like buttons, -1 for none; the next reset closes them. */
	private int mPopupPosition = -1;

	/**
	 * Attached to normal_layout and right_layout, so every touch event on those areas closes open
	 * buttons and rebinds the list.
	 */
	private OnTouchListener mOnTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			resetListView(v);
			// Returning false leaves the event unconsumed, so the view still handles it as usual,
			// including any click.
			return false;
		}
	};

	/**
	 * Each option set shows its placeholder drawable while loading and when the URI is empty, and
	 * caches in memory and on disc.
	 */
	private DisplayImageOptions userOptions;
	private DisplayImageOptions concertOptions;
	/**
	 * Used only for aggregated concert cards; its placeholder is concert_default in the
	 * three-argument constructor and concert_default_m in the four-argument one.
	 */
	private DisplayImageOptions concertOptions_m;
	private DisplayImageOptions songOptions;
	private DisplayImageOptions badgeOptions;
	private DisplayImageOptions artistOptions;

	private OnClickListener mOnUsernameClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			resetListView(v);
			// The tag is rewritten on every bind, so a recycled view resolves to the comment it
			// currently shows.
			Comment comment = (Comment) getItem((Integer)v.getTag());
			Intent intent = new Intent(mContext, UserActivity.class);
			intent.putExtra("com.drabedex.USER_ID", comment.user.id);
			intent.putExtra("com.drabedex.USER_NAME", comment.user.nickname);
			((Activity)mContext).startActivity(intent);
		}
	};

	private OnClickListener mOnObjectNameClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			resetListView(v);
			Comment comment = (Comment) getItem((Integer)v.getTag());
			// Only a positive object_id opens a profile; zero or negative makes the tap just a
			// reset.
			if (comment.object_id > 0) {
				Intent intent = new Intent(mContext, UserActivity.class);
				intent.putExtra("com.drabedex.USER_ID", comment.object_id);
				intent.putExtra("com.drabedex.USER_NAME", comment.object_desc);
				((Activity)mContext).startActivity(intent);
			}
		}
	};

	private OnClickListener mOnMetaClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			resetListView(v);
			Comment comment = (Comment) getItem((Integer)v.getTag());
			// An empty or null meta_link_type makes the tap do nothing beyond the reset.
			if (!TextUtils.isEmpty(comment.meta_link_type)) {
				// Branches test meta_link_type in the order U, B, A, S; then subtype L; and only
				// then meta_link_type O, so a concert entry whose subtype is L opens its link
				// instead. A type matching none of these opens nothing.
				if (comment.meta_link_type.equals("U")) {
					if (comment.subtype.equals("B")) {
						Intent intent = new Intent(mContext, UserBadgeGridActivity.class);
						intent.putExtra("com.drabedex.USER_ID", comment.meta_link_id);
						intent.putExtra("com.drabedex.USER_NAME", comment.user.username);
						((Activity)mContext).startActivity(intent);
					} else {
						Intent intent = new Intent(mContext, UserActivity.class);
						intent.putExtra("com.drabedex.USER_ID", comment.meta_link_id);
						intent.putExtra("com.drabedex.USER_NAME", comment.user.username);
						((Activity)mContext).startActivity(intent);
					}
				} else if (comment.meta_link_type.equals("B")) {
					Intent intent = new Intent(mContext, UserBadgeGridActivity.class);
					intent.putExtra("com.drabedex.USER_ID", comment.meta_link_id);
					intent.putExtra("com.drabedex.USER_NAME", comment.user.username);
					((Activity)mContext).startActivity(intent);
				} else if (comment.meta_link_type.equals("A")) {
					Intent intent = new Intent(mContext, ArtistActivity.class);
					intent.putExtra("com.drabedex.ARTIST_ID", comment.meta_link_id);
					intent.putExtra("com.drabedex.ARTIST_NAME",  comment.meta_name);
					((Activity)mContext).startActivity(intent);
				} else if (comment.meta_link_type.equals("S")) {
					Intent intent = new Intent(mContext, SongActivity.class);
					intent.putExtra("com.drabedex.SONG_ID", comment.meta_link_id);
					intent.putExtra("com.drabedex.SONG_TITLE",  comment.meta_name);
					((Activity)mContext).startActivity(intent);
				} else if (comment.subtype.equals("L")) {
					// The target comes from comment.extra, not from meta_link_id.
					String link = comment.extra;
					Intent intent;
					if (link.startsWith("webview")) {
						link = link.substring("webview".length());
						intent = new Intent(mContext, WebViewActivity.class);
						intent.putExtra("com.drabedex.WebViewActivity.INTENT_EXTRA_URL", "http://" + link);
					} else {
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
					}
					((Activity)mContext).startActivity(intent);
				} else if (comment.meta_link_type.equals("O")) {
					Intent intent = new Intent(mContext, ConcertActivity.class);
					intent.putExtra("com.drabedex.CONCERT_ID", comment.meta_link_id);
					intent.putExtra("com.drabedex.CONCERT_NAME",  comment.meta_name);
					((Activity)mContext).startActivity(intent);
				}
			}
		}
	};
	/**
	 * The handler listeners below share one shape: reset first, then pass the row's Comment to the
	 * owner's handler if one was set; with no handler the tap only closes open buttons and
	 * rebinds.
	 */
	private OnClickListener mOnCommentClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			resetListView(v);			
			if (mOnCommentClick != null) {
				mOnCommentClick.onBtnClick((Comment) getItem((Integer)v.getTag()));
			}

		}
	};
	private OnClickListener mOnReplyClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			resetListView(v);			
			if (mOnReplyClick != null) {
				mOnReplyClick.onBtnClick((Comment) getItem((Integer)v.getTag()));
			}

		}
	};
	private OnClickListener mOnLikeClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			resetListView(v);			
			if (mOnLikeClick != null) {
				mOnLikeClick.onBtnClick((Comment) getItem((Integer)v.getTag()));
			}

		}
	};
	private OnClickListener mOnUnLikeClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			resetListView(v);			
			if (mOnUnLikeClick != null) {
				mOnUnLikeClick.onBtnClick((Comment) getItem((Integer)v.getTag()));
			}

		}
	};
	private OnClickListener mOnDeleteClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			resetListView(v);			
			if (mOnDeleteClick != null) {
				mOnDeleteClick.onBtnClick((Comment) getItem((Integer)v.getTag()));
			}

		}
	};
	private OnClickListener mOnPreviewClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			resetListView(v);			
			if (mOnPreviewClick != null) {
				mOnPreviewClick.onBtnClick((Comment) getItem((Integer)v.getTag()));
			}
		}
	};
	private OnClickListener mOnPlusClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Read before the reset, because resetListView sets mPopupPosition to -1.
			int position = (Integer) v.getTag();
			// A tap on the row that is already open closes it, and a tap on any other row opens
			// that row instead.
			boolean open = position != mPopupPosition;
			resetListView(v);
			// Assigned after the reset so the rebind it requested sees the new value. Example: row
			// 3 open and row 3 tapped gives open=false, so the value becomes -1; with row 5
			// tapped, open=true and it becomes 5.
			mPopupPosition = open ? position : -1;
			if (mOnPlusClick != null) {
				mOnPlusClick.onBtnClick((Comment) getItem((Integer)v.getTag()));
			}
		}
	};


	/**
	 * Same as the four-argument constructor with noPlus false, except that concertOptions_m uses
	 * the plain concert placeholder.
	 */
	public FriendsFeedsListAdapter(Context context, boolean canReply, boolean canDelete) {
		super(context);
		mInflater = LayoutInflater.from(context);
		mContext = context;
		mCanReply = canReply;
		mCanDelete = canDelete;
		mNoPlus = false;
		// The user photo goes through SquareImageDisplayer built with 100, while the other option
		// sets use the library's default displayer.
		userOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.user_default)
				.showImageForEmptyUri(R.drawable.user_default)
				.cacheInMemory()
				.cacheOnDisc()
				.displayer(new SquareImageDisplayer(100)).build();

		concertOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.concert_default)
				.showImageForEmptyUri(R.drawable.concert_default)
				.cacheInMemory()
				.cacheOnDisc()
				.build();
		
		concertOptions_m = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.concert_default)
				.showImageForEmptyUri(R.drawable.concert_default)
				.cacheInMemory()
				.cacheOnDisc()
				.build();

		songOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.song_default)
				.showImageForEmptyUri(R.drawable.song_default)
				.cacheInMemory()
				.cacheOnDisc()
				.build();

		badgeOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.badge_default)
				.showImageForEmptyUri(R.drawable.badge_default)
				.cacheInMemory()
				.cacheOnDisc()
				.build();

		artistOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.artist_default)
				.showImageForEmptyUri(R.drawable.artist_default)
				.cacheInMemory()
				.cacheOnDisc()
				.build();

	}	

	/**
	 * The extra flag hides the plus button on every row; the aggregated concert placeholder here
	 * is concert_default_m.
	 */
	public FriendsFeedsListAdapter(Context context, boolean canReply, boolean canDelete, boolean noPlus) {
		super(context);
		mInflater = LayoutInflater.from(context);
		mContext = context;
		mCanReply = canReply;
		mCanDelete = canDelete;
		mNoPlus = noPlus;
		userOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.user_default)
				.showImageForEmptyUri(R.drawable.user_default)
				.cacheInMemory()
				.cacheOnDisc()
				.displayer(new SquareImageDisplayer(100)).build();
		
		concertOptions_m = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.concert_default_m)
				.showImageForEmptyUri(R.drawable.concert_default_m)
				.cacheInMemory()
				.cacheOnDisc()
				.build();
		
		concertOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.concert_default)
				.showImageForEmptyUri(R.drawable.concert_default)
				.cacheInMemory()
				.cacheOnDisc()
				.build();

		songOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.song_default)
				.showImageForEmptyUri(R.drawable.song_default)
				.cacheInMemory()
				.cacheOnDisc()
				.build();

		badgeOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.badge_default)
				.showImageForEmptyUri(R.drawable.badge_default)
				.cacheInMemory()
				.cacheOnDisc()
				.build();

		artistOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.artist_default)
				.showImageForEmptyUri(R.drawable.artist_default)
				.cacheInMemory()
				.cacheOnDisc()
				.build();

	}	

	/**
	 * Binds one row. Every visibility, padding and text is set on each call, because a recycled
	 * view keeps whatever the previous comment left in it.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// Lookups and listener wiring run only when a row is first inflated; recycled rows reuse
		// the holder stored as the view's tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_friends_feed_popup, null);
			holder = new ViewHolder();
			holder.all_layout = (RelativeLayout) convertView.findViewById(R.id.all_layout);
			holder.normal_layout = (LinearLayout) convertView.findViewById(R.id.normal_layout);
			holder.right_layout = (RelativeLayout) convertView.findViewById(R.id.right_layout);
			holder.aggr_layout = (LinearLayout) convertView.findViewById(R.id.aggr_layout);
			holder.photo = (ImageView) convertView.findViewById(R.id.feed_user_image);
			holder.username = (TextView) convertView.findViewById(R.id.feed_username);
			holder.userId = (TextView) convertView.findViewById(R.id.user_id);
			holder.object_layout = (LinearLayout) convertView.findViewById(R.id.object_layout);
			holder.object_name = (TextView) convertView.findViewById(R.id.feed_objname);
			holder.obj_userId = (TextView) convertView.findViewById(R.id.obj_user_id);
			holder.comment = (TextView) convertView.findViewById(R.id.feed_comment);
			holder.meta = (View) convertView.findViewById(R.id.feed_desc);
			holder.meta_layout = (View) convertView.findViewById(R.id.meta_layout);
			holder.meta_layout_concert = (View) convertView.findViewById(R.id.meta_layout_concert);
			holder.meta_photo = (ImageView) convertView.findViewById(R.id.feed_album);
			holder.meta_photo_concert = (ImageView) convertView.findViewById(R.id.feed_album_concert);
			holder.meta_name = (TextView) convertView.findViewById(R.id.feed_desc1);
			holder.meta_name_concert = (TextView) convertView.findViewById(R.id.feed_desc1_concert);
			holder.meta_caption = (TextView) convertView.findViewById(R.id.feed_desc2);
			holder.date = (TextView) convertView.findViewById(R.id.feed_date);
			holder.plusButton = (ImageButton) convertView.findViewById(R.id.plus_button);
			holder.popupLayout = (LinearLayout) convertView.findViewById(R.id.button_layout);
			holder.deleteButtonView = (Button) convertView.findViewById(R.id.delete_button_new);
			holder.private_image = (ImageView) convertView.findViewById(R.id.private_button);
			holder.preview = (ImageView) convertView.findViewById(R.id.preview_btn);
			holder.bestfan_icon = (ImageView) convertView.findViewById(R.id.ic_feed_desc_bf);
			holder.feedCommentLayout = (LinearLayout) convertView.findViewById(R.id.feed_comment_layout);
			holder.like_image = (ImageView) convertView.findViewById(R.id.like_image);
			holder.comment_image = (ImageView) convertView.findViewById(R.id.comment_image);
			holder.like_desc = (TextView) convertView.findViewById(R.id.like_desc);
			holder.comment_desc = (TextView) convertView.findViewById(R.id.comment_desc);

			holder.replyButton = (Button) convertView.findViewById(R.id.reply_button);
			holder.likeButton = (Button) convertView.findViewById(R.id.like_button);
			holder.unlikeButton = (Button) convertView.findViewById(R.id.unlike_button);
			
			holder.aggr_desc1 = (TextView) convertView.findViewById(R.id.aggr_desc1);
			holder.aggr_desc2 = (TextView) convertView.findViewById(R.id.aggr_desc2);
			holder.aggr_desc3 = (TextView) convertView.findViewById(R.id.aggr_desc3);
			holder.aggr_users = (TextView) convertView.findViewById(R.id.aggr_users);
			holder.aggr_time = (TextView) convertView.findViewById(R.id.aggr_time);
			holder.aggr_photo = (ImageView) convertView.findViewById(R.id.aggr_photo);

			// The holder must be stored before the view can be recycled, since the else branch
			// reads it back.
			convertView.setTag(holder);

			holder.photo.setOnClickListener(mOnUsernameClickListener);
			holder.username.setOnClickListener(mOnUsernameClickListener);
			holder.object_name.setOnClickListener(mOnObjectNameClickListener);
			holder.meta.setOnClickListener(mOnMetaClickListener);
			holder.meta_photo.setOnClickListener(mOnMetaClickListener);
			holder.meta_photo_concert.setOnClickListener(mOnMetaClickListener);
			holder.aggr_layout.setOnClickListener(mOnMetaClickListener);
			holder.plusButton.setOnClickListener(mOnPlusClickListener);
			holder.feedCommentLayout.setOnClickListener(mOnCommentClickListener);
			holder.deleteButtonView.setOnClickListener(mOnDeleteClickListener);
			holder.replyButton.setOnClickListener(mOnReplyClickListener);
			holder.likeButton.setOnClickListener(mOnLikeClickListener);
			holder.unlikeButton.setOnClickListener(mOnUnLikeClickListener);
			holder.normal_layout.setOnTouchListener(mOnTouchListener);
			holder.right_layout.setOnTouchListener(mOnTouchListener);


		} else {
			holder = (ViewHolder) convertView.getTag();
			// A reused holder starts with the toggle cleared, so it cannot carry over from another
			// row.
			holder.popupToggle = false;
		}

		Comment comment = (Comment) getItem(position);

		// Aggregated cards set 20dp padding below, so normal rows must zero it again.
		holder.all_layout.setPadding(0, 0, 0, 0);

		// Positions are set on every bind, not only at inflation, because the listeners read these
		// tags to find the comment.
		holder.photo.setTag(position);
		holder.username.setTag(position);
		holder.object_name.setTag(position);
		holder.meta.setTag(position);
		holder.meta_photo.setTag(position);
		holder.meta_photo_concert.setTag(position);
		holder.preview.setTag(position);
		holder.replyButton.setTag(position);
		holder.feedCommentLayout.setTag(position);
		holder.unlikeButton.setTag(position);
		holder.likeButton.setTag(position);
		holder.deleteButtonView.setTag(position);
		holder.normal_layout.setTag(position);
		holder.right_layout.setTag(position);
		holder.private_image.setTag(position);
		holder.aggr_layout.setTag(position);
		holder.plusButton.setTag(position);


		holder.username.setText(comment.user.nickname);
		// The handle is shown in gray with an "@" prefix under the nickname.
		holder.userId.setText("@" + comment.user.username);
		holder.userId.setTextColor(Color.GRAY);

		ImageUtil.setUrlImage(comment.user.photo, holder.photo, userOptions);

		// An empty objName hides the target-user block. Aggregated concert cards also read
		// objName, but there they parse it as a timestamp.
		if (!TextUtils.isEmpty(comment.objName)) {
			holder.object_layout.setVisibility(View.VISIBLE);
			holder.object_name.setText(comment.objName);
			holder.obj_userId.setText("@" + comment.object_name_ori);
			holder.obj_userId.setTextColor(Color.GRAY);
		} else {
			holder.object_layout.setVisibility(View.GONE);
		}

		holder.comment.setText(comment.comment);
		holder.date.setText(StringFormatters.getRelativeTimeSpanString(mContext, comment.submitDate));
		
		// A concert link uses its own card with a concert icon on the left of the name and
		// concertOptions; every other case uses the generic meta card.
		if (comment.meta_link_type.equals("O")) {
			holder.meta_layout.setVisibility(View.GONE);
			holder.meta_layout_concert.setVisibility(View.VISIBLE);
			ImageUtil.setUrlImage(comment.meta_photo, holder.meta_photo_concert, concertOptions);
			holder.meta_name_concert.setText(comment.meta_name);
			holder.meta_name_concert.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.ic_feed_cct), null, null, null);
		} else {
			holder.meta_layout.setVisibility(View.VISIBLE);
			holder.meta_layout_concert.setVisibility(View.GONE);
			// The preview image is hidden on each non-concert bind but keeps its space.
			holder.preview.setVisibility(View.INVISIBLE);
			// An empty link type hides the card completely, photo included.
			if (TextUtils.isEmpty(comment.meta_link_type)) {
				holder.meta_photo.setVisibility(View.GONE);
				holder.meta_layout.setVisibility(View.GONE);
			} else {
				holder.meta_layout.setVisibility(View.VISIBLE);
				holder.meta_photo.setVisibility(View.VISIBLE);

				// The placeholder is picked by comment.type, not by meta_link_type: type A uses
				// the artist image, and anything else uses the song image.
				if(comment.type.equals("A")){
					ImageUtil.setUrlImage(comment.meta_photo, holder.meta_photo, artistOptions);
				} else{
					ImageUtil.setUrlImage(comment.meta_photo, holder.meta_photo, songOptions);
				}

				holder.meta_name.setText(comment.meta_name);
				holder.bestfan_icon.setVisibility(View.VISIBLE);
				holder.meta_name.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

				// The small icon follows the link type (artist or song) or a badge subtype. If
				// none matches, the icon keeps its previous image, and the name's compound
				// drawables are cleared again.
				if (comment.meta_link_type.equals("A")) {
					holder.bestfan_icon.setImageResource(R.drawable.ic_feed_artist);
				} else if (comment.meta_link_type.equals("S")) {
					holder.bestfan_icon.setImageResource(R.drawable.ic_feed_song);
				} else if (comment.subtype.equals("B")) {
					holder.bestfan_icon.setImageResource(R.drawable.ic_feed_badge);
				} else {
					holder.meta_name.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				}
				// Subtype F overrides whichever icon was chosen above.
				if(comment.subtype.contentEquals("F")){
					holder.bestfan_icon.setImageResource(R.drawable.ic_bestfan);
				}

				holder.meta_caption.setText(comment.meta_caption);

			}
		}

		//lock activity
		if (comment.subtype != null) {
			// Subtype P shows the lock image; any other subtype, including null, leaves it
			// INVISIBLE so its space remains.
			if (comment.subtype.contentEquals("P")) {
				holder.private_image.setVisibility(View.VISIBLE);
			} else {
				holder.private_image.setVisibility(View.INVISIBLE);
			}
		} else {
			holder.private_image.setVisibility(View.INVISIBLE);
		}

		// The count strip appears only when replies are allowed and at least one count is
		// positive; within it, each count and its icon show only when that count is above zero.
		if ((comment.replyCount > 0 ||comment.likeCount > 0) && mCanReply) {
			if(comment.replyCount > 0){
				if (comment.replyCount == 1) {
					holder.comment_desc.setText(Integer.toString(comment.replyCount));
				} else {
					holder.comment_desc.setText(Integer.toString(comment.replyCount));
				}
				holder.comment_desc.setVisibility(View.VISIBLE);
				holder.comment_image.setVisibility(View.VISIBLE);
			} else{
				holder.comment_desc.setVisibility(View.GONE);
				holder.comment_image.setVisibility(View.GONE);
			}
			if (comment.likeCount > 0) {
				if (comment.likeCount == 1) {
					holder.like_desc.setText(Integer.toString(comment.likeCount));
				} else {
					holder.like_desc.setText(Integer.toString(comment.likeCount));
				}
				holder.like_desc.setVisibility(View.VISIBLE);
				holder.like_image.setVisibility(View.VISIBLE);
			} else{
				holder.like_desc.setVisibility(View.GONE);
				holder.like_image.setVisibility(View.GONE);
			}
			holder.feedCommentLayout.setVisibility(View.VISIBLE);
		} else {
			holder.feedCommentLayout.setVisibility(View.GONE);
		}

		//popup buttons
		int deleteOptions;
		// The author id is compared with the signed-in user's id from Preferences; mCanDelete
		// widens this to every comment. The result only decides whether the plus button has
		// something to offer.
		deleteOptions = comment.user.id == Preferences.getUserId() || mCanDelete ? View.VISIBLE : View.GONE;
		int replyOptions = mCanReply ? View.VISIBLE : View.GONE;
		// The like and unlike buttons are exact opposites: a comment the user already liked shows
		// only unlike.
		int likeOptions = comment.me_liked ? View.GONE : View.VISIBLE;
		int plusButtonOptions = mNoPlus ? View.GONE : View.VISIBLE;

		holder.replyButton.setVisibility(replyOptions);
		holder.likeButton.setVisibility(likeOptions);
		holder.unlikeButton.setVisibility(likeOptions == View.GONE ? View.VISIBLE : View.GONE);	
		holder.plusButton.setVisibility(plusButtonOptions);

		if(mNoPlus){
			holder.plusButton.setVisibility(View.GONE);
		} else{
			// The plus button shows only if at least one of like, delete and reply is both visible
			// for this comment and backed by a handler. Example: replies disallowed, already
			// liked, written by someone else and mCanDelete false gives GONE.
			plusButtonOptions = (
					(mOnLikeClick != null && likeOptions == View.VISIBLE) ||
					(mOnDeleteClick != null && deleteOptions == View.VISIBLE) ||
					(mOnReplyClick != null && replyOptions == View.VISIBLE)  ? View.VISIBLE : View.GONE);
			holder.plusButton.setVisibility(plusButtonOptions);
		}

		// showDelete lasts for one bind: the delete button replaces the plus button, and the flag
		// is cleared so the next rebind shows the plus again.
		if (comment.showDelete) {
			holder.deleteButtonView.setVisibility(View.VISIBLE);
			// INVISIBLE rather than GONE keeps the plus button's space, so the row layout does not
			// shift while delete is shown.
			holder.plusButton.setVisibility(View.INVISIBLE);
			comment.showDelete = false;
		} else {
			holder.deleteButtonView.setVisibility(View.INVISIBLE);
			// With mNoPlus set, the plus stays GONE from above.
			if(!mNoPlus)
				holder.plusButton.setVisibility(plusButtonOptions);
		}
		// popupToggle also lasts for one bind. The row whose plus was tapped keeps its buttons until
		// the next reset.
		if (holder.popupToggle || position == mPopupPosition) {
			// Shows the buttons only for the row recorded in mPopupPosition or a holder whose
			// toggle is set, and the toggle is cleared at once.
			holder.popupLayout.setVisibility(View.VISIBLE);
			holder.popupToggle = false;
		} else {
			holder.popupLayout.setVisibility(View.INVISIBLE);
		}

		//aggr
		if(comment.type.contentEquals("S") && comment.subtype.contentEquals("A")){
			// Aggregated cards never show the plus button or the counts, and the delete button is
			// also made GONE further down.
			holder.plusButton.setVisibility(View.GONE);
			holder.feedCommentLayout.setVisibility(View.GONE);

			if(comment.meta_link_type.contentEquals("O")){
				// Concert cards fill the photo with CENTER_CROP and no padding, while badge cards
				// below fit the image inside with 10dp of left padding. Both are set each time
				// because the view may be recycled.
				holder.aggr_photo.setScaleType(ScaleType.CENTER_CROP);
				holder.aggr_photo.setPadding(0, 0, 0, 0);
				ImageUtil.setUrlImage(comment.meta_photo, holder.aggr_photo, concertOptions_m);
				if (!TextUtils.isEmpty(comment.objName)) {
					// objName holds seconds and is multiplied by 1000 to get milliseconds for
					// Date.
					double timestamp = new Double(comment.objName).doubleValue() * 1000;
					Date d = new Date((long)(timestamp));
					Calendar mydate = new GregorianCalendar();
					mydate.setTime(d);
					// Printed as year.month.day without zero padding; MONTH is zero-based, hence
					// +1, so March 7 shows as 3.7 after the year.
					holder.aggr_desc2.setText(mydate.get(Calendar.YEAR)+"."+(mydate.get(Calendar.MONTH)+1)+"."+mydate.get(Calendar.DAY_OF_MONTH));			
				} else {
					holder.aggr_desc2.setText(mContext.getString(R.string.NA));
				}
				holder.aggr_desc2.setCompoundDrawablePadding(2);
				holder.aggr_desc3.setText(comment.meta_caption);
				holder.aggr_desc3.setCompoundDrawablePadding(2);
			} else if(comment.meta_link_type.contentEquals("B")){
				holder.aggr_photo.setScaleType(ScaleType.CENTER_INSIDE);
				// Converts 10dp to pixels rounded to nearest: at density 1.5, 10 * 1.5 + 0.5 =
				// 15.5, which casts to 15.
				int paddingPx = (int) (10 * mContext.getResources().getDisplayMetrics().density + 0.5);
				holder.aggr_photo.setPadding(paddingPx, 0, 0, 0);
				ImageUtil.setUrlImage(comment.meta_photo, holder.aggr_photo, badgeOptions);
				holder.aggr_desc2.setText(comment.meta_caption);
				holder.aggr_desc2.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				holder.aggr_desc3.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				holder.aggr_desc3.setText("");
			}
			holder.aggr_desc1.setText(comment.meta_name);
			holder.aggr_users.setText(comment.comment);
			holder.aggr_time.setText(StringFormatters.getRelativeTimeSpanString(mContext, comment.submitDate));

			// Only one of the two layouts is visible per row; the else branch below restores the
			// normal layout on recycled aggregated views.
			holder.normal_layout.setVisibility(View.GONE);
			holder.aggr_layout.setVisibility(View.VISIBLE);
			holder.deleteButtonView.setVisibility(View.GONE);

			// Same dp-to-pixel rounding for 20dp: at density 2.0, 40.5 casts to 40.
			int paddingPx = (int) (20 * mContext.getResources().getDisplayMetrics().density + 0.5);
			holder.all_layout.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
		} else{
			holder.normal_layout.setVisibility(View.VISIBLE);
			holder.aggr_layout.setVisibility(View.GONE);
			holder.plusButton.setVisibility(holder.plusButton.getVisibility());
			holder.feedCommentLayout.setVisibility(holder.feedCommentLayout.getVisibility());
			holder.deleteButtonView.setVisibility(holder.deleteButtonView.getVisibility());
		}

		if (comment.subtype.contentEquals("E")) {
		}

		return convertView;
	}

	/**
	 * Clears the delete flag of the tapped row and the open buttons, tells observers to close their popups, and then
	 * rebinds the whole list. A view without an Integer tag skips only the flag.
	 */
	private void resetListView(View v) {
		// Views tagged with an Integer position have that comment's delete flag cleared; any other
		// tag skips it.
		if (v.getTag() instanceof Integer) {
			((Comment) getItem((Integer)v.getTag())).showDelete = false;
		}
		// Closes the open buttons for every row; the plus listener reopens its own row after this
		// returns.
		mPopupPosition = -1;
		// The no-argument call reaches the FlipperObservable override through
		// java.util.Observable, so the changed flag is set first.
		mFlipperObservable.notifyObservers();
		// Requests a rebind of the visible rows, which reapplies popup and delete visibility from
		// the cleared state.
		notifyDataSetChanged();
	}

	/**
	 * Handlers may be null, and a null handler makes its button only reset the list. Like, delete
	 * and reply handlers also decide plus visibility at bind time, so setting them after rows are
	 * drawn shows only after the next rebind.
	 */
	public void setOnCommentClickListener(OnCommentClickHandler onCommentClick) {
		mOnCommentClick = onCommentClick;
	}

	public void setOnReplyClickListener(OnCommentClickHandler onReplyClick) {
		mOnReplyClick = onReplyClick;
	}

	public void setOnDeleteClickListener(OnCommentClickHandler onDeleteClick) {
		mOnDeleteClick = onDeleteClick;
	}

	public void setOnLikeClickListener(OnCommentClickHandler onLikeClick) {
		mOnLikeClick = onLikeClick;
	}
	public void setOnUnLikeClickListener(OnCommentClickHandler onUnLikeClick) {
		mOnUnLikeClick = onUnLikeClick;
	}
	
	public void setOnPreviewClickListener(OnCommentClickHandler onPreviewClick) {
		mOnPreviewClick = onPreviewClick;
	}
	
	public void setOnPlusClickListener(OnCommentClickHandler onPlusClick) {
		mOnPlusClick = onPlusClick;
	}

	/**
	 * Callback for row actions; it receives the Comment found by the tapped view's position tag at
	 * the moment of the click.
	 */
	public interface OnCommentClickHandler {
		void onBtnClick(Comment comment);
	}

	/**
	 * Caches one row's child views so rebinding avoids repeated findViewById. As an Observer it
	 * can hide its popup and delete buttons when notified.
	 */
	private static class ViewHolder implements Observer {
		RelativeLayout all_layout;
		LinearLayout normal_layout;
		RelativeLayout right_layout;
		LinearLayout aggr_layout;
		ImageView photo;
		TextView username;
		TextView userId;
		RelativeLayout feed_obj_layout;
		LinearLayout object_layout;
		TextView object_name;
		TextView obj_userId;
		boolean popupSelected = false;
		ImageView object_arrow;
		TextView comment;
		View meta;
		View meta_layout;
		View meta_layout_concert;
		ImageView meta_photo;
		ImageView meta_photo_concert;
		TextView meta_name;
		TextView meta_name_concert;
		TextView meta_caption;
		TextView date;
		ImageView preview;
		ImageView bestfan_icon;
		LinearLayout feedCommentLayout;
		ImageView like_image;
		ImageView comment_image;
		TextView like_desc;
		TextView comment_desc;
		ImageButton plusButton;
		LinearLayout popupLayout;
		Button deleteButtonView;
		Button replyButton;
		Button likeButton;
		Button unlikeButton;
		ImageView private_image;

		boolean liked;
		/**
		 * Cleared on reuse, after it has been shown once, and in update, so it never survives more
		 * than one bind.
		 */
		boolean popupToggle = false;
		
		//aggr layout
		TextView aggr_desc1;
		TextView aggr_desc2;
		TextView aggr_desc3;
		TextView aggr_users;
		TextView aggr_time;
		ImageView aggr_photo;
		

		@Override
		public void update(Observable observable, Object data) {
			// Any exception from the views is swallowed, so an update on a holder with unset
			// fields has no effect.
			try{
				popupToggle = false;
				popupLayout.setVisibility(View.INVISIBLE);
				deleteButtonView.setVisibility(View.INVISIBLE);
			} catch(Exception ex){

			}

		}


	}

	/**
	 * java.util.Observable skips notification unless its changed flag is set, so this sets the
	 * flag on every call.
	 */
	private class FlipperObservable extends Observable {
		@Override
		public void notifyObservers(Object data) {
			setChanged();
			super.notifyObservers(data);
		}
	}


	/**
	 * A non-static inner task, so it must be created through an adapter instance; it uses that
	 * adapter's client and context.
	 */
	public class CommentDeleteTask extends AsyncTask<Long, Void, Void> {
		private static final boolean DEBUG = false;
		private static final String TAG = "CommentDelete";

		private long mId;
		private Exception mException;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Long... params) {
			try {
				// params[0] is the comment id. An empty argument list or a null id throws inside
				// the try, and the error is reported like a network failure.
				mId = params[0];
				drabedex.commentDel(params[0]);
			} catch (Exception e) {
				mException = e;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			// Runs on the UI thread, so the failure toast can use the adapter's context; on
			// success nothing is shown.
			if (mException != null) {
				NotificationsUtil.ToastReasonForFailure(mContext, mException);
			}
		}

		@Override
		protected void onCancelled() {
		}		
	}

	/**
	 * Takes the comment id and a mode, for example execute(id, 1L) to like and execute(id, 0L) to
	 * unlike.
	 */
	public class CommentLikeTask extends AsyncTask<Long, Void, Void> {
		private static final boolean DEBUG = false;
		private static final String TAG = "CommentLikeTask";

		private Exception mException;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Long... params) {
			try {
				// params[1] == 1 likes the comment, any other value unlikes it
				if(params[1] == 1)	{
					drabedex.commentLike(params[0]);
				} else{
					drabedex.commentUnlike(params[0]);
				}
			} catch (Exception e) {
				mException = e;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			// Only failures are reported; on success the caller must update the comment's like
			// state and count itself.
			if (mException != null) {
				NotificationsUtil.ToastReasonForFailure(mContext, mException);
			}
		}

		@Override
		protected void onCancelled() {
		}		
	}

}
