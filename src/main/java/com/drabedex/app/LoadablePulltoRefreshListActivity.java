/*
 * Variant of the loadable list that swaps in a pull-to-refresh layout and rebinds the overlay
 * views to it. The pull gesture calls refresh(), which does nothing here and is overridden by
 * subclasses to reload.
 */
package com.drabedex.app;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drabedex.R;

public class LoadablePulltoRefreshListActivity extends LoadableListActivity {

    protected PullToRefreshListView mPullRefreshListView;

    protected ListView actualListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Replaces the layout set by the parent's onCreate, so the overlay fields are looked up
        // again; the parent's references point at views no longer shown.
        setContentView(R.layout.loadable_pull_refresh_list_activity);

        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);

        mEmptyImage = (ImageView) findViewById(R.id.emptyImage);
        mLoadingImage = (ImageView) findViewById(R.id.loadingImage);
        mEmptyProgress = (ProgressBar) findViewById(R.id.emptyProgress);
        mEmptyText = (TextView) findViewById(R.id.emptyText);
        mHorizontalProgress = (ProgressBar) findViewById(R.id.horizontalProgress);

        // Get the ListView 
        actualListView = mPullRefreshListView.getRefreshableView();

        // Stops a divider from being drawn below header views of the inner list.
        actualListView.setHeaderDividersEnabled(false);

        // Set a listener to be invoked when the list should be refreshed.
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
    }

    @Override
    public void refresh() {

    }

}
