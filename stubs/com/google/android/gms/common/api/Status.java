// Stand-in for Status of Google Play services (com.google.android.gms.common.api.Status): a result holding a status code; only the constructor and getter used here.
package com.google.android.gms.common.api;

public final class Status {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
