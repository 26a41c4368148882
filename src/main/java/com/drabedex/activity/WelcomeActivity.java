/*
 * Splash and login screen. onCreate builds the views, then starts a thread that waits one second
 * and posts PASS or NOPASS to a main-thread Handler, depending on whether the application reports
 * ready; PASS goes straight to MainActivity, while NOPASS reveals the page indicator and the join
 * and login buttons. login checks field lengths and then runs LoginTask, which clears cookies,
 * calls the app's Drabedex login off the UI thread, and on success broadcasts the logged-in
 * action, registers for C2DM and opens MainActivity. The screen also finishes on that broadcast
 * and when a KILLME request returns 444, and onResume shows a maintenance dialog while the
 * application's notice has maintenance on.
 */
package com.drabedex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drabedex.Drabedex;
import com.drabedex.Mironid;
import com.drabedex.R;
import com.drabedex.c2dm.C2DMessaging;
import com.drabedex.error.DrabedexException;
import com.drabedex.preferences.Preferences;
import com.drabedex.util.AppUtil;
import com.drabedex.util.NotificationsUtil;
import com.drabedex.widget.HorizontalPager;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class WelcomeActivity extends Activity
{
    private static final boolean DEBUG = false;
    private static final String TAG   = "WelcomeActivity";

    /**
     * Message codes that welcomeThread sends to processHandler.
     */
    private static final int PASS = 111;
    private static final int NOPASS = 222;
    /**
     * Dialog id for the server chooser built in onCreateDialog.
     */
    private static final int SERVER = 333;
    /**
     * Request code; onActivityResult finishes this screen when such a request returns 444, the
     * same code LoginTask sets as its own result.
     */
    private static final int KILLME = 666;
    InputMethodManager imm;
    private HorizontalPager mHorizontalPager;
    private Thread welcomeThread;
    private Handler processHandler;
    private ImageView mPageIndicator;

    protected Mironid mironid;
    private TextView mTextView1;
    private TextView mTextView2;
    /**
     * Set when the forgot-password link opens the browser, so the next onResume forces the
     * keyboard back up, then cleared there.
     */
    private boolean showKeyboard = false;

    private LinearLayout mLoginLayout;
    private EditText mUsernameEditText;
    private EditText mPasswordEditText;

    private ProgressDialog mProgressDialog;
	
    /**
     * Finishes this screen whenever the logged-in action is broadcast, including the one LoginTask
     * sends.
     */
    private BroadcastReceiver mLoggedInListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mironid = (Mironid) getApplication();

        AppUtil.setTitleBarModePlayer(this);

        setContentView(R.layout.welcome_activity);

        Preferences.setMainTabIndex(0);

        // ensureUi must come first because the NOPASS branch of the handler uses mPageIndicator,
        // which ensureUi looks up, and the handler must exist before the thread that posts to it
        // starts.
        ensureUi();
        setHandler();
        setThread();
        ((Mironid)getApplication()).checkNotice();
        welcomeThread.start();

		// Paired with the unregisterReceiver call in onDestroy.
		registerReceiver(mLoggedInListener, new IntentFilter("com.drabedex.INTENT_LOGGED_IN"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mLoggedInListener);
    }

    private void setThread(){
        welcomeThread = new Thread(new Runnable(){	
            public void run() {
                // Holds the splash for one second; the message defaults to NOPASS and becomes PASS
                // only if the application is ready at that moment.
                SystemClock.sleep(1000);  
                Message message = Message.obtain(processHandler, NOPASS, null);
                if(((Mironid) getApplication()).isReady())
                    message = Message.obtain(processHandler, PASS, null);
                processHandler.sendMessage(message);
            }	});
    }

    private void setHandler() {
        // Created on the main thread in onCreate, so handleMessage runs on the UI thread where the
        // views may be changed.
        processHandler = new Handler() {	
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if(msg != null) {
                    switch(msg.what) {
                        case PASS:
                            Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
                            startActivity(intent);
                            finish();
                            break;
                        
                        case NOPASS:
                            
                            mPageIndicator.setVisibility(View.VISIBLE);
                            ((Button) findViewById(R.id.join_button)).setVisibility(View.VISIBLE);
                            ((Button) findViewById(R.id.login_button)).setVisibility(View.VISIBLE);
                            
                            break;
                    }
                }
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == KILLME && resultCode == 444) {
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data); 
    }

    @Override
    protected void onResume() {
        super.onResume();

        // With no notice loaded yet, a fetch is requested instead. With one loaded, a refresh last
        // done six minutes ago gives 360000 ms, over the 300000 ms limit, so a maintenance notice
        // is fetched again.
        if(mironid.notice != null) {
            checkNotice(this);
            
            // Re-check once 5 minutes have passed since the last refresh
            if(new Date().getTime() - mironid.mDateRefreshed > 5 * 60 * 1000 && mironid.notice.maintenanceOn==1) {
                ((Mironid) getApplication()).checkNotice();
            }
        } else {
            ((Mironid) getApplication()).checkNotice();
        }
        // Fade animation used when returning to this screen.
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        if(showKeyboard){
            imm.showSoftInput(mUsernameEditText, InputMethodManager.SHOW_FORCED);
        }
        showKeyboard = false;
    }
    
    /**
     * Returns true only when a maintenance dialog was shown, and then also marks maintenanceCheck
     * on the application.
     */
    private boolean checkNotice(Context context) {
        boolean b = false;
        if(mironid.notice != null && mironid.notice.maintenanceOn == 1 ) {
            Calendar mydate = new GregorianCalendar();
            mydate.setTime(mironid.notice.time);
            
            // Calendar.MONTH counts from zero, hence the +1. Minutes are not zero-padded: March 5
            // at 14:07 becomes "3.5 14:7".
            String time = new StringBuilder()
            .append(mydate.get(Calendar.MONTH) + 1)
            .append(".").append(mydate.get(Calendar.DAY_OF_MONTH)).append(" ").append(mydate.get(Calendar.HOUR_OF_DAY)).append(":").append(mydate.get(Calendar.MINUTE)).toString();
            
            AppUtil.showDialog(context, String.format(context.getString(R.string.maintenace), time));
            mironid.maintenanceCheck = true;
            b = true;
        }
        return b;
    }


    
    @Override
    protected void onPause() {
        // Leaving the screen hides the keyboard and the login panel, so it comes back with the
        // panel closed.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); 
        mLoginLayout.setVisibility(View.INVISIBLE);
        super.onPause();
    }
    
    @Override
    public void onBackPressed() {
    	// A first back press only closes an open login panel and its keyboard; the next one leaves
    	// the screen.
    	if (mLoginLayout.isShown())
    	{
    		mLoginLayout.setVisibility(View.INVISIBLE);
    		imm.hideSoftInputFromWindow(mUsernameEditText.getWindowToken(), 0);
    		imm.hideSoftInputFromWindow(mPasswordEditText.getWindowToken(), 0);
    	}
    	else 
        {
    		super.onBackPressed();
        }
    }
    
    private void ensureUi()
    {
        mTextView1 = (TextView)findViewById(R.id.text1);
        mTextView2 = (TextView)findViewById(R.id.text2);
        
        mLoginLayout = (LinearLayout)findViewById(R.id.login_layout);
        mUsernameEditText = (EditText) findViewById(R.id.username_edittext);
        mPasswordEditText = (EditText) findViewById(R.id.password_edittext);        
        
        Button closeButton = (Button)findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // login close button onClick
                mLoginLayout.setVisibility(View.INVISIBLE);
                imm.hideSoftInputFromWindow(mUsernameEditText.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(mPasswordEditText.getWindowToken(), 0);
            }
        });
        
        // join
        Button joinButton = (Button)findViewById(R.id.join_button);
        joinButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Intent intent = new Intent(WelcomeActivity.this, JoinActivity.class);
                startActivity(intent);
            }
        });
        
        // login
        Button loginButton = (Button)findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener()
        {
        	   public void onClick(View v)
        	   {
        		   mLoginLayout.setVisibility(View.VISIBLE);
        		   imm.showSoftInput(mUsernameEditText, InputMethodManager.SHOW_FORCED);
        	   }
        });
        
        TextView forgotPass = (TextView)findViewById(R.id.forgot_password);
        forgotPass.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                showKeyboard = true;
                Intent viewIntent = new Intent("android.intent.action.VIEW",
                        Uri.parse("http://account-site.example/account/resend_password"));
                startActivity(viewIntent);
            }
        });
        
        // Adds fake bold to the first tour line on top of its existing paint flags.
        mTextView1.setPaintFlags(mTextView1.getPaintFlags()|Paint.FAKE_BOLD_TEXT_FLAG);
        
        mPageIndicator = (ImageView) findViewById(R.id.page_indicator);
        mHorizontalPager = (HorizontalPager) findViewById(R.id.horizontal_pager);
        // Each page switch redraws the indicator image and the two tour texts.
        mHorizontalPager.setOnScreenSwitchListener(new HorizontalPager.OnScreenSwitchListener() {
            public void onScreenSwitched(int screen) {
                applyPageIndicator();
            }
        });    
        
        // The indicator stays hidden until the handler receives NOPASS.
        mPageIndicator.setVisibility(View.INVISIBLE);
        mTextView1.setText("");
        mTextView2.setText("");         
        
        // Done or Enter in either field runs login; returning false leaves the editor's default
        // handling in place as well.
        mPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                    (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                        login();
                }

                return false;
            }
        });
        
        mUsernameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                    (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                        login();
                }

                return false;
            }
        });
    }
    
    /**
     * An empty field only gets focus, with no message. A username must be 4 to 16 characters, so
     * "abc" (3) toasts the username error. The password has the same 4 to 16 range but separate
     * messages for too short and too long. LoginTask starts only when both checks pass, and the
     * exceptions are thrown and caught locally so ToastReasonForFailure can show the message.
     */
    public void login() {
        String username = mUsernameEditText.getText().toString();
        String password = mPasswordEditText.getText().toString();
        
        if(TextUtils.isEmpty(username)) {
            mUsernameEditText.requestFocus();
        } else {
            try {
                if (username.length() < 4 || username.length() > 16) {
                    throw new DrabedexException(getString(R.string.username_error));
                }
            } catch (DrabedexException e) {
                NotificationsUtil.ToastReasonForFailure(WelcomeActivity.this, e);
                mUsernameEditText.requestFocus();
                return;
            }
            
            if(TextUtils.isEmpty(password)) {
                mPasswordEditText.requestFocus();
            } else {
                try {
                    if (password.length() < 4) {
                        throw new DrabedexException(getString(R.string.password_min_length));
                    } else if (password.length() > 16) {
                        throw new DrabedexException(
                                getString(R.string.password_max_length));
                    }
                } catch (DrabedexException e) {
                    NotificationsUtil.ToastReasonForFailure(WelcomeActivity.this, e);
                    mPasswordEditText.requestFocus();
                    return;
                }
                
                new LoginTask().execute();
            }
        }
    }
    
    private void applyPageIndicator()
    {
        // Screens 0 to 3 each set their own indicator image and texts; screen 0 clears the texts,
        // and any other index changes nothing.
        int currentScreen = mHorizontalPager.getCurrentScreen();
        if (currentScreen == 0)
        {
            mPageIndicator.setImageDrawable(getResources().getDrawable(R.drawable.img_tour_indicator_page_1));
            mTextView1.setText("");
            mTextView2.setText("");
        }
        else if (currentScreen == 1)
        {
            mPageIndicator.setImageDrawable(getResources().getDrawable(R.drawable.img_tour_indicator_page_2));
            mTextView1.setText(R.string.tour_text_1_1);
            mTextView2.setText(R.string.tour_text_1_2);
        }
        else if (currentScreen == 2)
        {
            mPageIndicator.setImageDrawable(getResources().getDrawable(R.drawable.img_tour_indicator_page_3));
            mTextView1.setText(R.string.tour_text_2_1);
            mTextView2.setText(R.string.tour_text_2_2);
        }
        else if (currentScreen == 3)
        {
            mPageIndicator.setImageDrawable(getResources().getDrawable(R.drawable.img_tour_indicator_page_4));
            mTextView1.setText(R.string.tour_text_3_1);
            mTextView2.setText(R.string.tour_text_3_2);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        if(id == SERVER) {
            final String[] items = {"본섭", "테섭", "테섭 외부접속"};
            final Mironid mironid = (Mironid)getApplication();
            dialog = new AlertDialog.Builder(this)
            .setTitle("choose server")
            .setItems(items, new DialogInterface.OnClickListener() {

                // Each of the three choices points the application's Drabedex at a different API
                // host, the first through setApiBaseUrlv1 and the others through setApiBaseUrl,
                // and then starts welcomeThread so the readiness check runs.
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        switch(which) {
                            case 0:
                                mironid.getDrabedex().setApiBaseUrlv1("api-host.example");
                                break;
                            case 1:
                                mironid.getDrabedex().setApiBaseUrl("192.168.0.4:8000");
                                break;
                            case 2:
                                mironid.getDrabedex().setApiBaseUrl("test-server.example:54");
                                break;
                        }
                        welcomeThread.start();
                    } catch (ActivityNotFoundException e) {
                    }
                }
            })
            .create();
        }
        return dialog;
    }

    /**
     * One dialog is kept and reused; once it exists, later calls show it again without applying
     * new title or message ids.
     */
    public void showProgress(final int titleId, final int messageId) 
    {
        if(mProgressDialog == null) 
        {
            mProgressDialog = ProgressDialog.show(this,
                    getString(titleId),
                    getString(messageId));
        } 
        else 
        {
            mProgressDialog.show();
        }
    }

    public void hideProgress() 
    {
        try 
        {
            // If dismiss throws IllegalArgumentException, the reference is dropped, so the next
            // showProgress creates a new dialog.
            if(mProgressDialog != null) 
            {
                mProgressDialog.dismiss();
            }
        } 
        catch(IllegalArgumentException e) 
        {
            mProgressDialog = null;
        }
    }
    /**
     * Runs the network login off the UI thread; onPreExecute and onPostExecute run on the UI
     * thread and drive the progress dialog.
     */
    private class LoginTask extends AsyncTask<Void, Void, Void> {
        private static final boolean DEBUG = false;
        private static final String TAG = "LoginTask";

        /**
         * Keep track of our Exception so that we can pass it back to the UI
         * thread to do the tool tip. This is initialized to <code>null</code>
         * so that we don't wind up reporting old errors.
         */
        private Exception mException;

        @Override
        protected void onPreExecute() 
        {
            showProgress(R.string.login_dialog_title, R.string.login_dialog_message);

            // Every login attempt starts from an empty cookie store, and syncing is started
            // afterwards.
            CookieSyncManager.createInstance(getApplicationContext());
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            CookieSyncManager.getInstance().startSync();

        }
        @Override
        protected Void doInBackground(Void... params) 
        {
            try 
            {
                // Any exception from login is kept rather than thrown, so onPostExecute can tell
                // success from failure.
                Drabedex drabedex = ((Mironid) getApplication()).getDrabedex();
                drabedex.login(mUsernameEditText.getText().toString(), mPasswordEditText.getText().toString());
            } 
            catch (Exception e) 
            {
                mException = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) 
        {
            // A null mException means login returned normally.
            if(mException == null) 
            {
                // Notify Others that logging into Drabedex was a success
                sendBroadcast(new Intent("com.drabedex.INTENT_LOGGED_IN"));

                C2DMessaging.register(getApplication(), "c2dm-sender@example.com");

                Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
                intent.putExtra("com.drabedex.IS_STANDALONE", true);
                // CLEAR_TOP removes activities above an existing MainActivity in the task before
                // it is shown.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                // 444 is the result code that onActivityResult here treats as a signal to finish.
                setResult(444);
                finish();
            } 
            else 
            {
                // Notify Others that logging into Drabedex was a failure
                sendBroadcast(new Intent("com.drabedex.INTENT_LOGGED_OUT"));

                // On failure the screen stays open, and the stored exception is shown as a toast.
                NotificationsUtil.ToastReasonForFailure(WelcomeActivity.this, mException);
            }
            // Runs on both paths, so the progress dialog always closes once the task ends.
            hideProgress();
        }

        @Override
        protected void onCancelled() 
        {
            // A cancelled task skips onPostExecute, so the dialog is closed here as well.
            hideProgress();
        }
    }
}
