package com.calravik.retail.android.internal.util;

public final class GeoDistance {

	/**
	 * Calculate the distance in meters between two latitude-longitude pairs.
	 * @param lat1 latitude of first coordinate, range -90 to 90
	 * @param lng1 longitude of first coordinate, range -180 to 180
	 * @param lat2 latitude of second coordinate, range -90 to 90
	 * @param lng2 longitude of second coordinate, range -180 to 180
	 * @return distance in meters between both coordinates
	 */
	public static double haversineDistance(double lat1, double lng1, double lat2, double lng2) {
		double dlat = Math.toRadians(lat2 - lat1);
		double dlng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dlat / 2) * Math.sin(dlat / 2) +
		           Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
		           Math.sin(dlng / 2) * Math.sin(dlng / 2);
		double c = 2 * Math.asin(Math.sqrt(a));
		// 6378137 m is the WGS84 equatorial radius. A one-degree latitude difference gives c ≈
		// 0.017453, which is about 111,319 m.
		return 6378137 * c;
	}
}
