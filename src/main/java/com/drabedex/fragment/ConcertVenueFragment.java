/*
 * Shows a concert's venue name and a static map image centred on the venue as the single row of a
 * list. onAttach takes concert_id from the hosting ConcertActivity and onResume looks up the map
 * ImageView. populateAdapter, called with a Concert, builds the map URL, downloads and decodes the
 * image, and wraps the fragment's own view in a MergeAdapter. Tapping that view opens a geo: URI
 * for the venue coordinates held in concertStateHolder.
 */
package com.drabedex.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabedex.Drabedex;
import com.drabedex.R;
import com.drabedex.activity.ConcertActivity;
import com.drabedex.app.DrabedexListFragment;
import com.drabedex.types.Concert;
import com.drabedex.widget.adapter.MergeAdapter;
import com.drabedex.widget.adapter.UserListAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class ConcertVenueFragment extends DrabedexListFragment{

	Drabedex drabedex = new Drabedex("api.example");	
	private long concert_id;
	ConcertActivity.ConcertStateHolder concertStateHolder = new ConcertActivity.ConcertStateHolder();
	private UserListAdapter userAdapter;
	private ImageView mapImageView;
	private String mapurl;
	private Bitmap bitmap;

	 public ConcertVenueFragment() 
	 {
		 
	 }
	 
	 public ConcertVenueFragment(long concert_id) 
	 {
		 this.concert_id =  concert_id;
		 
	 }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity's concert_id replaces any value given to the constructor, and the host
		// must be a ConcertActivity.
		concert_id = ((ConcertActivity)activity).concert_id;
	
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		final View view = inflater.inflate(R.layout.list_item_concert_map_view, null);
		
		return view;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		mapImageView = (ImageView) getView().findViewById(R.id.mapview);
	}
	
	public void populateAdapter(Concert concert ) {
			
		if (getActivity() == null || getView() == null) {
			return;
		}
		
		MergeAdapter adapter = new MergeAdapter();
		
		// Takes the first two letters of the locale's language code, for example "en", and sends
		// them as the map's language parameter.
		String lang = Locale.getDefault().getLanguage().substring(0,2);
		// The centre and all three markers use the same venue coordinates, at zoom 14 and 720x150
		// pixels; for latitude 48.1 and longitude 11.5 the centre part reads center=48.1,11.5.
		mapurl = "http://maps.googleapis.com/maps/api/staticmap?" +
	    		 "center="+ new Double(concert.venue_lat).toString() + "," + new Double(concert.venue_lng).toString() +
	    		 "&zoom=14&size=720x150&maptype=roadmap" +
	    		 "&markers=color:red%7Clabel:S%7C"+ new Double(concert.venue_lat).toString() + "," + new Double(concert.venue_lng).toString() +
	    		 "&markers=color:green%7Clabel:G%7C"+ new Double(concert.venue_lat).toString() + "," + new Double(concert.venue_lng).toString() +
	    		 "&markers=color:red%7Ccolor:red%7Clabel:C%7C"+ new Double(concert.venue_lat).toString() + "," + new Double(concert.venue_lng).toString() +
	    		 "&sensor=false&language="+ lang;
	
	    ((TextView) getView().findViewById(R.id.label)).setText(concert.vname);
	     
		mapImageView = (ImageView) getView().findViewById(R.id.mapview);
		 
		try {
		    	 
		    	// On a malformed URL or I/O error both catch blocks do nothing, so the image view
		    	// keeps its previous bitmap and visibility.
		    	bitmap = BitmapFactory.decodeStream((InputStream) new URL(mapurl).getContent());
		    	mapImageView.setImageBitmap(bitmap);
		    	 
		    	mapImageView.setVisibility(View.VISIBLE);
		    	 
		    } catch (MalformedURLException e) {
		    } catch (IOException e) {
		    }
		    
		getView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 // The URI is built from concertStateHolder.concert rather than the concert passed
				 // in; it asks for zoom 18 and queries the same coordinates.
				 String uri = "geo:"+new Double(concertStateHolder.concert.venue_lat).toString()+","+
						   new Double(concertStateHolder.concert.venue_lng).toString()+"?z=18&q="+
								   new Double(concertStateHolder.concert.venue_lat).toString()+","+
								   new Double(concertStateHolder.concert.venue_lng).toString();
					 
				   startActivity(new Intent(android.content.Intent.ACTION_VIEW, 
					     Uri.parse(uri)));
			}
		});
		
		// The fragment's root view becomes the only row of the merged list.
		adapter.addView(getView());
		
		setListAdapter(adapter);
				
				
	}
}
