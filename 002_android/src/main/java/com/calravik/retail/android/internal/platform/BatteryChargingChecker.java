/*
 * Answers whether the device is charging with a single read of the last battery broadcast; no
 * receiver is registered and no state is kept.
 */
package com.calravik.retail.android.internal.platform;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.calravik.retail.android.internal.store.ChargingStateChecker;

public final class BatteryChargingChecker implements ChargingStateChecker {

	private final Context context;

	public BatteryChargingChecker(Context context) {
		this.context = context;
	}

	/*
	Reads the sticky battery broadcast; a charging or full battery counts as charging.
	*/
	public final boolean isCharging() {
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// A null receiver registers nothing and only returns the sticky ACTION_BATTERY_CHANGED
		// intent, so nothing needs unregistering. A null result means no such broadcast is held.
		Intent batteryStatus = context.registerReceiver(null, ifilter);
		if (batteryStatus == null) {
			return false;
		}
		// A missing status extra yields -1, which matches neither accepted state, so it reads as
		// not charging.
		int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		return status == BatteryManager.BATTERY_STATUS_CHARGING ||
				status == BatteryManager.BATTERY_STATUS_FULL;
	}

}
