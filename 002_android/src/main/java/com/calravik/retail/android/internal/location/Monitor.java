package com.calravik.retail.android.internal.location;

import com.calravik.retail.android.internal.model.GeoLocation;

public interface Monitor {

	public interface DoneCallback {

		void onDone();
	}


	/**
	 * At most once an hour, uploads the stored events with the location and loads the notifications;
	 * the callback runs when done, also when nothing was sent. uploadOldEvents uploads only when an
	 * event is over an hour old, uploadEvents always, both without a location.
	 */
	void startWith(GeoLocation location, DoneCallback callback);

	void stop();

	void uploadOldEvents(DoneCallback callback);

	void uploadEvents(DoneCallback callback);
}
