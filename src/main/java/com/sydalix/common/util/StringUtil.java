/*
 * Lenient helpers for numeric text that return a fallback instead of throwing on bad input.
 */
package com.sydalix.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class StringUtil {

    private StringUtil() {
    }

    /**
     * Parses a decimal integer, ignoring surrounding spaces. Null or unparsable text gives 0.
     */
    public static int stringToInt(String value) {
        if (value == null) {
            return 0;
        }
        try {
            // Out-of-range text such as "3000000000" also throws NumberFormatException and so
            // gives 0. A leading '+' or '-' is accepted.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Rounds a decimal number to one place, halves away from zero, for example "0.33" gives "0.3",
     * "-0.67" gives "-0.7" and "1" gives "1.0". Text that is not a number is returned unchanged.
     */
    public static String saveOneBitOneRound(String value) {
        if (value == null) {
            return null;
        }
        try {
            // BigDecimal keeps the decimal text exact, so "0.25" rounds to "0.3" with no binary
            // float error. Exponent input is accepted: "1e3" gives "1000.0".
            return new BigDecimal(value.trim()).setScale(1, RoundingMode.HALF_UP).toPlainString();
        } catch (NumberFormatException e) {
            return value;
        }
    }
}
