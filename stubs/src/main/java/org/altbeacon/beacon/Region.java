// Stand-in for the AltBeacon library: a ranging region, known by its unique id. It puts no
// identifier filter on the beacons ranged in it.
package org.altbeacon.beacon;

public class Region {
    private final String uniqueId;

    public Region(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Region && ((Region) o).uniqueId.equals(uniqueId);
    }

    @Override
    public int hashCode() {
        return uniqueId.hashCode();
    }
}
