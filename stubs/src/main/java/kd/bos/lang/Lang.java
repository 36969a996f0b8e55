// Stand-in of the host platform: the user languages.
package kd.bos.lang;

public enum Lang {
    zh_CN,
    en_US;

    /** The current language: always zh_CN here. */
    public static Lang get() {
        return zh_CN;
    }
}
