// Stand-in for the holder of the job key of kotlinx.coroutines (obfuscated as a1.b_2): only the static key p that this app's library fragments read.
package a1;

public final class b_2 implements g4.g_2 {
    /** The key of the job element in a coroutine context. */
    public static final b_2 p = new b_2();

    private b_2() {
    }
}
