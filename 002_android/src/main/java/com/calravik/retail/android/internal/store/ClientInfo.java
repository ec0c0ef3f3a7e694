package com.calravik.retail.android.internal.store;

/**
 * Gives a fresh random id for each stored event.
 */
public interface ClientInfo {
    String randomId();
}
