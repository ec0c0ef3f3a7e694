package com.calravik.retail.android.internal.location;

import com.calravik.retail.android.internal.model.Location2;

public interface Monitor {

	public interface DoneCallback {

		void onDone();
	}


	/**
	 * Starts monitoring from a location; more DoneCallbacks can be added or removed.
	 */
	void startWith(Location2 location, DoneCallback callback);

	void stop();

	void addCallback(DoneCallback callback);

	void removeCallback(DoneCallback callback);
}
