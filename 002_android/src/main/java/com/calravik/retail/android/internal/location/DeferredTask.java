package com.calravik.retail.android.internal.location;

/**
 * A task that a ListenerRegistry runs once the database is ready.
 */
public interface DeferredTask {

	void run();
}
