/*
 * Reads and writes one boolean under the fixed key PLOT_SERVICE_ENABLED in the preferences file
 * named by prefsName, and passes on the debug setting from DebugSettings.
 */
package com.calravik.retail.android.internal.platform;

import android.content.Context;
import android.content.SharedPreferences;

import com.calravik.retail.android.internal.store.FlagStore;
import com.calravik.retail.android.internal.util.DebugSettings;
import com.calravik.retail.android.internal.util.Maybe;
import com.calravik.retail.android.internal.util.Optionals;
import com.calravik.retail.android.internal.util.Some;

/*
Boolean flag saved under one key in SharedPreferences. The flag is absent if the key was never written.
 */
public final class ServicePreferences implements FlagStore {

	private final Context context;
	private final String prefsName;

	public ServicePreferences(Context context, String prefsName) {
		this.context = context;
		this.prefsName = prefsName;
	}

	@Override
	public Maybe<Boolean> getFlag() {
		return getServiceEnabledPref("PLOT_SERVICE_ENABLED");
	}

	public void setFlag(boolean flag) {
		putServiceEnabled("PLOT_SERVICE_ENABLED", flag);
	}

	/*
	Reports whether debug mode is enabled.
	 */
	public boolean isDebugEnabled() {
		return DebugSettings.isDebugEnabled(context);
	}

	private Maybe<Boolean> getServiceEnabledPref(String preference) {
		SharedPreferences prefs = getPreferences();
		// Checking contains first is what separates "never written" from a stored false;
		// getBoolean alone would return the false default in both cases.
		if (!prefs.contains(preference)) {
			return Optionals.absent();
		} else {
			return new Some<>(prefs.getBoolean(preference, false));
		}
	}

	private SharedPreferences getPreferences() {
		// MODE_MULTI_PROCESS makes the platform reload the file when it is reopened, so values
		// written by another process can be seen.
		return context.getSharedPreferences(prefsName, Context.MODE_MULTI_PROCESS);
	}

	private void putServiceEnabled(String key, boolean value) {
		SharedPreferences.Editor edit = getPreferences().edit();
		edit.putBoolean(key, value);
		// commit writes synchronously, so the flag is on disk when setFlag returns.
		edit.commit();
	}
}
