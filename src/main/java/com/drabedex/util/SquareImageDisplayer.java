/*
 * A Universal Image Loader displayer that crops a loaded picture to its centred square, then hands
 * that square to the library's rounded-corner displayer.
 */
package com.drabedex.util;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * Shows the middle square of the picture with rounded corners of the given radius in pixels.
 */
public class SquareImageDisplayer implements BitmapDisplayer {

	private final RoundedBitmapDisplayer mRounded;

	public SquareImageDisplayer(int roundPixels) {
		mRounded = new RoundedBitmapDisplayer(roundPixels);
	}

	@Override
	public Bitmap display(Bitmap bitmap, ImageView imageView, LoadedFrom loadedFrom) {
		int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
		// Crops the centre. A 400x300 picture gives side 300, starting at x 50 and y 0.
		Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
		return mRounded.display(square, imageView, loadedFrom);
	}
}
