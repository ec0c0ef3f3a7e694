/*
 * Reads the app's manifest to decide whether the debug log feature may be used. isDebugEnabled
 * looks for a true "debug" meta-data entry on PlotBackgroundService, or accepts a fixed test
 * package name. isProviderAvailable asks the package manager, through reflection, whether
 * DebugLogProvider is declared and exported. getLogAuthority derives the provider authority from
 * the package name.
 */
package com.calravik.retail.android.internal.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.calravik.retail.android.DebugLogProvider;
import com.calravik.retail.android.PlotBackgroundService;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DebugSettings {

	public static boolean isDebugEnabled(Context context) {
		PackageManager packageManager = context.getPackageManager();
		try {
			ComponentName component = new ComponentName(context, PlotBackgroundService.class);
			// Any failure here, such as the service missing from the manifest, ends in the catch
			// and reads as disabled.
			ServiceInfo serviceInfo = packageManager.getServiceInfo(component, PackageManager.GET_META_DATA);

		   Bundle bundle = serviceInfo.metaData;

		   String packageName = context.getPackageName();

		   boolean logEnabled = false;

		   if (bundle != null && bundle.containsKey("debug") && bundle.getBoolean("debug")) {
			   logEnabled = true;
		   } else if (packageName.equals("com.calravik.retail.android.testapp")) {
			   logEnabled = true;
		   }

		   return logEnabled;
		} catch (Exception e) {
			// Ignore; debug stays disabled when the service info cannot be read
			return false;
		}
	}


	public static String getLogAuthority(Context context) {
		return ComponentNames.qualify(context, "plot.debuglogprovider");
	}

	/**
	 * Checks whether the DebugLogProvider is available and exported.
	 */
	public static boolean isProviderAvailable(Context context) {
		PackageManager packageManager = context.getPackageManager();

		try {
			// If this method cannot be found, the general catch logs it and returns false.
			Method m = PackageManager.class.getMethod("getProviderInfo", ComponentName.class, int.class);

			ComponentName component = new ComponentName(context, DebugLogProvider.class);

			Object info = m.invoke(packageManager, component, PackageManager.GET_META_DATA);

			if (info == null) {
				return false;
			} else {
				// Reads the public exported field of the provider info, so a declared but
				// unexported provider counts as unavailable.
				Field field = info.getClass().getField("exported");
				return field.getBoolean(info);
			}
		} catch (InvocationTargetException e) {
			// NameNotFoundException means the provider is not declared, so false is returned
			// without logging.
			if (!(e.getTargetException() instanceof NameNotFoundException)) {
				Logger.error(context, "Plot/DebugSettingsHelper",
						"Cannot determine whether provider is available", e);
			}

			return false;
		} catch (Exception e) {
			Logger.error(context, "Plot/DebugSettingsHelper",
					"Cannot determine whether provider is available", e);
			return false;
		}
	}
}
