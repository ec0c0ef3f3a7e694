// Stand-in for the AltBeacon library: one iBeacon seen by the radio. A run builds the beacons it
// puts in range with the constructor (see BeaconManager.putInRange).
package org.altbeacon.beacon;

public class Beacon {
    private final Identifier id1;
    private final Identifier id2;
    private final Identifier id3;
    private final double distance;
    private final int rssi;
    private final String bluetoothAddress;
    private final byte[] scanData;

    public Beacon(String uuid, int major, int minor, double distance, int rssi,
                  String bluetoothAddress, byte[] scanData) {
        this.id1 = Identifier.parse(uuid);
        this.id2 = Identifier.parse(String.valueOf(major));
        this.id3 = Identifier.parse(String.valueOf(minor));
        this.distance = distance;
        this.rssi = rssi;
        this.bluetoothAddress = bluetoothAddress;
        this.scanData = scanData;
    }

    public Identifier getId1() {
        return id1;
    }

    public Identifier getId2() {
        return id2;
    }

    public Identifier getId3() {
        return id3;
    }

    public double getDistance() {
        return distance;
    }

    public String getBluetoothAddress() {
        return bluetoothAddress;
    }

    /**
     * The name, type code, manufacturer and power are fixed here for every beacon; AltBeacon reads
     * them from each advertisement.
     */
    public String getBluetoothName() {
        return "beacon";
    }

    /** The iBeacon type code. */
    public int getBeaconTypeCode() {
        return 0x0215;
    }

    public int getManufacturer() {
        return 0x004c;
    }

    public int getTxPower() {
        return -59;
    }

    public int getRssi() {
        return rssi;
    }

    public byte[] getScanData() {
        return scanData;
    }
}
