// Stand-in for the mobile ads SDK's full-screen ad: no ad network is reached. A load with a unit
// id makes it ready; show() uses it up, and nothing is drawn.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private String adUnitId;
    private boolean loaded;

    public InterstitialAd(Context context) { }

    public void setAdUnitId(String unitId) {
        adUnitId = unitId;
    }

    public void loadAd(AdRequest request) {
        // The ad is ready at once here; the SDK loads asynchronously and throws when no unit id is
        // set.
        loaded = adUnitId != null;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
    }
}
