// Stand-in for the mobile ads SDK: the callbacks an AdView reports its load through.
package com.google.android.gms.ads;

/**
 * Only the load callbacks are here; the SDK's listener also has open and close callbacks.
 */
public abstract class AdListener {
    public void onAdLoaded() { }

    public void onAdFailedToLoad(int errorCode) { }
}
