/*
 * Handles the image work of the app's screens. URL and resource pictures are shown in views
 * through the shared Universal Image Loader, which is initialised with defaults on first use. The
 * camera, gallery and crop helpers start other apps for a result, so the caller's onActivityResult
 * must match the REQUEST_ codes. The camera and crop outputs go to files in a folder on the
 * external storage. adjustImageSize, fetchImage and getBugsImage turn pictures into upload bytes
 * or fetch them over HTTP.
 */
package com.drabedex.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.widget.ImageView;

import com.drabedex.api.HttpApi;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Images: shown from URLs through Universal Image Loader, taken with the camera or picked from the
 * gallery and cropped, fetched, and searched by keyword on the server's artwork search.
 */
public class ImageUtil {

	/**
	 * Request codes passed to startActivityForResult. They must differ from each other and from
	 * the calling activity's other codes so that the results can be told apart.
	 */
	public static final int REQUEST_ALBUM = 4323;
	public static final int REQUEST_CAMERA = 4324;
	public static final int REQUEST_CROP = 4325;

	private static final String ARTWORK_SEARCH = "http://api.musicapp.example/albumart/search?q=";

	private static ImageLoader loader(Context context) {
		ImageLoader loader = ImageLoader.getInstance();
		if (!loader.isInited()) {
			// The application context is used so that the process-wide loader holds no activity.
			loader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
		}
		return loader;
	}

	public static void setUrlImage(String url, ImageView imageView) {
		loader(imageView.getContext()).displayImage(url, imageView);
	}

	public static void setUrlImage(String url, ImageView imageView, DisplayImageOptions options) {
		loader(imageView.getContext()).displayImage(url, imageView, options);
	}

	/** bigUrl is the large version of the same picture; the view shows the one that fits it. */
	public static void setUrlImage(String url, ImageView imageView, DisplayImageOptions options, String bigUrl) {
		// Takes the big picture only when the view's fixed width exceeds 100 dp. At density 2 that
		// is 200 px, so a view 300 px wide gets bigUrl. MATCH_PARENT and WRAP_CONTENT widths are
		// negative and always get url.
		boolean big = bigUrl != null && imageView.getLayoutParams() != null
				&& imageView.getLayoutParams().width > dipToPixel(imageView.getContext(), 100);
		setUrlImage(big ? bigUrl : url, imageView, options);
	}

	public static void setUrlImage(String url, ImageView imageView, DisplayImageOptions options, ImageLoadingListener listener) {
		loader(imageView.getContext()).displayImage(url, imageView, options, listener);
	}

	public static void setResImage(int resId, ImageView imageView, DisplayImageOptions options) {
		setUrlImage("drawable://" + resId, imageView, options);
	}

	public static BitmapFactory.Options getDefaultBitmapOptions() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// RGB_565 uses two bytes per pixel instead of four and has no alpha.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		return options;
	}

	public static int dipToPixel(Context context, int dip) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
	}

	private static File tempFile(String name) {
		File dir = new File(Environment.getExternalStorageDirectory(), "drabedex");
		dir.mkdirs();
		return new File(dir, name);
	}

	/** Starts the camera, which writes its photo to the returned Uri. */
	public static Uri openCamera(Activity activity) {
		// Each shot gets a new file name. The caller must keep the returned Uri, since the photo
		// is found there when REQUEST_CAMERA returns.
		Uri uri = Uri.fromFile(tempFile("camera_" + System.currentTimeMillis() + ".jpg"));
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		activity.startActivityForResult(intent, REQUEST_CAMERA);
		return uri;
	}

	public static void openAlbum(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType(MediaStore.Images.Media.CONTENT_TYPE);
		activity.startActivityForResult(intent, REQUEST_ALBUM);
	}

	/** Crops the picture to a square, written to drabedex/temp.jpg on the external storage. */
	public static void doCrop(Activity activity, Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 320);
		intent.putExtra("outputY", 320);
		intent.putExtra("scale", true);
		// With return-data false, the cropped image is written to the EXTRA_OUTPUT file instead of
		// being sent back in the result.
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile("temp.jpg")));
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		activity.startActivityForResult(intent, REQUEST_CROP);
	}

	/** The picture as a JPEG of at most 480 pixels a side, for upload; null for none. */
	public static ByteArrayOutputStream adjustImageSize(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		// Scales so the longer side is at most 480 and never enlarges. A 1000x600 picture gives
		// scale 0.48 and becomes 480x288, while a 300x200 picture keeps scale 1 and is compressed
		// as it is.
		float scale = Math.min(1f, 480f / Math.max(bitmap.getWidth(), bitmap.getHeight()));
		Bitmap scaled = scale < 1f ? Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
				Math.round(bitmap.getHeight() * scale), true) : bitmap;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		scaled.compress(Bitmap.CompressFormat.JPEG, 85, out);
		return out;
	}

	public static Bitmap fetchImage(String url) throws IOException {
		InputStream in = new URL(url).openStream();
		try {
			// Returns null if the stream does not decode as an image.
			return BitmapFactory.decodeStream(in);
		} finally {
			in.close();
		}
	}

	/** The album art that the server's artwork search finds for "title artist", or null. */
	public static Bitmap getBugsImage(String keyword) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(HttpApi.target(ARTWORK_SEARCH
					+ URLEncoder.encode(keyword, "UTF-8"))).openConnection();
			try {
				// Any status other than 200, and any IOException, gives null rather than an error.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				return BitmapFactory.decodeStream(conn.getInputStream());
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			return null;
		}
	}
}
