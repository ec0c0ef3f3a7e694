package cn.dorrenex.checksum;

/**
 * Beacon设备ID验证插件
 * 
 * API:
 * 输入：两个设备ID
 * 输出：两个设备ID对应的验证码
 * 
 * 算法参考：{@link ChecksumCalculator}
 *
 * beacon ID的验证码计算插件
 */
public interface Checksum {
    
    int[] compute(String id1, String id2);



}
