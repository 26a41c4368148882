/*
 * A subclass fills each slot with setImage1, setImage2 or setImage3. Each call stores the URL and
 * ImageView, registers that slot's observer and tries updatePhoto at once, calling request only
 * when the file is not yet in the RemoteResourceManager. Each observer reacts to every manager
 * notification by posting updatePhoto for its own slot onto mHandler, so decoding and view changes
 * run on the thread that built this view. The shared mDefaultResId holds the value from whichever
 * setImage call ran last, for all three slots.
 */
package com.drabedex.widget.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.drabedex.R;
import com.drabedex.activity.WebViewActivity;
import com.drabedex.util.ImageUtil;
import com.drabedex.util.RemoteResourceManager;

import java.io.InputStream;
import java.util.Observable;
import java.util.Observer;

/**
 * Shows up to three remote images from one shared RemoteResourceManager. Each slot has its own
 * observer, registered when the slot is set and dropped once the slot is settled.
 */
public class BaseGroupImageLinearView extends LinearLayout 
{
	private RemoteResourceManagerObserver1 mObserver1;
	private RemoteResourceManagerObserver2 mObserver2;
	private RemoteResourceManagerObserver3 mObserver3;
	private RemoteResourceManager mRrm;
	private ImageView mImageView1,mImageView2,mImageView3;
	private String mUrl1, mUrl2, mUrl3;
	private String mLinkUrl;
	
	/**
	 * Created without a Looper argument, so it binds to the thread that constructs the view,
	 * normally the UI thread.
	 */
	protected Handler mHandler = new Handler();
	private int count = -1, cur_count=0;
	private int mDefaultResId;
	
	public BaseGroupImageLinearView(Context context, RemoteResourceManager rrm) 
	{
		super(context);
        mRrm = rrm;
		mObserver1 = new RemoteResourceManagerObserver1();
		mObserver2 = new RemoteResourceManagerObserver2();
		mObserver3 = new RemoteResourceManagerObserver3();
    }
	
	protected void setCount(int i){count=i;}
	/**
	 * The observer is added before the first updatePhoto, so a download that completes before
	 * request is reached still triggers a retry.
	 */
	protected void setImage1(String url, ImageView iv, int defaultResId) 
	{
		mUrl1 = url;
		mImageView1 = iv;
		mRrm.addObserver(mObserver1);
		mDefaultResId = defaultResId;

		// A null or empty URL settles the slot with the default image at once, so request is never
		// called with it.
		if (!updatePhoto(1)) {
			mRrm.request(Uri.parse(mUrl1));
		}

	}
	protected void setImage2(String url, ImageView iv, int defaultResId) 
	{
		mUrl2 = url;
		mImageView2 = iv;
		mRrm.addObserver(mObserver2);
		mDefaultResId = defaultResId;

		if (!updatePhoto(2)) {
			mRrm.request(Uri.parse(mUrl2));
		}

	}
	protected void setImage3(String url, ImageView iv, int defaultResId) 
	{
		mUrl3 = url;
		mImageView3 = iv;
		mRrm.addObserver(mObserver3);
		mDefaultResId = defaultResId;

		if (!updatePhoto(3)) {
			mRrm.request(Uri.parse(mUrl3));
		}

	}

	/**
	 * Returns false only when the slot's ImageView is unset or its file is not yet downloaded.
	 * Every other outcome, including a failed decode or an exception, shows an image and returns
	 * true. Example: setImage2 with an uncached URL returns false, so request runs. After the
	 * download, observer 2 calls this again, exists is now true, and the bitmap is decoded and
	 * observer 2 removed.
	 */
	private boolean updatePhoto(int i) {
		boolean updatedPhoto = false;
		ImageView mImageView = null;
		String mUrl = "";
		if(i==1)
		{
			mImageView = mImageView1;
			mUrl       = mUrl1;
		}
		else if(i==2)
		{
			mImageView = mImageView2;
			mUrl       = mUrl2;
		}
		else if(i==3)
		{
			mImageView = mImageView3;
			mUrl       = mUrl3;
		}
		// Also catches any i other than 1 to 3, which leaves mImageView null.
		if(mImageView==null)
			return updatedPhoto;
		try {
			if (!TextUtils.isEmpty(mUrl)) {
				
				Uri uri = Uri.parse(mUrl);
				if (mRrm.exists(uri)) {
					InputStream is = mRrm.getInputStream(uri);
					Bitmap b;
					try {
						// The stream is closed in finally even when decoding throws; that
						// exception then reaches the outer catch and the default image.
						b = BitmapFactory.decodeStream(is, new Rect(-1, -1, -1, -1),ImageUtil.getDefaultBitmapOptions());
					} finally {
						if (is != null)
							is.close();
					}
					if (b != null) 
					{
						// The decoded bitmap becomes the background, with img_ontube drawn over it
						// as the foreground image.
						mImageView.setImageResource(R.drawable.img_ontube);
						mImageView.setBackgroundDrawable(new BitmapDrawable(b));
						mImageView.setVisibility(View.VISIBLE);
						mImageView.postInvalidate();
						updatedPhoto = true;
						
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
					else{
						mImageView.setImageDrawable(getResources().getDrawable(mDefaultResId));
						updatedPhoto = true;
					}

				}
				else 
				{
					// While the file is absent the default shows, updatedPhoto stays false, and
					// the slot's observer stays registered for the retry.
					mImageView.setImageDrawable(getResources().getDrawable(mDefaultResId));
				}
			} 
			else 
			{
				mImageView.setImageDrawable(getResources().getDrawable(mDefaultResId));
				updatedPhoto = true;
			}
		}
		catch (Exception e) 
		{
			mImageView.setImageDrawable(getResources().getDrawable(mDefaultResId));
			updatedPhoto = true;
		}
		// A settled slot, with or without a bitmap, stops listening, so later downloads do not
		// decode it again.
		if (updatedPhoto)
			removeObserver(i);
		return updatedPhoto;
	}

	/**
	 * Nulling the field makes a second call for the same slot a no-op.
	 */
	public void removeObserver(int i) 
	{
		if (i==1){
			if(mObserver1!=null){
			    mRrm.deleteObserver(mObserver1);
			    mObserver1=null;
			}
		}
		else if (i==2){
			if(mObserver2!=null){
			    mRrm.deleteObserver(mObserver2);
			    mObserver2=null;
			}
		}
		else if (i==3){
			if(mObserver3!=null){
			    mRrm.deleteObserver(mObserver3);
			    mObserver3=null;
			}
		}
	}
	
    /**
     * Used to be notified by the {@link RemoteResourceManager} when a resource
     * we care about downloads.
     */
    private class RemoteResourceManagerObserver1 implements Observer 
    {
        public void update(Observable observable, Object data) 
        {
        	// Runs on whichever thread notified the manager, and for any resource. The null check
        	// skips a slot never set, and updatePhoto itself rechecks exists for this slot's URL.
        	if (mImageView1 != null)
					mHandler.post(new Runnable() 
					{
	                public void run() 
	                {
	                	updatePhoto(1);
	                }
					});
   
        }
    }
    /**
     * Used to be notified by the {@link RemoteResourceManager} when a resource
     * we care about downloads.
     */
    private class RemoteResourceManagerObserver2 implements Observer 
    {
        public void update(Observable observable, Object data) 
        {
        	// Same deferral as observer 1, for slot 2.
        	if (mImageView2 != null)
					mHandler.post(new Runnable() 
					{
	                public void run() 
	                {
	                	updatePhoto(2);
	                }
					});
   
        }
    }
    
    /**
     * Used to be notified by the {@link RemoteResourceManager} when a resource
     * we care about downloads.
     */
    private class RemoteResourceManagerObserver3 implements Observer 
    {
        public void update(Observable observable, Object data) 
        {
        	// Same deferral as observer 1, for slot 3.
        	if (mImageView3 != null)
					mHandler.post(new Runnable() 
					{
	                public void run() 
	                {
	                	updatePhoto(3);
	                }
					});
   
        }
    }
}
