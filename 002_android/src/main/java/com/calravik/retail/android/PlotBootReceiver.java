/*
 * On a received broadcast, initializes Plot and then starts the background service only if Plot
 * reports itself enabled. Exceptions are logged rather than thrown back to the system.
 */
package com.calravik.retail.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.internal.util.Logger;

public final class PlotBootReceiver extends BroadcastReceiver {

	private static final String TAG = "Plot/" + PlotBootReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// Initialization must come first, because isEnabled is queried right after it.
			Plot.initialize(context);

			if (Plot.isEnabled()) {
				context.startService(new Intent(context, PlotBackgroundService.class));
			}

		} catch (Exception ex) {
			Logger.error(context, TAG, "Unhandled exception in onReceive", ex);
		}
	}

}
