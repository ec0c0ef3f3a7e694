/*
 * Pairs a group id with an integer limit as an immutable value whose equality and hash cover both
 * fields.
 */
package com.calravik.retail.android.internal.model;

public class CooldownGroup {
  private final String id;
  private final int limit;

  public CooldownGroup(String id, int limit) {
    this.id = id;
    this.limit = limit;
  }

  public final int getLimit() {
    return limit;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    final CooldownGroup that = (CooldownGroup) o;
    // Both equals and hashCode dereference id directly, so a CooldownGroup is expected to have a
    // non-null id.
    if (!id.equals(that.id)) return false;
    if (limit != that.limit) return false;
    return true;
  }

  @Override
  public int hashCode() {
    int result = id.hashCode();
    result = 31 * result + limit;
    return result;
  }

  public final String getId() {
    return id;
  }
}
