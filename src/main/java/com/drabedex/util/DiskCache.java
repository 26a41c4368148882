/*
 * Declares a file cache keyed by path: callers check or invalidate entries, read them as streams
 * or files, and store streams or bitmaps, while clear and cleanup act on the cache as a whole.
 */
package com.drabedex.util;

import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public interface DiskCache {

	public void clear();
	public void cleanup();
	
	public boolean exists(String path);
	public void invalidate(String path);
	
	public InputStream getInputStream(String path) throws IOException;
	public File getFile(String path);
	
	public void store(String path, InputStream is);
	public void store(String path, Bitmap bm);
	
	
}
