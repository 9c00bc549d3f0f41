/*
 * Receives the outcome of an interstitial ad load and writes it into the LetsTryData field: the ad
 * on success and null on failure, logging in both cases. The callback number picks a switch case,
 * but each case shown does the same work, so any value behaves alike.
 */
package app.printing;

import android.util.Log;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.taldevel.mobileprintutil.LetsTryData;

public final class AdLoadCallback extends InterstitialAdLoadCallback {

    public final void onAdFailedToLoad(LoadAdError loadAdError) {
        switch (this.callback) {
            case 0: {
                Log.i(null, loadAdError.getMessage());
                // A null field makes AdClickListener request a fresh ad on its next click.
                this.data.interstitialAd = null;
                return;
            }
            default: {
                Log.i(null, loadAdError.getMessage());
                this.data.interstitialAd = null;
                return;
            }
        }
    }

    public final void onAdLoaded(InterstitialAd interstitialAd) {
        switch (this.callback) {
            case 0: {
                this.data.interstitialAd = interstitialAd;
                Log.i(null, "onAdLoaded");
                return;
            }
            default: {
                this.data.interstitialAd = interstitialAd;
                Log.i(null, "onAdLoaded");
                return;
            }
        }
    }

    public AdLoadCallback(LetsTryData data, int callback) {
        this.callback = callback;
        this.data = data;
    }

    /**
     * AdClickListener passes 1, which lands in the default cases.
     */
    public final int callback;
    public final LetsTryData data;
}
