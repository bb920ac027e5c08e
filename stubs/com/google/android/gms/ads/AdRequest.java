// Stand-in for the mobile ads SDK: a request carries nothing, since no ad network is reached.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() { }

    /**
     * This builder sets nothing, unlike the SDK's builder, which takes keywords and test devices.
     */
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
