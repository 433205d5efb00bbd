/*
 * Turns a "yyyy-MM-dd H:mm" timestamp into a label relative to the device's current day, using US
 * month and AM/PM names. A date with today's year and day-of-year gets "Today", one matching the
 * day before gets "Yesterday", and any other date, past or future, gets a full month-day-year
 * label.
 */
package app.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateFormatter {

    /**
     * <p>Format a "yyyy-MM-dd H:mm" date as "Today h:mm a", "Yesterday h:mm a"
     * or "MMM dd, yyyy h:mm a"</p>
     */
    public static String formatRelativeDate(String inputDate) throws ParseException {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd H:mm", Locale.US);
        Date trxDate = simpleDateFormat.parse(inputDate);

        Calendar trxCalendar = Calendar.getInstance();
        trxCalendar.setTime(trxDate);

        Calendar today = Calendar.getInstance();

        Calendar yesterday = Calendar.getInstance();
        // Calendar.add rolls across year boundaries, so on 1 January 2017 this yields 31 December
        // 2016 and the year check below still matches.
        yesterday.add(Calendar.DATE, -1);

        SimpleDateFormat timeFormatter = new SimpleDateFormat("h:mm a", Locale.US);

        if (trxCalendar.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
                trxCalendar.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
            inputDate = "Today " + timeFormatter.format(trxDate);
        } else if (trxCalendar.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR) &&
                trxCalendar.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR)) {
            inputDate = "Yesterday " + timeFormatter.format(trxDate);
        } else {
            simpleDateFormat = new SimpleDateFormat("MMM dd, yyyy h:mm a", Locale.US);
            inputDate = simpleDateFormat.format(trxDate);
        }

        return inputDate;
    }

}
