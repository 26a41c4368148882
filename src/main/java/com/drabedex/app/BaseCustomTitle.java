/*
 * Builds a window custom title bar for one activity from layout views and drives their visibility
 * and listeners. The constructor requests the custom-title window feature. Then initCustomTitle or
 * initNavCustomTitle installs a layout and looks up its views; both share mInitialized, so only
 * the first init call has any effect. The setters switch between single-line, three-line and logo
 * display, and control a text button, two image buttons, a progress bar and a numeric badge. Most
 * setters use views found only by initCustomTitle, so that method must have run first.
 */
package com.drabedex.app;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drabedex.R;
import com.drabedex.activity.MainActivity;
import com.drabedex.activity.WelcomeActivity;
import com.drabedex.preferences.Preferences;

public class BaseCustomTitle implements CustomTitle {

	private View mClickable;

	private ImageView mLogo;

	private TextView mTitle;
	private TextView mTitle1;
	private TextView mTitle2;
	private TextView mTitle3;
	private Button   mButton1;
	private ImageButton mImageButton1;
	private ImageButton mImageButton2;
	private ProgressBar mProgressBar;
	
	private ImageButton mButtonSearch;
	private ImageButton mButtonConversation;
	private ImageButton mButtonNotification;
	private ImageView mButtonPlayer;
	
	private TextView mBadge;

	private Activity mActivity;

	/**
	 * Guards both init methods; it is never reset, so a layout is installed at most once.
	 */
	private boolean mInitialized = false;

	/**
	 * requestWindowFeature must run before the activity adds content, so this object has to be
	 * built before setContentView.
	 */
	public BaseCustomTitle(Activity activity) {
		mActivity = activity;
		mActivity.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	}
	
	@Override
	public void initCustomTitle() {

		if (!mInitialized) {

			// Installs the layout into the title area; the view lookups below depend on it.
			mActivity.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.custom_title_1);

			mClickable   = mActivity.findViewById(R.id.internal_clickable);
			mLogo        = (ImageView) mActivity.findViewById(R.id.internal_logo);

			mTitle       = (TextView) mActivity.findViewById(R.id.internal_title);
			mTitle1      = (TextView) mActivity.findViewById(R.id.internal_title1);
			mTitle2      = (TextView) mActivity.findViewById(R.id.internal_title2);
			mTitle3      = (TextView) mActivity.findViewById(R.id.internal_title3);
			mButton1     = (Button) mActivity.findViewById(R.id.internal_button_1);
			mImageButton1= (ImageButton) mActivity.findViewById(R.id.internal_imagebutton_1);
			mImageButton2= (ImageButton) mActivity.findViewById(R.id.internal_imagebutton_2);
			mProgressBar = (ProgressBar) mActivity.findViewById(R.id.internal_progressbar);
			mBadge       = (TextView) mActivity.findViewById(R.id.internal_badge);
			mInitialized = true;
			
			// The whole clickable area leads back to the start screen, clearing the activities
			// above it: MainActivity when logged in, WelcomeActivity otherwise.
			mClickable.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (Preferences.isLoggedIn()) {
						Intent intent = new Intent(mActivity, MainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						mActivity.startActivity(intent);
						mActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					} else {
						Intent intent = new Intent(mActivity, WelcomeActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						mActivity.startActivity(intent);
						mActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					}
				}
			});
		}
	}

	@Override
	public void initNavCustomTitle() {

		if (!mInitialized) {
			// Finds the nav layout's logo, search, conversation, notification, player and badge
			// views; the title, button and progress views stay unset.
			mActivity.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title_nav);
			mLogo = (ImageView) mActivity.findViewById(R.id.internal_logo);
			mButtonSearch = (ImageButton) mActivity.findViewById(R.id.internal_btn_search);
			mButtonConversation = (ImageButton) mActivity.findViewById(R.id.internal_btn_conversation);
			mButtonNotification = (ImageButton) mActivity.findViewById(R.id.internal_btn_notification);
			mButtonPlayer = (ImageView) mActivity.findViewById(R.id.internal_btn_player);
			mBadge = (TextView) mActivity.findViewById(R.id.internal_badge);
			mInitialized = true;
		}

	}

	@Override
	public void resetCustomTitle() {

		// Returns to the logo-only state. The progress bar, all text lines, the text button and
		// the first image button are hidden, and the two buttons' listeners are cleared. The
		// second image button is left as it is.
		mLogo.setVisibility(View.VISIBLE);

		hideProgress();

		mTitle.setVisibility(View.GONE);
		mTitle1.setVisibility(View.GONE);
		mTitle2.setVisibility(View.GONE);
		mTitle3.setVisibility(View.GONE);
		mButton1.setVisibility(View.GONE);
		mButton1.setOnClickListener(null);
		mImageButton1.setVisibility(View.GONE);
		mImageButton1.setOnClickListener(null);
		mBadge.setVisibility(View.GONE);
	}

	@Override
	public void setCustomTitle(int title) {

		mTitle.setText(title);

		// A single line replaces both the logo and the three-line layout.
		mLogo.setVisibility(View.GONE);

		mTitle.setVisibility(View.VISIBLE);
		mTitle1.setVisibility(View.GONE);
		mTitle2.setVisibility(View.GONE);
		mTitle3.setVisibility(View.GONE);
	}

	@Override
	public void setCustomTitle(String title) {

		mTitle.setText(title);

		mLogo.setVisibility(View.GONE);

		mTitle.setVisibility(View.VISIBLE);
		mTitle1.setVisibility(View.GONE);
		mTitle2.setVisibility(View.GONE);
		mTitle3.setVisibility(View.GONE);
	}

	@Override
	public void setCustomTitle(String title1, String title2, String title3) {

		mLogo.setVisibility(View.GONE);

		mTitle.setVisibility(View.GONE);
		mTitle1.setVisibility(View.VISIBLE);
		mTitle2.setVisibility(View.VISIBLE);
		// Selecting the middle line lets it scroll when the layout gives it marquee ellipsizing.
		mTitle2.setSelected(true); 
		mTitle3.setVisibility(View.VISIBLE);

		// A null first line blanks all three lines but leaves them visible, and an empty one shows
		// "Unknown Artist". A null or empty third line hides that line. For example, ("", "Song",
		// null) shows "Unknown Artist" over "Song".
		if (title1 == null) {
			mTitle1.setText("");
			mTitle2.setText("");
			mTitle3.setText("");
		} else {
			
			if (title1.length() == 0) {
				mTitle1.setText("Unknown Artist");
			} else {
				mTitle1.setText(title1);
			}

			mTitle2.setText(title2);
			
			if (TextUtils.isEmpty(title3)) {
				mTitle3.setVisibility(View.GONE);
			} else {
				mTitle3.setText(title3);
			}
		}
		
	}

	@Override
	public void setButton1(int buttonIcon, View.OnClickListener listener) {
		// -1 means no button: the text is cleared and the button hidden, but the given listener is
		// still attached.
		if (buttonIcon != -1) {
			mButton1.setText(buttonIcon);
			mButton1.setOnClickListener(listener);
			mButton1.setVisibility(View.VISIBLE);
		} else {
			mButton1.setText("");
			mButton1.setOnClickListener(listener);
			mButton1.setVisibility(View.GONE);
		}
	}

	@Override
	public void setImageButton1(int buttonIcon, View.OnClickListener listener) {
		if (buttonIcon != -1) {
			// The first image button shows the drawable as its image; the second uses it as its
			// background.
			mImageButton1.setImageDrawable(mActivity.getResources().getDrawable(buttonIcon));
			mImageButton1.setOnClickListener(listener);
			mImageButton1.setVisibility(View.VISIBLE);
		} else {
			mImageButton1.setOnClickListener(null);
			mImageButton1.setVisibility(View.GONE);
		}
	}
	
	public void setImageButton2(int buttonIcon, View.OnClickListener listener) {
		if (buttonIcon != -1) {
			mImageButton2.setBackgroundDrawable((mActivity.getResources().getDrawable(buttonIcon)));
			mImageButton2.setOnClickListener(listener);
			mImageButton2.setVisibility(View.VISIBLE);
		} else {
			mImageButton2.setOnClickListener(null);
			mImageButton2.setVisibility(View.GONE);
		}
	}

	@Override
	public void showProgress() {
		mProgressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void hideProgress() {
		mProgressBar.setVisibility(View.GONE);
	}
	
	@Override
	public void onActivityResult2(int requestCode, int resultCode, Intent data) {

	}
	
	@Override
	public void disableLogoListener() {
		mClickable.setOnClickListener(null);
	}
	
	@Override
	public void setBadgeCount(int count) {
		// Only positive counts show: 3 shows "3", while zero or a negative count hides the badge.
		if (count > 0) {
			mBadge.setText(Integer.toString(count));
			mBadge.setVisibility(View.VISIBLE);
		} else {
			mBadge.setVisibility(View.GONE);
		}		
	}

	public void setLogoListener(View.OnClickListener l) {
		// The listener goes on the logo view, separate from the clickable area that
		// disableLogoListener clears.
		mLogo.setOnClickListener(l);
	}

	/**
	 * These four methods do nothing here.
	 */
	public void toMain() {
		
	}
	
	public void refresh() {
		
	}
	
	public void post() {

	}
	
	public void toPlayer() {
				
	}
}
