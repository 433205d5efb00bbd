/*
 * Formats numeric strings for display by grouping their digits with spaces. It uses DecimalFormat
 * and then swaps the commas for spaces; input that does not parse as an int takes a fallback.
 */
package app.util;

import java.text.DecimalFormat;

public class NumberFormatUtil {

    public static String formatDigitsSpaced(String numberString) {
        try {
            // Groups of three: 1234567 becomes "1,234,567", then "1 234 567".
            DecimalFormat dfObj = new DecimalFormat("##,###,###");
            // Decimals, empty strings and values beyond int range throw NumberFormatException and
            // take the fallback; for example, "12345678901" becomes "123 456 789 01".
            String formatted = dfObj.format(Integer.parseInt(numberString));
            return formatted.replace(",", " ");
        } catch (NumberFormatException e) {
            // not an int: split the raw text into groups of three characters
            return numberString.replaceAll("(?!$)...", "$0 ");
        }
    }

    public static String formatThousands(String number) {
        try {
            DecimalFormat integerInstance = new DecimalFormat("##,###,###");
            number = integerInstance.format(Integer.parseInt(number));
            return number.replace(",", " ");
        } catch (NumberFormatException e) {
            // Input that does not parse is returned unchanged.
            return number;
        }
    }

    public static String formatInPairs(String number) {
        try {
            // DecimalFormat applies its last grouping interval, here two, so 123456 gives
            // "12,34,56" and then "12 34 56".
            DecimalFormat integerInstance = new DecimalFormat("##,##,##");
            number = integerInstance.format(Integer.parseInt(number));
            return number.replace(",", " ");
        } catch (NumberFormatException e) {
            return number;
        }
    }
}
