package cn.dorrenex.checksum;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class ChecksumCalculatorTest {

    private final Checksum checksum = new ChecksumCalculator();

    @Test
    public void hexAndDecimalIdsGiveTheSameChecksum() {
        // 0x1234: key = 0x12 ^ 0x5d = 0x4f; 0x4f ^ 0x34 = 0x7b; 0xabcd -> (0xab^0x4f, 0xcd^0x4f)
        int[] expected = { 0x7b, (0xe4 << 8) + 0x82 };
        assertArrayEquals(expected, checksum.compute("0x1234", "0xabcd"));
        assertArrayEquals(expected, checksum.compute("4660", "43981"));
    }

    @Test
    public void decimalIdAbove65535CountsAsZero() {
        // id 0: key = 0x5d, checksum 0x5d; 0x0102 -> (0x01^0x5d, 0x02^0x5d)
        assertArrayEquals(new int[] { 0x5d, (0x5c << 8) + 0x5f }, checksum.compute("70000", "258"));
    }
}
