/*
 * Computes checksums for two IDs, both keyed on the first ID's high byte.
 */
package cn.dorrenex.checksum;

/**
 * 第一个ID的高8位与0x5d异或作为密钥，再与其低8位异或得到8位验证码；
 * 第二个ID的高8位、低8位分别与该密钥异或，得到16位验证码
 */
public final class ChecksumCalculator implements Checksum {

    @Override
    public int[] compute(String id1, String id2) {
        int big = ParamParser.parse(id1), small = ParamParser.parse(id2);

        // For example big 0x1234: key 0x12^0x5d=0x4f, bigchk 0x4f^0x34=0x7b; small 0x0001 gives
        // 0x4f4e.
        int highKey = ((big & 0xff00) >> 8) ^ 0x5d;
        int bigchk = (highKey ^ (big & 0x00ff)) & 0xff;
        int smallchk = ((((small & 0xff00) >> 8) ^ (highKey)) << 8) + ((small & 0xff) ^ (highKey));

        return new int[] { bigchk, smallchk };
    }
}
