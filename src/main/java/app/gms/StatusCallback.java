/*
 * Receives an integer status code through zab, wraps it in a Status and sets it on the result
 * holder given at construction, which completes that holder's pending result.
 */
package app.gms;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BaseImplementation;
import com.google.android.gms.common.internal.service.zaa;

public final class StatusCallback extends zaa {
    public final BaseImplementation.ResultHolder resultHolder;

    public StatusCallback(BaseImplementation.ResultHolder resultHolder) {
        this.resultHolder = resultHolder;
    }

    @Override
    public final void zab(int statusCode) {
        Status status = new Status(statusCode);
        this.resultHolder.setResult(status);
    }
}
