// Stand-in for SessionCoordinator of Firebase Sessions (com.google.firebase.sessions.SessionCoordinator): only the suspending method that this app's library fragments call.
package com.google.firebase.sessions;

import kotlin.coroutines.Continuation;

public class SessionCoordinator {
    /** Logs a session event; continuation carries the saved state between suspensions. The stand-in does nothing and returns null. */
    public Object attemptLoggingSessionEvent(Object sessionEvent, Continuation continuation) {
        return null;
    }
}
