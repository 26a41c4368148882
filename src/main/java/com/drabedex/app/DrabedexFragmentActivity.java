/*
 * Backs pull-to-refresh list screens: onCreate inflates one shared layout, caches its list,
 * empty-state and progress views, and routes the pull gesture to refresh(), a no-op hook that
 * subclasses override to reload data. The empty-state helpers all toggle the same cached container
 * and text view, so they need onCreate to have run first. A single progress dialog is created
 * lazily, reused across calls and dismissed in onDestroy. Other helpers attach a left drawer,
 * store a shortcut through shortcutDB, and load images through the Universal Image Loader
 * singleton.
 */
package com.drabedex.app;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.drabedex.Mironid;
import com.drabedex.R;
import com.drabedex.types.Comments;
import com.drabedex.types.Shortcut;
import com.drabedex.util.AppUtil;
import com.drabedex.util.MainNavigationUtil;
import com.drabedex.util.shortcutDB;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.menudrawer.Position;

public class DrabedexFragmentActivity extends SherlockFragmentActivity {

    protected LayoutInflater mInflater;
    /**
     * Static, so one view is shared by every instance of this class and its subclasses;
     * setUrlImage is the method here that reads it.
     */
    protected static ImageView mImageView;
    protected FragmentManager fragmentManager;
    protected FragmentTransaction fragmentTransaction;
    
    protected ActionBar actionBar;
    protected MainNavigationUtil mainNavUtil;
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
     * Final and created per activity, so paging and reply state survives between refreshes of the
     * same screen.
     */
    protected final ListStateHolder mListStateHolder = new ListStateHolder();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every id looked up below must exist in this layout, since the helpers dereference these
        // fields without null checks.
        setContentView(R.layout.loadable_pull_refresh_list_activity);
        mPullRefreshListView = (PullToRefreshListView)findViewById(R.id.pull_refresh_list);
        mEmptyImage = (ImageView) findViewById(R.id.emptyImage);
        mLoadingImage = (ImageView) findViewById(R.id.loadingImage);
        mEmptyProgress = (ProgressBar) findViewById(R.id.emptyProgress);
        mEmptyText = (TextView) findViewById(R.id.emptyText);
        // Both fields end up holding the same view; the private copy is the one the spinning and
        // empty helpers use.
        emptyText = mEmptyText;
        emptyLoadingLayout = (LinearLayout) findViewById(android.R.id.empty);
        mHorizontalProgress = (ProgressBar) findViewById(R.id.horizontalProgress);
		// The pull-to-refresh widget wraps an ordinary ListView, and list setup such as the
		// divider rule goes through that inner view.
		actualListView = mPullRefreshListView.getRefreshableView();
		actualListView.setHeaderDividersEnabled(false);
        // Set a listener to be invoked when the list should be refreshed.
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
        	@Override
        	public void onRefresh() {
        		// Delegates to the overridable hook, which does nothing unless a subclass fills it
        		// in.
        		refresh();
        	}
        });
        // The cast throws ClassCastException if the application object is not a Mironid.
        mironid = ((Mironid) getApplication());
        mInflater = LayoutInflater.from(this);
    }

    public void refresh() {
    	
    }
    
    
    @Override
    protected void onResume() {
        super.onResume();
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
        // Dismissing before super.onDestroy keeps the dialog's window from outliving its activity.
        hideProgress();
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

    protected void initDrawer() {
          // Only the left drawer is attached here, so mMenuDrawerRight stays null unless a
          // subclass sets it.
          mMenuDrawerLeft = MenuDrawer.attach(this, MenuDrawer.Type.BEHIND, Position.LEFT, MenuDrawer.MENU_DRAG_WINDOW);
          // The width set next is the screen width minus 48dp; if getDptoPx(48) gives 144 on a
          // 1080-pixel-wide screen, the drawer is 936 pixels wide.
          mMenuDrawerLeft.setTouchMode(2);
          // Set the size of the drawer in pixels
          mMenuDrawerLeft.setMenuSize((int)(getResources().getDisplayMetrics().widthPixels) - AppUtil.getDptoPx(48) );
          
    }
    
    /** Keeps this page (type S, A, U or C, its id and titles) in the shortcuts list, UserTabActivity. */
    protected void addshortcut(String type, long id, String title, String title2) {
        Shortcut shortcut = new Shortcut();
        shortcut.type = type;
        shortcut.id = id;
        shortcut.title = title;
        shortcut.title2 = title2;
        // Each call opens a new shortcutDB and stores the item; the toast appears only if putItem
        // returns without throwing.
        new shortcutDB(this).putItem(shortcut);
        Toast.makeText(this, R.string.shortcut_added, Toast.LENGTH_SHORT).show();
    }

    protected void loadImage(String imageUrl, ImageView imageView) {
        // Uses the loader's default display options; the ImageLoader singleton must already be
        // initialized.
        ImageLoader.getInstance().displayImage(imageUrl, imageView);
    }

    /**
     * Assigned in onCreate; the helpers below throw NullPointerException if called before it.
     */
    private LinearLayout emptyLoadingLayout;
    private TextView emptyText;
    
	protected void onEvent(String string) {
	}

    public void setLoadingImage(int resid) {
    	// The drawable goes in as the background, not the image content.
    	mLoadingImage.setBackgroundResource(resid);
	}
    
	/**
	 * Hides the message text so only the loading content shows inside the container.
	 */
	protected void startSpinning() {
		emptyText.setVisibility(View.GONE);
		emptyLoadingLayout.setVisibility(View.VISIBLE);
		showEmptyLayout(true);
	}

	/**
	 * Leaves the message text's visibility unchanged.
	 */
	protected void stopSpinning() {
		emptyLoadingLayout.setVisibility(View.GONE);
		showEmptyLayout(false);
	}
    
	protected void showEmpty() {
		emptyText.setVisibility(View.VISIBLE);
		showEmptyLayout(true);
	}

	protected void hideEmptyLayout() {
		showEmptyLayout(false);
	}

	/**
	 * The single visibility switch the other helpers go through.
	 */
	protected void showEmptyLayout(boolean show) {
		emptyLoadingLayout.setVisibility(show ? View.VISIBLE : View.GONE);
	}
	
    

	/**
	 * Only the first call uses the ids; with titles A and B, a later call with C and D shows the
	 * same dialog still reading A and B.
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
	 * A dismiss failure clears the reference so the next showProgress builds a new dialog; after a
	 * normal dismiss the dialog is kept for reuse.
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

	public static void setUrlImage(String url, DisplayImageOptions options) {
		ImageLoader.getInstance().displayImage(url, mImageView, options);
	}
	
	 
	/**
	 * Plain mutable list state. deleteId, threadId and delComment are package-private, so only
	 * classes in com.drabedex.app can reach them.
	 */
	public static final class ListStateHolder {
        public long lastId;
        public int lastIndex;
        public boolean hasNext; 
        long deleteId;
        public long replyId;
        public Comments comments;
        long threadId;
        int delComment;
    }


}
