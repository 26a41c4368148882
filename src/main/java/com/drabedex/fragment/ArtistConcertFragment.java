/*
 * Shows an artist's concerts in two titled sections, upcoming and past, and opens a concert screen
 * on tap. The artist id comes from the fragment arguments. onResume starts ConcertListTask only
 * while no concerts are cached, and the result goes to populateAdapter or, after a failed fetch,
 * to a failure toast. populateAdapter sorts each concert by its ontour flag into one of two
 * ConcertListAdapter instances and adds a section to sepAdapter for each non-empty group.
 * sepAdapter is created in onResume, so populating depends on a resume having happened first.
 */
package com.drabedex.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.drabedex.Drabedex;
import com.drabedex.R;
import com.drabedex.activity.ConcertActivity;
import com.drabedex.app.DrabedexListFragment;
import com.drabedex.types.Concert;
import com.drabedex.types.Group;
import com.drabedex.util.NotificationsUtil;
import com.drabedex.widget.adapter.ConcertListAdapter;
import com.drabedex.widget.adapter.SeparatedListAdapter;

public class ArtistConcertFragment extends DrabedexListFragment {
	Drabedex drabedex = new Drabedex("api.musicapp.example");
	private ConcertListAdapter upcomingConcertAdapter;
	private ConcertListAdapter pastConcertAdapter;
	private Group<Concert> concerts;
	private int mMode;
	private long artist_id;
	SeparatedListAdapter sepAdapter;

	public ArtistConcertFragment() {

	}

	/**
	 * When the system recreates the fragment it uses the empty constructor; onAttach then reads
	 * artist_id back from the arguments.
	 */
	public ArtistConcertFragment(long id) {

		this.artist_id = id;
		Bundle args = new Bundle();
		args.putLong("artist_id", artist_id);
		setArguments(args);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Restores the id stored by the one-argument constructor, which also covers instances the
		// system recreates with the empty constructor.
		artist_id = getArguments().getLong("artist_id");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_artist_concert, null);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setLoading();
	}

	public void setLoading() {
		initEmptyLoading();
		setLoadingImage(R.drawable.img_loading);
	}

	@Override
	public void onResume() {
		super.onResume();

		// concerts is set only by a non-empty result, so an empty or failed fetch is repeated on
		// every resume.
		if (concerts == null) {
			new ConcertListTask().execute(artist_id);
		}
		getListView().setOnItemClickListener(listItemListener);
		// A fresh SeparatedListAdapter is made on each resume. The task started above delivers its
		// result on the UI thread after onResume returns, so the result fills this new instance.
		sepAdapter = new SeparatedListAdapter(getActivity(),
				R.layout.section_concert_list);
	};

	private AdapterView.OnItemClickListener listItemListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			Concert concert = (Concert) parent.getAdapter().getItem(position);
			Intent intent = new Intent(getActivity(), ConcertActivity.class);
			intent.setAction(Intent.ACTION_VIEW);
			intent.putExtra("com.drabedex.CONCERT_ID", concert.id);
			intent.putExtra("com.drabedex.CONCERT_NAME", concert.name);
			startActivity(intent);

		}
	};

	private class ConcertListTask extends
			AsyncTask<Long, Void, Group<Concert>> {

		private static final boolean DEBUG = false;

		private static final String TAG = "ConcertListTask";

		private Exception mException;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Group<Concert> doInBackground(Long... args) {

			Group<Concert> stuff = null;
			try {
				stuff = drabedex.concertList(args[0]);

			} catch (Exception e) {
				mException = e;
			}

			return stuff;
		}

		@Override
		protected void onPostExecute(Group<Concert> concerts) {
			// Null means the fetch threw, and mException holds the cause for the toast.
			if (concerts != null) {

				populateAdapter(concerts);
			} else {
				if (getActivity() == null || getView() == null) {
					return;
				}

				NotificationsUtil.ToastReasonForFailure(getActivity(),
						mException);
			}
		}

		@Override
		protected void onCancelled() {

		}

	}

	public void populateAdapter(Group<Concert> obj) {
		if (getActivity() == null || getView() == null) {
			return;
		}

		// An empty group clears the list and shows the no-results message instead of building
		// sections.
		if (obj == null || obj.size() == 0) {
			setEmptyView(R.string.no_results);
			setListAdapter(null);
		} else {
			concerts = obj;
			Group<Concert> upcomingConcerts = new Group<Concert>();
			Group<Concert> pastConcerts = new Group<Concert>();

			for (Concert c : concerts) {
				// An ontour value of 1 marks an upcoming concert, and any other value counts as
				// past. For example, values 1, 0, 1 give two upcoming concerts and one past one.
				if (c.ontour == 1) {

					upcomingConcerts.add(c);
				} else {

					pastConcerts.add(c);
				}
			}

			upcomingConcertAdapter = new ConcertListAdapter(getActivity(), 1);
			pastConcertAdapter = new ConcertListAdapter(getActivity(), 1);

			upcomingConcertAdapter.setGroup(upcomingConcerts);
			pastConcertAdapter.setGroup(pastConcerts);
			// A section is added only for a non-empty group, so a list with only past concerts
			// shows just the past-concerts header.
			if (upcomingConcerts.size() > 0) {
				sepAdapter.addSection(getString(R.string.upcoming_concerts),
						upcomingConcertAdapter);
			}

			if (pastConcerts.size() > 0) {
				sepAdapter.addSection(getString(R.string.past_concerts),
						pastConcertAdapter);
			}

			setListAdapter(sepAdapter);

		}
	}
}
