/*
 * Collects fixes from every enabled provider and keeps the best one under the rules of isBetter,
 * notifying the Observable's observers of each new best fix. register first seeds the state from
 * each provider's last known fix and then asks for updates. In one-shot mode, the first update
 * that onLocationChanged accepts unregisters the listener.
 */
package com.drabedex.location;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.Observable;

/**
 * Keeps the best location fix of all providers and tells its observers of each better one. In
 * one-shot mode it stops listening after the first fix.
 */
public class BestLocationListener extends Observable implements LocationListener {

	/** A fix this much newer wins over a more accurate one. */
	private static final long NEWER = 2 * 60 * 1000;

	private Location mLastLocation;
	private LocationManager mManager;
	private boolean mOneShot;

	public synchronized void register(LocationManager manager, boolean oneShot) {
		mManager = manager;
		mOneShot = oneShot;
		for (String provider : manager.getProviders(true)) {
			try {
				updateLocation(manager.getLastKnownLocation(provider));
				// A zero interval and zero distance ask for every update the provider produces.
				manager.requestLocationUpdates(provider, 0, 0, this);
			} catch (SecurityException e) {
				// this provider is not allowed
			}
		}
	}

	public synchronized void unregister(LocationManager manager) {
		manager.removeUpdates(this);
		mManager = null;
	}

	public synchronized Location getLastKnownLocation() {
		return mLastLocation;
	}

	public synchronized void clearLastKnownLocation() {
		mLastLocation = null;
	}

	@Override
	public void onLocationChanged(Location location) {
		// mManager is null after unregister, which keeps a one-shot listener from unregistering
		// again.
		if (updateLocation(location) && mOneShot && mManager != null) {
			unregister(mManager);
		}
	}

	private boolean updateLocation(Location location) {
		if (location == null || !isBetter(location, mLastLocation)) {
			return false;
		}
		synchronized (this) {
			mLastLocation = location;
		}
		setChanged();
		notifyObservers(location);
		return true;
	}

	static boolean isBetter(Location location, Location current) {
		if (current == null) {
			return true;
		}
		// Example with NEWER at two minutes: a fix three minutes newer wins even if it is less
		// accurate, and one three minutes older always loses. A fix within two minutes either way
		// wins if its accuracy radius is no larger, or if the current fix has no accuracy. A fix
		// without accuracy wins only by being newer.
		long age = location.getTime() - current.getTime();
		if (age > NEWER) {
			return true;
		}
		if (age < -NEWER) {
			return false;
		}
		return !location.hasAccuracy() ? age > 0
				: !current.hasAccuracy() || location.getAccuracy() <= current.getAccuracy();
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
