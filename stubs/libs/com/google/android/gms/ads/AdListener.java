// Stand-in for Google Mobile Ads (not served here): the members this app calls, and no ad ever loads.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
