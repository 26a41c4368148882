/*
 * Implements DiskCache by storing nothing, so a caller can use it in place of BaseDiskCache when
 * no external storage is available.
 */
package com.drabedex.util;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A cache that keeps nothing, for when there is no storage to cache on.
 */
public class NullDiskCache implements DiskCache {

	@Override
	public void clear() {
	}

	@Override
	public void cleanup() {
	}

	@Override
	public boolean exists(String path) {
		// Callers see a miss for every key.
		return false;
	}

	@Override
	public void invalidate(String path) {
	}

	@Override
	public InputStream getInputStream(String path) throws IOException {
		// Fails the same way a missing file would, which matches exists() always returning false.
		throw new FileNotFoundException(path);
	}

	@Override
	public File getFile(String path) {
		return null;
	}

	@Override
	public void store(String path, InputStream is) {
	}

	@Override
	public void store(String path, Bitmap bm) {
	}
}
