// Stand-in for the service callback base of Google Play services (named com.google.android.gms.common.internal.service.zaa in the library): only the member this app's library fragments override.
package com.google.android.gms.common.internal.service;

public abstract class zaa {
    /** Called with the status code of the finished service call. */
    public abstract void zab(int statusCode);
}
