// Stand-in for the emit function reference of kotlinx.coroutines (obfuscated as b5.g_2): only the shared three-argument function n that this app's library fragments read.
package b5;

public final class g_2 implements n4.q_2 {
    public static final g_2 n = new g_2();

    private g_2() {
    }
}
