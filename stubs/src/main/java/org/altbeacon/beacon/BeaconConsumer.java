// Stand-in for the AltBeacon library (a Bluetooth radio driver, which a run here doesn't have):
// the consumer that a manager binds. Only the member its callers use.
package org.altbeacon.beacon;

public interface BeaconConsumer {
    /** Called once the manager has bound this consumer. */
    void onBeaconServiceConnect();
}
