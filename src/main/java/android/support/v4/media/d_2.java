package android.support.v4.media;

/**
 * Small static helpers of the app: n joins two strings, x marks a value that the calling code
 * gives up on.
 */
public final class d_2 {
    private d_2() {
    }

    /** Called on a value just before the decompiled code gives up (throw null); does nothing. */
    public static void x(Object value) {
    }

    /** Joins a and b, e.g. a base URL and an endpoint. */
    public static String n(String a, String b) {
        return a + b;
    }
}
