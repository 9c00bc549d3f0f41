// Stand-in for FirebaseSessions of Firebase Sessions (com.google.firebase.sessions.FirebaseSessions): only the suspending method that this app's library fragments call.
package com.google.firebase.sessions;

import kotlin.coroutines.Continuation;

public class FirebaseSessions {
    /** Starts a session; continuation carries the saved state between suspensions. The stand-in does nothing and returns null. */
    public Object initiateSessionStart(Object sessionDetails, Continuation continuation) {
        return null;
    }
}
