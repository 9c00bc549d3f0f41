package com.google.firebase.sessions;

import i4.c_2;

import g4.d_2;

/**
 * Carries the values saved across suspensions of SessionCoordinator.attemptLoggingSessionEvent,
 * with the resume value kept in m.
 */
public final class h_2 extends c_2 {
    public SessionCoordinator i;
    public SessionEvent j;
    public SessionInfo k;
    public SessionInfo l;
    public Object m;
    public int o;
    public final SessionCoordinator n;

    public h_2(SessionCoordinator sessionCoordinator, d_2 completion) {
        super(completion);
        this.n = sessionCoordinator;
    }

    @Override
    public final Object m(Object obj) {
        this.m = obj;
        // The sign bit of o is set before every re-entry, and attemptLoggingSessionEvent is called
        // again with this same object.
        this.o |= Integer.MIN_VALUE;
        return this.n.attemptLoggingSessionEvent(null, this);
    }
}
