package b5;

import static org.junit.Assert.*;

import app.loader.LoaderManagerImpl;
import app.loader.LoaderManagers;
import app.work.DelayedWorkTracker;
import app.work.Scheduler;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.lifecycle.t_2;
import com.google.firebase.sessions.FirebaseSessions;
import com.google.firebase.sessions.SessionCoordinator;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import tasks.TaskRunner;
import text.escape.UnicodeEscapes;

public class LibraryFragmentsTest {
    static final class Ctx implements g4.h_2 {
        final Map<g4.g_2, g4.f_2> map = new HashMap<>();
        Ctx with(g4.f_2 e) { map.put(e.getKey(), e); return this; }
        public g4.h_2 j(g4.h_2 other) { return other; }
        public g4.h_2 o(g4.g_2 key) { return g4.i_2.b; }
        public g4.f_2 q(g4.g_2 key) { return map.get(key); }
        public Object s(Object acc, n4.p_2 op) { for (g4.f_2 e : map.values()) acc = op.d(acc, e); return acc; }
    }

    static g4.f_2 element(g4.g_2 key) { return () -> key; }

    static x4.a1_2 scopeUnder(x4.r0_2 parent) {
        c5.s_2 scope = new c5.s_2();
        x4.a1_2.g.set(scope, (x4.j_2) () -> parent);
        return scope;
    }

    @Test
    public void contextCheckCountsMatchesAndRejectsForeignJobs() {
        g4.g_2 key = new g4.g_2() {};
        g4.f_2 name = element(key);
        x4.a1_2 job = new x4.a1_2();
        ContextCheck check = new ContextCheck(new f_2(new Ctx().with(name).with(job)));
        assertEquals(1, check.d(0, name));
        assertEquals(Integer.MIN_VALUE + 1, check.d(check.d(0, element(key)), name));
        assertEquals(1, check.d(0, job));
        assertEquals(1, check.d(0, scopeUnder(scopeUnder(job))));
        try {
            check.d(0, scopeUnder(new x4.a1_2()));
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage().startsWith("Flow invariant is violated"));
        }
        // Without a collecting job, a scope with no parent passes and is not counted.
        assertEquals(0, new ContextCheck(new f_2(new Ctx())).d(0, new c5.s_2()));
    }

    @Test
    public void coroutineHelpersBehave() {
        Ctx ctx = new Ctx().with(element(new g4.g_2() {})).with(new x4.a1_2());
        ContextWithException wrapped = new ContextWithException(ctx, new RuntimeException());
        assertSame(ctx, wrapped.j(ctx));
        assertSame(g4.i_2.b, wrapped.o(a1.b_2.p));
        assertSame(ctx.q(a1.b_2.p), wrapped.q(a1.b_2.p));
        assertEquals(2, wrapped.s(0, new ContextCheck(new f_2(ctx))));

        EmptyContinuation.INSTANCE.f("ignored");
        assertSame(g4.i_2.b, EmptyContinuation.INSTANCE.getContext());

        FlowAbortException abort = new FlowAbortException(null);
        assertEquals("Flow was aborted, no more elements needed", abort.getMessage());
        assertEquals(0, abort.getStackTrace().length);
        assertSame(g_2.n, Markers.MARKER);
    }

    static class Owner implements t_2, ViewModelStoreOwner {
        final ViewModelStore store = new ViewModelStore();
        public ViewModelStore getViewModelStore() { return store; }
    }

    @Test
    public void loaderManagers() {
        Owner owner = new Owner();
        LoaderManagerImpl manager = LoaderManagers.createLoaderManager(owner);
        assertSame(manager.viewModel, LoaderManagers.createLoaderManager(owner).viewModel);
        assertNotSame(manager.viewModel, LoaderManagers.createLoaderManager(new Owner()).viewModel);
        String hex = Integer.toHexString(System.identityHashCode(manager));
        assertEquals("LoaderManager{" + hex + " in Owner{" + Integer.toHexString(System.identityHashCode(owner)) + "}}",
                manager.toString());
        LoaderManagerImpl orphan = new LoaderManagerImpl(null, new ViewModelStore());
        assertEquals("LoaderManager{" + Integer.toHexString(System.identityHashCode(orphan)) + " in null}}",
                orphan.toString());

        StringWriter out = new StringWriter();
        manager.dump("  ", new PrintWriter(out, true));
        assertEquals("", out.toString());
        manager.viewModel.b();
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
        assertEquals(androidx.work.p_2.s("DelayedWorkTracker"), DelayedWorkTracker.TAG);
    }

    @Test
    public void sessionContinuationsReenterWithThemselves() {
        List<Object> calls = new ArrayList<>();
        FirebaseSessions sessions = new FirebaseSessions() {
            @Override public Object initiateSessionStart(Object details, g4.d_2 c) { calls.add(c); return "start"; }
        };
        SessionCoordinator coordinator = new SessionCoordinator() {
            @Override public Object attemptLoggingSessionEvent(Object event, g4.d_2 c) { calls.add(c); return "log"; }
        };
        com.google.firebase.sessions.g_2 start = new com.google.firebase.sessions.g_2(sessions, EmptyContinuation.INSTANCE);
        com.google.firebase.sessions.h_2 log = new com.google.firebase.sessions.h_2(coordinator, EmptyContinuation.INSTANCE);
        start.n = 1;
        log.o = 2;
        assertEquals("start", start.m("r1"));
        assertEquals("log", log.m("r2"));
        assertEquals("r1", start.l);
        assertEquals("r2", log.m);
        assertEquals(1 | Integer.MIN_VALUE, start.n);
        assertEquals(2 | Integer.MIN_VALUE, log.o);
        assertEquals(List.of(start, log), calls);
    }

    @Test
    public void unicodeEscapePattern() {
        assertTrue(UnicodeEscapes.UNICODE_ESCAPE.matcher("\\u00e9").matches());
        assertTrue(UnicodeEscapes.UNICODE_ESCAPE.matcher("\\uABcd").matches());
        assertFalse(UnicodeEscapes.UNICODE_ESCAPE.matcher("\\u12G4").matches());
        assertFalse(UnicodeEscapes.UNICODE_ESCAPE.matcher("\\U1234").matches());
        assertFalse(UnicodeEscapes.UNICODE_ESCAPE.matcher("\\u123").matches());
    }
}
