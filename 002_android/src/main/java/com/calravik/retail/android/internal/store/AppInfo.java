package com.calravik.retail.android.internal.store;

import com.calravik.retail.android.internal.util.Maybe;

/**
 * The app and the device it runs on; getPlatform, getPlatformVersion, getHardwareManufacturer and
 * getHardwareModel are other names for getOsName, getOsVersion, getManufacturer and getModel.
 */
public interface AppInfo {
    String getAppName();

    String getAppVersion();

    String getOsName();

    String getOsVersion();

    String getManufacturer();

    String getModel();

    /** The one service the app declares that is a base, absent for none or several. */
    Maybe<Class<?>> findRegisteredClass(Class<?> base);

    default String getPlatform() {
        return getOsName();
    }

    default String getPlatformVersion() {
        return getOsVersion();
    }

    default String getHardwareManufacturer() {
        return getManufacturer();
    }

    default String getHardwareModel() {
        return getModel();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    default <T> Maybe<Class<? extends T>> getNotificationFilter(Class<T> base) {
        return (Maybe) findRegisteredClass(base);
    }
}
