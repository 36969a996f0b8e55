// Stand-in of the host platform: the multi-language resource lookup (gives the given text).
package kd.bos.dataentity.resource;

public final class ResManager {

    private ResManager() {
    }

    /** Returns the text; callers fill its placeholders themselves. */
    public static String loadKDString(String text, String resId, String project, Object... args) {
        return text;
    }
}
