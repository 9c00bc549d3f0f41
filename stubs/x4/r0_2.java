// Stand-in for the job interface of kotlinx.coroutines (obfuscated as x4.r0_2): a context element; only what this app's library fragments use.
package x4;

public interface r0_2 extends g4.f_2 {
}
