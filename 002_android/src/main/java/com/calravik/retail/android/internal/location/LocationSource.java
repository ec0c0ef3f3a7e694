package com.calravik.retail.android.internal.location;

import android.location.Location;

import com.calravik.retail.android.internal.util.Maybe;

/**
 * Measures a distance, even when the device location is absent.
 */
public interface LocationSource {

	/**
	 * @param currentLocation if present, the location of the device
	 * @return the measured distance
	 */
	double measureDistance(Maybe<Location> currentLocation);
}
