/*
 * List activity with the same empty/loading overlay, bound from its own layout in onCreate and put
 * in the loading state as soon as the activity is created. Switching to an empty state also calls
 * the inherited hideProgress, while the loading setters leave progress display alone. Subclasses
 * that replace the layout must look the overlay views up again.
 */
package com.drabedex.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drabedex.R;

public class LoadableListActivity extends ListActivityWithCustomTitle {
    protected ImageView mEmptyImage;

    protected ImageView mLoadingImage;

    protected ProgressBar mEmptyProgress;

    protected TextView mEmptyText;

    protected ProgressBar mHorizontalProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout has to be set before the lookups below, since findViewById searches the
        // current content view.
        setContentView(R.layout.loadable_list_activity);

        mEmptyImage = (ImageView) findViewById(R.id.emptyImage);
        mLoadingImage = (ImageView) findViewById(R.id.loadingImage);
        mEmptyProgress = (ProgressBar) findViewById(R.id.emptyProgress);
        mEmptyText = (TextView) findViewById(R.id.emptyText);
        mHorizontalProgress = (ProgressBar) findViewById(R.id.horizontalProgress);

        // Every screen starts in the loading state with the default text until setEmptyView or
        // another setter changes it.
        setLoadingView();
    }

    public void setEmptyView(int textId, int bitmapId) {
        mEmptyImage.setImageDrawable(this.getResources().getDrawable(bitmapId));
        mEmptyImage.setVisibility(View.VISIBLE);
        mEmptyProgress.setVisibility(View.GONE);
        mLoadingImage.setVisibility(View.GONE);

        mEmptyText.setText(textId);
        // Both empty states end with the inherited hideProgress; the loading setters never call
        // it.
        hideProgress();
    }

    public void setEmptyView(int textId) {
        mEmptyProgress.setVisibility(View.GONE);
        mLoadingImage.setVisibility(View.GONE);
        mEmptyImage.setVisibility(View.GONE);
        mEmptyText.setText(textId);
        hideProgress();
    }

    public void setEmptyView() {
        setEmptyView(R.string.no_results);
    }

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

    /**
     * Replaces the spinner with the horizontal bar; setHorizontalProgressBar then feeds it values
     * and hideHorizontalProgressBar removes it.
     */
    public void setHorizontal() {
        mHorizontalProgress.setVisibility(View.VISIBLE);
        mEmptyProgress.setVisibility(View.GONE);
    }

    public void setHorizontalProgressBar(int progress) {
        mHorizontalProgress.setProgress(progress);
    }

    public void hideHorizontalProgressBar() {
        mHorizontalProgress.setVisibility(View.GONE);
    }

    /**
     * Public route into the protected onActivityResult, so other objects can hand a result to this
     * activity.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        onActivityResult(requestCode, resultCode, data);
    }

}
