// Stand-in for the safe flow collector of kotlinx.coroutines (obfuscated as b5.f_2): only the collect context j that this app's library fragments read.
package b5;

public class f_2 {
    /** The context the flow is collected in. */
    public final g4.h_2 j;

    public f_2(g4.h_2 collectContext) {
        this.j = collectContext;
    }
}
