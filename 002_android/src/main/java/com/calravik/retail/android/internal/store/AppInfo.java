package com.calravik.retail.android.internal.store;

import com.calravik.retail.android.internal.util.Maybe;

/**
 * The app and the device it runs on.
 */
public interface AppInfo {
    String getAppName();

    String getAppVersion();

    String getPlatform();

    String getPlatformVersion();

    String getHardwareManufacturer();

    String getHardwareModel();

    /** The one service the app declares that is a base, absent for none or several. */
    Maybe<Class<?>> findRegisteredClass(Class<?> base);

    @SuppressWarnings({"unchecked", "rawtypes"})
    default <T> Maybe<Class<? extends T>> getNotificationFilter(Class<T> base) {
        return (Maybe) findRegisteredClass(base);
    }
}
