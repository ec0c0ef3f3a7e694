package com.calravik.retail.android.internal.location;

/**
 * Runs DeferredTasks once the database is open: submit starts opening it, enqueue only waits for an
 * open; isActive reports pending work.
 */
public interface ListenerRegistry {

	void submit(DeferredTask task);

	void enqueue(DeferredTask task);

	boolean isActive();
}
