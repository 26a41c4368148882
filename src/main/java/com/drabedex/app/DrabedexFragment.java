/*
 * Base fragment that drives a shared empty/loading overlay (image, spinner, text, loading image,
 * horizontal bar) and one reusable progress dialog. onAttach keeps the host activity,
 * initEmptyLoading binds the overlay views from the fragment's own view, and the setters then
 * switch between loading, empty and progress states by toggling visibility. The view fields start
 * null, so initEmptyLoading must run after the fragment's view exists and before any setter.
 */
package com.drabedex.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.drabedex.R;

public class DrabedexFragment extends SherlockFragment {
    
    protected Activity activity;
    
    protected ImageView mEmptyImage;

    protected ImageView mLoadingImage;

    protected ProgressBar mEmptyProgress;

    protected TextView mEmptyText;

    protected ProgressBar mHorizontalProgress;
 
    protected LinearLayout mEmptyLayout;

    protected ProgressDialog mProgressDialog;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Set before onCreate and onCreateView run, so subclasses can use it from those callbacks
        // on.
        this.activity = activity;
    }
    
    protected void initEmptyLoading() {

        // getView() is null until onCreateView has returned, so calling this earlier fails on the
        // first lookup.
        mEmptyImage = (ImageView) this.getView().findViewById(R.id.emptyImage);
        mLoadingImage = (ImageView) this.getView().findViewById(R.id.loadingImage);
        mEmptyText = (TextView) this.getView().findViewById(R.id.emptyText);
        mEmptyProgress = (ProgressBar) this.getView().findViewById(R.id.emptyProgress);
        mHorizontalProgress = (ProgressBar) this.getView().findViewById(R.id.horizontalProgress);

    }

    /**
     * Also hides the text, which none of the setEmptyView or setLoadingView overloads make visible
     * again.
     */
    protected void setEmptyLoadingGone() {
        mEmptyImage.setVisibility(View.GONE);
        mLoadingImage.setVisibility(View.GONE);
        mEmptyText.setVisibility(View.GONE);
        mEmptyProgress.setVisibility(View.GONE);
        mHorizontalProgress.setVisibility(View.GONE);
    }
    
    public void setEmptyView(int textId, int bitmapId) {
        mEmptyImage.setImageDrawable(this.getResources().getDrawable(bitmapId));
        mEmptyImage.setVisibility(View.VISIBLE);
        mEmptyProgress.setVisibility(View.GONE);
        mLoadingImage.setVisibility(View.GONE);

        mEmptyText.setText(textId);
    }
    
    /**
     * Text-only empty state; the text view's own visibility is left as it is.
     */
    public void setEmptyView(int textId) {
        mEmptyProgress.setVisibility(View.GONE);
        mLoadingImage.setVisibility(View.GONE);
        mEmptyImage.setVisibility(View.GONE);
        mEmptyText.setText(textId);
    }

    public void setEmptyView() {
        setEmptyView(R.string.no_results);
    }

    /**
     * Shows both the spinner and the loading image, whose drawable comes from setLoadingImage.
     */
    public void setLoadingView(int textId) {
        mEmptyProgress.setVisibility(View.VISIBLE);
        mLoadingImage.setVisibility(View.VISIBLE);
        mEmptyImage.setVisibility(View.GONE);
        mEmptyText.setText(textId);
    }

    public void setLoadingView() {
        setLoadingView(R.string.loading);
    }

    public void setLoadingImage(int resid) {
        mLoadingImage.setBackgroundResource(resid);
    }

    public void setBackgroundNull() {
        mEmptyProgress.setVisibility(View.GONE);
        mLoadingImage.setVisibility(View.GONE);
        mEmptyImage.setVisibility(View.GONE);
    }

    /**
     * Swaps the indeterminate spinner for the determinate bar; the loading image and text keep
     * their state.
     */
    public void setHorizontal() {
        mHorizontalProgress.setVisibility(View.VISIBLE);
        mEmptyProgress.setVisibility(View.GONE);
    }

    /**
     * ProgressBar clamps the value to 0..max, which is 100 unless the layout sets another max;
     * e.g. 40 fills 40 percent.
     */
    public void setHorizontalProgressBar(int progress) {
        mHorizontalProgress.setProgress(progress);
    }

    public void hideHorizontalProgressBar() {
        mHorizontalProgress.setVisibility(View.GONE);
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows a dialog with an indeterminate progress bar.
     *
     * @param titleId Resource id for the title of the dialog
     * @param messageId Resource id for the message body of the dialog
     */
    public void showProgress(int titleId, int messageId) {     

        // Only the first call creates the dialog; later calls re-show the same one, so the titleId
        // and messageId passed then are ignored.
        if (mProgressDialog == null) {
            mProgressDialog = ProgressDialog.show(this.getActivity(), getString(titleId), getString(messageId));
        } else {
            mProgressDialog.show();
        }

    }

    public void hideProgress() {
        
        // If dismiss throws IllegalArgumentException, dropping the reference makes the next
        // showProgress build a new dialog.
        try {  
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        } catch (IllegalArgumentException ex){
            mProgressDialog = null;
        }
    }
}
