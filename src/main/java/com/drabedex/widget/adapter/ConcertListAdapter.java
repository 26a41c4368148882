/*
 * Binds Concert items to list rows whose layout and extra fields depend on a mode fixed at
 * construction. The constructor picks the row layout and the image options. getView reuses
 * recycled rows through a ViewHolder, loads the concert image, and writes the name, venue and a
 * formatted start date. Only the hot-friend mode fills a rank and only the nearby mode fills a
 * distance, so those holder fields stay null in the other modes.
 */
package com.drabedex.widget.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabedex.R;
import com.drabedex.types.Concert;
import com.drabedex.util.ImageUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class ConcertListAdapter extends BaseGroupAdapter<Concert> {

	/**
	 * Mode values passed to the constructor. USERTAB has no case of its own and uses the default
	 * nearby layout.
	 */
	public static final int NORMAL 			= 1;
	public static final int NEARBY 			= 2;
	public static final int SEARCH 			= 3;
	public static final int USERTAB 		= 4;
	public static final int HOT_CONCERTS_FRIEND 		= 5;

	private int mMode;
	private int mLayoutToInflate;
	private LayoutInflater mInflater;
	private DisplayImageOptions concertOptions;
	private Context mContext;

	public ConcertListAdapter ( Context context, int mode ) {
		super(context);
		mInflater = LayoutInflater.from(context);
		mMode = mode;
		mContext = context;
		
		concertOptions = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.concert_default)
			.showImageForEmptyUri(R.drawable.concert_default)
			.cacheOnDisc()
			.displayer(new FadeInBitmapDisplayer(100))
		.build();

		switch (mMode) {
		case NORMAL:
			mLayoutToInflate = R.layout.list_item_concert_activity;
			break;
		case NEARBY:
			mLayoutToInflate = R.layout.list_item_concert_nearby_activity;
			break;
		case SEARCH:
			mLayoutToInflate = R.layout.list_item_concert_search;
			break;
		case HOT_CONCERTS_FRIEND:
			mLayoutToInflate = R.layout.list_item_hot_concert;
			break;
		default:
			mLayoutToInflate = R.layout.list_item_concert_nearby_activity;
		}
	}

	@Override
	public View getView( int position, View convertView, ViewGroup parent ) {
		ViewHolder holder;

		if( convertView == null ) {
			convertView = mInflater.inflate( mLayoutToInflate, null );

			// creates a ViewHolder and store reference to child views
			holder 			= new ViewHolder();
			holder.photo 	= ( ImageView )convertView.findViewById( R.id.photo );
			holder.name 	= ( TextView )convertView.findViewById( R.id.concert_name );
			holder.venue 	= ( TextView )convertView.findViewById( R.id.venue );
			holder.date 	= ( TextView )convertView.findViewById( R.id.date );

			// rank and distance are looked up only in the modes that use them, and getView writes
			// them only under the same mode checks.
			if( mMode == HOT_CONCERTS_FRIEND ) {
				holder.rank 	= ( TextView )convertView.findViewById( R.id.rank );
			}

			if( mMode == NEARBY ) {
				holder.distance = ( TextView )convertView.findViewById( R.id.distance );
			}

			convertView.setTag( holder );
		}
		else {
			// uses ViewHolder stored with the view
			holder = ( ViewHolder )convertView.getTag();
		}

		final Concert concert = ( Concert )getItem( position );

		ImageUtil.setUrlImage(concert.image, holder.photo, concertOptions);

		holder.name.setText( concert.name );

		if( mMode == HOT_CONCERTS_FRIEND ) {
			// The rank is 1-based: position 0 shows "#1".
			holder.rank.setText( "#" + Integer.toString( position + 1 ) );
		}

		holder.venue.setText( concert.vname );

		if( concert.time_start == null ) {
			// A missing start time shows the localized not-available string.
			holder.date.setText( mContext.getString(R.string.NA) );
		}
		else {
			Calendar mydate = new GregorianCalendar();
			mydate.setTime( concert.time_start );
			// Calendar.MONTH is zero-based, hence the +1. Fields are not zero-padded, so a
			// single-digit month or day prints as one digit. The date is read in the device's
			// default time zone.
			holder.date.setText( mydate.get( Calendar.YEAR ) + "." + ( mydate.get( Calendar.MONTH ) + 1 ) + "." + mydate.get( Calendar.DAY_OF_MONTH ) );	
		}

		if( mMode == NEARBY ) {
			// first decimal digit of the distance in km (hundreds of metres)
			if( concert.dist >= 1000 ) {
				// For example, dist 2345 gives 2345 / 1000 = 2 and 2345 % 1000 / 100 = 3, so the
				// text is "2.3km". The tenth is truncated, not rounded.
				holder.distance.setText( Integer.toString( concert.dist / 1000 ) + "." + Integer.toString( concert.dist % 1000 / 100 ) + "km" );	
			}
			else {
				// For example, 850 gives 850 / 100 = 8, so "0.8km"; any value under 100 shows
				// "0.0km".
				holder.distance.setText( "0." + Integer.toString( concert.dist % 1000 / 100 ) + "km" );
			}

			// Leaves 5 pixels between the distance text and its compound drawable.
			holder.distance.setCompoundDrawablePadding( 5 );
		}
		else if( mMode == SEARCH ) {
			// Hides the venue in search rows. Since the mode never changes, recycled rows need no
			// reset.
			holder.venue.setVisibility( View.GONE );
		}

		return convertView;
	}

	static class ViewHolder {
		TextView rank;
		ImageView photo;
		TextView name;
		TextView venue;
		TextView date;
		TextView distance;
	}
}
