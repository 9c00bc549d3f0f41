// Stand-in for the coroutine context key of the Kotlin runtime (obfuscated as g4.g_2): a marker type, compared by identity.
package g4;

public interface g_2 {
}
