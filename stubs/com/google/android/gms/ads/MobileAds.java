// Stand-in for the mobile ads SDK (not served by any registry): no ad network is reached.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private static String appId;

    public static void initialize(Context context, String applicationCode) {
        appId = applicationCode;
    }

    static boolean isInitialized() {
        return appId != null;
    }
}
