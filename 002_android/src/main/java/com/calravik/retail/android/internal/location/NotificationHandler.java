package com.calravik.retail.android.internal.location;

import android.app.PendingIntent;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.internal.model.LocationWithAccuracy;
import com.calravik.retail.android.internal.store.beacon.BeaconData;

import java.util.List;

/**
 * Receives region events with beacon data, and shows or clears notifications.
 */
public interface NotificationHandler {

	void onRegionEvents(LocationWithAccuracy location, List<BeaconData> beacons);

	void onNotifications(List<FilterableNotification> notifications, List<FilterableNotification> appRegistered);

	void showNotification(FilterableNotification notification, PendingIntent intent);

	void clear();
}
