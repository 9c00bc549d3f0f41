/*
 * Runs a service call on a connected client: doExecute casts the client to zah, reads its service
 * as zal and calls zae with a StatusCallback wrapping this operation, so this operation receives
 * the resulting Status.
 */
package app.gms;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.service.zah;
import com.google.android.gms.common.internal.service.zal;

public final class ServiceExecuteOperation extends ServiceOperation {
    public ServiceExecuteOperation(GoogleApiClient client) {
        super(client);
    }

    @Override
    public final void doExecute(Api.AnyClient client) {
        ((zal) ((zah) client).getService()).zae(new StatusCallback(this));
    }
}
