// Stand-in for the ads SDK's InitializationStatus: no adapters are initialised here.
package com.google.android.gms.ads.initialization;

public final class InitializationStatus {
}
