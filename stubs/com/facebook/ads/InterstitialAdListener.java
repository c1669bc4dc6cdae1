// Stand-in for an ad service SDK, which is not rebuilt here: only the members the app calls.
// No ad server is reachable, so every load answers "no fill", posted to the main looper.
package com.facebook.ads;

public interface InterstitialAdListener extends AdListener {

    void onInterstitialDisplayed(Ad ad);
    void onInterstitialDismissed(Ad ad);
}
