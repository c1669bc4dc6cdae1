// Stand-in for an ad service SDK, which is not rebuilt here: only the members the app calls.
// No ad server is reachable, so every load answers "no fill", posted to the main looper.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {

    public InterstitialAd(Context context, String placementId) {
    }

    public InterstitialLoadAdConfig buildLoadAdConfig() {
        return new InterstitialLoadAdConfig();
    }

    public void loadAd(final InterstitialLoadAdConfig config) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (config.listener != null)
                    config.listener.onError(InterstitialAd.this, new AdError());
            }
        });
    }

    /**
     * Fixed at false here, while the real call turns true once a load succeeds.
     */
    public boolean isAdLoaded() {
        return false;
    }

    /**
     * Displays nothing here, while the real call shows a loaded ad and returns true.
     */
    public boolean show() {
        return false;
    }

    public void destroy() {
    }

    public static class InterstitialLoadAdConfig {

        private InterstitialAdListener listener;

        public InterstitialLoadAdConfig withAdListener(InterstitialAdListener listener) {
            this.listener = listener;
            return this;
        }

        public InterstitialLoadAdConfig build() {
            return this;
        }
    }
}
