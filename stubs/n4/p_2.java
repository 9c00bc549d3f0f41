// Stand-in for the two-argument function interface of the Kotlin runtime (obfuscated as n4.p_2): only the member this app's library fragments call.
package n4;

public interface p_2 {
    Object d(Object first, Object second);
}
