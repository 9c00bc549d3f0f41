package android.support.v4.media;

/**
 * Small static helpers of the app: concat joins two strings, discard marks a value that the calling
 * code gives up on.
 */
public final class Helpers {
    private Helpers() {
    }

    /** Called on a value just before the calling code gives up (throw null); does nothing. */
    public static void discard(Object value) {
    }

    /** Joins a and b, e.g. a base URL and an endpoint. */
    public static String concat(String a, String b) {
        return a + b;
    }
}
