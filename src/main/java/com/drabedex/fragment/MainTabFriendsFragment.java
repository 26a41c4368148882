/*
 * Shows the friends list as a pull-to-refresh list, grouped by how old each user's date is, with
 * the signed-in user's own row first and a favourites section after it. refresh resets the paging
 * state and starts FriendsActivityTask, which fetches every friend off the UI thread. Its
 * onPostExecute stores the result, pulls out the signed-in user's row with findMe, then calls
 * loadMore. loadMore grows tempUsers by one page and hands it to populateAdapter, which rebuilds
 * all sections and, while rows remain, installs a scroll listener that calls loadMore again at the
 * list bottom. Tapping a row opens an action dialog, one of whose items toggles the user in
 * favFriendsDB and refreshes.
 */
package com.drabedex.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.drabedex.Drabedex;
import com.drabedex.R;
import com.drabedex.activity.AddFriendsActivity;
import com.drabedex.activity.CommentUserWriteActivity;
import com.drabedex.activity.SongActivity;
import com.drabedex.activity.UserConversationListActivity;
import com.drabedex.activity.UserTabActivity;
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
 * Fetches and displays a list of users who we are following
 */
public class MainTabFriendsFragment extends DrabedexListFragment implements Refreshable {

	/**
	 * Request code passed with the comment-writing screen started from the dialog's second item
	 * for other users.
	 */
	public static final int NOW_PLAYING_COMMENT_POST_REQUEST_CODE = 100;
	/**
	 * Page size for loadMore, and the minimum row count the scroll listener needs before it will
	 * page further.
	 */
	private static final int LIST_LIMIT = 40;
	/**
	 * Client whose friend() call supplies the whole friends list in FriendsActivityTask.
	 */
	Drabedex drabedex = new Drabedex("api.tunefeed.example");
	/**
	 * Full fetched list; refresh replaces it with an empty group until the next fetch finishes.
	 */
	private Group<User> mTotalUsers;
	/**
	 * The rows shown so far: one page is appended per loadMore call, or the whole list once the
	 * last page is passed.
	 */
	private Group<User> tempUsers;
	/**
	 * Rows of the signed-in user, filled by findMe; stays null until the first successful fetch,
	 * which isEmpty relies on.
	 */
	private Group<User> mMe = null;
	/**
	 * Number of rows requested so far; loadMore adds LIST_LIMIT each call and refresh resets it to
	 * 0.
	 */
	private int mCurrentCount = 0;
	/**
	 * Size of mTotalUsers after the last successful fetch; populateAdapter compares it with
	 * mCurrentCount to decide whether a load-more footer is needed.
	 */
	private int mTotalCount;
	/**
	 * The last tapped user; the dialog callbacks read it when an item is picked, not when the
	 * dialog was built.
	 */
	private User mUser;
	private Handler processHandler;
	/**
	 * Top offset in pixels of the list's second child, saved just before paging so populateAdapter
	 * can restore the scroll position.
	 */
	private int pixel_difference = 0;
	/**
	 * Set by the scroll listener before calling loadMore and cleared at the end of
	 * populateAdapter, so one reach of the bottom pages only once.
	 */
	private boolean loading;
	private UserNowListenListAdapter user_adapter_me, user_adapter_old,
			user_adapter_now, user_adapter_today, user_adapter_yesterday,
			user_adapter_fav, user_adapter_recent;

	/**
	 * Local store of favourite user ids, opened in onActivityCreated.
	 */
	private favFriendsDB favDB;
	/**
	 * List position restored after each rebuild; 0 after refresh, so a fresh list starts at the
	 * top.
	 */
	private int last_index = 0;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	boolean pauseOnScroll = true;
	boolean pauseOnFling = true;
	/**
	 * Passes scroll events to the image loader so it pauses while scrolling and flinging;
	 * populateAdapter always sets it, or wraps it.
	 */
	PauseOnScrollListener listener = new PauseOnScrollListener(imageLoader,
			pauseOnScroll, pauseOnFling);

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.loadable_pull_refresh_list_activity, null);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The views and helpers must exist before initUi, refresh and setFriendsListListener,
		// which all use actualListView or the pull-to-refresh view.
		mPullRefreshListView = (PullToRefreshListView) getView().findViewById(
				R.id.pull_refresh_list);
		mRefresher = new Refresher(this);
		mRefresher.setForcedRefreshable(true);
		sep_adapter = new SeparatedListAdapter(getActivity(), tf_bold);
		favDB = new favFriendsDB(getActivity());
		initUi();
		// Starts the first fetch; the list stays empty until FriendsActivityTask finishes.
		refresh();
		setFriendsListListener();

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Runs from pull-to-refresh, on first display and after a favourite toggle. It clears the page
	 * state so the next loadMore starts again from the first LIST_LIMIT rows.
	 */
	public void refresh() {
		synchronized (this) {
			mTotalUsers = new Group<User>();
			tempUsers = new Group<User>();
			last_index = 0;
			pixel_difference = 0;
			mCurrentCount = 0;
			new FriendsActivityTask().execute();
		}
	}

	/**
	 * True only before any successful fetch, because findMe is the only place mMe becomes
	 * non-null.
	 */
	public boolean isEmpty() {
		return mTotalCount == 0 && mMe == null;
	}

	/**
	 * Builds a Handler whose every message calls loadMore on the thread that creates it.
	 */
	private void setHandler() {
		processHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				loadMore();
			}
		};
	}

	public void initUi() {
		// Caches the inner ListView of the pull-to-refresh wrapper; every later scroll, click and
		// selection call goes through it.
		actualListView = mPullRefreshListView.getRefreshableView();
		actualListView.setHeaderDividersEnabled(false);

		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
					@Override
					public void onRefresh() {
						refresh();
					}

				});
	}

	SeparatedListAdapter sep_adapter;

	/**
	 * Takes a group of users and sets the adapter that will display them. If we
	 * `searched` should probably not cache the results.
	 * 
	 * @param users
	 *            - Users to add to the adapter.
	 * @param search
	 *            - If true then this is the result set from a search.
	 */
	public void populateAdapter(final Group<User> users, boolean search) {

		// A fetch can finish after the fragment has left its activity or lost its view, and
		// nothing below can be built then.
		if (getActivity() == null || getView() == null)
			return;

		actualListView.setOnScrollListener(listener);
		MergeAdapter adapter = new MergeAdapter();
		// New sections each time, so a removed favourite leaves and the favourites stay first.
		sep_adapter = new SeparatedListAdapter(getActivity(), tf_bold);

		// maybe-populate the section adapters
		Group<User> user_group_now = new Group<User>();
		// Each of the five buckets later becomes a section, added only when it is not empty.
		Group<User> user_group_today = new Group<User>();
		Group<User> user_group_old = new Group<User>();
		Group<User> user_group_yesterday = new Group<User>();
		Group<User> user_group_recent = new Group<User>();

		// Age is measured from the current time. For example, a user whose date is 90 minutes ago
		// falls past the 30-minute bound but under 2 hours, so goes into the recent group.
		long today = (new Date()).getTime();
		for (User u : users) {
			long stamp = today - u.date.getTime();
			// The signed-in user is left out of the time groups, because that row is shown through
			// mMe instead.
			if (u.id != Preferences.getUserId()) {
				if (stamp < (30 * DateUtils.MINUTE_IN_MILLIS))
					user_group_now.add(u);
				else if (stamp < (DateUtils.HOUR_IN_MILLIS * 2))
					user_group_recent.add(u);
				else if (stamp < DateUtils.DAY_IN_MILLIS)
					user_group_today.add(u);
				else if (stamp < (DateUtils.DAY_IN_MILLIS * 2))
					user_group_yesterday.add(u);
				else
					user_group_old.add(u);
			}
		}

		// Favourites are taken from the whole fetched list, not only the page shown, and each
		// still appears in its time section as well.
		Group<User> user_group_tab = favDB.getItems(mTotalUsers);

		// mMe is set by findMe before loadMore reaches here after a fetch; its adapter goes in
		// before the sections, so that row has no header.
		if (!mMe.isEmpty()) {
			user_adapter_me = new UserNowListenListAdapter(getActivity());
			user_adapter_me.setGroup(mMe);
			adapter.addAdapter(user_adapter_me);
		}
		
		if (!user_group_tab.isEmpty()) {
			user_adapter_fav = new UserNowListenListAdapter(getActivity());
			user_adapter_fav.setGroup(user_group_tab);
			sep_adapter.addSection(
					getResources().getString(R.string.friendtab_fav),
					user_adapter_fav);
		}
		
		if (!user_group_now.isEmpty()) {
			user_adapter_now = new UserNowListenListAdapter(getActivity());
			user_adapter_now.setGroup(user_group_now);
			sep_adapter.addSection(
					getResources().getString(R.string.friendtab_now),
					user_adapter_now);

		}

		if (!user_group_recent.isEmpty()) {
			user_adapter_recent = new UserNowListenListAdapter(getActivity());
			user_adapter_recent.setGroup(user_group_recent);
			sep_adapter.addSection(
					getResources().getString(R.string.friendtab_recent),
					user_adapter_recent);

		}
		if (!user_group_today.isEmpty()) {
			user_adapter_today = new UserNowListenListAdapter(getActivity());
			user_adapter_today.setGroup(user_group_today);
			sep_adapter.addSection(
					getResources().getString(R.string.friendtab_today),
					user_adapter_today);

		}

		if (!user_group_yesterday.isEmpty()) {
			user_adapter_yesterday = new UserNowListenListAdapter(getActivity());
			user_adapter_yesterday.setGroup(user_group_yesterday);
			sep_adapter.addSection(
					getResources().getString(R.string.friendtab_yesterday),
					user_adapter_yesterday);

		}

		if (!user_group_old.isEmpty()) {
			user_adapter_old = new UserNowListenListAdapter(getActivity());
			user_adapter_old.setGroup(user_group_old);
			sep_adapter.addSection(
					getResources().getString(R.string.friendtab_old),
					user_adapter_old);

		}
		// Section order is favourites, now, recent, today, yesterday, old, each under its
		// string-resource header.
		adapter.addAdapter(sep_adapter);
		// With no section rows, an add-friends button that opens AddFriendsActivity is shown
		// instead.
		if (sep_adapter.isEmpty()) {
			RelativeLayout add_friend_wrapper = (RelativeLayout) LayoutInflater
					.from(activity).inflate(R.layout.list_empty_addbutton,
							null);
			Button add_frined_but = (Button) add_friend_wrapper
					.findViewById(R.id.addfriend_button);
			add_frined_but.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent(getActivity(), AddFriendsActivity.class);
					startActivity(i);
				}
			});
			adapter.addView(add_friend_wrapper);
		}

		// More fetched rows remain unshown, so a loading row and a spacer view are added below the
		// sections.
		if (mTotalCount > mCurrentCount) {

			// Show a `loading` indicator at the bottom of the list
			final LoadMoreView view = new LoadMoreView(activity);
			view.setloading();
			adapter.addView(view);
			View footer = LayoutInflater.from(getActivity()).inflate(
					R.layout.empty_view, null);
			adapter.addView(footer);

			// This replaces the PauseOnScrollListener set above, because AbsListView keeps only
			// one scroll listener, and passes each call on to it.
			actualListView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView absListView,
						int scrollState) {
					listener.onScrollStateChanged(absListView, scrollState);
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					listener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
					final int currentFirstVisibleItem = firstVisibleItem;
					// True once the last row, that is the spacer footer, is on screen.
					if (currentFirstVisibleItem + visibleItemCount == totalItemCount) {
						// Past the first page, and not already paging. Because the first page is
						// LIST_LIMIT rows plus headers and footer views, the total passes 40
						// whenever a full page is shown.
						if (totalItemCount > LIST_LIMIT && !loading) {
							loading = true;
							// Saves the scroll position before loadMore replaces the adapter, so
							// populateAdapter can put the user back near the same row.
							last_index = currentFirstVisibleItem + 1;
							View v = actualListView.getChildAt(1);
							pixel_difference = (v == null) ? 0 : v.getTop();
							loadMore();
						}
					}
				}
			});

		}
		// Replacing the adapter resets the scroll position, which the selection calls below
		// restore from last_index and pixel_difference.
		setListAdapter(adapter);
		setFriendsListListener();
		// Fast scroll is turned on only when more than 100 rows are passed in.
		if (users.size() > 100)
			getListView().setFastScrollEnabled(true);

		getListView().setSelection(last_index);
		actualListView.setSelection(last_index);
		if (last_index != 0) {

			actualListView.setSelectionFromTop(last_index, pixel_difference);
		}
		actualListView.setSelectionFromTop(last_index, pixel_difference);
		// Rebuild finished, so the scroll listener may page again.
		loading = false;

	}

	private void setFriendsListListener() {

		actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The merged adapter returns the User for each row position.
				mUser = (User) ((Adapter) parent.getAdapter()).getItem(position);

				// The own row gets only two actions, profile and song; other users get five.
				if (mUser.id == Preferences.getUserId()) {

					// Item index 0 opens the profile and 1 opens the song, matching the switch
					// cases below.
					final CharSequence[] items = {
							mUser.nickname + " @" + mUser.username,
							mUser.song.title + " - " + mUser.song.artist.name };
					AlertDialog.Builder builder = new AlertDialog.Builder(
							getActivity());
					builder.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();

								}
							}).setItems(items,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog, int which) {
									switch (which) {
									case 0:
										try {
											Intent intent = new Intent(
													getActivity(),
													UserTabActivity.class);
											intent.putExtra("com.drabedex.USER_ID",
													mUser.id);
											intent.putExtra(
													"com.drabedex.USER_NAME",
													mUser.username);
											startActivity(intent);
										} catch (android.content.ActivityNotFoundException ex) {
										}
										break;

									case 1:
										try {
											Intent intent = new Intent(
													getActivity(),
													SongActivity.class);
											intent.putExtra("com.drabedex.SONG_ID",
													mUser.song.id);
											intent.putExtra(
													"com.drabedex.SONG_TITLE",
													mUser.song.title);
											startActivity(intent);
										} catch (android.content.ActivityNotFoundException ex) {
										}
										break;
									}
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
				}

				else {
					final CharSequence[] items;

					// The fifth item's label depends on whether the user is already a favourite,
					// and case 4 rechecks the store when picked.
					if (!favDB.isItemExist(mUser.id))
						items = new CharSequence[] {
								mUser.nickname + " @" + mUser.username,
								getActivity().getString(R.string.talk),
								getString(R.string.conversationswith),
								mUser.song.title + " - " + mUser.song.artist.name,
								getActivity().getString(R.string.addtoFav) };
					else
						items = new CharSequence[] {
								mUser.nickname + " @" + mUser.username,
								getActivity().getString(R.string.talk),
								getString(R.string.conversationswith),
								mUser.song.title + " - " + mUser.song.artist.name,
								getActivity().getString(R.string.removeFav) };
					AlertDialog.Builder builder = new AlertDialog.Builder(
							getActivity());
					builder.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();

								}
							}).setItems(items,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog, int which) {
									switch (which) {
									case 0:
										try {
											Intent intent = new Intent(
													getActivity(),
													UserTabActivity.class);
											intent.putExtra("com.drabedex.USER_ID",
													mUser.id);
											intent.putExtra(
													"com.drabedex.USER_NAME",
													mUser.username);
											startActivity(intent);
										} catch (android.content.ActivityNotFoundException ex) {
										}
										break;
									case 1:
										try {
											Intent intent = new Intent(
													getActivity(),
													CommentUserWriteActivity.class);
											intent.putExtra("com.drabedex.MODE", "user");
											intent.putExtra("com.drabedex.USER_ID",
													mUser.id);
											intent.putExtra("com.drabedex.SONG_ID",
													mUser.song.id);
											intent.putExtra("com.drabedex.USERNAME",
													mUser.nickname);
											intent.putExtra("com.drabedex.PHOTOURL",
													mUser.song.photo);
											intent.putExtra("com.drabedex.SONG_TITLE",
													mUser.song.title);
											intent.putExtra("com.drabedex.ARTIST_NAME",
													mUser.song.artist.name);
											intent.putExtra("com.drabedex.SONG_LYRIC",
													mUser.song.lyrics);
											// Started for a result with
											// NOW_PLAYING_COMMENT_POST_REQUEST_CODE, then the
											// slide-up animation is applied.
											startActivityForResult(
													intent,
													NOW_PLAYING_COMMENT_POST_REQUEST_CODE);
											getActivity()
													.overridePendingTransition(
															R.anim.slide_up,
															R.anim.hold);
										} catch (android.content.ActivityNotFoundException ex) {
										}
										break;

									case 2:
										try {
											Intent intent = new Intent(
													getActivity(),
													UserConversationListActivity.class);
											intent.putExtra("com.drabedex.USER_ID",
													mUser.id);
											intent.putExtra("com.drabedex.SONG_ID",
													mUser.song.id);
											intent.putExtra("com.drabedex.USERNAME",
													mUser.nickname);
											intent.putExtra("com.drabedex.PHOTOURL",
													mUser.song.photo);
											intent.putExtra("com.drabedex.SONG_TITLE",
													mUser.song.title);
											intent.putExtra("com.drabedex.ARTIST_NAME",
													mUser.song.artist.name);
											startActivity(intent);
											getActivity()
													.overridePendingTransition(
															R.anim.slide_up,
															R.anim.hold);
										} catch (android.content.ActivityNotFoundException ex) {
										}
										break;
									case 3:
										try {
											Intent intent = new Intent(
													getActivity(),
													SongActivity.class);
											intent.putExtra("com.drabedex.SONG_ID",
													mUser.song.id);
											intent.putExtra("com.drabedex.SONG_TITLE",
													mUser.song.title);
											startActivity(intent);

										} catch (android.content.ActivityNotFoundException ex) {
										}
										break;
									case 4:
										try {
											// Toggles the favourite: removes the id if stored,
											// otherwise adds it, and shows a matching toast.
											if (favDB
													.isItemExist(mUser.id)) {
												favDB.deleteItem(mUser.id);
												Toast.makeText(
														getActivity(),
														R.string.removeFav,
														Toast.LENGTH_SHORT).show();
											} else {
												favDB.putItem(mUser.id);
												Toast.makeText(
														getActivity(),
														R.string.addtoFav,
														Toast.LENGTH_SHORT).show();
											}
											
											// Refetches so populateAdapter rebuilds the favourites
											// section from the updated store.
											refresh();
											// refresh has just reset last_index and
											// pixel_difference to 0, so this scrolls to the top
											// while the new fetch runs.
											actualListView.setSelectionFromTop(last_index,pixel_difference);
											
										} catch (android.content.ActivityNotFoundException ex) {
										}
										break;
									}
								}
							});
					AlertDialog alert = builder.create();
					alert.show();

				}
			}
		});
	}

	private class FriendsActivityTask extends
			AsyncTask<Void, Void, Group<User>> {

		@SuppressWarnings("unused")
		private static final boolean DEBUG = false;
		@SuppressWarnings("unused")
		private static final String TAG = "FriendsActivityTask";
		private Exception mException;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Group<User> doInBackground(Void... params) {
			Group<User> users = null;

			try {
				// Any failure is kept in mException and null is returned, so onPostExecute can
				// report it on the UI thread.
				users = drabedex.friend();
			} catch (Exception e) {
				mException = e;
			}
			return users;
		}

		@Override
		protected void onPostExecute(Group<User> users) {

			// Null means the fetch failed. The previous rows stay on screen, but refresh has
			// already emptied mTotalUsers.
			if (users != null) {
				mTotalUsers = users;
				mTotalCount = mTotalUsers.size();
				// findMe must run before loadMore, since populateAdapter reads mMe.
				findMe(mTotalUsers);
				loadMore();
			} else {
				// Shows a toast describing the stored exception.
				NotificationsUtil.ToastReasonForFailure(activity, mException);
			}
			// Call onRefreshComplete when the list has been refreshed.
			mPullRefreshListView.onRefreshComplete();
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Collects every row whose id matches the signed-in user's id into a fresh mMe group; the
	 * group is empty when none matches.
	 */
	private void findMe(Group<User> users) {
		mMe = new Group<User>();
		for (User f : users) {
			if (f.id == Preferences.getUserId()) {
				mMe.add(f);
			}
		}

	}

	/**
	 * Loads more users (if needed) and re-populates the list with those new
	 * users.
	 */
	private void loadMore() {
		// Advances to the next page. With 100 users: the first call shows rows 0 to 39, the second
		// rows 40 to 79, and the third, at 120, passes the total and shows all 100.
		mCurrentCount += LIST_LIMIT;

		// Past the end of the list, so the full list is shown and populateAdapter adds no footer.
		if (mTotalCount < mCurrentCount) {
			// We're currently showing all the results here.
			tempUsers = mTotalUsers;
		} else {
			// An empty list undoes the advance and clears the loading flag without rebuilding the
			// list.
			if (mTotalUsers.size() == 0) {
				mCurrentCount -= LIST_LIMIT;
				loading = false;
				return;
			}
			// Appends rows from the previous count up to the new count. With exactly 40 users, the
			// first call takes all 40 here, and populateAdapter then adds no footer because 40 is
			// not more than 40.
			tempUsers.addAll(mTotalUsers.subList(mCurrentCount - LIST_LIMIT,
					mCurrentCount));

		}
		populateAdapter(tempUsers, false);
	}

}
