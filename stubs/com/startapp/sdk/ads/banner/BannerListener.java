// Stand-in for an ad service SDK, which is not rebuilt here: only the members the app calls.
// No ad server is reachable, so every load answers "no fill", posted to the main looper.
package com.startapp.sdk.ads.banner;

import android.view.View;

public interface BannerListener {

    void onReceiveAd(View banner);
    void onFailedToReceiveAd(View banner);
    void onImpression(View banner);
    void onClick(View banner);
}
