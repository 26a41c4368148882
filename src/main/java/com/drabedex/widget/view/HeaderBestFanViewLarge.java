/*
 * Shows one best-fan user in one of two layouts: setData shows the nickname and an "@"-prefixed
 * username, and setDataAdapter shows the nickname and photo. Inflation happens inside each setter
 * rather than the constructor, so the view stays empty until one of them runs.
 */
package com.drabedex.widget.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drabedex.R;
import com.drabedex.types.User;
import com.drabedex.util.ImageUtil;
import com.drabedex.util.SquareImageDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class HeaderBestFanViewLarge extends RelativeLayout {
	private DisplayImageOptions userOptions;
	
	public HeaderBestFanViewLarge(Context context) {
		super(context);
		// The square displayer is passed 100; only setDataAdapter loads a photo with these
		// options.
		this.userOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.user_default)
				.showImageForEmptyUri(R.drawable.user_default)
				.cacheInMemory()
				.cacheOnDisc()
				.displayer(new SquareImageDisplayer(100))
				.build();
	}
	
	public void setData(User bf){
		((Activity) this.getContext()).getLayoutInflater().inflate(R.layout.bestfan_activity_info, this);
		View item = this.findViewById(R.id.listitem);
		TextView nickname = (TextView)this.findViewById(R.id.text1);
		nickname.setText(bf.nickname);
		TextView username = (TextView)this.findViewById(R.id.user_id);
		// Prefixes the username with @, e.g. "fan01" becomes "@fan01", drawn in grey.
		username.setText("@"+bf.username);
		username.setTextColor(Color.GRAY);
		
		item.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				
			}
		});
	}
	
	public void setDataAdapter(User bf){
		((Activity) this.getContext()).getLayoutInflater().inflate(R.layout.bestfan_activity_artist, this);
		this.findViewById(R.id.listitem);
		TextView nickname = (TextView)this.findViewById(R.id.text1);
		nickname.setText(bf.nickname);
		
		ImageView photo = (ImageView)this.findViewById(R.id.photo);
		ImageUtil.setUrlImage(bf.photo, photo, userOptions);
	}

	
}
