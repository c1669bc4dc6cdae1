// Stand-in for an ad service SDK, which is not rebuilt here: only the members the app calls.
// No ad server is reachable, so every load answers "no fill", posted to the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View {

    private AdListener listener;
    /** The last request, as it would be sent. */
    private AdRequest request;

    public AdView(Context context) {
        super(context);
    }

    /**
     * Ignored here, so loading never checks it, while the real view needs the size and unit id set
     * before loadAd.
     */
    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        this.request = request;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
