/*
 * Shows the user's news as a paged list. NewsTask fetches one page off the main thread; its result
 * either replaces mNews (first page) or is appended to it, and then the adapter is refreshed. A
 * footer view asks for the page after the last item held, and a tap opens either a user's page or
 * a comment thread, depending on the item's content type.
 */
package com.drabedex.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabedex.R;
import com.drabedex.activity.CommentThreadActivity;
import com.drabedex.activity.UserActivity;
import com.drabedex.app.DrabedexListFragment;
import com.drabedex.types.Group;
import com.drabedex.types.News;
import com.drabedex.types.Newses;
import com.drabedex.util.ImageUtil;
import com.drabedex.util.NotificationsUtil;
import com.drabedex.util.StringFormatters;
import com.drabedex.widget.view.LoadMoreView;

/**
 * The user's news, newest first: friend requests open the friend's page, replies, likes and posts
 * on the user's page open the comment. Reading them clears the news badge.
 */
public class NewsListMoreFragment extends DrabedexListFragment {

	/**
	 * Shared by the adapter, the click listeners and NewsTask; the task changes it only in
	 * onPostExecute, which runs on the main thread like the others.
	 */
	private final Group<News> mNews = new Group<News>();
	private final NewsAdapter mAdapter = new NewsAdapter();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_artist_concert, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initEmptyLoading();
		mLoadMoreView = new LoadMoreView(getActivity());
		mLoadMoreView.setLoadmoreClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mLoadMoreView.setloading();
				// The last item's id tells the server where the next page begins.
				new NewsTask().execute(mNews.get(mNews.size() - 1).id);
			}
		});
		getListView().addFooterView(mLoadMoreView);
		setListAdapter(mAdapter);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions at or past mNews.size() belong to the footer view, so they open
				// nothing.
				if (position < mNews.size()) {
					open(mNews.get(position));
				}
			}
		});
		// 0 asks for the first page, and onPostExecute clears mNews before adding it.
		new NewsTask().execute(0L);
	}

	private void open(News news) {
		Intent intent;
		// Content type "F" treats object_id as a user id; every other type treats it as a comment
		// id.
		if (news.content_type.equals("F")) {
			intent = new Intent(getActivity(), UserActivity.class);
			intent.putExtra("com.drabedex.USER_ID", news.object_id);
		} else {
			intent = new Intent(getActivity(), CommentThreadActivity.class);
			intent.putExtra("com.drabedex.COMMENT_ID", news.object_id);
		}
		startActivity(intent);
	}

	/** The first page (last 0) or the page after the news with the id last. */
	private class NewsTask extends AsyncTask<Long, Void, Newses> {
		private Exception mException;
		private long mLast;

		@Override
		protected Newses doInBackground(Long... params) {
			mLast = params[0];
			try {
				return drabedex.news_more(mLast);
			} catch (Exception e) {
				mException = e;
				return null;
			}
		}

		@Override
		protected void onPostExecute(Newses result) {
			// The fragment may have been detached while the request ran; with no activity or view
			// there is nothing to update.
			if (getActivity() == null || getView() == null) {
				return;
			}
			// A null result means doInBackground caught an exception, which is shown as a toast;
			// the list keeps what it had.
			if (result == null) {
				NotificationsUtil.ToastReasonForFailure(getActivity(), mException);
				return;
			}
			// Only the first page replaces the list, so reloading from 0 drops stale items; later
			// pages are appended.
			if (mLast == 0) {
				mNews.clear();
			}
			if (result.newsList != null) {
				mNews.addAll(result.newsList);
			}
			// The footer is hidden once the server reports no further page.
			mLoadMoreView.setVisibility(result.hasnext ? View.VISIBLE : View.GONE);
			if (mNews.isEmpty()) {
				setEmptyView();
			}
			mAdapter.notifyDataSetChanged();
		}
	}

	private class NewsAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mNews.size();
		}

		@Override
		public Object getItem(int position) {
			return mNews.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView != null ? convertView
					: LayoutInflater.from(getActivity()).inflate(R.layout.list_item_news, parent, false);
			News news = mNews.get(position);
			ImageUtil.setUrlImage(news.photo, (ImageView) v.findViewById(R.id.photo));
			((TextView) v.findViewById(R.id.text1)).setText(news.content);
			((TextView) v.findViewById(R.id.date)).setText(news.timestamp == null ? ""
					: StringFormatters.getRelativeTimeSpanString(getActivity(), news.timestamp));
			// Unread items get a tinted background. Read items have white set explicitly, because
			// a recycled row would otherwise keep the tint of the item it showed before.
			v.setBackgroundColor(news.read ? 0xFFFFFFFF : 0xFFE8EAF6);
			return v;
		}
	}
}
