/*
 * Runs the photo change as a chain of results: a button starts the camera or the album, their
 * result is sent to ImageUtil.doCrop, and the crop result is decoded, shown, compressed to JPEG
 * and handed to UploadTask. onActivityResult tells the three steps apart by ImageUtil's request
 * codes, and any result other than RESULT_OK ends the chain. The camera's Uri is the only state
 * carried between steps, so it is saved with the instance state.
 */
package com.drabedex.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.drabedex.R;
import com.drabedex.app.DrabedexFragmentActivity;
import com.drabedex.preferences.Preferences;
import com.drabedex.util.ImageUtil;
import com.drabedex.util.NotificationsUtil;

import java.io.ByteArrayOutputStream;

/**
 * Changes the profile photo: one taken with the camera or picked from the gallery, cropped square
 * and uploaded.
 */
public class UserPhotoEditActivity extends DrabedexFragmentActivity {

	private ImageView mPhoto;
	/**
	 * Set by openCamera and read when the camera returns; while it is null a camera result is
	 * ignored.
	 */
	private Uri mCameraPhotoUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// Restored because the activity can be re-created while the camera app is in front,
			// and the camera result still needs the Uri.
			mCameraPhotoUri = savedInstanceState.getParcelable("cameraPhotoUri");
		}
		setContentView(R.layout.user_photo_edit_activity);
		actionBar = getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
		actionBar.setTitle(R.string.profile_title);

		mPhoto = (ImageView) findViewById(R.id.photo);
		// The current large photo stays shown until a crop replaces it.
		ImageUtil.setUrlImage(Preferences.getPhotoBig(), mPhoto);
		findViewById(R.id.camera_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCameraPhotoUri = ImageUtil.openCamera(UserPhotoEditActivity.this);
			}
		});
		findViewById(R.id.album_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ImageUtil.openAlbum(UserPhotoEditActivity.this);
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("cameraPhotoUri", mCameraPhotoUri);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == ImageUtil.REQUEST_CAMERA && mCameraPhotoUri != null) {
			ImageUtil.doCrop(this, mCameraPhotoUri);
		} else if (requestCode == ImageUtil.REQUEST_ALBUM && data != null && data.getData() != null) {
			ImageUtil.doCrop(this, data.getData());
		} else if (requestCode == ImageUtil.REQUEST_CROP) {
			// The crop is read back from this fixed file on external storage, not from data; a
			// missing or undecodable file gives null and the toast below.
			Bitmap bitmap = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/drabedex/temp.jpg");
			if (bitmap == null) {
				Toast.makeText(this, R.string.camera_photo_null, Toast.LENGTH_LONG).show();
				return;
			}
			mPhoto.setImageBitmap(bitmap);
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			// Quality 85; the whole JPEG is held in memory and passed to the upload.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 85, jpeg);
			new UploadTask().execute(jpeg);
		}
	}

	/**
	 * Returns the exception instead of throwing it, so onPostExecute, on the UI thread, can report
	 * it; null means success.
	 */
	private class UploadTask extends AsyncTask<ByteArrayOutputStream, Void, Exception> {
		@Override
		protected void onPreExecute() {
			showProgress(R.string.loading, R.string.wait_for_process);
		}

		@Override
		protected Exception doInBackground(ByteArrayOutputStream... params) {
			try {
				mironid.getDrabedex().settingsPhotoSet(params[0]);
				// Runs only when the upload did not throw; a failure in either call ends up in the
				// same toast.
				mironid.getDrabedex().setting();
				return null;
			} catch (Exception e) {
				return e;
			}
		}

		@Override
		protected void onPostExecute(Exception error) {
			// The dialog is hidden before either outcome is shown.
			hideProgress();
			if (error != null) {
				NotificationsUtil.ToastReasonForFailure(UserPhotoEditActivity.this, error);
			} else {
				Toast.makeText(UserPhotoEditActivity.this, R.string.save_successful, Toast.LENGTH_SHORT).show();
				// Marks the result for the starting screen while this screen stays open.
				setResult(RESULT_OK);
			}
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
