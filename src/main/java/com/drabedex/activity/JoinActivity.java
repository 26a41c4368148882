/*
 * Runs the Android sign-up screen, which gathers username, nickname, phone, e-mail, password, bio,
 * birthday, gender and a photo, checks them and registers the account through the Drabedex client
 * in a background JoinTask. The join path is: action_post, then processJoin's checks, then the
 * e-mail confirmation dialog, then JoinTask. The Facebook button takes a second path: it
 * authorizes through the Facebook SDK, requests the "me" profile, fills the form from the JSON
 * reply and then downloads the profile picture in a FetchImageTask. The two paths share the
 * activity's fields. The site_id and site_username saved during the Facebook step are sent with
 * the join, and accessToken decides how the friends screen is opened afterwards.
 */
package com.drabedex.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.drabedex.Drabedex;
import com.drabedex.Mironid;
import com.drabedex.R;
import com.drabedex.app.DrabedexFragmentActivity;
import com.drabedex.c2dm.C2DMessaging;
import com.drabedex.error.DrabedexException;
import com.drabedex.types.User;
import com.drabedex.util.AppUtil;
import com.drabedex.util.ImageUtil;
import com.drabedex.util.NotificationsUtil;
import com.drabedex.widget.NoDefaultSpinner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.DateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class JoinActivity extends DrabedexFragmentActivity {
	private static final String TAG = "JoinFBActivity";
	private static final boolean DEBUG = false;

	/**
	 * Ids passed to showDialog. onCreateDialog builds each dialog once, and onPrepareDialog
	 * refreshes the birthday and confirmation text before every showing.
	 */
	private static final int DIALOG_BIRTHDAY = 0;
	private static final int DIALOG_PHOTO_OPTION = 1;
	private static final int DIALOG_EMAIL_CONFIRM = 2;

	private EditText mUsernameEditText;
	private EditText mNicknameEditText;
	private EditText mPhoneEditText;
	private EditText mEmailEditText;
	private EditText mPasswordEditText;
	private EditText mPasswordRetypeEditText;
	
	private ImageButton mWithFacebookButton;
	private EditText mBioEditText;
	private EditText mBirthdayButton;
	private NoDefaultSpinner mGenderSpinner;
	private ImageButton mPhotoImageButton;

	/**
	 * Set only from the cropped temp file in onActivityResult, and handed to
	 * ImageUtil.adjustImageSize by JoinTask. The Facebook picture fetched by FetchImageTask is
	 * shown on the button but never stored here.
	 */
	private Bitmap mPhotoBitmap;
	/**
	 * Returned by ImageUtil.openCamera. It is needed when the camera result comes back, to start
	 * the crop, and again after the crop to delete the camera file.
	 */
	private Uri mCameraPhotoUri;
	private ProgressDialog mProgressDialog;
	/**
	 * Stays false until the user picks a date or Facebook supplies a birthday. While it is false,
	 * JoinTask sends a null dob rather than the default date.
	 */
	private boolean mBirthdaySelected;

	/**
	 * Month is 0-based, as DatePicker and Calendar use it. JoinTask adds 1 when it builds dob, so
	 * 1988/2/29 is shown as March 29 and sent as "1988-3-29".
	 */
	private int mYear;
	private int mMonth;
	private int mDay;

	private Facebook facebook;
	private AsyncFacebookRunner asyncRunner;
	/**
	 * Null until Facebook authorization completes. JoinTask.onPostExecute uses null to tell a
	 * plain sign-up from a Facebook one.
	 */
	private String accessToken = null;
	/**
	 * site_id, site_username, email, gender, dob, picture and bio are filled from the profile JSON
	 * in parseAndApplyFBJson. A key that is absent leaves the earlier value.
	 */
	private String site_id;
	private String site_username;
	private String email;
	private String gender = null;
	private String dob = null;
	private String picture;
	private String drabedex_nickname;
	private String bio = null;
MenuItem menuItem;
	public JoinActivity() {
		mBirthdaySelected = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.join_fb_activity);

		// The application-wide SDK instance. The same object later receives authorizeCallback in
		// onActivityResult, so it must be set before ensureUi wires the Facebook button.
		facebook = ((Mironid) getApplication()).facebookSDK;
		initActionBar();
		ensureUi();
	}

	/**
	 * Focuses the username field only on the first resume, so returning from the camera, album or
	 * Facebook screens does not move the focus.
	 */
	private boolean first = true;

@Override
protected void onResume() {
	super.onResume();
	if(first){
		mUsernameEditText.requestFocus();
		first = false;
	}
	
}

	private void initActionBar() {
		// actionBar is inherited. Home-as-up makes the home icon send android.R.id.home, which
		// onOptionsItemSelected turns into finish().
		actionBar = getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP
				| ActionBar.DISPLAY_SHOW_TITLE);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setTitle(R.string.join_drabedex);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// The inflated menu supplies the action_post item, which acts as the join button here.
		getSupportMenuInflater().inflate(R.menu.comment_write_post, menu);
		return true;
	}

	/**
	 * A tap on action_post checks the fields; the e-mail confirmation then starts a JoinTask.
	 */
	public boolean onOptionsItemSelected(
			MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_post:
			processJoin();
			break;
		case android.R.id.home:
			finish();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Stores the picked date, marks it as selected and shows it as a long locale date. The shown
	 * text is display only; JoinTask rebuilds the submitted value from mYear, mMonth and mDay.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// Save year, day month user picked
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			mBirthdaySelected = true;

			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.YEAR, mYear);
			cal.set(Calendar.MONTH, mMonth);
			cal.set(Calendar.DAY_OF_MONTH, mDay);

			DateFormat df = DateFormat.getDateInstance(DateFormat.LONG);
			mBirthdayButton.setText(df.format(cal.getTime()));
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_BIRTHDAY:
			dialog = new DatePickerDialog(this, mDateSetListener, mYear,
					mMonth, mDay);
			break;
		case DIALOG_PHOTO_OPTION:
			dialog = new AlertDialog.Builder(this)
					.setItems(R.array.photo_options,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Index into R.array.photo_options: 0 opens the camera and
									// keeps its output Uri, 1 opens the album, and any other index
									// does nothing.
									switch (which) {
									case 0: // open camera
										mCameraPhotoUri = ImageUtil
												.openCamera(JoinActivity.this);
										break;
									case 1: // open library
										ImageUtil.openAlbum(JoinActivity.this);
										break;
									}
								}
							}).create();
			break;
		case DIALOG_EMAIL_CONFIRM:
			dialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.email_confirm_dialog_title)
					.setMessage("")
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// The only place a JoinTask is started, so every join goes
									// through processJoin's checks and this confirmation.
									new JoinTask().execute();
								}
							})
					.setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Answering No returns focus to the e-mail field so the
									// address can be corrected.
									mEmailEditText.requestFocus();
								}
							}).create();
			break;
		}

		return dialog;
	}

	/**
	 * Runs before each showing. The date picker is reset to the current fields, which Facebook
	 * data may have changed, and the confirmation message is replaced with the e-mail as typed
	 * now; it was created with an empty message so the text can be swapped here.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DIALOG_BIRTHDAY:
			((DatePickerDialog) dialog).updateDate(mYear, mMonth, mDay);
			break;
		case DIALOG_EMAIL_CONFIRM:
			((AlertDialog) dialog).setMessage(mEmailEditText.getText()
					.toString());
			break;
		}
	}

	/**
	 * Attached to the password field. It checks the username length first and then the password
	 * length against 4 to 16, and shows only the first failure. Both errors are cleared only when
	 * both lengths pass; a 3-letter username gets the username error whatever the password is.
	 */
	private TextWatcher mPasswordWatcher = new TextWatcher() {

		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			String new_password = mPasswordEditText.getText().toString();
			String username_entered = mUsernameEditText.getText().toString();
			
			if (username_entered.length() < 4 || username_entered.length() > 16) {
				String errStringRes = JoinActivity.this
						.getString(R.string.username_min_length);
				mUsernameEditText.setError(getSapnString(errStringRes));
			} else if (new_password.length() < 4 || new_password.length() > 16) {
				String errStringRes = JoinActivity.this
						.getString(R.string.password_min_length);
				mPasswordEditText.setError(getSapnString(errStringRes));
			}else{
				mUsernameEditText.setError(null);
				mPasswordEditText.setError(null);				
			}
		} // end on text changed
	};

	/**
	 * Clears all three errors once the password has more than 3 characters and the retype matches
	 * it. It shows the mismatch error only when the retype has more than 3 characters and differs.
	 * A retype of 3 characters or fewer leaves errors as they are.
	 */
	private TextWatcher mPasswordRetypeWatcher = new TextWatcher() {

		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			String new_password = mPasswordEditText.getText().toString();
			String new_password_retype = mPasswordRetypeEditText.getText()
					.toString();

			if (mPasswordEditText.getText().toString().length() > 3
					&& new_password.contentEquals(new_password_retype)
					&& new_password_retype.length() > 3) {
				
				mUsernameEditText.setError(null);
				mPasswordEditText.setError(null);
				mPasswordRetypeEditText.setError(null);
			} else if (!new_password.contentEquals(new_password_retype)
					&& new_password_retype.length() > 3) {
				String errStringRes = JoinActivity.this
						.getString(R.string.password_not_same);
				mPasswordRetypeEditText.setError(getSapnString(errStringRes));
			}

		} // end on text changed
	};

	private TextWatcher mEmailWatcher = new TextWatcher() {

		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			String email_check = mEmailEditText.getText().toString();
			String password = mPasswordEditText.getText().toString();
			String password_retype = mPasswordRetypeEditText.getText()
			.toString();

			if (!TextUtils.isEmpty(email_check)
					&& !TextUtils.isEmpty(mUsernameEditText.getText()
							.toString()) && password.contentEquals(password_retype)) {
				JoinActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
					}
				});
			}
		} // end

	};

	/**
	 * Bio over 140 characters gets a field error; exactly 140 is accepted. The error is shown on
	 * the field only.
	 */
	private TextWatcher mBioWatcher = new TextWatcher() {

		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			if (s.length() > 140) {
				String errStringRes = JoinActivity.this
						.getString(R.string.comment_overflow);
				mBioEditText.setError(getSapnString(errStringRes));
			}else{
				mBioEditText.setError(null);
			}
		} // end on text changed
	};

	
	/**
	 * Needs the layout set by setContentView. It finds every view, colours the text, attaches the
	 * watchers and click handlers and sets the default birthday.
	 */
	private void ensureUi() {
		mUsernameEditText = (EditText) findViewById(R.id.username_edittext);
		mNicknameEditText = (EditText) findViewById(R.id.nickname_edittext);
		mPhoneEditText = (EditText) findViewById(R.id.phone_edittext);
		mEmailEditText = (EditText) findViewById(R.id.email_edittext);
		mPasswordEditText = (EditText) findViewById(R.id.password_edittext);
		mPasswordRetypeEditText = (EditText) findViewById(R.id.password_retype_edittext);

		mWithFacebookButton = (ImageButton) findViewById(R.id.button_with_facebook);
		mBioEditText = (EditText) findViewById(R.id.bio_edittext);
		
		mUsernameEditText.setTextColor(getResources().getColor(R.color.black));
		mNicknameEditText.setTextColor(getResources().getColor(R.color.black));
		mPhoneEditText.setTextColor(getResources().getColor(R.color.black));
		mEmailEditText.setTextColor(getResources().getColor(R.color.black));
		mPasswordEditText.setTextColor(getResources().getColor(R.color.black));
		mPasswordRetypeEditText.setTextColor(getResources().getColor(R.color.black));
		mBioEditText.setTextColor(getResources().getColor(R.color.black));
		
		// Each watcher reruns only when the field it is attached to changes, so errors on other
		// fields are recomputed only on those keystrokes.
		mUsernameEditText.addTextChangedListener(mEmailWatcher);
		mPasswordEditText.addTextChangedListener(mPasswordWatcher);
		mPasswordRetypeEditText.addTextChangedListener(mPasswordRetypeWatcher);
		mEmailEditText.addTextChangedListener(mEmailWatcher);
		mBioEditText.addTextChangedListener(mBioWatcher);


		// Facebook
		mWithFacebookButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mUsernameEditText.getWindowToken(),
						0);
				imm.hideSoftInputFromWindow(mPasswordEditText.getWindowToken(),
						0);
				imm.hideSoftInputFromWindow(
						mPasswordRetypeEditText.getWindowToken(), 0);
				// Disabled while authorizing so a second tap cannot start another authorization.
				// resetFacebookButtonUI re-enables it on error or cancel; after success it stays
				// disabled.
				mWithFacebookButton.setEnabled(false);
				JoinActivity.this.showProgress(R.string.fb_authorize_title,
						R.string.fb_authorize_desc);
				authorizeFB();
			}
		});

		// Birthday
		mYear = 1988;
		mMonth = 2;
		mDay = 29;

		mBirthdayButton = (EditText) findViewById(R.id.birthday_button);
		mBirthdayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_BIRTHDAY);
			}
		});

		// Gender
		mGenderSpinner = (NoDefaultSpinner) findViewById(R.id.gender_spinner);
		mGenderSpinner.setBackgroundResource(R.drawable.bg_edittext);
		ArrayAdapter<?> adapter = ArrayAdapter.createFromResource(this,
				R.array.genders, R.layout.spinner_item_gender);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mGenderSpinner.setAdapter(adapter);

		// Photo
		mPhotoImageButton = (ImageButton) findViewById(R.id.photo_imagebutton);
		mPhotoImageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DIALOG_PHOTO_OPTION);
			}
		});
		
		TextView termsTextView = (TextView) findViewById(R.id.terms_textview);

		termsTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// Opens the terms page in WebViewActivity, passing the page address as an intent
				// extra.
				Intent intent = new Intent(JoinActivity.this, WebViewActivity.class);
				intent.putExtra("com.drabedex.WebViewActivity.INTENT_EXTRA_URL", "http://www.app.example/m/terms");
				startActivity(intent);
			}
		});
		
	}

	/**
	 * Runs the photo flow in steps: camera result leads to a crop of the saved Uri, album result
	 * leads to a crop of the returned Uri, and crop result leads to decoding the temp file into
	 * mPhotoBitmap. Every result, whatever its code, is also passed to the Facebook SDK so its
	 * login can finish.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			// photo written to the temp file
			if (requestCode == ImageUtil.REQUEST_CROP) {
				// The crop result is read from this fixed path on external storage, not from the
				// returned intent.
				String filePath = Environment.getExternalStorageDirectory()
						+ "/drabedex/temp.jpg";

				mPhotoBitmap = BitmapFactory.decodeFile(filePath);
				if (mPhotoBitmap != null) {
					mPhotoImageButton.setImageBitmap(mPhotoBitmap);
				} else {
					Toast.makeText(this,
							getString(R.string.camera_photo_null),
							Toast.LENGTH_LONG).show();
				}
			}

			// After cropping, the camera's full-size file is deleted, so only the cropped temp
			// file stays.
			if (requestCode == ImageUtil.REQUEST_CROP && mCameraPhotoUri != null) {
				File f = new File(mCameraPhotoUri.getPath());
				if (f.exists()) {
					f.delete();
				}
			}

			// open camera
			if (requestCode == ImageUtil.REQUEST_CAMERA) {

				try {
					ImageUtil.doCrop(this, mCameraPhotoUri);
				} catch (final Exception e) {
					Toast.makeText(this,
							getString(R.string.camera_photo_null),
							Toast.LENGTH_LONG).show();
				} catch (final OutOfMemoryError e) {
					// OutOfMemoryError is an Error, not an Exception, so it needs its own catch. A
					// GC is requested before the toast is shown.
					System.gc();
					Toast.makeText(this,
							getString(R.string.camera_photo_null),
							Toast.LENGTH_LONG).show();
				}

			} else
			// open album
			if (requestCode == ImageUtil.REQUEST_ALBUM) {
				Uri uriPhoto = data.getData();
				if (uriPhoto != null) {
					ImageUtil.doCrop(this, uriPhoto);
				} else {
					Toast.makeText(this,
							getString(R.string.photo_album_error),
							Toast.LENGTH_LONG).show();
				}

			}

		}

		// Called for every request code, including the photo ones, so the SDK can handle its own
		// login result.
		facebook.authorizeCallback(requestCode, resultCode, data);
	}


	/**
	 * Wraps an error message in a black foreground span that covers the whole string, so setError
	 * popups show black text.
	 */
	private SpannableStringBuilder getSapnString(String errStringRes) {
		ForegroundColorSpan fgcspan = new ForegroundColorSpan(
				Color.parseColor("#000000"));
		SpannableStringBuilder ssbuilder = new SpannableStringBuilder(
				errStringRes);
		ssbuilder.setSpan(fgcspan, 0, errStringRes.length(), 0);
		return ssbuilder;
	} 

	/**
	 * Keeps only the newest dialog in mProgressDialog, so callers hide the current one before
	 * showing another, as the authorize path does before retrieveInfo.
	 */
	public void showProgress(int titleId, int messageId) {
		mProgressDialog = ProgressDialog.show(this, getString(titleId),
				getString(messageId));
	}

	public void hideProgress() {
		try {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
		} catch (final IllegalArgumentException e) {
			mProgressDialog = null;
		}
	}

	/**
	 * On success it creates the async runner, saves the token, closes the authorize progress and
	 * requests the profile. Error and cancel callbacks all re-enable the button through
	 * resetFacebookButtonUI.
	 */
	private void authorizeFB() {
		facebook.authorize(this, Mironid.FB_PERMISSION,
				new Facebook.DialogListener() {
					@Override
					public void onComplete(Bundle values) {
						asyncRunner = new AsyncFacebookRunner(facebook);
						accessToken = facebook.getAccessToken();

						hideProgress();
						retrieveInfo();
					}

					@Override
					public void onFacebookError(FacebookError error) {
						AppUtil.showFBError(JoinActivity.this);
						AppUtil.showDialog(JoinActivity.this, error.toString());
						resetFacebookButtonUI();
					}

					@Override
					public void onError(DialogError e) {
						AppUtil.showFBError(JoinActivity.this);
						AppUtil.showDialog(JoinActivity.this, e.toString());
						resetFacebookButtonUI();
					}

					@Override
					public void onCancel() {
						resetFacebookButtonUI();
					}
				});
	}

	private void resetFacebookButtonUI() {
		// Posted to the UI thread because the SDK and request callbacks that call this may run on
		// other threads.
		runOnUiThread(new Runnable() {
			public void run() {
				mWithFacebookButton.setEnabled(true);
				hideProgress();
			}
		});
	}

	/**
	 * Shows a progress dialog that FetchImageTask closes, or that the error callbacks close. The
	 * fields parameter limits the reply to the listed profile data, and parseAndApplyFBJson also
	 * reads id from it.
	 */
	private void retrieveInfo() {
		showProgress(R.string.fb_authorize_title, R.string.fb_authorize_desc);
		final Bundle parameters = new Bundle();
		parameters.putString("fields", "picture,email,birthday,bio,name,gender");

		asyncRunner.request("me", parameters,
				new AsyncFacebookRunner.RequestListener() {
					@Override
					public void onComplete(String response, Object state) {
						// Parsing runs on the callback thread; the view updates inside it are
						// posted to the UI thread.
						parseAndApplyFBJson(response);

						runOnUiThread(new Runnable() {
							@Override
							public void run() {

								// Started on the UI thread, as AsyncTask requires. It runs even
								// when parsing failed.
								new FetchImageTask().execute();

							}
						});
					}

					@Override
					public void onIOException(IOException e, Object state) {
						AppUtil.showFBError(JoinActivity.this);
						resetFacebookButtonUI();
						AppUtil.showDialog(JoinActivity.this, e.toString());
					}

					@Override
					public void onFileNotFoundException(FileNotFoundException e,
							Object state) {
						AppUtil.showFBError(JoinActivity.this);
						resetFacebookButtonUI();
						AppUtil.showDialog(JoinActivity.this, e.toString());
					}

					@Override
					public void onMalformedURLException(
							MalformedURLException e, Object state) {
						AppUtil.showFBError(JoinActivity.this);
						resetFacebookButtonUI();
						AppUtil.showDialog(JoinActivity.this, e.toString());
					}

					@Override
					public void onFacebookError(FacebookError e, Object state) {
						AppUtil.showFBError(JoinActivity.this);
						resetFacebookButtonUI();
						AppUtil.showDialog(JoinActivity.this, e.toString());
					}
				});
	}

	/**
	 * Reads each optional key only if present. The picture is nested as picture.data.url. A
	 * JSONException is printed and skips the form update.
	 */
	private void parseAndApplyFBJson(String response) {

		try {
			JSONObject json_obj = new JSONObject(response);
			Log.i("json_obj", String.valueOf(json_obj));
			if (json_obj.has("gender"))
				gender = json_obj.getString("gender");
			if (json_obj.has("birthday"))
				dob = json_obj.getString("birthday");
			if (json_obj.has("id"))
				this.site_id= json_obj.getString("id");
			if (json_obj.has("name"))
				this.site_username=json_obj.getString("name");
			if (json_obj.has("bio"))
				this.bio=json_obj.getString("bio");		
			if (json_obj.has("email"))
				this.email=json_obj.getString("email");		
			
			if(json_obj.has("picture")){
				final JSONObject picture = json_obj.getJSONObject("picture");
				final JSONObject data = picture.getJSONObject("data");
				this.picture = data.getString("url");
			}

			JoinActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					if(bio!=null)
						mBioEditText.setText(bio);
					mEmailEditText.setText(email);
					if(gender!=null){
						// "female" also contains "male", so it is checked first
						if (gender.contains("female"))
							mGenderSpinner.setSelection(1);
						else if (gender.contains("male"))
							mGenderSpinner.setSelection(0);
						else
							mGenderSpinner.setSelection(2);
						
					}else
						mGenderSpinner.setSelection(2);
					if(dob!=null){
						mBirthdaySelected = true;
						// Splits a month/day/year string: "03/29/1988" gives mMonth 2, mDay 29 and
						// mYear 1988. The raw string is shown on the field unformatted.
						String[] birthday = dob.split("/");
						mMonth=Integer.parseInt(birthday[0]) - 1;
						mDay=Integer.parseInt(birthday[1]);
						mYear=Integer.parseInt(birthday[2]);
						mBirthdayButton.setText(dob);
					}
					if(site_username!=null)
						mNicknameEditText.setText(site_username);
					
					
				}
			});			

		} catch (final JSONException e) {
			e.printStackTrace();

		}

	}

	/**
	 * Checks only username, e-mail and password, in that order. An empty field just gets focus; a
	 * bad length also shows a toast. The first failure stops the checks, and passing them all
	 * opens the e-mail confirmation.
	 */
	private void processJoin() {
		final String username = mUsernameEditText.getText().toString();
		final String email = mEmailEditText.getText().toString();
		final String password = mPasswordEditText.getText().toString();
		
		if (TextUtils.isEmpty(username)) {
			mUsernameEditText.requestFocus();
		} else {
			try {
				if (username.length() < 4
						|| username.length() > 16) {
					// Thrown and caught at once, so the message reaches the user through
					// NotificationsUtil.ToastReasonForFailure.
					throw new DrabedexException(
							getString(R.string.username_error));
				}
			} catch (final DrabedexException e) {
				NotificationsUtil.ToastReasonForFailure(this, e);
				mUsernameEditText.requestFocus();
				return;
			}

			if (TextUtils.isEmpty(email)) {
				mEmailEditText.requestFocus();
			} else {

				if (TextUtils.isEmpty(password)) {
					mPasswordEditText.requestFocus();
				} else {
					try {
						if (password.length() < 4) {
							throw new DrabedexException(
									getString(R.string.password_min_length));
						} else if (password.length() > 16) {
							throw new DrabedexException(
									getString(R.string.password_max_length));
						}
					} catch (final DrabedexException e) {
						NotificationsUtil.ToastReasonForFailure(this, e);
						mPasswordEditText.requestFocus();
						return;
					}

					showDialog(DIALOG_EMAIL_CONFIRM);						

				}

			}
		}




	}

	private class JoinTask extends AsyncTask<Void, Void, User> {
		private static final String TAG = "JoinTask";
		private static final boolean DEBUG = false;
		private Exception mException;

		@Override
		protected void onPreExecute() {
			JoinActivity.this.showProgress(R.string.join_dialog_title,
					R.string.join_dialog_message);

			// Clears the WebView cookie store and starts syncing it before the join request is
			// made.
			CookieSyncManager.createInstance(getApplicationContext());
			CookieManager m = CookieManager.getInstance();
			m.removeAllCookie();
			CookieSyncManager.getInstance().startSync();
		}

		@Override
		protected User doInBackground(Void... params) {
			User user = null;
			try {
				Drabedex drabedex = ((Mironid) getApplication()).getDrabedex();
				String username = mUsernameEditText.getText().toString();
				String password = mPasswordEditText.getText().toString();
				String email = mEmailEditText.getText().toString();
				String bio = mBioEditText.getText().toString();

				String nickname=mNicknameEditText.getText().toString();

				// An empty nickname falls back to the username.
				if(TextUtils.isEmpty(nickname))
					nickname=username;


				ByteArrayOutputStream image = ImageUtil
						.adjustImageSize(mPhotoBitmap);

				String gender = null;
				switch (mGenderSpinner.getSelectedItemPosition()) {
				case 0:
					gender = "M";
					break;
				case 1:
					gender = "F";
					break;
				default:
					gender = "U";
					break;
				}

				String dob = null;
				if (mBirthdaySelected) {
					// No zero padding: March 5 1988 becomes "1988-3-5".
					dob = Integer.toString(mYear) + "-" + Integer.toString(mMonth + 1) + "-"
							+ Integer.toString(mDay);
				}

				final String phone = mPhoneEditText.getText()
						.toString();

				user = drabedex.join(username, password, email, gender, dob,
						phone, image, bio, site_id, site_username , facebook.getAccessToken(),nickname);
			} catch (final Exception e) {
				mException = e;

			}

			return user;
		}

		@Override
		protected void onPostExecute(User user) {
			// On success it broadcasts the logged-in intent, registers for push messages and opens
			// AddFriendsActivity in JOIN mode with result code 444. A plain sign-up uses
			// CLEAR_TOP, while a Facebook sign-up starts a new, cleared task. On failure it
			// broadcasts logged-out and shows the stored exception.
			if (user != null) {

				
				sendBroadcast(new Intent("com.drabedex.INTENT_LOGGED_IN"));
				C2DMessaging.register(getApplication(), "YOUR_C2DM_SENDER_ID");

				if(accessToken==null){
					
					Intent i = new Intent(JoinActivity.this , AddFriendsActivity.class);
					i.putExtra("com.drabedex.IS_STANDALONE", true);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.putExtra("MODE", "JOIN");
					startActivity(i);
				}
				else{
				
					Intent i = new Intent(JoinActivity.this , AddFriendsActivity.class);
					i.putExtra("com.drabedex.IS_STANDALONE", true);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					i.putExtra("MODE", "JOIN");
					setResult(444);
					finish();
					startActivity(i);
				}
				
				setResult(444);

				JoinActivity.this.finish();
			} else {
				
				sendBroadcast(new Intent("com.drabedex.INTENT_LOGGED_OUT"));
				NotificationsUtil.ToastReasonForFailure(JoinActivity.this,
						mException);
			}
			JoinActivity.this.hideProgress();
		}

		@Override
		protected void onCancelled() {

			JoinActivity.this.hideProgress();
		}

	}


	/**
	 * Downloads the large profile picture for site_id and shows it on the photo button.
	 * mPhotoBitmap is not changed, so the joined image still comes only from the camera or album.
	 */
	private class FetchImageTask extends AsyncTask<Void, Void, Bitmap> {
		private static final boolean DEBUG = false;
		private static final String TAG = "FetchImageTask";
		private Exception mException;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap bitmap = null;
			try {
				StringBuilder sb = new StringBuilder();
				sb.append("http://graph.facebook.com/");
				sb.append(site_id);
				sb.append("/picture?type=large");
				bitmap = ImageUtil.fetchImage(sb.toString());
				
			} catch (final Exception e) {
				mException = e;
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(final Bitmap bitmap) {
			if (bitmap != null) {

				JoinActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mPhotoImageButton.setImageBitmap(bitmap);
					}
				});
				
				
			} else {
				// On failure the stored exception is shown. Either way the progress dialog opened
				// by retrieveInfo is closed next.
				NotificationsUtil.ToastReasonForFailure(JoinActivity.this,
						mException);

			}

			hideProgress();
		}

		@Override
		protected void onCancelled() {
			hideProgress();

		}
	}

}
