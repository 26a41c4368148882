/*
 * Shows one photo full screen with pinch zoom, taking its URL and action-bar title from the
 * com.drabedex.URL and com.drabedex.TITLE extras. onCreate finds the ImageView and sets the title
 * before ImageUtil.setUrlImage starts the load. A PhotoViewAttacher is attached only when listener
 * reports that the bitmap has loaded, so zoom is not available while loading or after a failed or
 * cancelled load.
 */
package com.drabedex.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.drabedex.R;
import com.drabedex.app.DrabedexFragmentActivity;
import com.drabedex.util.ImageUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoViewActivity extends DrabedexFragmentActivity {
    private PhotoViewAttacher mAttacher;
    private ImageView photo;
    private String photoUrl;
    private String metaname;

    private ActionBar actionBar;

    /**
     * Loaded photos are kept in the disc cache and faded in over 1000 ms when shown.
     */
    DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheOnDisc()
            .displayer(new FadeInBitmapDisplayer(1000))
            .build();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photoview_activity);

        photoUrl = getIntent().getExtras().getString("com.drabedex.URL");
        metaname = getIntent().getExtras().getString("com.drabedex.TITLE");

        initUi();
        initActionBar();
        // initUi must run first, because both this call and the listener's completion callback use
        // the photo view it finds.
        ImageUtil.setUrlImage(photoUrl, photo, options, listener);


    }

    private ImageLoadingListener listener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {

        }

        @Override
        public void onLoadingFailed(String s, View view, FailReason failReason) {

        }

        @Override
        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
            // The attacher is created only after the bitmap has loaded, so mAttacher stays null
            // when a load fails or is cancelled.
            mAttacher = new PhotoViewAttacher(photo);
            // Just to make sure that the best fit scale is used
            mAttacher.setScale(1, 0, 0, false);

        }

        @Override
        public void onLoadingCancelled(String s, View view) {

        }




    };

    private void initUi() {
        photo = (ImageView) findViewById(R.id.imageView);

    }

    private void initActionBar() {

        actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);

        actionBar.setTitle(metaname);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success;
        switch (item.getItemId()) {
            // The up button in the action bar closes the photo screen.
            case android.R.id.home:
                finish();
                success = true;
                break;

            default:
                success = super.onOptionsItemSelected(item);
        }
        return success;
    }

}
