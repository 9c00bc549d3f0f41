// Stand-in for SessionEvent of Firebase Sessions (com.google.firebase.sessions.SessionEvent): a type only; this app's library fragments call none of its members.
package com.google.firebase.sessions;

public final class SessionEvent {
}
