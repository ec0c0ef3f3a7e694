// Stand-in for the AltBeacon library: a beacon layout. It keeps the layout text; the stand-in
// radio has no raw advertisements to parse.
package org.altbeacon.beacon;

public class BeaconParser {
    private String layout;

    public BeaconParser setBeaconLayout(String layout) {
        this.layout = layout;
        return this;
    }

    @Override
    public String toString() {
        return layout;
    }
}
