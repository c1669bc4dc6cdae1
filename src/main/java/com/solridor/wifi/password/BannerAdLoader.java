/*
 * Fills a container with one banner ad by trying the configured networks in order, moving to the
 * next entry whenever one fails, until one loads or the list runs out. configure reads the network
 * names, their ids and an optional cross-promotion block. loadCurrentBanner then starts at
 * bannerIndex, and each failure callback calls advanceBanner, which loads the next entry or
 * reports onFailed. The inner CrossPromoBanner downloads a localized image with a click-through
 * link, either as a chain entry or, when marked always, once into a separate cross container.
 */
package com.solridor.wifi.password;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.startapp.sdk.ads.banner.Banner;
import com.startapp.sdk.ads.banner.BannerListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;

public class BannerAdLoader {

    public interface BannerLoadListener {

        void onFailed();
        void onLoaded();
    }

    private class CrossPromoBanner {

        /**
         * Image view that downloads its own picture and sets its height to keep the picture's
         * aspect ratio.
         */
        private class CrossPromoImageView extends AppCompatImageView {

            private class ImageDownloadTask extends AsyncTask<String, Void, Drawable> {

                /**
                 * Runs off the UI thread; any download or decoding exception becomes a null
                 * result, so failure is reported instead of thrown.
                 */
                @Override
                protected Drawable doInBackground(String... url) {
                    Drawable image;

                    try {
                        image = download(url[0]);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        image = null;
                    }

                    return image;
                }

                @Override
                protected void onPostExecute(Drawable image) {

                    if (image != null) {

                        mImageView.setImageDrawable(image);

                        if (mListener != null)
                            mListener.onLoaded();
                    }
                    else {

                        if (mListener != null)
                            mListener.onFailed();
                    }
                }

                private Drawable download(String url) throws IOException {

                    URL imageUrl = new URL(url);
                    try (InputStream inputStream = imageUrl.openStream()) {
                        return Drawable.createFromStream(inputStream, "");
                    }
                }
            }

            private ImageView mImageView = null;
            private BannerLoadListener mListener = null;


            public CrossPromoImageView(Context context) {

                super(context);

                mImageView = this;
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

                final Drawable d = getDrawable();

                // Before an image arrives, the view measures normally. Example: a 600x100 image in
                // a 1080 px wide slot gives ratio 6 and an exact height of 180 px.
                if (d != null) {
                    // keep the image's aspect ratio across the full width
                    int width = MeasureSpec.getSize(widthMeasureSpec);
                    float ratio = (float)d.getIntrinsicWidth() / d.getIntrinsicHeight();
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (width / ratio), MeasureSpec.EXACTLY);
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }

            public CrossPromoImageView setListener(BannerLoadListener listener) {

                mListener = listener;

                return this;
            }

            public void loadImage(String url) {

                new ImageDownloadTask().execute(url);
            }
        }

        private String mImageUrl = null;
        private String mLinkUrl = null;
        private CrossPromoImageView mView = null;
        private JSONObject mConfig = null;
        BannerLoadListener mListener = null;
        /**
         * Defaults kept when the config omits "always" or "prob".
         */
        private boolean mShowAlways = true;
        private int mProbability = 0;
        private boolean imageShown = false;

        private final Activity mActivity;
        private ViewGroup container = null;

        public CrossPromoBanner(Activity activity, ViewGroup container) {

            mActivity = activity;
            this.container = container;
        }

        public CrossPromoBanner configure(JSONObject config) {

            mConfig = config;

            parseConfig();

            return this;
        }

        /**
         * Reads the "banner" object: image and link come from its best locale match, while
         * "always" and "prob" come from the object itself. Each failure is only logged and keeps
         * the defaults, so a missing banner object leaves no URLs, always true and probability 0.
         */
        private void parseConfig() {

            JSONObject localeConfig = null;

            JSONObject bannerConfig = null;
            try {

                bannerConfig = mConfig.getJSONObject("banner");
                localeConfig = pickLocalized(bannerConfig);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }

            // Both URLs are read in one try, so a present image with a missing link leaves the
            // link null, which later checks treat as unusable.
            if (localeConfig != null) {
                try {
                    mImageUrl = localeConfig.getString("image");
                    mLinkUrl = localeConfig.getString("link");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            try {
                mShowAlways = bannerConfig.getBoolean("always");
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                mProbability = bannerConfig.getInt("prob");
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        public int getProbability() {

            return mProbability;
        }

        public CrossPromoImageView getView() {

            return mView;
        }

        /**
         * Used for the chain's cross entry: missing URLs report onFailed at once, which moves the
         * chain on. Otherwise the download result goes to mListener, and a click opens the link.
         */
        private void buildView() {

            mView = new CrossPromoImageView(mActivity);

            if (mImageUrl == null || mImageUrl.isEmpty() || mLinkUrl == null || mLinkUrl.isEmpty()) {

                if (mListener != null) {

                    mListener.onFailed();
                }
                return;
            }

            mView.setListener(mListener);
            mView.loadImage(mImageUrl);
            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    openLink(mLinkUrl);
                }
            });
        }

        /**
         * Tries keys from most to least specific: the full default locale such as "en_US", then
         * the language "en", then "default"; returns null when none is an object.
         */
        private JSONObject pickLocalized(JSONObject dict) {

            JSONObject localeConfig = null;

            try {
                localeConfig = dict.getJSONObject(Locale.getDefault().toString());
            }
            catch (Exception ex) {
                ex.printStackTrace();

                try {
                    localeConfig = dict.getJSONObject(Locale.getDefault().getLanguage());
                }
                catch (Exception e) {
                    e.printStackTrace();

                    try {
                        localeConfig = dict.getJSONObject("default");
                    }
                    catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            }

            return localeConfig;
        }

        protected void setListener(BannerLoadListener listener) {

            mListener = listener;
        }

        private void openLink(String link) {

            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                mActivity.startActivity(intent);
            }
            catch (ActivityNotFoundException ex) {

                if (link.startsWith("market://details?id=")) {
                    link = link.replace("market://details?id=", "http://play.google.com/store/apps/details?id=");
                }

                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    mActivity.startActivity(intent);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Places the promo image in the cross container apart from the ad chain, only when
         * "always" is true and at most once per instance. imageShown is set before the URL check,
         * so missing URLs are not retried on later loads. The view is added right away, and its
         * download result is not reported to anyone.
         */
        private void showCrossImage() {

            if (imageShown)
                return;

            if (!mShowAlways)
                return;

            imageShown = true;

            if (mImageUrl == null || mImageUrl.isEmpty() || mLinkUrl == null || mLinkUrl.isEmpty()) {

                return;
            }

            if (!mShowAlways) {
                return;
            }

            // container here is the cross container given at construction, the same group the
            // outer crossContainer field holds.
            if (container != null) {

                CrossPromoImageView view = new CrossPromoImageView(mActivity);

                view.loadImage(mImageUrl);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        openLink(mLinkUrl);
                    }
                });

                crossContainer.removeAllViews();
                crossContainer.addView(view);
            }
        }
    }

    private final Activity activity;
    /**
     * Index into banners and bannerIds of the entry being tried; it is only ever incremented, so
     * the chain runs once per loader.
     */
    private int bannerIndex = 0;
    private ViewGroup container = null;
    private String[] banners = null;
    private String[] bannerIds = null;
    private CrossPromoBanner crossPromo = null;
    /**
     * Kept apart from container, which every chain step clears.
     */
    private ViewGroup crossContainer = null;
    private Object currentAdView;

    private BannerLoadListener listener = null;
    private com.google.android.gms.ads.AdView adMobView = null;
    private AdView facebookAdView = null;

    public BannerAdLoader(Activity activity, ViewGroup container, ViewGroup crossContainer) {

        this.activity = activity;
        this.container = container;
        this.crossContainer = crossContainer;
    }

    /**
     * Both lists use the same separator, a regular expression passed to String.split, with a
     * single space as the default. Example: banners "admob facebook cross" with bannerIds "unitA
     * placementB x" pairs admob with unitA, facebook with placementB and cross with x. Unequal
     * counts make loadCurrentBanner fail at once. A missing "cross" object leaves crossPromo null,
     * which turns off both cross uses.
     */
    public BannerAdLoader configure(JSONObject config) {

        String split;

        try {
            split = config.getString("split");
        }
        catch (Exception ex) {
            ex.printStackTrace();
            split = " ";
        }

        try {
            String all = config.getString("banners");
            banners = all.split(split);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            banners = null;
        }

        try {
            String all = config.getString("bannerIds");
            bannerIds = all.split(split);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            bannerIds = null;
        }

        try {

            JSONObject crossConfig = config.getJSONObject("cross");

            crossPromo = new CrossPromoBanner(activity, crossContainer);
            crossPromo.configure(crossConfig);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return this;
    }

    public BannerAdLoader setListener(BannerLoadListener listener) {

        this.listener = listener;

        return this;
    }

    /**
     * Releases only the AdMob and Facebook views; StartApp and cross-promo views are not touched.
     */
    public void destroy() {

        if (adMobView != null) {
            adMobView.destroy();
        }

        if (facebookAdView != null) {
            facebookAdView.destroy();
        }
    }

    public void pause() {

        if (adMobView != null) {
            adMobView.pause();
        }
    }

    public void resume() {

        if (adMobView != null) {
            adMobView.resume();
        }
    }

    /**
     * When the index steps exactly onto the end, onFailed is reported once, and any later call
     * past the end does nothing. With three entries, failures at 0 and 1 load 1 and 2, and a
     * failure at 2 raises the index to 3 and reports onFailed.
     */
    private void advanceBanner() {

        ++bannerIndex;

        if (bannerIndex < banners.length)
            loadCurrentBanner();
        else if (bannerIndex == banners.length) {
            if (listener != null) {
                listener.onFailed();
            }
        }
    }

    private void showCrossPromo() {

        if (crossPromo == null)
            return;

        crossPromo.showCrossImage();
    }

    /**
     * Entry point of the chain. The always-shown cross image is tried first, whether or not the
     * lists are usable. Lists that are missing, unequal in length or used up report onFailed
     * without touching the container.
     */
    public void loadCurrentBanner() {

        showCrossPromo();

        if (banners == null || bannerIds == null || banners.length != bannerIds.length || bannerIndex >= banners.length) {

            if (listener != null) {
                listener.onFailed();
            }

            return;
        }

        try {
            container.removeAllViews();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        createBanner(banners[bannerIndex], bannerIds[bannerIndex]);
    }

    /**
     * Clearing first makes each fallback replace the previous network's failed view; unknown
     * network names map to -1 and the default branch skips them.
     */
    private void createBanner(String sdk, String bannerId) {

        try {
            container.removeAllViews();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        int bannerType = -1;

        switch (sdk) {

            case "facebook":
                bannerType = 0;
                break;

            case "admob":
                bannerType = 1;
                break;

            case "startapp":
                bannerType = 2;
                break;

            case "cross":
                bannerType = 3;
                break;
        }

        switch (bannerType) {

            case 0:

                facebookAdView = new AdView(activity, bannerId, AdSize.BANNER_HEIGHT_50);
                AdListener fbAdListener = new AdListener() {
                    @Override
                    public void onError(Ad ad, AdError adError) {

                        advanceBanner();
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {

                        if (listener != null) {
                            listener.onLoaded();
                        }
                    }

                    @Override
                    public void onAdClicked(Ad ad) {

                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {

                    }
                };

                AdView.AdViewLoadConfig loadConfig = facebookAdView.buildLoadAdConfig()
                        .withAdListener(fbAdListener)
                        .build();

                container.addView(facebookAdView);
                facebookAdView.loadAd(loadConfig);

                currentAdView = facebookAdView;

                break;

            case 1:

                adMobView = new com.google.android.gms.ads.AdView(activity);
                adMobView.setAdSize(com.google.android.gms.ads.AdSize.BANNER);
                adMobView.setAdUnitId(bannerId);

                adMobView.setAdListener(new com.google.android.gms.ads.AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // Code to be executed when an ad request fails.
                        advanceBanner();
                    }
                    @Override
                    public void onAdLoaded() {
                        // Code to be executed when an ad finishes loading.

                        if (listener != null) {
                            listener.onLoaded();
                        }
                    }
                    @Override
                    public void onAdClosed() {
                    }
                });

                container.addView(adMobView);

                com.google.android.gms.ads.AdRequest adRequest;

                // Personalized requests go out when the user consented or the config enables
                // personalized ads; otherwise the "npa" extra set to "1" asks AdMob for
                // non-personalized ads.
                if (AdsSdkManager.hasConsent() || AdsSdkManager.isPersonalized()) {

                    com.google.android.gms.ads.AdRequest.Builder builder = new com.google.android.gms.ads.AdRequest.Builder();
                    builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
                    adRequest = builder.build();
                }
                else {

                    Bundle extras = new Bundle();
                    extras.putString("npa", "1");
                    com.google.android.gms.ads.AdRequest.Builder b = new com.google.android.gms.ads.AdRequest.Builder();
                    b.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
                    b.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                    adRequest = b.build();
                }

                // Start loading the ad.
                adMobView.loadAd(adRequest);

                currentAdView = adMobView;

                break;

            case 2:

                // StartApp entries are skipped when AdsSdkManager did not enable StartApp, for
                // example because the config had no id.
                if (!AdsSdkManager.isStartAppEnabled()) {

                    advanceBanner();
                    return;
                }

                Banner startAppBanner = new Banner(activity, new BannerListener() {

                    @Override
                    public void onReceiveAd(View banner) {

                        if (listener != null) {
                            listener.onLoaded();
                        }
                    }

                    @Override
                    public void onFailedToReceiveAd(View banner) {

                        advanceBanner();
                    }

                    @Override
                    public void onImpression(View banner) {

                    }

                    @Override
                    public void onClick(View banner) {

                    }
                });

                // Full width, height from content; results arrive through the listener, and only a
                // failure to add the view is handled here.
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                try {
                    container.addView(startAppBanner, params);
                }
                catch (Exception ex) {

                    ex.printStackTrace();

                    advanceBanner();
                }

                break;

            case 3:

                if (crossPromo != null) {

                    System.out.println("Cross prob: " + crossPromo.getProbability());

                    // The cross entry always runs when it is last; otherwise it runs with a chance
                    // of prob percent. nextInt(100) gives 0 to 99, so prob 30 passes on 30 of 100
                    // values, 0 never passes and 100 or more always does.
                    if (bannerIndex >= banners.length - 1 || new Random().nextInt(100) < crossPromo.getProbability()) {

                        BannerLoadListener crossListener = new BannerLoadListener() {
                            @Override
                            public void onFailed() {

                                advanceBanner();
                            }

                            @Override
                            public void onLoaded() {

                                // The view is attached only after its image loads, so a failed
                                // download leaves the container empty and the chain moves on.
                                container.addView(crossPromo.getView());

                                if (listener != null) {
                                    listener.onLoaded();
                                }
                            }
                        };

                        crossPromo.setListener(crossListener);
                        crossPromo.buildView();
                    }
                    else {
                        advanceBanner();
                    }
                }
                else {
                    advanceBanner();
                }

                break;

            default:

                advanceBanner();

                break;
        }
    }
}
