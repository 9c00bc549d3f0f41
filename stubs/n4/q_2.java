// Stand-in for the three-argument function interface of the Kotlin runtime (obfuscated as n4.q_2): a type only; this app's library fragments call none of its members.
package n4;

public interface q_2 {
}
