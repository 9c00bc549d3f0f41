package app.gms;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BaseImplementation;

/**
 * An API call run against a client; it is also the holder of its own result, which can be read back
 * through getResult once the service has answered.
 */
public abstract class ServiceOperation implements BaseImplementation.ResultHolder<Status> {
    public final GoogleApiClient client;
    private volatile Status result;

    protected ServiceOperation(GoogleApiClient client) {
        this.client = client;
    }

    /** Runs the call on client; the answer arrives later through setResult. */
    public abstract void doExecute(Api.AnyClient client);

    @Override
    public void setResult(Status result) {
        this.result = result;
    }

    /** The status set by setResult, or null while none has arrived. */
    public Status getResult() {
        return result;
    }
}
