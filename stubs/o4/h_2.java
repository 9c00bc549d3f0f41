// Stand-in for the lambda base class of the Kotlin runtime (obfuscated as o4.h_2): only the arity constructor this app's library fragments call.
package o4;

public abstract class h_2 {
    private final int arity;

    public h_2(int arity) {
        this.arity = arity;
    }
}
