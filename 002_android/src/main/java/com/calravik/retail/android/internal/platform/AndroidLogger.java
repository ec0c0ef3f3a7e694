/*
 * Forwards info, warning and error reports to Android's Log at debug, warning and error level. The
 * optional exception is passed as a throwable, or as null when it is absent.
 */
package com.calravik.retail.android.internal.platform;

import android.util.Log;

import com.calravik.retail.android.internal.store.Reporter;
import com.calravik.retail.android.internal.util.Maybe;

public final class AndroidLogger implements Reporter {

	@Override
	public final void reportInfo(String tag, String message, Maybe<Throwable> exception) {
		// Info goes to debug level rather than Log.i. An absent exception becomes null, so Log
		// prints no stack trace.
		Log.d(tag, message, exception.getOrDefault(null));
	}

	@Override
	public final void reportWarning(String tag, String message, Maybe<Throwable> exception) {
		Log.w(tag, message, exception.getOrDefault(null));
	}

	@Override
	public final void reportError(String tag, String message, Maybe<Throwable> exception) {
		Log.e(tag, message, exception.getOrDefault(null));
	}

}
