package com.calravik.retail.android.internal.location;

/**
 * A task that a ListenerRegistry runs once the database is open.
 */
public interface DeferredTask {

	void run();
}
