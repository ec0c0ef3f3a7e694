package com.calravik.retail.android.internal.store;

/**
 * The id of this installation, the device id the client API knows it by.
 */
public interface InstallationIdProvider {
    String getInstallationId();
}
