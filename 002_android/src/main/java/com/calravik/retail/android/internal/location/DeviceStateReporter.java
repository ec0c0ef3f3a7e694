package com.calravik.retail.android.internal.location;

import com.calravik.retail.android.internal.store.AppInfo;
import com.calravik.retail.android.internal.store.ClientInfo;
import com.calravik.retail.android.internal.store.Clock;
import com.calravik.retail.android.internal.store.EventStore;
import com.calravik.retail.android.internal.store.LocationProvider;
import com.calravik.retail.android.internal.store.SettingsStore;
import com.calravik.retail.android.internal.util.Maybe;

import java.util.HashMap;
import java.util.Map;

/**
 * Records a phone_state event when the stored app or device details are missing or have changed.
 * It also records a location_services_state event whenever location availability changes.
 */
public class DeviceStateReporter implements Startable {
    private final EventStore eventTracker;
    private final LocationProvider locationServices;
    private final AppInfo appInfo;
    private final SettingsStore preferences;
    private final Clock clock;
    private final String pluginVersion;
    private Maybe<String> cachedAppInfo;
    private final ClientInfo clientInfo;

    public DeviceStateReporter(EventStore eventTracker, LocationProvider locationServices,
                                    AppInfo appInfo, SettingsStore preferences, ClientInfo clientInfo,
                                    Clock clock, String pluginVersion) {
        this.eventTracker = eventTracker;
        this.locationServices = locationServices;
        this.appInfo = appInfo;
        this.preferences = preferences;
        this.clientInfo = clientInfo;
        this.clock = clock;
        this.pluginVersion = pluginVersion;
        // This is set at construction, so an api key change made after that point also produces a
        // fresh phone_state event.
        this.cachedAppInfo = preferences.getApiKey();
    }

    @Override
    public void execute() {
        Maybe<String> savedAppVersion = preferences.getAppVersion();
        Maybe<String> savedDeviceId = preferences.getDeviceId();
        Maybe<String> savedSdkVersion = preferences.getSdkVersion();
        Maybe<String> savedToken = preferences.getToken();
        Maybe<String> savedProjectId = preferences.getProjectId();
        Maybe<String> savedEndpoint = preferences.getEndpoint();
        Maybe<String> savedCountry = preferences.getCountry();
        Maybe<String> apiKey = preferences.getApiKey();

        String appName = appInfo.getAppName();
        String appVersion = appInfo.getAppVersion();
        String osName = appInfo.getPlatform();
        String osVersion = appInfo.getPlatformVersion();
        String hostname = appInfo.getHardwareManufacturer();
        String arch = appInfo.getHardwareModel();

        // Each saved value is compared with the current value stored under the same setter below.
        // The isAbsent checks come first so that get() is never called on an absent value.
        if (savedAppVersion.isAbsent() ||
                savedDeviceId.isAbsent() ||
                savedSdkVersion.isAbsent() ||
                savedToken.isAbsent() ||
                savedProjectId.isAbsent() ||
                savedEndpoint.isAbsent() ||
                !savedAppVersion.get().equals(appName) ||
                !savedDeviceId.get().equals(appVersion) ||
                !savedSdkVersion.get().equals(osName) ||
                !savedToken.get().equals(osVersion) ||
                !savedProjectId.get().equals(hostname) ||
                !savedEndpoint.get().equals(arch) ||
                (savedCountry.isAbsent()) ||
                !savedCountry.get().equals(pluginVersion)||
                !cachedAppInfo.equals(apiKey)) {
            // The event attributes and the stored values are updated together, so an unchanged
            // state does not produce repeated events.
            cachedAppInfo = apiKey;
            Map<String, String> attributes = new HashMap<>(6);
            attributes.put("app_name", appName);
            attributes.put("app_version", appVersion);
            attributes.put("platform", osName);
            attributes.put("platform_version", osVersion);
            attributes.put("plot_version", pluginVersion);
            attributes.put("hardware_manufacturer", hostname);
            attributes.put("hardware_model", arch);
            eventTracker.saveEvent(clientInfo.getClientId(),
                    "phone_state", clock.getDate(), attributes);
            preferences.setAppVersion(appName);
            preferences.setDeviceId(appVersion);
            preferences.setSdkVersion(osName);
            preferences.setToken(osVersion);
            preferences.setProjectId(hostname);
            preferences.setEndpoint(arch);
            preferences.setCountry(pluginVersion);
        }

        Maybe<Boolean> savedLocationState = preferences.getLocationEnabled();
        boolean currentLocationState = locationServices.isAvailable();
        // On the first run nothing is stored, so an event is always recorded and previous is
        // reported as "unknown".
        if (savedLocationState.isAbsent() || savedLocationState.get() != currentLocationState) {
            Map<String, String> props = new HashMap<>(2);
            props.put("current", currentLocationState ? "enabled" : "disabled");
            props.put("previous", savedLocationState.isAbsent() ? "unknown" :
                    savedLocationState.get() ? "enabled" : "disabled");
            eventTracker.saveEvent(clientInfo.getClientId(),
                    "location_services_state", clock.getDate(), props);
            preferences.setLocationEnabled(currentLocationState);
        }
    }
}
