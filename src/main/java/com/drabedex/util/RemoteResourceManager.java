package com.drabedex.util;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Observable;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches remote files (pictures) into a disk cache. request() downloads in the background; the
 * observers are then told the Uri, on that background thread.
 */
public class RemoteResourceManager extends Observable {

	private final DiskCache mDiskCache;
	private final ExecutorService mExecutor = Executors.newFixedThreadPool(2);
	private final Set<Uri> mPending = Collections.synchronizedSet(new HashSet<Uri>());

	/** A cache in the named folder of the external storage; IllegalStateException without one. */
	public RemoteResourceManager(String cacheName) {
		this(new BaseDiskCache("drabedex", cacheName));
	}

	public RemoteResourceManager(DiskCache cache) {
		mDiskCache = cache;
	}

	public boolean exists(Uri uri) {
		return mDiskCache.exists(uri.toString());
	}

	public InputStream getInputStream(Uri uri) throws IOException {
		return mDiskCache.getInputStream(uri.toString());
	}

	public void request(final Uri uri) {
		if (!mPending.add(uri)) {
			return;
		}
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					InputStream in = new URL(uri.toString()).openStream();
					try {
						mDiskCache.store(uri.toString(), in);
					} finally {
						in.close();
					}
					setChanged();
					notifyObservers(uri);
				} catch (IOException e) {
					// not fetched; a later request tries again
				} finally {
					mPending.remove(uri);
				}
			}
		});
	}

	public void shutdown() {
		mExecutor.shutdownNow();
	}
}
