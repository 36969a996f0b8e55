// Stand-in of the host platform: the HR layer's date formatting helpers.
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class HRDateTimeUtils {

    public static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private HRDateTimeUtils() {
    }

    /** The date in the default pattern; null gives null. */
    public static String format(Date date) {
        return format(date, DEFAULT_PATTERN);
    }

    /** The date in the pattern (the default one when the pattern is null or empty); null gives null. */
    public static String format(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(orDefault(pattern)).format(date);
    }

    /**
     * The text read in the pattern (the default one when the pattern is null or empty); null or
     * empty text gives null, text not in the pattern throws IllegalArgumentException.
     */
    public static Date parseDate(String text, String pattern) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(orDefault(pattern));
        format.setLenient(false);
        try {
            return format.parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Date '" + text + "' is not in pattern " + orDefault(pattern), e);
        }
    }

    private static String orDefault(String pattern) {
        return pattern == null || pattern.isEmpty() ? DEFAULT_PATTERN : pattern;
    }
}
