// Stand-in for the Logger of androidx.work (obfuscated as androidx.work.p_2): only the static s that makes a logger tag.
package androidx.work;

public final class p_2 {
    private static final int MAX_TAG_LENGTH = 23;
    private static final String PREFIX = "WM-";

    private p_2() {
    }

    /** "WM-" + tag, cut to the 23 characters an Android log tag may have. */
    public static String s(String tag) {
        String prefixed = PREFIX + tag;
        return prefixed.length() > MAX_TAG_LENGTH ? prefixed.substring(0, MAX_TAG_LENGTH) : prefixed;
    }
}
