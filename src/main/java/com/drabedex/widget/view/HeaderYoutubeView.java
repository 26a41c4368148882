/*
 * Header row that shows one to three video thumbnails through the image slots of
 * BaseGroupImageLinearView. Each setDataAdapter overload inflates list_item_youtube into this
 * view, sets the slot count and loads thumbnails into the photo views, filling them from the
 * right. One video uses photo3, two use photo2 and photo3, and three use all three views. The
 * view's context must be an Activity, because the inflater is taken by casting it. Touch events
 * reaching this group are also fed to its own onTouchEvent while still being passed on to the
 * children.
 */
package com.drabedex.widget.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.drabedex.R;
import com.drabedex.types.YouTubeVideo;
import com.drabedex.util.RemoteResourceManager;

public class HeaderYoutubeView extends BaseGroupImageLinearView{
	
	WebView mWebView;
	Context mContext;
	public HeaderYoutubeView(Context context, RemoteResourceManager manager) {
		super(context, manager);
		this.mContext = context;
	}
	
		
	/**
	 * Runs this view's own touch handling on every event, then returns false so nothing is
	 * intercepted, and the child under the finger still gets the whole gesture.
	 */
	@Override
	public boolean onInterceptTouchEvent(final MotionEvent ev) {
		onTouchEvent(ev);
		return false;
	}
	
	public void setDataAdapter(YouTubeVideo v1) {
		// The cast throws ClassCastException unless the context is an Activity, and each call
		// inflates the layout again.
		LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
		inflater.inflate(R.layout.list_item_youtube, this);
		setCount(1);
		((ImageView) findViewById(R.id.photo3)).setVisibility(VISIBLE);
		setImage3(v1.thumbnail, (ImageView) findViewById(R.id.photo3), R.drawable.transparent_one_pixel);
	}
	
	public void setDataAdapter(YouTubeVideo v1, YouTubeVideo v2) {
		LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
		inflater.inflate(R.layout.list_item_youtube, this);
		setCount(2);
		((ImageView) findViewById(R.id.photo2)).setVisibility(VISIBLE);
		((ImageView) findViewById(R.id.photo3)).setVisibility(VISIBLE);
		setImage2(v1.thumbnail, (ImageView) findViewById(R.id.photo2), R.drawable.transparent_one_pixel);
		setImage3(v2.thumbnail, (ImageView) findViewById(R.id.photo3), R.drawable.transparent_one_pixel);
	}
	
	public void setDataAdapter(YouTubeVideo v1, YouTubeVideo v2, YouTubeVideo v3) {
		LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
		inflater.inflate(R.layout.list_item_youtube, this);
		setCount(3);
		setImage1(v1.thumbnail, (ImageView) findViewById(R.id.photo1), R.drawable.transparent_one_pixel);
		setImage2(v2.thumbnail, (ImageView) findViewById(R.id.photo2), R.drawable.transparent_one_pixel);
		setImage3(v3.thumbnail, (ImageView) findViewById(R.id.photo3), R.drawable.transparent_one_pixel);
		((ImageView) findViewById(R.id.photo1)).setVisibility(VISIBLE);
		((ImageView) findViewById(R.id.photo2)).setVisibility(VISIBLE);
		((ImageView) findViewById(R.id.photo3)).setVisibility(VISIBLE);
	}
	
	
	/**
	 * One listener covers the whole row, not each thumbnail.
	 */
	public void setListener(View.OnClickListener l) {
		setOnClickListener(l);
	}
	/**
	 * Loads each URL the page navigates to into the same WebView and returns true, so the
	 * navigation is handled here and not handed to another app; page start and finish just use the
	 * base behavior.
	 */
	private class EmbeddedWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}
	}

}
