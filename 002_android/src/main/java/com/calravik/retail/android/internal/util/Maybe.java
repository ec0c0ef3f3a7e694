/*
 * Optional value: read it, fall back to a default, or test absence.
 */
package com.calravik.retail.android.internal.util;

public interface Maybe<T> {

	T get();

	T getOrDefault(T def);

	boolean isAbsent();
}
