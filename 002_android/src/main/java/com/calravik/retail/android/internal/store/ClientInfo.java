package com.calravik.retail.android.internal.store;

/**
 * Gives a fresh random id for each stored event; getId, getClientId and getInfo are other names
 * for randomId.
 */
public interface ClientInfo {
    String randomId();

    default String getId() {
        return randomId();
    }

    default String getClientId() {
        return randomId();
    }

    default String getInfo() {
        return randomId();
    }
}
