/*
 * Supplies the fields shared by all triggers and final getters over them. Subclasses such as
 * Beacon assign the protected fields in their own constructors, since nothing here sets them.
 */
package com.calravik.retail.android.internal.model;

import java.util.List;

public abstract class Trigger {
  /**
   * Fields stay non-final and protected so subclass constructors can write them; the getters
   * return the stored list references, so callers share those lists with the trigger.
   */
  protected String id;
  protected String message;
  protected List<Timespan> timespans;
  protected String data;
  protected int matchRange;
  protected boolean triggerOnExit;
  protected int dwellingMinutes;
  protected List<CooldownGroup> cooldownGroups;

  public final String getData() {
    return data;
  }

  public final String getId() {
    return id;
  }

  /**
   * Null unless overridden; Geofence returns its location, Beacon keeps none.
   */
  public GeoLocation getLocation() {
    return null;
  }

  public final String getMessage() {
    return message;
  }

  public final List<Timespan> getTimespans() {
    return timespans;
  }

  public final int getMatchRange() {
    return matchRange;
  }

  public final boolean isTriggerOnExit() {
    return triggerOnExit;
  }

  public final int getDwellingMinutes() {
    return dwellingMinutes;
  }

  public final List<CooldownGroup> getCooldownGroups() {
    return cooldownGroups;
  }
}
