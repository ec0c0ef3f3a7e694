/*
 * Represents a period with an optional start date and an optional end date, each held in a Maybe,
 * as an immutable value with equality and hashing over both ends.
 */
package com.calravik.retail.android.internal.model;

import com.calravik.retail.android.internal.util.Maybe;

import java.util.Date;

public final class Timespan {
  private final Maybe<Date> startDate;
  private final Maybe<Date> endDate;

  public Timespan(Maybe<Date> startDate, Maybe<Date> endDate) {
    // Rejects null wrappers up front so equals and hashCode can call methods on both fields
    // without checks; a missing date has to be expressed inside the Maybe rather than by passing
    // null.
    if (endDate == null || startDate == null) throw new NullPointerException();
    this.startDate = startDate;
    this.endDate = endDate;
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    final Timespan timespan = (Timespan) o;
    if (!endDate.equals(timespan.endDate)) return false;
    if (!startDate.equals(timespan.startDate)) return false;
    return true;
  }

  public final Maybe<Date> getEndDate() {
    return endDate;
  }

  public final Maybe<Date> getStartDate() {
    return startDate;
  }

  @Override
  public final int hashCode() {
    int result = startDate.hashCode();
    result = 31 * result + endDate.hashCode();
    return result;
  }

  @Override
  public final String toString() {
    return "Timespan{"
      + "startDate=" + startDate
      + ", endDate=" + endDate
      + '}';
  }
}
