/*
 * Checks getBattery on WrapperResultInfo objects built from the data that scanData makes. A
 * matching UUID with the marker and enough bytes gives the battery value. Another UUID, data cut
 * short or a cleared marker each give -1.
 */
package cn.dorrenex;

import static org.junit.Assert.assertEquals;

import cn.dorrenex.http.ResultInfo;

import java.util.Arrays;

import org.altbeacon.beacon.Beacon;
import org.junit.Test;

public class WrapperResultInfoTest {
    private static final String BATTERY_UUID = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";

    /** 61 bytes: the 0x86 0x43 marker at 32, then 27 bytes from 34 XORed with the last of them. */
    private static byte[] scanData(int battery) {
        // Every byte from 34 to 60 holds the key, so XOR with the last byte clears them all except
        // byte 37, where 87 ^ 0x5a decodes back to 87.
        byte key = 0x5a;
        byte[] data = new byte[61];
        data[32] = (byte) 0x86;
        data[33] = 0x43;
        Arrays.fill(data, 34, 61, key);
        data[37] = (byte) (battery ^ key);
        return data;
    }

    private static WrapperResultInfo wrap(String uuid, byte[] scanData) {
        // The ResultInfo gets the UUID as given, uppercase here, while the Beacon gets it
        // lowercased.
        return new WrapperResultInfo(new ResultInfo(uuid + "-1-2"),
                new Beacon(uuid.toLowerCase(), 1, 2, 1.0, -60, "00:11:22:33:44:55", scanData));
    }

    @Test
    public void batteryIsDecodedFromTheScanData() {
        assertEquals(87, wrap(BATTERY_UUID, scanData(87)).getBattery());
    }

    @Test
    public void batteryIsUnknownForOtherUuidsShortDataOrNoMarker() {
        assertEquals(-1, wrap("fda50693-a4e2-4fb1-afcf-c6eb07647825", scanData(87)).getBattery());
        // 37 bytes end just before the battery byte at index 37.
        assertEquals(-1, wrap(BATTERY_UUID, Arrays.copyOf(scanData(87), 37)).getBattery());
        byte[] noMarker = scanData(87);
        noMarker[33] = 0;
        assertEquals(-1, wrap(BATTERY_UUID, noMarker).getBattery());
    }
}
