// Stand-in for GoogleApiClient of Google Play services (com.google.android.gms.common.api.GoogleApiClient): a type and its two listener types only; this app's library fragments call none of their members.
package com.google.android.gms.common.api;

public abstract class GoogleApiClient {
    public interface ConnectionCallbacks {
    }

    public interface OnConnectionFailedListener {
    }
}
