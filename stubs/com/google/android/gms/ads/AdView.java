// Stand-in for the mobile ads SDK's banner: no ad network is reached. A loaded banner is a plain
// grey strip with the word "Ad", so the app's own ad-row code runs and shows where the ad goes.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.DKGRAY);
    }

    /**
     * The size can be overwritten freely here; the SDK throws when the size is set a second time.
     */
    public void setAdSize(AdSize size) {
        adSize = size;
        setMinHeight((int) (size.getHeight() * getResources().getDisplayMetrics().density));
    }

    public void setAdUnitId(String unitId) {
        adUnitId = unitId;
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    /** Reports the load on the main thread, as the SDK does; without a size or unit id it fails. */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener == null) {
                    return;
                }
                // A missing size or unit id reports no fill here, where the SDK's loadAd throws
                // IllegalStateException.
                if (adSize == null || adUnitId == null || !MobileAds.isInitialized()) {
                    adListener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
                } else {
                    adListener.onAdLoaded();
                }
            }
        });
    }
}
