/*
 * Parses a device ID string as hex with a 0x prefix or as decimal up to 65535, and returns 0 when
 * neither form applies.
 */
package cn.dorrenex.checksum;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.altbeacon.beacon.Identifier;

public final class ParamParser {

    private static final Pattern hexPattern = Pattern.compile("^0x[0-9A-F-a-f]+$");// hex
                                                                                    // 字符串
                                                                                    // 4个字符以上
    private static final Pattern decimalPattern = Pattern.compile("^[0-9]+$");// 十进制字符串

    /**
     * 参数类型转换
     * 
     * @param param  设备ID字符串,不能为null
     * @return 解析出的ID,无法解析时为0
     */
    public static int parse(String param) {

        int id = 0;
        Identifier identifier = Identifier.parse(param);
        Matcher hexMatcher = hexPattern.matcher(param);
        // Strings shorter than four characters are never treated as hex, so "0x1" yields 0.
        boolean hex = (param.length() < 4) ? false : hexMatcher.find();
        if (hex) {
            id = identifier.toInt();
        }
        boolean decimal = false;
        decimal = (param.length() == 0) ? false : true;
        if (decimal) {
            Matcher decimalMatcher = decimalPattern.matcher(param);
            decimal = decimalMatcher.find();
            // Decimal values above 65535 are rejected, so "65536" yields 0 rather than a number.
            decimal = decimal && (Integer.parseInt(param) <= 65535);  //解析十进制字符的范围
        }
        // A 0x string never matches the digits-only pattern, so this cannot overwrite a hex
        // result.
        if (decimal) {
            id = Integer.valueOf(param);
        }
        return id;
    }
}
