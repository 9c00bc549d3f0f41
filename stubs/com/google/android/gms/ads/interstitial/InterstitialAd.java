// Stand-in for the ads SDK's InterstitialAd: with no ad network here every load fails, and the
// callback hears it on the main thread after the caller has returned.
package com.google.android.gms.ads.interstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;

public abstract class InterstitialAd {
    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        LoadAdError error = new LoadAdError(adUnitId + ": " + MobileAds.NO_NETWORK);
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdFailedToLoad(error));
    }
}
