package com.google.firebase.sessions;

import i4.c_2;

import g4.d_2;

import java.util.Map;

/**
 * Carries the values saved across suspensions of FirebaseSessions.initiateSessionStart, with the
 * resume value kept in l.
 */
public final class g_2 extends c_2 {
    public FirebaseSessions i;
    public SessionDetails j;
    public Map k;
    public Object l;
    public int n;
    public final FirebaseSessions m;

    public g_2(FirebaseSessions firebaseSessions, d_2 completion) {
        super(completion);
        this.m = firebaseSessions;
    }

    @Override
    public final Object m(Object obj) {
        this.l = obj;
        // The sign bit of n is set before every re-entry, and initiateSessionStart is called again
        // with this same object.
        this.n |= Integer.MIN_VALUE;
        return this.m.initiateSessionStart(null, this);
    }
}
