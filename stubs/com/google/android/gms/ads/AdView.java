// Stand-in for the ads SDK's banner AdView: a plain, empty View; with no ad network here a load
// reports that it failed.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        Log.i("Ads", "banner failed to load: " + MobileAds.NO_NETWORK);
    }
}
