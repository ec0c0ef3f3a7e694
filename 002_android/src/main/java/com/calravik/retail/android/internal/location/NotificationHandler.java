package com.calravik.retail.android.internal.location;

import android.app.PendingIntent;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.internal.model.LocationWithAccuracy;
import com.calravik.retail.android.internal.store.beacon.BeaconData;

import java.util.List;

/**
 * Matches region events with beacon data, shows what the app's filter chose, opens a clicked
 * notification and clears the shown state.
 */
public interface NotificationHandler {

	void onRegionEvents(LocationWithAccuracy location, List<BeaconData> beacons);

	void onNotifications(List<FilterableNotification> notifications, List<FilterableNotification> appRegistered);

	void openNotification(FilterableNotification notification, PendingIntent intent);

	void clear();
}
