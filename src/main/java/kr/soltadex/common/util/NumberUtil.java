/*
 * Rounds and formats numbers half up through BigDecimal, and reads loosely typed values as ints
 * with a fallback.
 */
package kr.soltadex.common.util;

import java.math.BigDecimal;

public class NumberUtil {
    /** Money: two decimal places, half up. */
    public static double round(double value) {
        return round(value, 2);
    }

    public static double round(double value, int scale) {
        // BigDecimal.valueOf starts from the double's shortest decimal text, so 2.675 rounds to
        // 2.68 here.
        return BigDecimal.valueOf(value).setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    public static double round(Object value, int scale) {
        // null counts as 0, while non-numeric text throws NumberFormatException from
        // Double.parseDouble.
        return round(value == null ? 0 : Double.parseDouble(value.toString()), scale);
    }

    public static int getInt(Object value, int default_value) {
        if (StringUtils.isNull(value)) {
            return default_value;
        }
        try {
            // Going through BigDecimal accepts text such as "12.9" and truncates it to 12.
            return new BigDecimal(value.toString()).intValue();
        } catch (NumberFormatException e) {
            return default_value;
        }
    }

    /** The value as text with two decimal places. */
    public static String keepPrecision(Object value) {
        return keepPrecision(value == null ? 0 : Double.parseDouble(value.toString()), 2);
    }

    public static String keepPrecision(double value, int scale) {
        // toPlainString never uses exponent notation, so 1e7 prints as 10000000.00.
        return BigDecimal.valueOf(value).setScale(scale, BigDecimal.ROUND_HALF_UP).toPlainString();
    }
}
