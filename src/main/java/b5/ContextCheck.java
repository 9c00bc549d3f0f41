/*
 * Checks, as the operation of a fold over an emission's coroutine context, that each element
 * matches the element under the same key in the collector's collectContext, carrying a running
 * count of matches. Job elements get a special check: the emitting job is climbed through scope
 * coroutines to reach the collecting job, and anything else throws IllegalStateException. Any
 * other element that differs from the collector's sets the count to Integer.MIN_VALUE.
 */
package b5;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

import kotlinx.coroutines.ChildHandle;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobSupport;
import kotlinx.coroutines.flow.internal.SafeCollector;
import kotlinx.coroutines.internal.ScopeCoroutine;

public final class ContextCheck extends Lambda implements Function2 {
    public final SafeCollector collector;

    public ContextCheck(SafeCollector collector) {
        super(2);
        this.collector = collector;
    }

    @Override
    public final Object invoke(Object count, Object elementObject) {
        // The first argument is the count accumulated by the fold so far.
        int intValue = ((Number) count).intValue();
        CoroutineContext.Element element = (CoroutineContext.Element) elementObject;
        CoroutineContext.Key key = element.getKey();
        CoroutineContext.Element collectElement = collector.collectContext.get(key);
        if (key == Job.Key) {
            Job collectJob = (Job) collectElement;
            Job emissionJob = (Job) element;
            // Climb past scope coroutines until the collecting job or a non-scope job is reached
            while (true) {
                if (emissionJob == null) {
                    emissionJob = null;
                    break;
                }
                // Climbing stops at the collecting job itself or at the first job that is not a
                // scope coroutine, such as a launched child.
                if (emissionJob == collectJob || !(emissionJob instanceof ScopeCoroutine)) {
                    break;
                }
                JobSupport scope = (JobSupport) emissionJob;
                ChildHandle parentHandle = scope.getParentHandle$kotlinx_coroutines_core();
                if (parentHandle != null) {
                    emissionJob = parentHandle.getParent();
                    continue;
                }
                // A scope with no parent handle ends the climb at null, which passes only when the
                // collector's context has no Job.
                emissionJob = null;
            }
            if (emissionJob != collectJob) {
                throw new IllegalStateException(("Flow invariant is violated:\n\t\tEmission from another coroutine is detected.\n\t\tChild of "
                        + emissionJob + ", expected child of " + collectJob
                        + ".\n\t\tFlowCollector is not thread-safe and concurrent emissions are prohibited.\n\t\tTo mitigate this restriction please use 'channelFlow' builder instead of 'flow'")
                        .toString());
            }
            // A collector without a Job adds nothing, so the Job counts as a match only when both
            // contexts hold one.
            if (collectJob != null) {
                intValue++;
            }
        } else if (element != collectElement) {
            // For example, if the count is 2 and the dispatchers differ, the count becomes
            // Integer.MIN_VALUE, and later increments keep it negative.
            intValue = Integer.MIN_VALUE;
        } else {
            intValue++;
        }
        return intValue;
    }
}
