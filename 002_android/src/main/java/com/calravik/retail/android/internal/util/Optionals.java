/*
 * Shares one valueless Maybe for every type, and absent() casts it to the type asked for. The cast
 * is sound because get throws and getOrDefault returns the caller's own default.
 */
package com.calravik.retail.android.internal.util;

import java.util.NoSuchElementException;

/**
 * The one absent value.
 */
public final class Optionals {

	private static final Maybe<Object> ABSENT = new Maybe<Object>() {
		@Override
		public Object get() {
			throw new NoSuchElementException("no value present");
		}

		@Override
		public Object getOrDefault(Object def) {
			return def;
		}

		@Override
		public boolean isAbsent() {
			return true;
		}

		@Override
		public String toString() {
			return "None";
		}
	};

	private Optionals() {
	}

	@SuppressWarnings("unchecked")
	public static <T> Maybe<T> absent() {
		return (Maybe<T>) ABSENT;
	}
}
