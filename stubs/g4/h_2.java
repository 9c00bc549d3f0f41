// Stand-in for the coroutine context interface of the Kotlin runtime (obfuscated as g4.h_2): only the members this app's library fragments call.
package g4;

public interface h_2 {
    /** Combines this context with other (plus). */
    h_2 j(h_2 other);

    /** This context without the element of key (minusKey). */
    h_2 o(g_2 key);

    /** The element of key, or null (get). */
    f_2 q(g_2 key);

    /** Folds the elements into initial with operation. */
    Object s(Object initial, n4.p_2 operation);
}
