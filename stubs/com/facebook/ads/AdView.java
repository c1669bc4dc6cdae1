// Stand-in for an ad service SDK, which is not rebuilt here: only the members the app calls.
// No ad server is reachable, so every load answers "no fill", posted to the main looper.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View implements Ad {

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    public AdViewLoadConfig buildLoadAdConfig() {
        return new AdViewLoadConfig();
    }

    /**
     * Never calls onAdLoaded here, while the real view fetches an ad and reports success when one
     * fills.
     */
    public void loadAd(final AdViewLoadConfig config) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (config.listener != null)
                    config.listener.onError(AdView.this, new AdError());
            }
        });
    }

    public void destroy() {
    }

    public static class AdViewLoadConfig {

        private AdListener listener;

        public AdViewLoadConfig withAdListener(AdListener listener) {
            this.listener = listener;
            return this;
        }

        public AdViewLoadConfig build() {
            return this;
        }
    }
}
