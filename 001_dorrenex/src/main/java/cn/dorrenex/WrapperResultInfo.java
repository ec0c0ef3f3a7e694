/*
 * Joins one decoded ResultInfo with the Beacon it came from, so a caller reads both through one
 * object. Decoded fields come from the ResultInfo, and radio fields such as distance, RSSI and raw
 * scan data come from the Beacon. getBattery combines the two.
 */
package cn.dorrenex;

import cn.dorrenex.http.ResultInfo;

import org.altbeacon.beacon.Beacon;

public class WrapperResultInfo {

    ResultInfo resultInfo;

    Beacon beacon;

    /**
     * This form sets no beacon, and the Beacon-backed getters need one.
     */
    public WrapperResultInfo() {
        this.resultInfo = new ResultInfo();
    }

    public WrapperResultInfo(ResultInfo info, Beacon beacon) {
        this.resultInfo = info;
        this.beacon = beacon;
    }

    public String getAddress() {
        return this.resultInfo.getAddress();
    }

    public String getTime() {
        return this.resultInfo.getTime();
    }

    public String getUUID() {
        return this.resultInfo.getUUID();
    }

    public int getMajor() {
        return this.resultInfo.getMajor();
    }

    public int getMinor() {
        return this.resultInfo.getMinor();
    }

    public double getDistance() {
        return this.beacon.getDistance();
    }

    public String getBluetoothAddress() {
        return this.beacon.getBluetoothAddress();
    }

    public String getBluetoothName() {
        return this.beacon.getBluetoothName();
    }

    public int getBeaconTypeCode() {
        return this.beacon.getBeaconTypeCode();
    }

    public int getManufacturer() {
        return this.beacon.getManufacturer();
    }

    public int getTxPower() {
        return this.beacon.getTxPower();
    }

    public int getRssi() {
        return this.beacon.getRssi();
    }

    public int getStatus() {
        return this.resultInfo.getStatus();
    }

    public String getLogicID() {
        return this.resultInfo.getLogicID();
    }

    public String getUrl() {
        return this.resultInfo.getUrl();
    }

    public String getTitle() {
        return this.resultInfo.getTitle();
    }

    public byte[] getScanData() {
        return this.beacon.getScanData();
    }


    /**
     * Returns -1 unless the result's UUID matches the fixed one, ignoring case, and the scan data
     * holds at least 38 bytes, which keeps every index the loop reads within 37.
     */
    public int getBattery()
    {   String uuid = this.resultInfo.getUUID();
        byte[] scanData = this.beacon.getScanData();
        if(!"E2C56DB5-DFFB-48D2-B060-D0F5A71096E0".equalsIgnoreCase(uuid))
            return -1;
        if(scanData == null)
            return -1;
        if(scanData.length < 38)
            return -1;
        int position = 34;
        boolean found = false;
        // Looks at offsets 32 to 37 for the byte pair 0x86, 0x43. A pair starting at i + 30 sets
        // position 34 and one starting at i + 31 sets 35; the last match found wins.
        for (int i =2; i<=5; i++)
        {
            if ((scanData[i + 30] & 0xff) == 0x86 && (scanData[i + 31] & 0xff) == 0x43) {
                position = 34;
                found = true;
            }
            if ((scanData[i + 31] & 0xff) == 0x86 && (scanData[i + 32] & 0xff) == 0x43) {
                position = 35;
                found = true;
            }
        }
        // Bytes position to position + 26 are XORed with the byte at position + 26, which itself
        // becomes 0, and the fourth decoded byte is returned as a signed value. Example: position
        // 34 needs more than 60 bytes and uses byte 60 as the key.
        if (found && scanData.length > position + 26)
        { byte key = scanData[position + 26];
            byte[] battery = new byte[27];
            for (int i =0; i<27; i++)
            {
                battery[i] = (byte)(scanData[position + i] ^ key);
            }
            return battery[3];
        }
        return -1;

    }




}
