/*
 * A value type for a location-bound trigger. The constructor fills the fields inherited from
 * Trigger plus its own location, and equals, hashCode and toString cover all of them. Lists are
 * kept by reference, so changes the caller makes to them show up in later comparisons.
 */
package com.calravik.retail.android.internal.model;

import java.util.List;

/**
 * A trigger tied to a fixed GeoLocation; the only trigger type here that overrides getLocation().
 */
public final class Geofence extends Trigger {
  private final GeoLocation location;

  public Geofence(
    String id,
    GeoLocation location,
    String message,
    List<Timespan> timespans,
    String data,
    int matchRange,
    boolean triggerOnExit,
    int dwellingMinutes,
    List<CooldownGroup> cooldownGroups)
  {
    // Fields are assigned as passed, with no null checks and no copies.
    this.id = id;
    this.location = location;
    this.message = message;
    this.timespans = timespans;
    this.data = data;
    this.matchRange = matchRange;
    this.triggerOnExit = triggerOnExit;
    this.dwellingMinutes = dwellingMinutes;
    this.cooldownGroups = cooldownGroups;
  }

  /**
   * Null when constructed with a null location; equals and hashCode accept that.
   */
  @Override
  public final GeoLocation getLocation() {
    return location;
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) return true;
    // The getClass match is exact, and since the class is final only another Geofence can be
    // equal.
    if (o == null || getClass() != o.getClass()) return false;
    final Geofence that = (Geofence) o;
    if (dwellingMinutes != that.dwellingMinutes) return false;
    if (matchRange != that.matchRange) return false;
    if (triggerOnExit != that.triggerOnExit) return false;
    // Each reference field compares null-safely: two nulls match, and a null never matches a
    // value.
    if (data != null ? !data.equals(that.data) : that.data != null) return false;
    if (id != null ? !id.equals(that.id) : that.id != null) return false;
    // Delegates to GeoLocation.equals, which compares coordinates with Double.compare.
    if (location != null ? !location.equals(that.location) : that.location != null) return false;
    if (message != null ? !message.equals(that.message) : that.message != null) return false;
    if (timespans != null ? !timespans.equals(that.timespans) : that.timespans != null) return false;
    if (cooldownGroups != null ? !cooldownGroups.equals(that.cooldownGroups) : that.cooldownGroups != null) return false;
    return true;
  }

  @Override
  public final int hashCode() {
    // cooldownGroups takes part in equals but not in the hash, which keeps equal notifications
    // hashing alike.
    int result = id != null ? id.hashCode() : 0;
    // Locations that are equal by GeoLocation.equals hash the same, which keeps this hash
    // consistent with equals.
    result = 31 * result + (location != null ? location.hashCode() : 0);
    result = 31 * result + (message != null ? message.hashCode() : 0);
    result = 31 * result + (timespans != null ? timespans.hashCode() : 0);
    result = 31 * result + (data != null ? data.hashCode() : 0);
    // Ints enter the hash directly, and the boolean enters as 1 or 0.
    result = 31 * result + matchRange;
    result = 31 * result + (triggerOnExit ? 1 : 0);
    result = 31 * result + dwellingMinutes;
    return result;
  }

  @Override
  public final String toString() {
    // Labelled "Notification" rather than with the class name.
    return "Notification{"
      + "id='" + id + '\''
      + ", location=" + location
      + ", message='" + message + '\''
      + ", timespans=" + timespans
      + ", data='" + data + '\''
      + ", matchRange='" + matchRange + '\''
      + ", triggerOnExit='" + triggerOnExit + '\''
      + ", dwellingMinutes='" + dwellingMinutes + '\''
      + ", cooldownGroups='" + cooldownGroups + '\''
      + '}';
  }
}
