// Stand-in for Google Mobile Ads' AdListener: ad events; the stand-in loaders report none.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
