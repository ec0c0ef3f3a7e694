/*
 * Reports app and device facts (label, version name, OS release, manufacturer, model) from
 * PackageManager and Build, substituting "unknown" text instead of throwing. It also finds which
 * service declared in the app's manifest extends a given base class. findServiceClasses loads each
 * declared service by name, and findRegisteredClass keeps those assignable to the base, yielding a
 * value only when exactly one matches.
 */
package com.calravik.retail.android.internal.platform;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;

import com.calravik.retail.android.internal.store.AppInfo;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.Maybe;
import com.calravik.retail.android.internal.util.Optionals;
import com.calravik.retail.android.internal.util.Some;

import java.util.ArrayList;
import java.util.List;

public class DeviceInfoProvider implements AppInfo {

	private final Context context;

	public DeviceInfoProvider(Context context) {
		this.context = context;
	}

	public final String getAppName() {
		String packageName = context.getPackageName();

		try {
			PackageManager packageManager = context.getPackageManager();
			// Any failure here, such as the package not being found, is caught below, and the
			// method falls back to the package-name string.
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
			CharSequence appName = context.getPackageManager().getApplicationLabel(applicationInfo);
			if (appName != null) {
				return appName.toString();
			}
		} catch (Exception ignored) {
			// falls through
		}

		// For example, package "a.b" with no usable label gives "unknown: a.b".
		return "unknown: " + packageName;
	}

	public final String getAppVersion() {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			String versionName = packageInfo.versionName;
			// versionName is null when the manifest sets none.
			return versionName != null ? versionName : "unknown";
		} catch (Exception ignored) {
			// falls through
		}
		return "unknown";
	}

	public final String getPlatform() {
		return "Android";
	}

	public final String getPlatformVersion() {
		String version = Build.VERSION.RELEASE;
		return version != null ? version : "unknown";
	}

	public final String getHardwareManufacturer() {
		String manufacturer = Build.MANUFACTURER;
		return manufacturer != null ? manufacturer : "unknown";
	}

	public final String getHardwareModel() {
		String model = Build.MODEL;
		if (model != null) {
			String manufacturer = getHardwareManufacturer();
			// Strips a repeated manufacturer prefix: manufacturer "Foo" with model "Foo Bar 2"
			// gives "Bar 2". The match is case-sensitive, so "foo Bar 2" stays unchanged.
			if (model.startsWith(manufacturer)) {
				model = model.substring(manufacturer.length()).trim();
			}
			return model;
		}
		return "unknown";
	}

    /**
     * GET_SERVICES fills packageInfo.services with the manifest's service entries. If the whole
     * lookup fails, the list comes back empty; a single class that cannot be loaded is logged and
     * skipped, so the others still count.
     */
    private List<Class<?>> findServiceClasses() {
		List<Class<?>> serviceClasses = new ArrayList<>();
		try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(),
                    PackageManager.GET_SERVICES);
            for (ServiceInfo serviceInfo : packageInfo.services) {
				try {
					String clazz = serviceInfo.name;
					// A relative manifest name such as ".SyncService" is resolved against the
					// declaring package, giving "pkg.SyncService", before Class.forName is called.
					if (clazz.startsWith(".")) {
						clazz = serviceInfo.packageName + clazz;
					}
					serviceClasses.add(Class.forName(clazz));
				} catch (Exception e) {
					Logger.error(context, "Plot/SystemPhoneStateDao", "Failed to create class", e);
				}
			}
		} catch (Exception e) {
			// package info unavailable: no service classes
		}
		return serviceClasses;
	}

	@Override
	public Maybe<Class<?>> findRegisteredClass(Class<?> base) {
		List<Class<?>> matching = new ArrayList<>();
		for (Class<?> serviceClass : findServiceClasses()) {
			if (base.isAssignableFrom(serviceClass)) {
				matching.add(serviceClass);
			}
		}
 		// More than one match counts as ambiguous: it is logged and absent is returned, the same
 		// result callers get when nothing matches.
 		if (matching.size() > 1) {
			String message = "Warning: Multiple " + base.getSimpleName() + " registered.";
			Logger.error(context, "Plot/SystemPhoneStateDao", message, null);
			return Optionals.absent();
        } else if (matching.size() == 1) {
            return new Some<>(matching.get(0));
        } else {
            return Optionals.absent();
        }
	}
}
