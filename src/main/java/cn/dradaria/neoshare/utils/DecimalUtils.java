/*
 * Formats a double with exactly two fraction digits, e.g. 3.14159 becomes "3.14".
 */
package cn.dradaria.neoshare.utils;

import java.text.DecimalFormat;

public final class DecimalUtils {

    public static String formatTwoDecimals(double d) {
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        return decimalFormat.format(d);
    }

}
