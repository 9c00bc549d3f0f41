// Stand-in for SessionInfo of Firebase Sessions (com.google.firebase.sessions.SessionInfo): a type only; this app's library fragments call none of its members.
package com.google.firebase.sessions;

public final class SessionInfo {
}
