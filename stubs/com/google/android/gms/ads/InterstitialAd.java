// Stand-in for the ads SDK's InterstitialAd (the real SDK is not served here): loaded once loadAd
// is called; show() records that it was shown.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    public static boolean shown;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        shown = true;
    }
}
