/*
 * Records device and SDK state changes as events in the EventStore. On each execute it compares
 * the saved app, platform, hardware and plugin version strings, plus the API key, with the current
 * values, and records a "phone_state" event when any is missing or different. It then compares the
 * saved location-services flag with the provider's current availability and records a
 * "location_services_state" event on a change. After each event the new values are written to
 * SettingsStore, so a second call with nothing changed records nothing. The API key is compared
 * against an in-memory copy, which is seeded from settings at construction.
 */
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

public class DeviceStateReporter implements Startable {
    private final EventStore eventTracker;
    private final LocationProvider locationServices;
    private final AppInfo appInfo;
    private final SettingsStore preferences;
    private final Clock clock;
    private final String pluginVersion;
    /**
     * Key seen at construction or at the last phone_state event; a key change in settings since
     * then forces one more phone_state event even when every other value matches.
     */
    private Maybe<String> cachedApiKey;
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
        // Seeding from settings means the first execute does not count the current key as a
        // change.
        this.cachedApiKey = preferences.getApiKey();
    }

    @Override
    public void execute() {
        Maybe<String> savedAppName = preferences.getAppName();
        Maybe<String> savedAppVersion = preferences.getAppVersion();
        Maybe<String> savedPlatform = preferences.getPlatform();
        Maybe<String> savedPlatformVersion = preferences.getPlatformVersion();
        Maybe<String> savedHardwareManufacturer = preferences.getHardwareManufacturer();
        Maybe<String> savedHardwareModel = preferences.getHardwareModel();
        Maybe<String> savedPlotVersion = preferences.getPlotVersion();
        Maybe<String> apiKey = preferences.getApiKey();

        String appName = appInfo.getAppName();
        String appVersion = appInfo.getAppVersion();
        String platform = appInfo.getPlatform();
        String platformVersion = appInfo.getPlatformVersion();
        String hardwareManufacturer = appInfo.getHardwareManufacturer();
        String hardwareModel = appInfo.getHardwareModel();

        // The isAbsent checks come before the get calls in this short-circuit chain, so get is
        // reached only on present values. Example: after an app upgrade only the app version
        // differs, yet the whole set of attributes is sent again.
        if (savedAppName.isAbsent() ||
                savedAppVersion.isAbsent() ||
                savedPlatform.isAbsent() ||
                savedPlatformVersion.isAbsent() ||
                savedHardwareManufacturer.isAbsent() ||
                savedHardwareModel.isAbsent() ||
                !savedAppName.get().equals(appName) ||
                !savedAppVersion.get().equals(appVersion) ||
                !savedPlatform.get().equals(platform) ||
                !savedPlatformVersion.get().equals(platformVersion) ||
                !savedHardwareManufacturer.get().equals(hardwareManufacturer) ||
                !savedHardwareModel.get().equals(hardwareModel) ||
                (savedPlotVersion.isAbsent()) ||
                !savedPlotVersion.get().equals(pluginVersion)||
                !cachedApiKey.equals(apiKey)) {
            // Updated before the event is saved, so the next call compares against this key.
            cachedApiKey = apiKey;
            Map<String, String> attributes = new HashMap<>(6);
            attributes.put("app_name", appName);
            attributes.put("app_version", appVersion);
            attributes.put("platform", platform);
            attributes.put("platform_version", platformVersion);
            attributes.put("plot_version", pluginVersion);
            attributes.put("hardware_manufacturer", hardwareManufacturer);
            attributes.put("hardware_model", hardwareModel);
            eventTracker.saveEvent(clientInfo.randomId(),
                    "phone_state", clock.now(), attributes);
            // Written back after the event, so the next execute sees equal values and records
            // nothing.
            preferences.setAppName(appName);
            preferences.setAppVersion(appVersion);
            preferences.setPlatform(platform);
            preferences.setPlatformVersion(platformVersion);
            preferences.setHardwareManufacturer(hardwareManufacturer);
            preferences.setHardwareModel(hardwareModel);
            preferences.setPlotVersion(pluginVersion);
        }

        Maybe<Boolean> savedLocationState = preferences.getLocationEnabled();
        boolean currentLocationState = locationServices.isAvailable();
        // An absent saved flag counts as a change, so the first run records one event with
        // previous set to "unknown".
        if (savedLocationState.isAbsent() || savedLocationState.get() != currentLocationState) {
            Map<String, String> props = new HashMap<>(2);
            props.put("current", currentLocationState ? "enabled" : "disabled");
            props.put("previous", savedLocationState.isAbsent() ? "unknown" :
                    savedLocationState.get() ? "enabled" : "disabled");
            eventTracker.saveEvent(clientInfo.randomId(),
                    "location_services_state", clock.now(), props);
            // Persisting the current flag means later runs record only real transitions, for
            // example from enabled to disabled.
            preferences.setLocationEnabled(currentLocationState);
        }
    }
}
