package com.google.firebase.sessions;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Carries the values saved across suspensions of SessionCoordinator.attemptLoggingSessionEvent,
 * with the resume value kept in result.
 */
public final class AttemptLoggingSessionEventContinuation extends ContinuationImpl {
    public SessionCoordinator i;
    public SessionEvent j;
    public SessionInfo k;
    public SessionInfo l;
    public Object result;
    public int label;
    public final SessionCoordinator coordinator;

    public AttemptLoggingSessionEventContinuation(SessionCoordinator sessionCoordinator, Continuation completion) {
        super(completion);
        this.coordinator = sessionCoordinator;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The sign bit of label is set before every re-entry, and attemptLoggingSessionEvent is called
        // again with this same object.
        this.label |= Integer.MIN_VALUE;
        return this.coordinator.attemptLoggingSessionEvent(null, this);
    }
}
