/*
 * On click, checks whether the LetsTryData screen already holds an interstitial ad. If it does, it
 * only logs; otherwise it starts loading a new one through AdLoadCallback. Either way, the screen
 * is finished afterwards.
 */
package app.printing;

import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.taldevel.mobileprintutil.LetsTryData;
import com.taldevel.mobileprintutil.R;

public final class AdClickListener implements View.OnClickListener {
    public void onClick(View view) {
        if (data.interstitialAd != null) {
            Log.d(null, "ads loaded");
            Log.d(null, "show timestamp:" + System.currentTimeMillis() + ">lasttimeAdShown");
        } else {
            Log.d(null, "ads not loaded");
            Log.d(null, "not show timestamp:" + System.currentTimeMillis() + ">lasttimeAdFail");
            Log.d(null, "requestNewInterstitial");
            AdRequest adRequest = new AdRequest.Builder().build();
            // AdLoadCallback stores the loaded ad in data.interstitialAd, so a later click takes
            // the first branch.
            InterstitialAd.load(data, data.getString(R.string.full_ad_unit_id), adRequest, new AdLoadCallback(data, 1));
        }
        data.finish();
    }

    public AdClickListener(LetsTryData data) {
        this.data = data;
    }

    public final LetsTryData data;
}
