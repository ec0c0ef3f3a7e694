/*
 * Extends the point with a float accuracy that takes part in equality and hashing alongside the
 * coordinates.
 */
package com.calravik.retail.android.internal.model;

public class LocationWithAccuracy extends GeoLocation {
  protected final float accuracy;

  public LocationWithAccuracy(double latitude, double longitude, float accuracy) {
    super(latitude, longitude);
    this.accuracy = accuracy;
  }

  public final float getAccuracy() {
    return accuracy;
  }

  @Override
  public String toString() {
    return "LocationWithAccuracy{"
      + "latitude=" + latitude
      + ", longitude=" + longitude
      + ", accuracy=" + accuracy
      + '}';
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // The exact class check keeps equality symmetric: a plain GeoLocation never equals a
    // LocationWithAccuracy at the same point.
    if (o == null || getClass() != o.getClass()) return false;
    // super.equals repeats the class check and compares the coordinates, so accuracy is compared
    // only once those match.
    if (!super.equals(o)) return false;

    final LocationWithAccuracy that = (LocationWithAccuracy) o;

    // Float.compare, so NaN accuracies compare equal and +0.0f differs from -0.0f.
    if (Float.compare(that.accuracy, accuracy) != 0) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    // Same zero handling as the parent: both zeros add 0, and any other value adds its
    // floatToIntBits pattern.
    result = 31 * result + (accuracy != +0.0f ? Float.floatToIntBits(accuracy) : 0);
    return result;
  }
}
