// Stand-in for a Kotlin runtime type-check helper (obfuscated as o3.a): only the static d that this app's library fragments call.
package o3;

public final class a {
    private a() {
    }

    /** Marks value as a function of the given arity before a cast; the stand-in returns it unchanged. */
    public static Object d(int arity, Object value) {
        return value;
    }
}
