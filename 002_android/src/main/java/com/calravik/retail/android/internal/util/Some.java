/*
 * Present value of a Maybe. The value is never null, so getOrDefault ignores its default and
 * isAbsent is always false.
 */
package com.calravik.retail.android.internal.util;

public final class Some<T> implements Maybe<T>{

	private final T value;

	public Some(T value) {
		if (value == null) { throw new IllegalArgumentException("value can not be null"); }
		this.value = value;
	}


	@Override
	public final T get() {
		return this.value;
	}


	@Override
	public final T getOrDefault(T def) {
		return this.value;
	}


	@Override
	public final boolean isAbsent() {
		return false;
	}


	@Override
	public final boolean equals(Object object) {
		// Equal only to another Some holding an equal value; hashCode uses that same value, so the
		// two agree.
		return object != null && object.getClass().equals(this.getClass()) && this.value.equals(((Some<?>) object).get());
	}


	@Override
	public final int hashCode() {
		return this.value.hashCode();
	}


	@Override
	public final String toString() {
		return "Some{"+this.value+"}";
	}
}
