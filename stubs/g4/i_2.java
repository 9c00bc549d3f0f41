// Stand-in for the empty coroutine context of the Kotlin runtime (obfuscated as g4.i_2): the shared instance b, holding no elements.
package g4;

public final class i_2 implements h_2 {
    public static final i_2 b = new i_2();

    private i_2() {
    }

    @Override
    public h_2 j(h_2 other) {
        return other;
    }

    @Override
    public h_2 o(g_2 key) {
        return this;
    }

    @Override
    public f_2 q(g_2 key) {
        return null;
    }

    @Override
    public Object s(Object initial, n4.p_2 operation) {
        return initial;
    }

    @Override
    public String toString() {
        return "EmptyCoroutineContext";
    }
}
