/*
 * Plays the same role for list activities: onCreate sets the shared pull-to-refresh layout, caches
 * three typefaces from Mironid and builds a Refresher around this activity. onResume asks that
 * Refresher whether data is stale and, if so, calls refresh(), which does nothing here.
 * Empty-state views are found separately, and both a left and a right drawer can be attached.
 * Progress dialog handling matches the fragment version.
 */
package com.drabedex.app;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.drabedex.Mironid;
import com.drabedex.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.menudrawer.Position;

/**
 * List-activity counterpart of DrabedexFragmentActivity. It finds its views only when
 * initEmptyLoading() runs, not in onCreate().
 */
public class DrabedexListActivity extends SherlockListActivity implements Refreshable {

    protected LayoutInflater mInflater;
    protected static ImageView mImageView;
    
    protected Refresher mRefresher;
    protected ProgressBar mEmptyProgress, mHorizontalProgress;
    protected ImageView mEmptyImage, mLoadingImage;
    protected TextView mEmptyText;
    protected PullToRefreshListView mPullRefreshListView;
    protected ListView actualListView;
    protected Mironid mironid;
    
    protected MenuDrawer mMenuDrawerLeft, mMenuDrawerRight;
    
    protected int pixel_difference;
    
    protected Typeface tf, tf_bold, tf_thin;
    
    private ProgressDialog mProgressDialog;
    
    /**
     * Reuses the fragment activity's nested holder type; its package-private fields stay reachable
     * because both classes share a package.
     */
    protected final DrabedexFragmentActivity.ListStateHolder mListStateHolder = new DrabedexFragmentActivity.ListStateHolder();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loadable_pull_refresh_list_activity);
        mironid = ((Mironid) getApplication());
        // Fetched once per activity, so subclasses can use the fonts right after super.onCreate.
        tf = mironid.getTypeface();
        tf_bold = mironid.getTypefaceBold();
        tf_thin = mironid.getTypefaceThin();
        mInflater = LayoutInflater.from(this);
        // Built in onCreate because onResume, which always follows it, queries it.
        mRefresher = new Refresher(this);
    }

    @Override
    public void refresh() {
    	
    }
    
    
    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, including the first one after onCreate.
        if (mRefresher.refreshRequired()) {
            refresh();
        }
        
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
 
    /**
     * Must run after setContentView and before setLoadingImage, or mLoadingImage is still null
     * there.
     */
    protected void initEmptyLoading(){
        mEmptyImage = (ImageView)findViewById(R.id.emptyImage);
        mLoadingImage = (ImageView)findViewById(R.id.loadingImage);
        mEmptyText = (TextView) findViewById(R.id.emptyText);
        mEmptyProgress = (ProgressBar)findViewById(R.id.emptyProgress);
        mHorizontalProgress = (ProgressBar)findViewById(R.id.horizontalProgress);
    }
    
    protected void initDrawer() {
          mMenuDrawerLeft = MenuDrawer.attach(this, MenuDrawer.Type.BEHIND, Position.LEFT, MenuDrawer.MENU_DRAG_WINDOW);
          // No size is set, so both drawers keep the library's default width.
          mMenuDrawerRight = MenuDrawer.attach(this, MenuDrawer.Type.BEHIND, Position.RIGHT, MenuDrawer.MENU_DRAG_WINDOW);
	}
    
    @Override
    public boolean isEmpty() {
    	// Always reports the list as non-empty unless a subclass overrides it.
    	return false;
    }
    
    public void setLoadingImage(int resid) {
    	mLoadingImage.setBackgroundResource(resid);
	}
    
    protected void loadImage(String imageUrl, ImageView imageView) {
        ImageLoader.getInstance().displayImage(imageUrl, imageView);
    }

	protected void onEvent(String string) {
    	
	}
    
	/**
	 * The first call's title and message stick; later calls re-show the existing dialog.
	 */
	public void showProgress(int titleID, int messageID) {
		if (mProgressDialog == null) {
			mProgressDialog = ProgressDialog.show(this,
					getString(titleID), getString(messageID));
		} else {
			mProgressDialog.show();
		}
	}

	/**
	 * After an IllegalArgumentException the reference is dropped, so the next showProgress creates
	 * a fresh dialog.
	 */
	public void hideProgress() {
		try {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
		} catch (IllegalArgumentException e) {
			mProgressDialog = null;
		}
	}
    
}
