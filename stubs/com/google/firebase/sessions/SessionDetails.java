// Stand-in for SessionDetails of Firebase Sessions (com.google.firebase.sessions.SessionDetails): a type only; this app's library fragments call none of its members.
package com.google.firebase.sessions;

public final class SessionDetails {
}
