/*
 * Holds a record of an id, a type, a timestamp and a string map of extra values, with equality and
 * hashing over all four. The constructor keeps the given Date and map references as they are, so
 * later changes made through those references also show up in the getters, equals and hashCode.
 */
package com.calravik.retail.android.internal.model;

import java.util.Date;
import java.util.Map;

public final class Event {
  private final String id;
  private final String type;
  private final Date time;
  private final Map<String, String> extra;

  public Event(String id, String type, Date time, Map<String, String> extra) {
    this.id = id;
    this.type = type;
    this.time = time;
    this.extra = extra;
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    final Event event = (Event) o;
    // Every field is dereferenced without a null check, so equals and hashCode expect all four
    // fields to be non-null.
    if (!extra.equals(event.extra)) return false;
    if (!id.equals(event.id)) return false;
    if (!time.equals(event.time)) return false;
    if (!type.equals(event.type)) return false;
    return true;
  }

  public final Map<String, String> getExtra() {
    return extra;
  }

  public final String getId() {
    return id;
  }

  public final Date getTime() {
    return time;
  }

  public final String getType() {
    return type;
  }

  @Override
  public final int hashCode() {
    int result = id.hashCode();
    result = 31 * result + type.hashCode();
    result = 31 * result + time.hashCode();
    result = 31 * result + extra.hashCode();
    return result;
  }

  @Override
  public final String toString() {
    return "Event{"
      + "id='" + id + '\''
      + ", type='" + type + '\''
      + ", time=" + time
      + ", extra=" + extra
      + '}';
  }
}
