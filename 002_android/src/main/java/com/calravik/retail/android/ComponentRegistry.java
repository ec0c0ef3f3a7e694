/*
 * Abstract source of the collaborators the background service works with, from settings and event
 * storage to the watchdog, the monitor and location updates. PlotBackgroundService obtains an
 * instance through ServiceContainer.createAccessor and reaches each collaborator through these
 * getters at the point of use.
 */
package com.calravik.retail.android;

import com.calravik.retail.android.internal.store.Clock;
import com.calravik.retail.android.internal.store.EventStore;
import com.calravik.retail.android.internal.store.PendingIntentFactory;
import com.calravik.retail.android.internal.store.SettingsStore;
import com.calravik.retail.android.internal.store.ClientInfo;
import com.calravik.retail.android.internal.location.ListenerRegistry;
import com.calravik.retail.android.internal.location.LocationUpdater;
import com.calravik.retail.android.internal.location.NotificationHandler;
import com.calravik.retail.android.internal.location.Monitor;
import com.calravik.retail.android.internal.location.Startable;
import com.calravik.retail.android.internal.location.Watchdog;

/**
 * No getter has a body here, so a subclass decides how each collaborator is built and whether
 * repeated calls return the same instance.
 */
abstract class ComponentRegistry {
	abstract SettingsStore getPreferences();

	abstract NotificationHandler getNotificationHandler();

	abstract ListenerRegistry getTaskRunner();

	abstract ClientInfo getIdGenerator();

	abstract EventStore getEventStore();

	abstract Watchdog getWatchdog();

	abstract PendingIntentFactory getPendingIntentFactory();

	abstract Clock getClock();

	abstract Startable getDeviceStateReporter();

	abstract Monitor getMonitor();

	abstract LocationUpdater getLocationUpdater();
}
