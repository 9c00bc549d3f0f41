// Stand-in for ClientSettings of Google Play services (com.google.android.gms.common.internal.ClientSettings): a type only, passed through to clients.
package com.google.android.gms.common.internal;

public class ClientSettings {
}
