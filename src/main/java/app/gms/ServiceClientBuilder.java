/*
 * Builds the Play services client for an API: buildClient passes the context, looper, client
 * settings and both connection listeners to a new zah, and does not pass on the api options
 * object.
 */
package app.gms;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.service.zah;

public final class ServiceClientBuilder extends Api.AbstractClientBuilder {
    @Override
    public final Api.Client buildClient(Context context, Looper looper, ClientSettings settings, Object api, GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener failure) {
        return new zah(context, looper, settings, callbacks, failure);
    }
}
