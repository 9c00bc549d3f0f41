// Stand-in for the child handle of kotlinx.coroutines (obfuscated as x4.j_2): only the member this app's library fragments call.
package x4;

public interface j_2 {
    /** The job this handle attaches its child to. */
    r0_2 getParent();
}
