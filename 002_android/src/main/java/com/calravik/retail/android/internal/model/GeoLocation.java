/*
 * Holds a latitude and longitude pair as a value object whose equality compares the doubles
 * through Double.compare, with protected fields so a subclass can build on them.
 */
package com.calravik.retail.android.internal.model;

public class GeoLocation {
  protected final double latitude;
  protected final double longitude;

  public GeoLocation(double latitude, double longitude) {
    this.latitude = latitude;
    this.longitude = longitude;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    final GeoLocation geoLocation = (GeoLocation) o;
    // Double.compare treats NaN as equal to itself and +0.0 as different from -0.0, unlike ==.
    if (Double.compare(geoLocation.latitude, latitude) != 0) return false;
    if (Double.compare(geoLocation.longitude, longitude) != 0) return false;
    return true;
  }

  public final double getLatitude() {
    return latitude;
  }

  public final double getLongitude() {
    return longitude;
  }

  @Override
  public int hashCode() {
    int result;
    long temp;
    // Because -0.0 != +0.0 is false, both zeros take 0L here; sharing a hash is allowed even
    // though equals tells them apart. Other values fold their 64 bits into an int by XORing the
    // high and low halves.
    temp = (latitude != +0.0d) ? Double.doubleToLongBits(latitude) : 0L;
    result = (int) (temp ^ (temp >>> 32));
    temp = (longitude != +0.0d) ? Double.doubleToLongBits(longitude) : 0L;
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    return result;
  }

  @Override
  public String toString() {
    return "Location{"
      + "latitude=" + latitude
      + ", longitude=" + longitude
      + '}';
  }
}
