// Stand-in for the service client of Google Play services (named com.google.android.gms.common.internal.service.zah in the library): keeps what it is built from, and the connected service that getService() returns.
package com.google.android.gms.common.internal.service;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;

public class zah implements Api.Client {
    public final Context context;
    public final Looper looper;
    public final ClientSettings settings;
    public final GoogleApiClient.ConnectionCallbacks callbacks;
    public final GoogleApiClient.OnConnectionFailedListener failureListener;
    /** The remote service once connected (a zal); null until then. The stand-in never connects by itself. */
    public Object service;

    public zah(Context context, Looper looper, ClientSettings settings,
            GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener failureListener) {
        this.context = context;
        this.looper = looper;
        this.settings = settings;
        this.callbacks = callbacks;
        this.failureListener = failureListener;
    }

    public Object getService() {
        return service;
    }
}
