package com.calravik.retail.android.internal.location;

import android.location.Location;

import com.calravik.retail.android.internal.util.Maybe;

/**
 * Gives the wait in seconds before the next location request, also when the device location is
 * absent.
 */
public interface LocationSource {

	/**
	 * @param currentLocation if present, the location of the device
	 * @return the wait in seconds
	 */
	double getNextInterval(Maybe<Location> currentLocation);
}
