// Stand-in for the job implementation of kotlinx.coroutines (obfuscated as x4.a1_2): a job whose parent handle is read and written through the static field updater g.
package x4;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public class a1_2 implements r0_2 {
    /** Reads (get) and writes (set) a job's parent handle, an x4.j_2 or null. */
    public static final AtomicReferenceFieldUpdater<a1_2, Object> g =
            AtomicReferenceFieldUpdater.newUpdater(a1_2.class, Object.class, "parentHandle");

    private volatile Object parentHandle;

    @Override
    public final g4.g_2 getKey() {
        return a1.b_2.p;
    }
}
