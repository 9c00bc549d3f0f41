// Stand-in for the remote service interface of Google Play services (named com.google.android.gms.common.internal.service.zal in the library): only the call this app's library fragments make.
package com.google.android.gms.common.internal.service;

public interface zal {
    /** Starts the service call; the answer comes back through callback.zab(statusCode). */
    void zae(zaa callback);
}
