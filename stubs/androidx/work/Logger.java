// Stand-in for the Logger of androidx.work (WorkManager is an AAR on Maven Central, so it is replaced here): only the static tagWithPrefix that makes a logger tag.
package androidx.work;

public final class Logger {
    private static final int MAX_TAG_LENGTH = 23;
    private static final String PREFIX = "WM-";

    private Logger() {
    }

    /** "WM-" + tag, cut to the 23 characters an Android log tag may have. */
    public static String tagWithPrefix(String tag) {
        String prefixed = PREFIX + tag;
        return prefixed.length() > MAX_TAG_LENGTH ? prefixed.substring(0, MAX_TAG_LENGTH) : prefixed;
    }
}
