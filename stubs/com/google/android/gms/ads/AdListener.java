// Stand-in for Google Mobile Ads' AdListener: the events of an interstitial ad.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
