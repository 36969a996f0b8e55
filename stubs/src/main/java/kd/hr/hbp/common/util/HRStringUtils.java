// Stand-in of the host platform: the HR layer's null-safe string helpers.
package kd.hr.hbp.common.util;

public final class HRStringUtils {

    private HRStringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Whether s starts with prefix, ignoring case; false when either is null. */
    public static boolean startsWithIgnoreCase(String s, String prefix) {
        if (s == null || prefix == null) {
            return false;
        }
        return s.regionMatches(true, 0, prefix, 0, prefix.length());
    }
}
