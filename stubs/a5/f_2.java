// Stand-in for the flow collector owner type of kotlinx.coroutines (obfuscated as a5.f_2): a type only; this app's library fragments call none of its members.
package a5;

public interface f_2 {
}
