/*
 * Opens a Drabedex mashup login page in a WebView and reads back the linked accounts. onCreate
 * accepts only an https URL on the service host, posts the stored username and password to it, and
 * sets RESULT_CANCELED as the default result. When a Twitter or Facebook login callback page
 * finishes loading, EmbeddedWebViewClient sets mAwaitingMashups and injects a script that hands
 * the page's HTML to MyJavaScriptInterface. That interface parses the mashup list, saves it in
 * Preferences, sets RESULT_OK and finishes, and a URL containing logout also closes the screen.
 */
package com.drabedex.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.drabedex.R;
import com.drabedex.app.DrabedexFragmentActivity;
import com.drabedex.error.DrabedexException;
import com.drabedex.error.DrabedexParseException;
import com.drabedex.parsers.json.GroupParser;
import com.drabedex.parsers.json.MashUpParser;
import com.drabedex.preferences.Preferences;
import com.drabedex.types.Group;
import com.drabedex.types.MashUp;
import com.drabedex.util.JSONUtils;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.util.EncodingUtils;

public class MashupViewActivity extends DrabedexFragmentActivity {
    /**
     * Used for logging.
     */
    private static final boolean DEBUG = false;
    private static final String TAG = "WebViewActivity";

    /**
     * The (extra) key used to pass in the URL in the activity intent.
     */
    public static final String INTENT_EXTRA_URL = "com.drabedex.WebViewActivity.INTENT_EXTRA_URL";

    /**
     * Host of the Drabedex service that receives the account login.
     */
    private static final String SERVICE_HOST = "api.feedservice.example";

    /**
     * The WebView.
     */
    private WebView mWebView;

    private ActionBar actionBar;

    /**
     * Set once a service callback page has finished loading and its content is requested.
     */
    private volatile boolean mAwaitingMashups;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mWebView = new WebView(this);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new EmbeddedWebViewClient());



        final Intent intent = getIntent();

        // Both branches read the same extra. A URL that fails isServiceUrl is logged and the
        // screen finishes, as happens when the extra is missing, so the credential post below runs
        // only for an accepted URL.
        if (intent.getStringExtra(INTENT_EXTRA_URL) != null
                && isServiceUrl(intent.getStringExtra(INTENT_EXTRA_URL))) {
            initActionBar();

            setContentView(mWebView);

            String url = intent.getStringExtra(INTENT_EXTRA_URL);
            String username = Preferences.getUsername();
			String password = Preferences.getPassword();
            // Both values are percent-encoded with Uri.encode, so characters such as & or = inside
            // them cannot split the form fields.
            String postData = "username=" + Uri.encode(username) + "&password=" + Uri.encode(password);
            showProgress(R.string.loading, R.string.wait_for_process);

            // The interface is registered as HTMLOUT before loading, because the script injected
            // in onPageFinished calls window.HTMLOUT.showHTML.
            mWebView.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");
            mWebView.postUrl(url, EncodingUtils.getBytes(postData, "BASE64"));

            // Leaving before a callback page is handled, by back, home or logout, returns this
            // cancelled result.
            setResult(RESULT_CANCELED);


        } else if (intent.getStringExtra(INTENT_EXTRA_URL) != null) {
            Log.e(TAG, "Url in intent extras does not point to the service host.");
            finish();
        } else {
            Log.e(TAG, "Missing url in intent extras.");
            finish();
        }
    }

    /**
     * Requires the https scheme in any case and a host equal to SERVICE_HOST ignoring case. A null
     * scheme from a relative string is rejected, and so is a plain http URL or a subdomain of the
     * service host.
     */
    private static boolean isServiceUrl(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        return scheme != null
                && "https".equalsIgnoreCase(scheme)
                && SERVICE_HOST.equalsIgnoreCase(uri.getHost());
    }

    private void initActionBar() {

        actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);

        actionBar.setTitle(R.string.twitter);
        actionBar.removeAllTabs();


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                success = true;
                break;

            default:
                success = super.onOptionsItemSelected(item);
        }
        return success;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through the WebView's history. Only when no history is left does it
        // fall through to onBackPressed, which finishes.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    private class EmbeddedWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link loads in this same WebView instead of going to another app, and the
            // progress display stays up until onPageFinished hides it.
            showProgress(R.string.loading, R.string.wait_for_process);

            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            showProgress(R.string.loading, R.string.wait_for_process);

        }

        @Override
        public void onPageFinished(WebView view, String url) {




            // Only the two login callback pages set mAwaitingMashups before injecting the script,
            // so showHTML ignores calls made from any other page. The flag is volatile because
            // showHTML runs on the WebView's JavaScript bridge thread rather than the UI thread.
            if (url.startsWith("http://api.feedservice.example/api/v1/settings/mashup/twitter/login?oauth_token")) {
                 mAwaitingMashups = true;
                 view.loadUrl("javascript:window.HTMLOUT.showHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
            }

            if (url.startsWith("http://api.feedservice.example/api/v1/settings/mashup/fb/login?code=")) {
                 mAwaitingMashups = true;
                 view.loadUrl("javascript:window.HTMLOUT.showHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
            }





            // Any URL containing logout closes the screen with the current result, which is
            // cancelled unless a callback has already succeeded.
            if (url.contains("logout")) {
                finish();
            }

            hideProgress();
            super.onPageFinished(view, url);
        }

    }

    class MyJavaScriptInterface {


        public void showHTML(String html) {
            // Clearing the flag first means each callback page is processed at most once.
            if (!mAwaitingMashups) {
                return;
            }
            mAwaitingMashups = false;


            // Group 1 is the text after a "> up to the last </span on the same line, because .* is
            // greedy and does not cross line breaks. For example, <span id="r">[...]</span> yields
            // [...].
            Pattern pattern = Pattern.compile("\">(.*)</span");
		    Matcher matcher = pattern.matcher(html);
            if(matcher.find())
            {
                try {
                    // A parse or IO exception is swallowed, which leaves the RESULT_CANCELED set
                    // in onCreate. The activity still finishes below, as it does when nothing
                    // matches.
                    Group<MashUp> mashUps = (Group<MashUp>) JSONUtils.consume(new GroupParser(new MashUpParser()), matcher.group(1) );

                    Preferences.setMashups(mashUps);
                    setResult(RESULT_OK);
                } catch (DrabedexParseException e) {

                }
                catch (DrabedexException e) {
                } catch (IOException e) {
                }
            }
            else {
                setResult(RESULT_CANCELED);
            }
            finish();


        }

    }

}
