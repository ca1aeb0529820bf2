/*
 * Formats a date by a TimeFormat's pattern in the device's default locale; DEFAULT writes 24-hour
 * hours and minutes, e.g. 09:05.
 */
package ok;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ni.TimeFormat;

/**
 * Writes dates in the app's time formats.
 */
public final class DateFormatter {

    private DateFormatter() {
    }

    public static String format(Date date, TimeFormat format) {
        return new SimpleDateFormat(format.getPattern(), Locale.getDefault()).format(date);
    }
}
