package b5;

import c5.s_2;

import n4.p_2;

import x4.a1_2;
import x4.j_2;
import x4.r0_2;

/**
 * A fold step over the emitting context that returns a running count of elements matching the
 * collector's context.
 */
public final class ContextCheck extends o4.h_2 implements p_2 {
    public final f_2 collector;

    public ContextCheck(f_2 collector) {
        super(2);
        this.collector = collector;
    }

    @Override
    public final Object d(Object count, Object elementObject) {
        int intValue = ((Number) count).intValue();
        g4.f_2 element = (g4.f_2) elementObject;
        g4.g_2 key = element.getKey();
        g4.f_2 collectElement = collector.j.q(key);
        if (key == a1.b_2.p) {
            r0_2 collectJob = (r0_2) collectElement;
            r0_2 emissionJob = (r0_2) element;
            // Climb past scope coroutines until the collecting job or a non-scope job is reached
            while (true) {
                if (emissionJob == null) {
                    emissionJob = null;
                    break;
                }
                if (emissionJob == collectJob || !(emissionJob instanceof s_2)) {
                    break;
                }
                a1_2 scope = (a1_2) emissionJob;
                // A missing parent handle ends the climb with null, which passes the check only
                // when collectJob is also null.
                j_2 parentHandle = (j_2) a1_2.g.get(scope);
                if (parentHandle != null) {
                    emissionJob = parentHandle.getParent();
                    continue;
                }
                emissionJob = null;
            }
            // The climb must land exactly on the collecting job, or emission fails.
            if (emissionJob != collectJob) {
                throw new IllegalStateException(("Flow invariant is violated:\n\t\tEmission from another coroutine is detected.\n\t\tChild of "
                        + emissionJob + ", expected child of " + collectJob
                        + ".\n\t\tFlowCollector is not thread-safe and concurrent emissions are prohibited.\n\t\tTo mitigate this restriction please use 'channelFlow' builder instead of 'flow'")
                        .toString());
            }
            // The job element counts only when the collector has a job.
            if (collectJob != null) {
                intValue++;
            }
        } else if (element != collectElement) {
            // A mismatch pins the count near MIN_VALUE so that later increments never reach a
            // valid size. For example, a mismatch followed by two matches gives MIN_VALUE + 2.
            intValue = Integer.MIN_VALUE;
        } else {
            intValue++;
        }
        return intValue;
    }
}
