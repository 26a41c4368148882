/*
 * Shows a paged, pull-to-refresh list of comments for an artist, fetched with
 * drabedex.artistComment(artist_id, cursor). refresh resets the paging state in mListStateHolder,
 * bumps feedGeneration and requests the first page with cursor 0. Scrolling to the end requests
 * the page after the last loaded comment id. Each ArtistCommentTask drops its result if a refresh
 * happened after it was created. populateAdapter appends the page, rebuilds the whole adapter and
 * restores the saved scroll position. The loading flag keeps scrolling from starting a second page
 * request while one is pending.
 */
package com.drabedex.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.drabedex.Drabedex;
import com.drabedex.R;
import com.drabedex.activity.ArtistActivity;
import com.drabedex.app.DrabedexListFragment;
import com.drabedex.app.PullToRefreshBase;
import com.drabedex.app.PullToRefreshListView;
import com.drabedex.app.Refreshable;
import com.drabedex.app.Refresher;
import com.drabedex.types.Comments;
import com.drabedex.util.NotificationsUtil;
import com.drabedex.widget.adapter.FriendsFeedsListAdapter;
import com.drabedex.widget.adapter.MergeAdapter;
import com.drabedex.widget.adapter.SeparatedListAdapter;
import com.drabedex.widget.view.LoadMoreView;

public class ArtistFeedsFragment extends DrabedexListFragment implements Refreshable {

   public boolean asyncCheck = false;

   Drabedex drabedex = new Drabedex("api.musicapp.example");
   ArtistActivity.ArtistStateHolder artistStateHolder = new ArtistActivity.ArtistStateHolder();
   ArtistActivity.CommentStateHolder commentStateHolder = new ArtistActivity.CommentStateHolder();
   private long artist_id;
   private boolean loading;
   /**
    * Counts refreshes. Each ArtistCommentTask copies this value when it is built and compares it
    * when it finishes.
    */
   private int feedGeneration;
   public static final int NORMAL = 1;

   SeparatedListAdapter sepAdapter;

   public ArtistFeedsFragment() {

   }

   /**
    * When the system recreates the fragment it uses the empty constructor; onAttach then reads
    * artist_id back from the arguments.
    */
   public ArtistFeedsFragment(long id) {

      this.artist_id = id;
      Bundle args = new Bundle();
      args.putLong("artist_id", artist_id);
      setArguments(args);
   }

   @Override
   public void onAttach(Activity activity) {
      super.onAttach(activity);
      artist_id = getArguments().getLong("artist_id");
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {
      // Inflate the layout for this fragment
      View view = inflater.inflate(R.layout.loadable_pull_refresh_list_activity, null);
      return view;
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);

      setLoading();

      mPullRefreshListView = (PullToRefreshListView) getView().findViewById(R.id.pull_refresh_list);
      mRefresher = new Refresher(this);
      mRefresher.setForcedRefreshable(true);

      // mPullRefreshListView must be found first, because initUi reads its refreshable view and
      // attaches the refresh listener before the first refresh runs.
      initUi();

      refresh();
   }

   @Override
   public void onResume()
   {
      super.onResume();
   }

   @Override
   public void refresh()
   {
      // With the offsets at zero and the comments cleared, populateAdapter treats the next result
      // as a new first page and scrolls to the top.
      pixel_difference = 0;
      mListStateHolder.lastIndex = 0;
      mListStateHolder.comments = null;
      // The increment comes before the task is built, so the new task captures the new generation
      // and any task still running becomes stale.
      feedGeneration++;

      new ArtistCommentTask().execute(artist_id, (long)0);
   }


   @Override
   public boolean isEmpty()
   {
      return mListStateHolder.comments == null || mListStateHolder.comments.commentsList.isEmpty();
   }

   public void initUi() {

      // cache views
      actualListView = mPullRefreshListView.getRefreshableView();
      actualListView.setHeaderDividersEnabled(false);

      mPullRefreshListView
              .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

                 @Override
                 public void onRefresh() {
                    ArtistFeedsFragment.this.refresh();
                 }
              });
   }

   private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem,
                           int visibleItemCount, int totalItemCount) {

         // Load the next page once the end of the list is reached
         if (firstVisibleItem + visibleItemCount == totalItemCount
                 && !loading) {
            loading = true;

            // The position is saved so it can be restored after the adapter is rebuilt. With first
            // visible 8, lastIndex becomes 9 and the offset is the top of child 1, which shows
            // that row.
            mListStateHolder.lastIndex = firstVisibleItem + 1;

            View v = actualListView.getChildAt(1);
            pixel_difference = (v == null) ? 0 : v.getTop();

            new ArtistCommentTask().execute(artist_id,
                    mListStateHolder.lastId);

         }
      }

      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {

      }
   };

   private AdapterView.OnItemClickListener listItemListener = new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position,
                              long id) {

      }
   };

   public class ArtistCommentTask extends AsyncTask<Long, Void, Comments> {

      private static final boolean DEBUG = false;

      private static final String TAG = "ArtistCommentTask";

      private Exception mException;
      /**
       * This initializer runs when the task is constructed, just before execute in refresh or
       * onScroll.
       */
      private final int mGeneration = feedGeneration;

      @Override
      protected void onPreExecute() {

      }

      @Override
      protected Comments doInBackground(Long... args) {

         Comments result = null;
         try {
            result = drabedex.artistComment(args[0], args[1]);
         } catch (Exception e) {
            mException = e;
         }

         return result;

      }

      @Override
      protected void onPostExecute(Comments result) {
         // Results requested before the latest refresh are dropped.
         if (mGeneration != feedGeneration) {
            return;
         }

         if (result != null) {
            populateAdapter(result);
         } else {
            // loading is reset on failure too, so scrolling to the end can try again.
            loading = false;
            if (getActivity() == null || getView() == null) {
               return;
            }
            NotificationsUtil.ToastReasonForFailure(getActivity(),
                    mException);

         }
         // Both outcomes reach this point, so the pull-to-refresh indicator stops even after an
         // error.
         hideProgress();
         mPullRefreshListView.onRefreshComplete();

      }

      @Override
      protected void onCancelled() {
         hideProgress();
      }

   }

   public void populateAdapter(Comments comments) {

      if (getActivity() == null || getView() == null) {
         return;
      }

      // An empty page sets the hint and clears the adapter. Execution continues, and
      // setListAdapter below binds the merged adapter.
      if (comments.commentsList.size() == 0) {
         setEmptyView(R.string.leave_story);
         setListAdapter(null);
      }

      final MergeAdapter adapter = new MergeAdapter();
      // The first page after a refresh becomes the held Comments, and later pages append their
      // items to it in fetch order.
      if (mListStateHolder.comments == null) {
         mListStateHolder.comments = comments;
      } else {
         mListStateHolder.comments.commentsList.addAll(comments.commentsList);
      }

      mListStateHolder.hasNext = comments.hasnext;

      // lastId is the id of the last held comment and serves as the cursor for the next page
      // request.
      if (mListStateHolder.comments.commentsList.size() > 0) {
         mListStateHolder.lastId = mListStateHolder.comments.commentsList
                 .get(mListStateHolder.comments.commentsList.size() - 1).id;

         friendsFeedAdapter = new FriendsFeedsListAdapter(getActivity(),
                 true, false);
         setOnClickListenerHelper(friendsFeedAdapter);
         friendsFeedAdapter.setGroup(mListStateHolder.comments.commentsList);

         adapter.addAdapter(friendsFeedAdapter);

         // While more pages exist, a LoadMoreView and a spacer are appended and the scroll
         // listener is attached. On the last page the listener is removed, so no further requests
         // start.
         if (mListStateHolder.hasNext) {

            mLoadMoreView = new LoadMoreView(getActivity());
            mLoadMoreView.setloading();
            adapter.addView(mLoadMoreView);

            View emptyView = LayoutInflater.from(getActivity()).inflate(
                    R.layout.empty_view, null);
            adapter.addView(emptyView);

            actualListView.setOnScrollListener(scrollListener);
         } else {
            actualListView.setOnScrollListener(null);
         }

      } else {
         mListStateHolder.lastIndex = 0;
      }

      setListAdapter(adapter);
      // Restores the position saved in onScroll. After a refresh both values are 0, so the list
      // starts at the top.
      actualListView.setSelectionFromTop(mListStateHolder.lastIndex,
              pixel_difference);
      loading = false;
   }


   public void setLoading() {
      initEmptyLoading();
      setLoadingImage(R.drawable.img_loading);
   }
}
