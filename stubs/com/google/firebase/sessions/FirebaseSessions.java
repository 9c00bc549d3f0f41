// Stand-in for FirebaseSessions of Firebase Sessions (com.google.firebase.sessions.FirebaseSessions): only the suspending method that this app's library fragments call.
package com.google.firebase.sessions;

import g4.d_2;

public class FirebaseSessions {
    /** Starts a session; continuation carries the saved state between suspensions. The stand-in does nothing and returns null. */
    public Object initiateSessionStart(Object sessionDetails, d_2 continuation) {
        return null;
    }
}
