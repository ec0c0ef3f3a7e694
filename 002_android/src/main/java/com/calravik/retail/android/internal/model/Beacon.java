/*
 * Describes a beacon trigger as a major id plus an optional minor id on top of the shared Trigger
 * fields, with value-style equality so equal definitions compare and hash alike. The constructor
 * writes every inherited field directly, because Trigger declares no constructor and keeps those
 * fields protected and non-final.
 */
package com.calravik.retail.android.internal.model;

import com.calravik.retail.android.internal.util.Maybe;

import java.util.List;

public final class Beacon extends Trigger {
  private final int majorId;
  /**
   * Expected to be non-null: hashCode and toString call isAbsent on it without a null check, while
   * equals does allow null.
   */
  private final Maybe<Integer> minorId;

  public Beacon(
    String id,
    int majorId,
    Maybe<Integer> minorId,
    String message,
    List<Timespan> timespans,
    String data,
    int matchRange,
    boolean triggerOnExit,
    int dwellingMinutes,
    List<CooldownGroup> cooldownGroups)
  {
    this.id = id;
    this.majorId = majorId;
    this.minorId = minorId;
    this.message = message;
    this.timespans = timespans;
    this.data = data;
    this.matchRange = matchRange;
    this.triggerOnExit = triggerOnExit;
    this.dwellingMinutes = dwellingMinutes;
    this.cooldownGroups = cooldownGroups;
  }

  public final int getMajorId() {
    return majorId;
  }

  public final Maybe<Integer> getMinorId() {
    return minorId;
  }

  /**
   * Compares every field, including cooldownGroups, with null-tolerant checks on the reference
   * fields; the exact class check means a Beacon never equals an instance of another Trigger
   * subclass.
   */
  @Override
  public final boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    final Beacon beacon = (Beacon) o;
    if (dwellingMinutes != beacon.dwellingMinutes) return false;
    if (matchRange != beacon.matchRange) return false;
    if (triggerOnExit != beacon.triggerOnExit) return false;
    if (data != null ? !data.equals(beacon.data) : beacon.data != null) return false;
    if (id != null ? !id.equals(beacon.id) : beacon.id != null) return false;
    if (majorId != beacon.majorId) return false;
    if (minorId != null ? !minorId.equals(beacon.minorId) : beacon.minorId != null) return false;
    if (message != null ? !message.equals(beacon.message) : beacon.message != null) return false;
    if (timespans != null ? !timespans.equals(beacon.timespans) : beacon.timespans != null) return false;
    if (cooldownGroups != null ? !cooldownGroups.equals(beacon.cooldownGroups) : beacon.cooldownGroups != null) return false;
    return true;
  }

  /**
   * Mixes the same fields as equals except cooldownGroups, multiplying by 31 at each step; leaving
   * a field out still keeps equal beacons hashing equally. An absent minor id adds 0, the same as
   * a present minor id of 0, so those two beacons hash the same but stay unequal.
   */
  @Override
  public final int hashCode() {
    int result = id != null ? id.hashCode() : 0;
    result = 31 * result + majorId;
    result = 31 * result + (minorId.isAbsent() ? 0 : minorId.get());
    result = 31 * result + (message != null ? message.hashCode() : 0);
    result = 31 * result + (timespans != null ? timespans.hashCode() : 0);
    result = 31 * result + (data != null ? data.hashCode() : 0);
    result = 31 * result + matchRange;
    result = 31 * result + (triggerOnExit ? 1 : 0);
    result = 31 * result + dwellingMinutes;
    return result;
  }

  @Override
  public final String toString() {
    // An absent minor id prints as nothing after "minorId=", and the numeric fields are quoted
    // like strings.
    return "Beacon{"
      + "id='" + id + '\''
      + ", majorId=" + majorId
      + ", minorId=" + (minorId.isAbsent() ? "" : minorId.get())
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
