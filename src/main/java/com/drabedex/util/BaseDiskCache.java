/*
 * Stores downloaded data and bitmaps as files under a folder of the external storage, one file per
 * key string. Stream data is written to a .part file and renamed when complete, so a reader that
 * checks exists() never sees a half-written entry. cleanup() removes .part files left behind by
 * failed writes.
 */
package com.drabedex.util;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A cache of files in a folder of the external storage, one file per key.
 */
public class BaseDiskCache implements DiskCache {

	private final File mDir;

	/** Throws IllegalStateException when the external storage cannot be written. */
	public BaseDiskCache(String dirName, String name) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			throw new IllegalStateException("No writable external storage");
		}
		mDir = new File(new File(Environment.getExternalStorageDirectory(), dirName), name);
		if (!mDir.isDirectory() && !mDir.mkdirs()) {
			throw new IllegalStateException("Cannot create " + mDir);
		}
	}

	@Override
	public File getFile(String path) {
		// The key maps to its hash in hex plus its length, so "a" (hash 97) is stored as "61_1".
		// Keys of any length give short names made only of hex digits, an underscore and decimal
		// digits.
		return new File(mDir, Integer.toHexString(path.hashCode()) + "_" + path.length());
	}

	@Override
	public boolean exists(String path) {
		return getFile(path).exists();
	}

	@Override
	public InputStream getInputStream(String path) throws IOException {
		return new FileInputStream(getFile(path));
	}

	@Override
	public void store(String path, InputStream is) {
		File file = getFile(path);
		// Writing goes to the .part file first. On an IOException that file is deleted and the
		// real entry stays as it was.
		File part = new File(file.getPath() + ".part");
		try {
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = is.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
			part.renameTo(file);
		} catch (IOException e) {
			part.delete();
		}
	}

	@Override
	public void store(String path, Bitmap bm) {
		try {
			OutputStream out = new FileOutputStream(getFile(path));
			try {
				// PNG is lossless, so the quality of 100 has no effect on it.
				bm.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			getFile(path).delete();
		}
	}

	@Override
	public void invalidate(String path) {
		getFile(path).delete();
	}

	@Override
	public void cleanup() {
		File[] files = mDir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.getName().endsWith(".part")) {
					f.delete();
				}
			}
		}
	}

	@Override
	public void clear() {
		File[] files = mDir.listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
	}
}
