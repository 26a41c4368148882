package com.drabedex.music;

import com.drabedex.util.BaseDiskCache;
import com.drabedex.util.DiskCache;

/**
 * The cache of album thumbnails, in a folder of the external storage when there is one.
 */
public class AlbumArtManager {

	private final DiskCache mDiskCache;

	/** IllegalStateException when the external storage cannot be written. */
	public AlbumArtManager(String cacheName) {
		this(new BaseDiskCache("drabedex", cacheName));
	}

	public AlbumArtManager(DiskCache cache) {
		mDiskCache = cache;
	}
}
