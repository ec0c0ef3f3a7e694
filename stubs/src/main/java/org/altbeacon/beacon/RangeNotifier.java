// Stand-in for the AltBeacon library: the range notifier, told the beacons seen once per scan
// cycle on the ranging worker thread.
package org.altbeacon.beacon;

import java.util.Collection;

public interface RangeNotifier {
    void didRangeBeacons(Collection<Beacon> beacons);
}
