/*
 * Joins two results that may arrive separately and on different threads. Each setter stores its
 * part under one lock, and the callback fires once both are non-null, still holding the lock. An
 * absent Maybe location counts as set.
 */
package com.calravik.retail.android.internal.location;

import android.location.Location;

import com.calravik.retail.android.internal.store.beacon.BeaconData;
import com.calravik.retail.android.internal.util.Maybe;

import java.util.List;

/**
 * Helper class to run a callback with a location and beacon results once both are available.
 */
class ResultCollector {

	private final Object lock = new Object();

	private final ResultCallback callback;
	private Maybe<Location> location;
	private List<BeaconData> results;
	private boolean notified = false;

	public ResultCollector(ResultCallback callback) {
		this.callback = callback;
	}


	public final void setLocation(Maybe<Location> location) {
		synchronized (this.lock) {
			this.location = location;
			this.maybeNotify();
		}
	}


	public final void setResults(List<BeaconData> results) {
		synchronized (this.lock) {
			this.results = results;
			this.maybeNotify();
		}
	}


	private void maybeNotify() {
		// The callback runs only once. Any set call after it has run throws, including a repeated
		// one.
		if (this.notified) { throw new IllegalStateException("Callback already called"); }

		if (this.location != null && this.results != null) {
			this.notified = true;
			this.callback.onResult(this.location, this.results);
		}
	}


	interface ResultCallback {

		void onResult(Maybe<Location> location, List<BeaconData> results);
	}
}
