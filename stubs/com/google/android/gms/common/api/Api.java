// Stand-in for Api of Google Play services (com.google.android.gms.common.api.Api): only the nested types and the builder method this app's library fragments use.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.internal.ClientSettings;

public final class Api {
    private Api() {
    }

    /** Any client an API call runs against. */
    public interface AnyClient {
    }

    /** A client made by an AbstractClientBuilder. */
    public interface Client extends AnyClient {
    }

    /** Builds the client of an API. */
    public abstract static class AbstractClientBuilder {
        public abstract Client buildClient(Context context, Looper looper, ClientSettings settings, Object apiOptions,
                GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener failureListener);
    }
}
