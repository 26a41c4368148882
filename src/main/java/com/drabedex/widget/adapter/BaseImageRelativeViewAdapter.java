/*
 * A RelativeLayout that shows an image fetched through a RemoteResourceManager and opens a link in
 * WebViewActivity when the loaded image is tapped. setImage records the URL, target view and
 * fallback drawable, then updatePhoto tries to decode the resource from the manager. When the
 * resource is not there yet, the view keeps the fallback, requests the URL and waits for its
 * observer. The observer's callback posts updatePhoto to mHandler. Once a bitmap is shown, the
 * observer is removed and later manager updates no longer reach this view.
 */
package com.drabedex.widget.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.drabedex.activity.WebViewActivity;
import com.drabedex.util.RemoteResourceManager;

import java.io.InputStream;
import java.util.Observable;
import java.util.Observer;

public class BaseImageRelativeViewAdapter extends RelativeLayout{
	private String mUrl;
	private ImageView mImageView;
	private int mDefaultResId;
	private RemoteResourceManagerObserver mObserver;
	/**
	 * Created along with the view, so it posts to the looper of the thread that constructed it.
	 */
	protected Handler mHandler = new Handler();
	private RemoteResourceManager mRrm;
	private String mLinkUrl;
	
	public BaseImageRelativeViewAdapter(Context context, RemoteResourceManager rrm) {
		super(context);
		mRrm = rrm;
		mObserver = new RemoteResourceManagerObserver();
        // Registers immediately, before any setImage call; update ignores notifications until
        // mImageView is set.
        mRrm.addObserver(mObserver);
	}

	protected void setImage(String url, ImageView photo, int resId) {
		mUrl = url;
		mImageView = photo;
		mDefaultResId = resId;

		if (!updatePhoto()) {
			// The observer is null after an earlier successful load, so it is registered again
			// before the new request.
			if (mObserver == null) {
				mObserver = new RemoteResourceManagerObserver();
				mRrm.addObserver(mObserver);
			}
			mRrm.request(Uri.parse(mUrl));
		}
	}
	
	protected void setImage(String url, ImageView photo, int resId, String linkUrl) {
		// Stored before loading. The click listener reads this field at click time, so a later
		// call also changes the link of an image already shown.
		mLinkUrl = linkUrl;
		setImage(url, photo, resId);
	}

	private boolean updatePhoto() {
		// Returns false only when the URL is non-empty and the manager does not have the resource
		// yet. An empty URL, a failed decode or an exception shows the fallback and returns true,
		// so no request is made in those cases.
		boolean retValue = true;
		// Cleared first so that a fallback image is never clickable; only a decoded bitmap gets a
		// listener.
		mImageView.setOnClickListener(null);
		
		try {
			if (! TextUtils.isEmpty(mUrl)) {
				final Uri uri = Uri.parse(mUrl);
				if (mRrm.exists(uri)) {		
					final InputStream is = mRrm.getInputStream(uri);
					final Bitmap bitmap;
					try {
						bitmap = BitmapFactory.decodeStream(is);
					} finally {
						// The stream is closed even when decoding throws.
						is.close();
					}
					if (bitmap != null) {
						mImageView.setImageBitmap(bitmap);
						removeObserver();
						mImageView.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent action = new Intent(getContext(), WebViewActivity.class);
						    	action.setAction(Intent.ACTION_VIEW);
						    	action.putExtra("com.drabedex.WebViewActivity.INTENT_EXTRA_URL", mLinkUrl);
						    	getContext().startActivity(action);
								
							}
						});
					}
					else {
						mImageView.setImageResource(mDefaultResId);
					}
				}
				else {
					mImageView.setImageResource(mDefaultResId);
					retValue = false;
				}
			}
			else {
				mImageView.setImageResource(mDefaultResId);
			}
		}
		catch (Exception ex) {
			mImageView.setImageResource(mDefaultResId);
		}

		
		return retValue;
	}
	
	public void removeObserver() {
		if (mObserver != null) {
			mRrm.deleteObserver(mObserver);
			mObserver = null;
		}
	}

	private class RemoteResourceManagerObserver implements Observer {

		@Override
		public void update(Observable observable, Object data) {
			// Any notification from the manager triggers a retry, whichever resource it concerns;
			// updatePhoto checks the stored URL again.
			if (mImageView != null) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						updatePhoto();
					}
				});
			}
		}
	}
}
