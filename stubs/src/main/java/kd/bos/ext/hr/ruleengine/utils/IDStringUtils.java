// Stand-in of the host platform: rule-engine id text helpers.
package kd.bos.ext.hr.ruleengine.utils;

public final class IDStringUtils {

    private IDStringUtils() {
    }

    /** Whether the id is set: not null, not empty and not "0". */
    public static boolean idNotEmpty(String id) {
        return id != null && !id.isEmpty() && !"0".equals(id);
    }
}
