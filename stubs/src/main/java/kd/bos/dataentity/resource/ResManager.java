// Stand-in of the host platform: the multi-language resource lookup (gives the given text).
package kd.bos.dataentity.resource;

public final class ResManager {

    private ResManager() {
    }

    /** Returns the text, formatted with String.format when args are given. */
    public static String loadKDString(String text, String resId, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }
}
