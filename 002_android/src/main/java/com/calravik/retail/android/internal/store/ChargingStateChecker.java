/*
 * Tells whether the device is charging at the moment of the call.
 */
package com.calravik.retail.android.internal.store;

public interface ChargingStateChecker {
    boolean isCharging();
}
