// Stand-in for the coroutine context element of the Kotlin runtime (obfuscated as g4.f_2): only the member this app's library fragments call.
package g4;

public interface f_2 {
    g_2 getKey();
}
