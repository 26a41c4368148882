/*
 * Shows one remote image in a RelativeLayout, optionally clickable to open WebViewActivity on a
 * link URL. The observer is registered in the constructor. setImage tries updatePhoto at once and
 * requests the file only when it is not yet downloaded, and each later notification posts
 * updatePhoto onto mHandler. The observer is removed only after a bitmap decodes, so after a
 * failed decode or an empty URL it stays registered and later notifications retry.
 */
package com.drabedex.widget.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.drabedex.activity.WebViewActivity;
import com.drabedex.util.ImageUtil;
import com.drabedex.util.RemoteResourceManager;

import java.io.InputStream;
import java.util.Observable;
import java.util.Observer;

public class BaseImageRelativeView extends RelativeLayout 
{

	private RemoteResourceManagerObserver mObserver;
	private RemoteResourceManager mRrm;
	private ImageView mImageView;
	private String mUrl;
	private String mLinkUrl;
	
	protected Handler mHandler = new Handler();
	private int mDefaultResId;
	
	public BaseImageRelativeView(Context context, RemoteResourceManager rrm) 
	{
		super(context);
        mRrm = rrm;
		mObserver = new RemoteResourceManagerObserver();
        mRrm.addObserver(mObserver);
    }

	protected void setImage(String url, ImageView iv, int defaultResId) 
	{
		mUrl = url;
		mImageView = iv;
		mDefaultResId = defaultResId;

		if (!updatePhoto()) {
			mRrm.request(Uri.parse(mUrl));
		}

	}
	
	/**
	 * mLinkUrl is set before delegating because updatePhoto reads it when it attaches the click
	 * handler.
	 */
	protected void setImage(String url, ImageView iv, int defaultResId, String linkUrl) 
	{
		mLinkUrl = linkUrl;
		setImage(url, iv, defaultResId);
	}

	private boolean updatePhoto() {
		// only a resource that is not downloaded yet reports false
		boolean updatedPhoto = true;
		// Cleared first so a link from an earlier load does not stay on the view when this load
		// ends without a bitmap.
		mImageView.setOnClickListener(null);
		try {
			if (!TextUtils.isEmpty(mUrl)) {
				
				Uri uri = Uri.parse(mUrl);
				if (mRrm.exists(uri)) {
					InputStream is = mRrm.getInputStream(uri);
					Bitmap b;
					try {
						b = BitmapFactory.decodeStream(is, new Rect(-1, -1, -1, -1),ImageUtil.getDefaultBitmapOptions());
					} finally {
						if (is != null) is.close();
					}
					if (b != null) 
					{
						mImageView.setImageBitmap(b);

						// Only a successful decode unregisters, so later downloads of other
						// resources no longer reach this view.
						removeObserver();
						
						if(mLinkUrl!=null){
							mImageView.setOnClickListener(new OnClickListener() {
								public void onClick(View view) {
									Intent intent = new Intent(getContext(),WebViewActivity.class);
									intent.setAction(Intent.ACTION_VIEW);
									intent.putExtra("com.drabedex.WebViewActivity.INTENT_EXTRA_URL", mLinkUrl);
									getContext().startActivity(intent);
								}
							});
						}
					}
					else
						mImageView.setImageDrawable(getResources().getDrawable(mDefaultResId));

				}
				else 
				{
					mImageView.setImageDrawable(getResources().getDrawable(mDefaultResId));
					updatedPhoto = false;
				}
			} 
			else 
			{
				mImageView.setImageDrawable(getResources().getDrawable(mDefaultResId));
			}
		}
		catch (Exception e) 
		{
			mImageView.setImageDrawable(getResources().getDrawable(mDefaultResId));
		}
		return updatedPhoto;
	}

	public void removeObserver() 
	{
		if (mObserver != null) 
		{
			mRrm.deleteObserver(mObserver);
			mObserver = null;
		}
	}
	
    /**
     * Used to be notified by the {@link RemoteResourceManager} when a resource
     * we care about downloads.
     */
    private class RemoteResourceManagerObserver implements Observer 
    {
        /**
         * Called on the notifying thread for any download; posting defers updatePhoto to the
         * view's thread, where it checks exists for mUrl again.
         */
        public void update(Observable observable, Object data) 
        {
        	if (mImageView != null)
					mHandler.post(new Runnable() 
					{
	                public void run() 
	                {
	                	updatePhoto();
	                }
					});
   
        }
    }
}
