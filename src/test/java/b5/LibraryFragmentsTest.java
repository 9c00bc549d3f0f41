/*
 * Unit tests that pin the behaviour of small coroutine, flow, loader, work-tracking, session and
 * text helpers by building each one directly and checking its results. The static helpers at the
 * top build the context elements, collectors and scope coroutines that the flow-context tests feed
 * into ContextCheck. Each test stands alone and shares no state with the others.
 */
package b5;

import static org.junit.Assert.*;

import app.loader.LoaderManagerImpl;
import app.loader.LoaderManagers;
import app.work.DelayedWorkTracker;
import app.work.Scheduler;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import com.google.firebase.sessions.AttemptLoggingSessionEventContinuation;
import com.google.firebase.sessions.FirebaseSessions;
import com.google.firebase.sessions.InitiateSessionStartContinuation;
import com.google.firebase.sessions.SessionCoordinator;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;
import kotlinx.coroutines.flow.internal.SafeCollector;
import kotlinx.coroutines.internal.ScopeCoroutine;
import org.junit.Test;
import tasks.TaskRunner;
import text.escape.UnicodeEscapes;

public class LibraryFragmentsTest {
    /**
     * Each call makes a new element instance, so two elements made with the same key are distinct
     * objects that share one key.
     */
    static CoroutineContext.Element element(CoroutineContext.Key key) {
        return new AbstractCoroutineContextElement(key) {};
    }

    /**
     * The emit lambda does nothing and returns null, because ContextCheck only reads the
     * collector's context.
     */
    static SafeCollector collectorIn(CoroutineContext context) {
        return new SafeCollector((value, continuation) -> null, context);
    }

    /**
     * EmptyContinuation serves as the completion, so the scope's job gets the given context as its
     * parent and nothing is resumed.
     */
    static ScopeCoroutine scopeUnder(CoroutineContext parent) {
        return new ScopeCoroutine(parent, EmptyContinuation.INSTANCE);
    }

    @Test
    public void contextCheckCountsMatchesAndRejectsForeignJobs() {
        CoroutineContext.Key key = new CoroutineContext.Key() {};
        CoroutineContext.Element name = element(key);
        Job job = JobKt.Job(null);
        ContextCheck check = new ContextCheck(collectorIn(name.plus(job)));
        assertEquals(1, check.invoke(0, name));
        // The inner call sees an element that has the collector's key but is a different instance.
        // The test expects that mismatch to show in the sign bit, while the later matching element
        // still adds one, giving Integer.MIN_VALUE + 1.
        assertEquals(Integer.MIN_VALUE + 1, check.invoke(check.invoke(0, element(key)), name));
        assertEquals(1, check.invoke(0, job));
        // A scope nested twice under the collecting job is walked up to that job and counts once,
        // as the job itself does.
        assertEquals(1, check.invoke(0, scopeUnder(scopeUnder(job))));
        try {
            // A scope whose parent is a different job must throw instead of being counted.
            check.invoke(0, scopeUnder(JobKt.Job(null)));
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage().startsWith("Flow invariant is violated"));
        }
        // Without a collecting job, a scope with no parent passes and is not counted.
        assertEquals(0, new ContextCheck(collectorIn(EmptyCoroutineContext.INSTANCE))
                .invoke(0, scopeUnder(EmptyCoroutineContext.INSTANCE)));
    }

    @Test
    public void coroutineHelpersBehave() {
        CoroutineContext ctx = element(new CoroutineContext.Key() {}).plus(JobKt.Job(null));
        ContextWithException wrapped = new ContextWithException(ctx, new RuntimeException());
        // Adding the empty context returns the wrapped context itself, not the wrapper.
        assertSame(ctx, wrapped.plus(EmptyCoroutineContext.INSTANCE));
        assertSame(ctx.minusKey(Job.Key), wrapped.minusKey(Job.Key));
        assertSame(ctx.get(Job.Key), wrapped.get(Job.Key));
        // Folding visits the two elements of ctx, the keyed element and the job, and each matches
        // the collector's own context, so the count is 2.
        assertEquals(2, wrapped.fold(0, new ContextCheck(collectorIn(ctx))));

        EmptyContinuation.INSTANCE.resumeWith("ignored");
        assertSame(EmptyCoroutineContext.INSTANCE, EmptyContinuation.INSTANCE.getContext());

        FlowAbortException abort = new FlowAbortException(null);
        assertEquals("Flow was aborted, no more elements needed", abort.getMessage());
        // The abort exception carries a fixed message and an empty stack trace.
        assertEquals(0, abort.getStackTrace().length);
        assertSame(EmitFunction.INSTANCE, Markers.MARKER);
    }

    /**
     * A null lifecycle is enough here, since only the view-model store is used to share loader
     * state per owner.
     */
    static class Owner implements LifecycleOwner, ViewModelStoreOwner {
        final ViewModelStore store = new ViewModelStore();
        public Lifecycle getLifecycle() { return null; }
        public ViewModelStore getViewModelStore() { return store; }
    }

    @Test
    public void loaderManagers() {
        Owner owner = new Owner();
        LoaderManagerImpl manager = LoaderManagers.createLoaderManager(owner);
        // Two managers for the same owner share one view model through its store, while another
        // owner gets its own.
        assertSame(manager.viewModel, LoaderManagers.createLoaderManager(owner).viewModel);
        assertNotSame(manager.viewModel, LoaderManagers.createLoaderManager(new Owner()).viewModel);
        String hex = Integer.toHexString(System.identityHashCode(manager));
        assertEquals("LoaderManager{" + hex + " in Owner{" + Integer.toHexString(System.identityHashCode(owner)) + "}}",
                manager.toString());
        LoaderManagerImpl orphan = new LoaderManagerImpl(null, new ViewModelStore());
        // With a null owner the text reads "in null" followed by two closing braces.
        assertEquals("LoaderManager{" + Integer.toHexString(System.identityHashCode(orphan)) + " in null}}",
                orphan.toString());

        StringWriter out = new StringWriter();
        // A manager with no loaders writes nothing when dumped.
        manager.dump("  ", new PrintWriter(out, true));
        assertEquals("", out.toString());
        manager.viewModel.onCleared();
        assertEquals(0, manager.viewModel.loaders.size);
    }

    @Test
    public void delayedWorkTrackerHoldsItsParts() {
        Scheduler scheduler = new Scheduler() {};
        TaskRunner runner = new TaskRunner();
        DelayedWorkTracker tracker = new DelayedWorkTracker(scheduler, runner);
        assertSame(scheduler, tracker.scheduler);
        assertSame(runner, tracker.runnableScheduler);
        assertTrue(tracker.scheduledWork.isEmpty());
        assertEquals(androidx.work.Logger.tagWithPrefix("DelayedWorkTracker"), DelayedWorkTracker.TAG);
    }

    @Test
    public void sessionContinuationsReenterWithThemselves() {
        List<Object> calls = new ArrayList<>();
        FirebaseSessions sessions = new FirebaseSessions() {
            @Override public Object initiateSessionStart(Object details, Continuation c) { calls.add(c); return "start"; }
        };
        SessionCoordinator coordinator = new SessionCoordinator() {
            @Override public Object attemptLoggingSessionEvent(Object event, Continuation c) { calls.add(c); return "log"; }
        };
        InitiateSessionStartContinuation start = new InitiateSessionStartContinuation(sessions, EmptyContinuation.INSTANCE);
        AttemptLoggingSessionEventContinuation log = new AttemptLoggingSessionEventContinuation(coordinator, EmptyContinuation.INSTANCE);
        // Preset labels show that the low bits survive while invokeSuspend sets the sign bit, so 1
        // becomes 1 | Integer.MIN_VALUE.
        start.label = 1;
        log.label = 2;
        assertEquals("start", start.invokeSuspend("r1"));
        assertEquals("log", log.invokeSuspend("r2"));
        assertEquals("r1", start.result);
        assertEquals("r2", log.result);
        assertEquals(1 | Integer.MIN_VALUE, start.label);
        assertEquals(2 | Integer.MIN_VALUE, log.label);
        // Each continuation re-enters its owner's method with itself as the continuation and
        // returns that method's value.
        assertEquals(List.of(start, log), calls);
    }

    @Test
    public void unicodeEscapePattern() {
        assertTrue(UnicodeEscapes.UNICODE_ESCAPE.matcher("\\u00e9").matches());
        assertTrue(UnicodeEscapes.UNICODE_ESCAPE.matcher("\\uABcd").matches());
        // The pattern needs a backslash, a lowercase u and exactly four hex digits in either case,
        // so a G, an uppercase U or three digits all fail.
        assertFalse(UnicodeEscapes.UNICODE_ESCAPE.matcher("\\u12G4").matches());
        assertFalse(UnicodeEscapes.UNICODE_ESCAPE.matcher("\\U1234").matches());
        assertFalse(UnicodeEscapes.UNICODE_ESCAPE.matcher("\\u123").matches());
    }
}
