package com.calravik.retail.android.internal.store;

import com.calravik.retail.android.internal.util.Maybe;

/**
 * Each setting has a getter returning Maybe, so a missing value is handled without null checks.
 * The setters of the values the client API sends take a Maybe, whose absence deletes the value;
 * getEffectiveCooldownPeriod, the override or else the cooldown period, has no setter.
 */
public interface SettingsStore {
    Maybe<Boolean> getOptIn();

    void setOptIn(boolean b);

    Maybe<String> getDeviceId();

    void setDeviceId(String s);

    Maybe<String> getApiKey();

    void setApiKey(String s);

    Maybe<Long> getLastUpdate();

    void setLastUpdate(long l);

    Maybe<Long> getLastSync();

    void setLastSync(long l);

    Maybe<Boolean> getLocationEnabled();

    void setLocationEnabled(boolean b);

    Maybe<String> getAppName();

    void setAppName(String string);

    Maybe<String> getAppVersion();

    void setAppVersion(String string);

    Maybe<String> getPlatform();

    void setPlatform(String string);

    Maybe<String> getPlatformVersion();

    void setPlatformVersion(String string);

    Maybe<String> getHardwareManufacturer();

    void setHardwareManufacturer(String string);

    Maybe<String> getHardwareModel();

    void setHardwareModel(String s);

    Maybe<String> getPlotVersion();

    void setPlotVersion(String s);

    Maybe<Integer> getCooldownPeriod();

    void setCooldownPeriod(int seconds);

    void setCooldownPeriodOverride(Maybe<Integer> maybe);

    Maybe<Integer> getEffectiveCooldownPeriod();

    Maybe<Long> getLastMatchTime();

    void setLastMatchTime(long timestamp);

    Maybe<Long> getBeaconNotificationVersion();

    void setBeaconNotificationVersion(Maybe<Long> version);

    Maybe<String> getBeaconUuid();

    void setBeaconUuid(Maybe<String> uuid);

    void clearLastUpdate();

    void clearLastSync();

    void clearLastMatchTime();

    void clearDeviceId();
}
