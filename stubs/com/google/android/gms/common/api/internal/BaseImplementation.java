// Stand-in for BaseImplementation of Google Play services (com.google.android.gms.common.api.internal.BaseImplementation): only the ResultHolder interface and its setResult.
package com.google.android.gms.common.api.internal;

public final class BaseImplementation {
    private BaseImplementation() {
    }

    /** Receives the result of an API call. */
    public interface ResultHolder<R> {
        void setResult(R result);
    }
}
