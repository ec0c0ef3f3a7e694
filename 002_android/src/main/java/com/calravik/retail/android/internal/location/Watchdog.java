/*
 * Lifecycle of a periodic check: start, check with a callback, stop.
 */
package com.calravik.retail.android.internal.location;

import com.calravik.retail.android.internal.util.Action;

public interface Watchdog {

	void start();

	void check(Action action);

	void stop();
}
