/*
 * Holds a beacon's major and minor numbers, fixed at construction; BeaconService passes lists of
 * it to CampaignFetcher callbacks.
 */
package com.calravik.retail.android.internal.store.beacon;

public class BeaconData {
    private int major;

    private int minor;

    public BeaconData(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    public final int getMajor() {
        return major;
    }

    public final int getMinor() {
        return minor;
    }
}
