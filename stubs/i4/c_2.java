// Stand-in for the continuation base class of the Kotlin runtime (obfuscated as i4.c_2): a continuation that runs m on resume; only what this app's library fragments use.
package i4;

import g4.d_2;
import g4.h_2;

public abstract class c_2 implements d_2 {
    private final d_2 completion;

    public c_2(d_2 completion) {
        this.completion = completion;
    }

    /** The suspending body, re-entered with the value it is resumed with. */
    public abstract Object m(Object result);

    /** Runs m with value and hands its outcome to the completion, if any. */
    @Override
    public void f(Object value) {
        Object outcome = m(value);
        if (completion != null) {
            completion.f(outcome);
        }
    }

    @Override
    public h_2 getContext() {
        return completion != null ? completion.getContext() : g4.i_2.b;
    }
}
