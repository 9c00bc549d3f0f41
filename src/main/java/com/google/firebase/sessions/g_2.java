package com.google.firebase.sessions;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

import java.util.Map;

/**
 * Carries the values saved across suspensions of FirebaseSessions.initiateSessionStart, with the
 * resume value kept in l.
 */
public final class g_2 extends ContinuationImpl {
    public FirebaseSessions i;
    public SessionDetails j;
    public Map k;
    public Object l;
    public int n;
    public final FirebaseSessions m;

    public g_2(FirebaseSessions firebaseSessions, Continuation completion) {
        super(completion);
        this.m = firebaseSessions;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.l = obj;
        // The sign bit of n is set before every re-entry, and initiateSessionStart is called again
        // with this same object.
        this.n |= Integer.MIN_VALUE;
        return this.m.initiateSessionStart(null, this);
    }
}
