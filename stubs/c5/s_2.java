// Stand-in for the scope coroutine of kotlinx.coroutines (obfuscated as c5.s_2): a job type that this app's library fragments test with instanceof.
package c5;

public class s_2 extends x4.a1_2 {
}
