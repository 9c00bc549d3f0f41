package com.google.firebase.sessions;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Carries the values saved across suspensions of SessionCoordinator.attemptLoggingSessionEvent,
 * with the resume value kept in m.
 */
public final class h_2 extends ContinuationImpl {
    public SessionCoordinator i;
    public SessionEvent j;
    public SessionInfo k;
    public SessionInfo l;
    public Object m;
    public int o;
    public final SessionCoordinator n;

    public h_2(SessionCoordinator sessionCoordinator, Continuation completion) {
        super(completion);
        this.n = sessionCoordinator;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.m = obj;
        // The sign bit of o is set before every re-entry, and attemptLoggingSessionEvent is called
        // again with this same object.
        this.o |= Integer.MIN_VALUE;
        return this.n.attemptLoggingSessionEvent(null, this);
    }
}
