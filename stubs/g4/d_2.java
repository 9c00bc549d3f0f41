// Stand-in for the continuation interface of the Kotlin runtime (obfuscated as g4.d_2): only the members this app's library fragments call.
package g4;

public interface d_2 {
    /** Resumes with value (a result or a failure). */
    void f(Object value);

    h_2 getContext();
}
