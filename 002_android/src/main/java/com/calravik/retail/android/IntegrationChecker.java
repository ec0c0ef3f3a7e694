/*
 * Verifies at runtime that the host app's manifest declares what Plot needs, and reports the first
 * missing piece as error logs plus a long toast. check() first looks up PlotBackgroundService and
 * fails if it is absent. Only when the service's meta-data maps "debug" to true do the permission,
 * notification-receiver and boot-receiver checks run, in that order. Each check reports failure by
 * throwing IntegrationException, which check() catches, so one call shows at most one error.
 */
package com.calravik.retail.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.util.Log;
import android.widget.Toast;

import java.util.List;

import static com.calravik.retail.android.internal.util.ComponentNames.qualify;

class IntegrationChecker {

	/**
	 * Unchecked exception that carries a failure from any single check back to check(); its
	 * message becomes the logged and toasted error text.
	 */
	private static class IntegrationException extends RuntimeException {
		IntegrationException(String message) {
			super(message);
		}
	}

	private final Context context;
	private final PackageManager packageManager;

	IntegrationChecker(Context context) {
		this.context = context;
		this.packageManager = context.getPackageManager();
	}

	final void check() {
		try {

			if (checkServiceRegistered()) {
				checkPermissions();
				checkReceivers();
				checkBootReceiver();
			}

		} catch (IntegrationException ex) {
			showError(ex.getMessage());
		}
	}

	private void showError(String errorMessage) {
		// The tag uses the app's visible label, so the log lines can be traced to the host app.
		String logTag = "Plot/" + getAppName();
		Log.e(logTag, "Not all steps that are mentioned in the integration manual are completed. Please consult our documentation at http://docs.vendor.example/app-library-documentation-latest/");
		Log.e(logTag, "Error message: " + errorMessage);
		Toast.makeText(this.context, "Plot integration error:\n" + errorMessage, Toast.LENGTH_LONG).show();
	}

	/**
	 * Falls back to the package name when the label lookup throws or returns null, so the log tag
	 * can always be built.
	 */
	private String getAppName() {
		final String packageName = context.getPackageName();
		String appName = packageName;
		try {
			final ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
			final CharSequence appTitle = context.getPackageManager().getApplicationLabel(appInfo);
			if (appTitle != null) {
				appName = appTitle.toString();
			}
		} catch (Exception ex) {
			//No logging, not needed
		}

		return appName;
	}


	private void checkPermissions() {
		// All three permissions must be granted to the package; the first denied one ends the loop
		// and names itself in the message.
		for (String permission : new String[]{
			"android.permission.RECEIVE_BOOT_COMPLETED",
			"android.permission.INTERNET",
			"android.permission.ACCESS_FINE_LOCATION"
		}) {
			if (packageManager.checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_DENIED) {
				throw new IntegrationException("Permission '" + permission + "' not defined");
			}
		}
	}

	private void checkReceivers() {
		// The action is the package-qualified form of plot.OpenNotification, and setPackage limits
		// the query to this app's own receivers.
		final String action = qualify(context, "plot.OpenNotification");
		final Intent openNotification = new Intent(action);
		openNotification.setPackage(context.getPackageName());

		final List<ResolveInfo> resolveInfos = packageManager.queryBroadcastReceivers(openNotification, PackageManager.GET_INTENT_FILTERS);
		// Exactly one receiver must match: none and two or more both fail.
		if (resolveInfos.size() == 0) {
			throw new IntegrationException("Unable to find receiver for Intent '" + action + "'");
		} else if (resolveInfos.size() > 1) {
			throw new IntegrationException("More than one receiver for Intent '" + action + "'");
		}
	}

	private void checkBootReceiver() {
		String BOOT_COMPLETED_INTENT = "android.intent.action.BOOT_COMPLETED";
		String HOME_CATEGORY_INTENT = "android.intent.category.HOME";

		Intent bootCompleted = new Intent(BOOT_COMPLETED_INTENT);
		bootCompleted.addCategory(HOME_CATEGORY_INTENT);
		// Because the intent names PlotBootReceiver explicitly, the query can only find that
		// class; an empty result means it does not resolve as a receiver.
		bootCompleted.setClass(context, PlotBootReceiver.class);
		final List<ResolveInfo> resolveInfos = packageManager.queryBroadcastReceivers(bootCompleted, PackageManager.GET_INTENT_FILTERS);

		if (resolveInfos.size() == 0) {
			throw new IntegrationException("Unable to find PlotBootReceiver, Plot won't automatically start after reboot");
		}
	}

	private boolean checkServiceRegistered() {
		try {
			final ServiceInfo serviceInfo = packageManager.getServiceInfo(new ComponentName(context, PlotBackgroundService.class), PackageManager.GET_META_DATA);

			// Returns true only when the meta-data bundle exists and maps "debug" to true; a
			// missing or false flag returns false, and check() then skips the remaining checks.
			if (serviceInfo.metaData != null && serviceInfo.metaData.containsKey("debug") && serviceInfo.metaData.getBoolean("debug")) {
				return true;
			}
			return false;
		} catch (PackageManager.NameNotFoundException e) {
			throw new IntegrationException("PlotBackgroundService not found");
		}
	}
}
