/*
 * Fetches the signed-in user's friend list in a background task and shows it as a pull-to-refresh
 * list built from merged, sectioned adapters. refresh resets the paging state and starts
 * FriendsActivityTask; on success it stores the full group, pulls out the current user's own
 * entry, and calls loadMore. loadMore grows a slice of the full group by 40 users and hands it to
 * populateAdapter, which rebuilds every adapter from scratch. Scrolling to the end of a long
 * enough list calls loadMore again, restoring the scroll position through last_index and
 * pixel_difference. Tapping a row opens a dialog that starts user, song, comment or conversation
 * screens, or toggles the user in favDB and then refreshes.
 */
package com.drabedex.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.drabedex.Drabedex;
import com.drabedex.R;
import com.drabedex.activity.AddFriendsActivity;
import com.drabedex.activity.CommentUserWriteActivity;
import com.drabedex.activity.SongActivity;
import com.drabedex.activity.UserActivity;
import com.drabedex.activity.UserConversationListActivity;
import com.drabedex.app.DrabedexListFragment;
import com.drabedex.app.PullToRefreshBase;
import com.drabedex.app.PullToRefreshListView;
import com.drabedex.app.Refreshable;
import com.drabedex.app.Refresher;
import com.drabedex.preferences.Preferences;
import com.drabedex.types.Group;
import com.drabedex.types.User;
import com.drabedex.util.NotificationsUtil;
import com.drabedex.util.favFriendsDB;
import com.drabedex.widget.adapter.MergeAdapter;
import com.drabedex.widget.adapter.SeparatedListAdapter;
import com.drabedex.widget.adapter.UserNowListenListAdapter;
import com.drabedex.widget.view.LoadMoreView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import java.util.Date;

/**
 * Also serves as a Refreshable, so the Refresher created in onActivityCreated can call refresh on
 * it.
 */
public class MainTabFriendsFragment extends DrabedexListFragment implements
		Refreshable {
	/**
	 * API client whose only use here is friend() inside the background task.
	 */
	Drabedex drabedex = new Drabedex("api.tunefeed.example");
	/**
	 * Full result of the last successful fetch; refresh replaces it with an empty group until the
	 * task finishes.
	 */
	private Group<User> mTotalUsers;
	/**
	 * Users shown so far. loadMore appends page slices to it, or points it at mTotalUsers itself
	 * once the last page is passed.
	 */
	private Group<User> tempUsers;
	/**
	 * Size of the last fetched group; it is not cleared by refresh, so it stays stale until the
	 * task completes.
	 */
	private int mTotalCount;
	/**
	 * Null until the first successful fetch. populateAdapter dereferences it, so setUserGroup must
	 * run before any adapter build.
	 */
	private Group<User> mMe = null;
	private favFriendsDB favDB;
	/**
	 * End index of the pages requested so far; each loadMore adds LIST_LIMIT and refresh resets it
	 * to 0.
	 */
	private int mCurrentCount = 0;
	/**
	 * Page size, and also the minimum item count a list needs before scrolling can trigger another
	 * page.
	 */
	private static final int LIST_LIMIT = 40;
	private User mUser;
	private Handler processHandler;
	/**
	 * Request code sent with the comment-writing screen.
	 */
	public static final int NOW_PLAYING_COMMENT_POST_REQUEST_CODE = 100;
	/**
	 * Adapter position restored after each rebuild; it is set from the scroll listener just before
	 * more users load.
	 */
	private int last_index = 0;
	private UserNowListenListAdapter user_adapter_fav, user_adapter_now,
			user_adapter_today, user_adapter_yesterday, user_adapter_old,
			user_adapter_recent, user_adapter_me;
	SeparatedListAdapter sep_adapter;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	boolean pauseOnScroll = true;
	boolean pauseOnFling = true;
	/**
	 * Pauses image loading while the list scrolls or flings; it is replaced by the paging listener
	 * whenever more pages remain.
	 */
	PauseOnScrollListener listener = new PauseOnScrollListener(imageLoader,
			pauseOnScroll, pauseOnFling);
	/**
	 * Stops onScroll from firing loadMore repeatedly; set before loading and cleared at the end of
	 * populateAdapter.
	 */
	private boolean loading;
	/**
	 * Top offset in pixels of a child view, used with last_index so the list keeps its exact
	 * position after a rebuild.
	 */
	private int pixel_difference;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView;

		rootView = inflater
				.inflate(R.layout.loadable_pull_refresh_list_activity,
						null);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mPullRefreshListView = (PullToRefreshListView) getView().findViewById(
				R.id.pull_refresh_list);
		mRefresher = new Refresher(this);
		mRefresher.setForcedRefreshable(true);
		// Placeholder instance; populateAdapter creates a new one each time it runs.
		sep_adapter = new SeparatedListAdapter(getActivity(), tf_bold);
		favDB = new favFriendsDB(getActivity());
		// initUi must run before setFriendsListListener, because it assigns actualListView, which
		// the listener setup uses.
		initUi();
		refresh();
		setFriendsListListener();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void refresh() {
		// Resets all paging state so that the first loadMore after the fetch shows users 0 to 39
		// from the top of the list.
		synchronized (this) {

			mTotalUsers = new Group<User>();
			tempUsers = new Group<User>();
			last_index = 0;
			pixel_difference = 0;
			mCurrentCount = 0;

			new FriendsActivityTask().execute();
		}
	}

	@Override
	public boolean isEmpty() {
		// Only true before any successful fetch, because setUserGroup always sets mMe. A fetch
		// that returns no users gives a count of 0 but a non-null mMe, so this returns false.
		return mTotalCount == 0 && mMe == null;
	}

	private void setHandler() {
		processHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Any message loads the next page.
				loadMore();
			}
		};
	}

	public void initUi() {
		actualListView = mPullRefreshListView.getRefreshableView();
		actualListView.setHeaderDividersEnabled(false);

		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

					@Override
					public void onRefresh() {
						// A pull gesture discards all paging and the scroll position and refetches
						// everything.
						refresh();
					}
				});

	}

	public void populateAdapter(Group<User> users, boolean stopLoadMore) {

		// The adapter may be built from an async callback after the fragment has detached; without
		// views there is nothing to fill.
		if (getActivity() == null || getView() == null) {
			return;
		}

		actualListView.setOnScrollListener(listener);

		MergeAdapter merge_adapter = new MergeAdapter();
		sep_adapter = new SeparatedListAdapter(getActivity(), tf_bold);

		Group<User> all_users = new Group<User>();
		Group<User> users_now = new Group<User>();
		Group<User> users_recent = new Group<User>();
		Group<User> users_today = new Group<User>();
		Group<User> users_yesterday = new Group<User>();
		Group<User> users_old = new Group<User>();

		// Buckets are chosen by how long ago each user's date was. For example, a date 90 minutes
		// ago gives 5,400,000 ms, which is not under 1,800,000 but is under 7,200,000, so the user
		// lands in recent.
		Date now = new Date();
		long en_now = now.getTime();
		for (User i : users) {
			long en_temp = en_now - i.date.getTime();

			// The current user is left out of every time bucket and shown only through mMe.
			if (i.id != Preferences.getUserId()) {
				if (en_temp < 30 * 60 * 1000) {
					users_now.add(i);
					continue;
				} else if (en_temp < 2 * 60 * 60 * 1000) {
					users_recent.add(i);
					continue;
				} else if (en_temp < 24 * 60 * 60 * 1000) {
					users_today.add(i);
					continue;
				} else if (en_temp < 48 * 60 * 60 * 1000) {
					users_yesterday.add(i);
					continue;
				} else {
					users_old.add(i);
				}
			}
		}

		// Favourites come from the full fetched group, not from the paged slice passed in, so they
		// do not grow with paging.
		all_users = favDB.getItems(mTotalUsers);

		// The user's own row is merged ahead of the sectioned adapter, so it gets no section
		// header.
		if (!mMe.isEmpty()) {

			user_adapter_me = new UserNowListenListAdapter(getActivity());
			user_adapter_me.setGroup(mMe);
			merge_adapter.addAdapter(user_adapter_me);

		}
		if (!all_users.isEmpty()) {

			user_adapter_fav = new UserNowListenListAdapter(getActivity());
			user_adapter_fav.setGroup(all_users);
			// A new sep_adapter instance, created at the start of each call, receives these
			// sections.
			sep_adapter.addSection(
					this.getResources().getString(R.string.friendtab_fav),
					user_adapter_fav);
		}

		if (!users_now.isEmpty()) {

			user_adapter_now = new UserNowListenListAdapter(getActivity());
			user_adapter_now.setGroup(users_now);
			sep_adapter.addSection(
					this.getResources().getString(R.string.friendtab_now),
					user_adapter_now);
		}
		if (!users_recent.isEmpty()) {
			user_adapter_recent = new UserNowListenListAdapter(getActivity());
			user_adapter_recent.setGroup(users_recent);
			sep_adapter.addSection(
					this.getResources().getString(R.string.friendtab_recent),
					user_adapter_recent);
		}
		if (!users_today.isEmpty()) {
			user_adapter_today = new UserNowListenListAdapter(getActivity());
			user_adapter_today.setGroup(users_today);
			sep_adapter.addSection(
					this.getResources().getString(R.string.friendtab_today),
					user_adapter_today);
		}

		if (!users_yesterday.isEmpty()) {
			user_adapter_yesterday = new UserNowListenListAdapter(
					getActivity());
			user_adapter_yesterday.setGroup(users_yesterday);
			sep_adapter.addSection(
					this.getResources().getString(R.string.friendtab_yesterday),
					user_adapter_yesterday);
		}

		if (!users_old.isEmpty()) {
			user_adapter_old = new UserNowListenListAdapter(getActivity());
			user_adapter_old.setGroup(users_old);
			sep_adapter.addSection(
					this.getResources().getString(R.string.friendtab_old),
					user_adapter_old);
		}

		merge_adapter.addAdapter(sep_adapter);

		// When no section was added, an add-friend button is shown, even if the user's own row is
		// present.
		if (sep_adapter.isEmpty()) {
			RelativeLayout rl = (RelativeLayout) LayoutInflater.from(activity)
					.inflate(R.layout.list_empty_addbutton, null);
			Button addButton = (Button) rl
					.findViewById(R.id.addfriend_button);
			addButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(getActivity(),
							AddFriendsActivity.class);
					startActivity(intent);
				}
			});
			merge_adapter.addView(rl);
		}

		// More pages remain. For example, with 95 users the first page makes mCurrentCount 40, so
		// the loading footer and the paging listener are added.
		if (mTotalCount > mCurrentCount) {
			LoadMoreView mLoadMoreView = new LoadMoreView(activity);
			mLoadMoreView.setloading();
			merge_adapter.addView(mLoadMoreView);
			View emptyView = LayoutInflater.from(getActivity()).inflate(
					R.layout.empty_view, null);
			merge_adapter.addView(emptyView);

			// Overrides the image-pausing listener set at the top of this method.
			actualListView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {

				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {

					// Load the next page once the end of a long enough list is reached
					if (!(((firstVisibleItem + visibleItemCount) < totalItemCount)
							|| totalItemCount <= LIST_LIMIT || loading)) {
						loading = true;
						// Saves one past the first visible position, plus the top of the second
						// visible child, so populateAdapter can scroll back there after the swap.
						last_index = firstVisibleItem+1;
						View first_item_view = actualListView.getChildAt(1);
						pixel_difference = first_item_view == null ? 0 : first_item_view
								.getTop();
						loadMore();
					}
				}
			});
		}

		setListAdapter(merge_adapter);

		// The size check uses the slice being shown, not the full group.
		if (users.size() > 100) {
			getListView().setFastScrollEnabled(true);
		}

		// After the adapter swap the list would start at the top; these calls move it to the saved
		// position and offset. On a fresh refresh both values are 0.
		getListView().setSelection(last_index);
		actualListView.setSelection(last_index);
		if(last_index!=0){
		actualListView.setSelectionFromTop(last_index, pixel_difference);
		}
		actualListView.setSelectionFromTop(last_index, pixel_difference);

		// Allows the next scroll to the end to load another page.
		loading = false;
	}

	private void setFriendsListListener() {

		actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Kept in a field because the dialog callbacks read it after this method returns.
				mUser = (User) parent.getAdapter().getItem(position);

				// The user's own row offers only two choices: 0 opens the profile and 1 opens the
				// current song.
				if (mUser.id == Preferences.getUserId()) {
					String[] user_info = {
							mUser.nickname + " @" + mUser.username,
							mUser.song.title + " - "
									+ mUser.song.artist.name };

					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
							getActivity());
					alertBuilder.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							}).setItems(user_info,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialogInterface,
										int which) {
									switch (which) {
									case 0:
										try {
											Intent intent = new Intent(
													getActivity(),
													UserActivity.class);
											intent.putExtra(
													"com.drabedex.USER_ID",
													mUser.id);
											intent.putExtra(
													"com.drabedex.USER_NAME",
													mUser.nickname);
											startActivity(intent);
										} catch (ActivityNotFoundException ob) {

										}
										break;
									case 1:
										try {
											Intent intent = new Intent(
													getActivity(),
													SongActivity.class);
											intent.putExtra(
													"com.drabedex.SONG_ID",
													mUser.song.id);
											intent.putExtra(
													"com.drabedex.SONG_TITLE",
													mUser.song.title);
											startActivity(intent);
										} catch (ActivityNotFoundException ob) {

										}
										break;
									}
								}
							});
					AlertDialog alert = alertBuilder.create();
					alert.show();
				} else {
					String[] user_info;

					// The fifth label shows remove or add depending on whether the user is in
					// favDB right now.
					if (favDB.isItemExist(mUser.id)) {
						user_info = new String[] {
								mUser.nickname + " @" + mUser.username,
								getActivity().getString(R.string.talk),
								getString(R.string.conversationswith),
								mUser.song.title + " - " + mUser.song.artist.name,
								getActivity()
										.getString(R.string.removeFav) };
					} else {
						user_info = new String[] {
								mUser.nickname + " @" + mUser.username,
								getActivity().getString(R.string.talk),
								getString(R.string.conversationswith),
								mUser.song.title + " - " + mUser.song.artist.name,
								getActivity()
										.getString(R.string.addtoFav) };
					}

					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
							getActivity());
					alertBuilder.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							}).setItems(user_info,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialogInterface,
										int which) {
									// The which index follows the user_info order: 0 profile, 1
									// write a comment, 2 conversations, 3 song, 4 toggle
									// favourite.
									switch (which) {
									case 0:
										try {
											Intent intent = new Intent(
													getActivity(),
													UserActivity.class);
											intent.putExtra(
													"com.drabedex.USER_ID",
													mUser.id);
											intent.putExtra(
													"com.drabedex.USER_NAME",
													mUser.nickname);
											startActivity(intent);
										} catch (ActivityNotFoundException ob) {

										}
										break;
									case 1:
										try {
											Intent intent = new Intent(
													getActivity(),
													CommentUserWriteActivity.class);
											intent.putExtra(
													"com.drabedex.MODE",
													"user");
											intent.putExtra(
													"com.drabedex.USER_ID",
													mUser.id);
											intent.putExtra(
													"com.drabedex.SONG_ID",
													mUser.song.id);
											intent.putExtra(
													"com.drabedex.USERNAME",
													mUser.nickname);
											intent.putExtra(
													"com.drabedex.PHOTOURL",
													mUser.song.photo);
											intent.putExtra(
													"com.drabedex.SONG_TITLE",
													mUser.song.title);
											intent.putExtra(
													"com.drabedex.ARTIST_NAME",
													mUser.song.artist.name);
											intent.putExtra(
													"com.drabedex.SONG_LYRIC",
													mUser.song.lyrics);
											// Started for a result under
											// NOW_PLAYING_COMMENT_POST_REQUEST_CODE, and it slides
											// up over the list.
											startActivityForResult(
													intent,
													NOW_PLAYING_COMMENT_POST_REQUEST_CODE);
											getActivity()
													.overridePendingTransition(
															R.anim.slide_up,
															R.anim.hold);
										} catch (ActivityNotFoundException ob) {

										}
										break;
									case 2:
										Intent intent;
										try {

											intent = new Intent(
													getActivity(),
													UserConversationListActivity.class);
											intent.putExtra(
													"com.drabedex.USER_ID",
													mUser.id);
											intent.putExtra(
													"com.drabedex.SONG_ID",
													mUser.song.id);
											intent.putExtra(
													"com.drabedex.USERNAME",
													mUser.nickname);
											intent.putExtra(
													"com.drabedex.PHOTOURL",
													mUser.song.photo);
											intent.putExtra(
													"com.drabedex.SONG_TITLE",
													mUser.song.title);
											intent.putExtra(
													"com.drabedex.ARTIST_NAME",
													mUser.song.artist.name);
											startActivity(intent);
											getActivity()
													.overridePendingTransition(
															R.anim.slide_up,
															R.anim.hold);
										} catch (ActivityNotFoundException ob) {

										}
										break;
									case 3:
										try {
											Intent intent1 = new Intent(
													getActivity(),
													SongActivity.class);
											intent1.putExtra(
													"com.drabedex.SONG_ID",
													mUser.song.id);
											intent1.putExtra(
													"com.drabedex.SONG_TITLE",
													mUser.song.title);
											startActivity(intent1);
										} catch (ActivityNotFoundException ob) {

										}
										break;
									case 4:
										try {
											// Checks favDB again at click time rather than
											// trusting the label, so the toggle matches the stored
											// state.
											if (favDB.isItemExist(mUser.id)) {
												favDB.deleteItem(mUser.id);
												Toast.makeText(
														getActivity(),
														R.string.removeFav,
														Toast.LENGTH_SHORT)
														.show();
											} else {

												favDB.putItem(mUser.id);
												Toast.makeText(
														getActivity(),
														R.string.addtoFav,
														Toast.LENGTH_SHORT)
														.show();
											}

											// refresh sets last_index and pixel_difference to 0 at
											// once, so the next line scrolls to the top.
											refresh();
											actualListView.setSelectionFromTop(last_index, pixel_difference);
										} catch (ActivityNotFoundException ob) {

										}
										break;
									}
								}
							});
					AlertDialog alert = alertBuilder.create();
					alert.show();
				}
			}
		});
	}

	/**
	 * Keeps only entries whose id matches the stored user id. It always creates a new group, so
	 * mMe is non-null after every successful fetch.
	 */
	private void setUserGroup(Group<User> group) {
		mMe = new Group<User>();
		for (User i : group) {
			if (i.id == Preferences.getUserId()) {
				mMe.add(i);
			}
		}
	}

	/**
	 * Example with 95 users: the first call sets the count to 40 and appends users 0 to 39, and
	 * the second appends 40 to 79. The third reaches 120, which is over 95, so the whole group is
	 * shown. With 0 users, 0 < 40 shows the empty group.
	 */
	private void loadMore() {
		mCurrentCount += LIST_LIMIT;
		if (mTotalCount < mCurrentCount) {
			// From here on tempUsers is the same object as mTotalUsers, not a copy.
			tempUsers = mTotalUsers;
		} else {
			// Reached after a refresh while mTotalUsers is still empty but mTotalCount holds the
			// old size; this avoids an out-of-range subList.
			if (mTotalUsers.size() == 0) {
				return;
			}
			tempUsers.addAll(mTotalUsers.subList(mCurrentCount - LIST_LIMIT,
					mCurrentCount));
		}
		populateAdapter(tempUsers, false);
	}

	/**
	 * AsyncTask used for making the API call to get activity data.
	 */
	private class FriendsActivityTask extends AsyncTask<Void, Void, Group<User>> {
		private final static boolean DEBUG = false;
		private final static String TAG = "FriendsActivityTask";

		/**
		 * Holds the failure from the background thread so onPostExecute can report it.
		 */
		private Exception mException;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Group<User> doInBackground(Void... params) {
			Group<User> users = null;
			try {
				// Any exception leaves users null, which onPostExecute treats as failure.
				users = drabedex.friend();
			} catch (Exception e) {
				mException = e;
			}
			return users;
		}

		@Override
		protected void onPostExecute(Group<User> users) {
			// Runs on the UI thread. Storing the group, then extracting the own row, then loading
			// the first page is the order populateAdapter relies on.
			if (users != null) {
				mTotalUsers = users;
				mTotalCount = mTotalUsers.size();
				setUserGroup(mTotalUsers);

				loadMore();
			} else {
				NotificationsUtil.ToastReasonForFailure(activity, mException);
			}
			// Stops the pull-to-refresh indicator whether or not the fetch succeeded.
			mPullRefreshListView.onRefreshComplete();
		}

		@Override
		protected void onCancelled() {
		}
	}

}
