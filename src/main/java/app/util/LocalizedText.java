package app.util;

import android.content.Context;
import android.text.TextUtils;

import org.apache.commons.lang3.text.WordUtils;
import kh.com.sabay.wallet.R;

/**
 * For localizing text
 */
public class LocalizedText {

    /**
     * Localize formatted date string
     * Given date is in english, localized date will have a similar format
     * @param originText date text, e.g. Today 8:05AM
     * @return String
     */
    public static String localizeRelativeDate(Context context, String originText) {
        String localizedDate = originText;

        if (!TextUtils.isEmpty(originText) && originText.length() > 0) {
            // Lowercasing first lets the English keywords match in any case. The result stays
            // lowercase except where text is replaced.
            originText = originText.toLowerCase();

            try {
                if (originText.contains("today")) {
                    localizedDate =
                            originText.replace("today", context.getString(R.string.today));
                } else if (originText.contains("yesterday")) {
                    localizedDate =
                            originText.replace("yesterday", context.getString(R.string.yesterday));
                } else {
                    // Replace date text like: "Jun 28, 2016"
                    String[] monthList = {"jan","feb","mar","apr","may","jun",
                            "jul","aug","sep","oct","nov","dec"};
                    // months_short must hold at least twelve entries in jan to dec order. A
                    // shorter array throws ArrayIndexOutOfBoundsException, which is caught below,
                    // and the original text is returned.
                    String[] monthShortList = context.getResources().getStringArray(R.array.months_short);
                    // Only the first month found, in list order, is replaced.
                    for (int i = 0; i < monthList.length; i++) {
                        String month = monthList[i];
                        if (originText.contains(month)) {
                            localizedDate = originText.replace(month, monthShortList[i]);
                            break;
                        }
                    }
                }
                // Replace AM or PM
                String ampm = originText.substring(originText.length() - 2, originText.length());
                if (ampm.equals("am")) {
                    localizedDate = localizedDate.replace("am", context.getString(R.string.am));
                } else if (ampm.equals("pm")) {
                    localizedDate = localizedDate.replace("pm", context.getString(R.string.pm));
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
        return localizedDate;
    }

    /**
     * Convert simple text (a to z, A to Z, 0 to 9 and spaces);
     * any other text is returned unchanged
     * @param originText text to be converted
     * @return String
     */
    public static String convertSimpleText(String originText) {
        String localizedText = originText;
        // Only ASCII letters, digits and spaces are passed to WordUtils.capitalize. Any other text, or null or
        // empty text, is returned as is.
        if (!TextUtils.isEmpty(originText) && originText.matches("^[a-zA-Z0-9 ]*$")) {
            localizedText = WordUtils.capitalize(originText);
        }
        return localizedText;
    }

    /**
     * Uppercase first character and lowercase the rest;
     * strings of up to two characters are fully uppercased
     * @param string String to be worked with
     * @return String | input: username     output: Username
     */
    public static String capitalize(String string) {
        String capsString = string;
        if (!TextUtils.isEmpty(capsString)) {
            if (capsString.length() > 2) {// follows this pattern e.g. Abc
                capsString = capsString.substring(0, 1).toUpperCase() +
                        capsString.substring(1, capsString.length()).toLowerCase();
            } else { // e.g. AB
                capsString = capsString.toUpperCase();
            }
        }
        return capsString;
    }

}
