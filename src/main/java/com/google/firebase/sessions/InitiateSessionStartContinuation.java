package com.google.firebase.sessions;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

import java.util.Map;

/**
 * Carries the values saved across suspensions of FirebaseSessions.initiateSessionStart, with the
 * resume value kept in result.
 */
public final class InitiateSessionStartContinuation extends ContinuationImpl {
    public FirebaseSessions i;
    public SessionDetails j;
    public Map k;
    public Object result;
    public int label;
    public final FirebaseSessions sessions;

    public InitiateSessionStartContinuation(FirebaseSessions firebaseSessions, Continuation completion) {
        super(completion);
        this.sessions = firebaseSessions;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The sign bit of label is set before every re-entry, and initiateSessionStart is called again
        // with this same object.
        this.label |= Integer.MIN_VALUE;
        return this.sessions.initiateSessionStart(null, this);
    }
}
