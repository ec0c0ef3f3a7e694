package com.calravik.retail.android.internal.store;

import com.calravik.retail.android.internal.util.Maybe;

/**
 * Each setting has a getter returning Maybe, so a missing value is handled without null checks.
 * The Async setters take a Maybe rather than a plain value, and getMaxRetries has no setter here.
 */
public interface SettingsStore {
    Maybe<Boolean> getOptIn();

    void setOptIn(boolean b);

    Maybe<String> getUserId();

    void setUserId(String s);

    Maybe<String> getApiKey();

    void setApiKey(String s);

    Maybe<Long> getLastUpdate();

    void setLastUpdate(long l);

    Maybe<Long> getLastSync();

    void setLastSync(long l);

    Maybe<Boolean> getLocationEnabled();

    void setLocationEnabled(boolean b);

    Maybe<String> getAppVersion();

    void setAppVersion(String string);

    Maybe<String> getDeviceId();

    void setDeviceId(String deviceId);

    Maybe<String> getSdkVersion();

    void setSdkVersion(String string);

    Maybe<String> getToken();

    void setToken(String json);

    Maybe<String> getProjectId();

    void setProjectId(String string);

    Maybe<String> getEndpoint();

    void setEndpoint(String s);

    Maybe<String> getCountry();

    void setCountry(String s);

    Maybe<Integer> getRetryCount();

    void setRetryCount(int newCount);

    void setRetryCountAsync(Maybe<Integer> maybe);

    Maybe<Integer> getMaxRetries();

    Maybe<Long> getTimeout();

    void setTimeout(long timeout);

    Maybe<Long> getRegionTimeout();

    void setRegionTimeoutAsync(Maybe<Long> timeout);

    Maybe<String> getNetworkName();

    void setNetworkNameAsync(Maybe<String> name);

    void clearCache();

    void clearAll();

    void commit();

    void apply();
}
