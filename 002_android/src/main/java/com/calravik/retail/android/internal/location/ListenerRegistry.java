package com.calravik.retail.android.internal.location;

/**
 * Keeps DeferredTask listeners that can be added and removed; isActive reports state.
 */
public interface ListenerRegistry {

	void addListener(DeferredTask listener);

	void removeListener(DeferredTask listener);

	boolean isActive();
}
