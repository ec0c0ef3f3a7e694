package com.calravik.retail.android.internal.platform;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.internal.store.PendingIntentFactory;

/*
Builds service PendingIntents with PendingIntent.getService(), using the request code and flags
given by the caller, and cancels alarms registered for them.
 */
public final class ServicePendingIntentFactory implements PendingIntentFactory {

	private final Context context;

	public ServicePendingIntentFactory(Context context) {
		this.context = context;
	}

	@Override
	public PendingIntent getServiceIntent(int requestCode, Intent intent, int flags) {
		return PendingIntent.getService(context, requestCode, intent, flags);
	}

	@Override
	public void cancelAlarm(PendingIntent pendingIntent) {
		// Only the alarm is cancelled. The PendingIntent itself stays valid for other uses.
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
	}
}
