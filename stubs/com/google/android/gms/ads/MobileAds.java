// Stand-in for the ads SDK's MobileAds entry point: initialisation completes at once, as there is no
// ad network to reach.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class MobileAds {
    public static final String NO_NETWORK = "no ad network is reachable from this build";

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        listener.onInitializationComplete(new InitializationStatus());
    }
}
