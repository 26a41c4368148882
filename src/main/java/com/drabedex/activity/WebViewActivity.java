package com.drabedex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.drabedex.app.DrabedexFragmentActivity;

/**
 * Shows a web page inside the app: the notice, the terms, a profile settings page or a link of a
 * post. Links on the page stay in the view.
 */
public class WebViewActivity extends DrabedexFragmentActivity {

    /** The (extra) key of the URL to show. */
    public static final String INTENT_EXTRA_URL = "com.drabedex.WebViewActivity.INTENT_EXTRA_URL";

    private WebView mWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String url = intent.getStringExtra(INTENT_EXTRA_URL);
        if (url == null) {
            finish();
            return;
        }
        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient());
        setContentView(mWebView);

        actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        String title = intent.getStringExtra("com.drabedex.TITLE");
        actionBar.setTitle(title != null ? title : url);
        mWebView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
