/*
 * Wraps a value in Some, or returns the absent Maybe for null.
 */
package com.calravik.retail.android.internal.util;

public final class Maybes {

	public static <T> Maybe<T> of(T variable) {
		if (variable == null) { return Optionals.absent(); }
		return new Some<T>(variable);
	}
}
