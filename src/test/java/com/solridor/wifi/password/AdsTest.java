/*
 * Robolectric tests of the banner and interstitial waterfalls, the cross-promotion banner and
 * dialog, the consent dialog and the points where the running app refreshes its ads. Each test
 * either builds a bare screen or starts WifiConnections, configures BannerAdLoader or
 * InterstitialController from JSON text, then runs the main looper with idle() and checks what the
 * Heard listener counted or what dialogs and views appeared. Promo images and the app's remote
 * config come from LocalServer, and AsyncTask work runs inline, so one idle() delivers a whole
 * download. AdsSdkManager keeps its consent state in static fields. setUp resets them by
 * reflection before every test, and some tests call setUp again partway through to start a fresh
 * case.
 */
package com.solridor.wifi.password;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.startapp.sdk.ads.banner.Banner;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static com.solridor.wifi.password.WifiConnectionsTest.idle;
import static com.solridor.wifi.password.WifiConnectionsTest.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /** What the ad listeners heard. */
    static class Heard implements InterstitialController.InterstitialListener, BannerAdLoader.BannerLoadListener {
        /**
         * Counters only grow, so a test that begins a new sequence makes a new Heard instead of
         * subtracting. Clicks are not counted.
         */
        int failed, allFailed, loaded, displayed, closed;
        public void onFailed() { failed++; }
        public void onAllFailed() { allFailed++; }
        public void onLoaded() { loaded++; }
        public void onDisplayed() { displayed++; }
        public void onClicked() { }
        public void onClosed() { closed++; }
    }

    /**
     * Static so that cross() can build its JSON from it. One test points it at an unserved path,
     * and the next setUp points it back at the served image.
     */
    static String image;

    @Before
    public void setUp() throws Exception {
        // With the choreographer paused, animations never run on their own, and frames advance
        // only as idle() moves the clock.
        ShadowChoreographer.setPaused(true);
        // downloads run in place, so that idling delivers them
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Reads an app drawable by a path relative to the working directory, so the tests must run
        // from the module directory.
        LocalServer.files.put("/promo.png", Files.readAllBytes(Paths.get("src/main/res/drawable/s3.png")));
        image = LocalServer.url("/promo.png");
        // the consent state is static: each test starts from the app's start values
        for (Object[] value : new Object[][] {{"initialized", false}, {"consentGiven", true}, {"startAppEnabled", false}, {"personalizedAds", false}}) {
            Field field = AdsSdkManager.class.getDeclaredField((String) value[0]);
            field.setAccessible(true);
            field.set(null, value[1]);
        }
    }

    @AfterClass
    public static void stopServing() {
        // Stopping here lets the next test class start a fresh server on its first url() call.
        LocalServer.stop();
    }

    static String encrypt(String key, String text) throws Exception {
        // The 16-character key string gives 16 key bytes, so this is AES-128. The output is the
        // Base64 of the ciphertext, which is the form Decryptor is shown reading in
        // RemoteConfigTest.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes()));
    }

    /** Starts the app with this config, served and encrypted as its own would be. */
    static ActivityController<WifiConnections> startWithConfig(String config) throws Exception {
        // The app reads its config as a JSON array, so the single object is wrapped in brackets
        // before it is served.
        LocalServer.files.put("/config", ("[" + config + "]").getBytes());
        ActivityController<WifiConnections> controller = Robolectric.buildActivity(WifiConnections.class);
        // Both fields are set before setup() so that onCreate decrypts a URL pointing at
        // LocalServer. The same key encrypts here and decrypts in the app.
        controller.get().decryptor = new Decryptor("0123456789abcdef");
        controller.get().encryptedConfigUrl = encrypt("0123456789abcdef", LocalServer.url("/config"));
        controller.setup();
        // Delivers the config fetch and everything the app starts once it arrives.
        idle();
        return controller;
    }

    static Activity screen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The app's own layout supplies the ids that the loaders look up, such as loading and
        // networks_text.
        activity.setContentView(R.layout.activity_wifi_connections);
        return activity;
    }

    static String cross(String kind, String settings, String link) {
        // Example: cross("banner", "always: true,", "x") gives "cross: {banner: {always: true,
        // default: {title: 'Promo', ..., link: 'x'}}}". Settings are placed just before default,
        // so they must be empty or end with a comma.
        return "cross: {" + kind + ": {" + settings + " default: {title: 'Promo', text: 'Try it', image: '" + image + "', link: '" + link + "'}}}";
    }

    /** The cross-promotion dialogs shown so far. */
    static int promos() {
        // The promo dialog sets a custom view, so only dialogs with a view are counted.
        // Message-only dialogs, such as the help dialog, are left out.
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof AlertDialog && shadowOf((AlertDialog) dialog).getView() != null)
                count++;
        return count;
    }

    static void setSimCountry(String country) {
        // The consent tests set the SIM country: "de" gets the consent dialog and "us" does not.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso(country);
    }

    static SharedPreferences adsPreferences() {
        // The "ads" preferences hold the stored gdprConsent answer, which the consent tests write
        // and read.
        return RuntimeEnvironment.getApplication().getSharedPreferences("ads", Context.MODE_PRIVATE);
    }

    /** Configures an interstitial controller without a masker, and loads its waterfall for the listener. */
    static InterstitialController loadInterstitials(Activity activity, Heard heard, String config) throws Exception {
        // Passing null as the masker means configure has no covering view to show or hide.
        InterstitialController controller = new InterstitialController(activity).configure(new JSONObject(config), null);
        controller.setListener(heard);
        controller.load();
        // Since downloads run inline, this one idle runs the whole waterfall to its end.
        idle();
        return controller;
    }

    @Test
    public void bannerWaterfallEndsOnTheCrossPromotion() throws Exception {
        Activity activity = screen();
        ViewGroup container = new FrameLayout(activity);
        ViewGroup crossContainer = new FrameLayout(activity);
        Heard heard = new Heard();
        // Entries are paired by position with bannerIds: facebook–1, admob–2, bogus–3, startapp–4,
        // cross–5. Only the always-on cross entry loads. Even so, failed stays 0, because the
        // banner listener hears a failure only when every entry has failed.
        BannerAdLoader loader = new BannerAdLoader(activity, container, crossContainer)
                .configure(new JSONObject("{banners: 'facebook admob bogus startapp cross', bannerIds: '1 2 3 4 5', "
                        + "cross: {banner: {always: true, en: {image: '" + image + "', link: 'market://details?id=com.example.promo'}}}}"))
                .setListener(heard);
        loader.loadCurrentBanner();
        idle();
        assertEquals(1, heard.loaded);
        assertEquals(0, heard.failed);
        // Each container ends with one child, and the clickable promo image is the one in
        // container.
        assertEquals(1, crossContainer.getChildCount());
        assertEquals(1, container.getChildCount());
        ImageView promotion = (ImageView) container.getChildAt(0);
        // A drawable here shows the image came from LocalServer within the same idle.
        assertTrue(promotion.getDrawable() != null);

        // no app takes the market link here: the web store does
        String web = "http://play.google.com/store/apps/details?id=com.example.promo";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        // With activity checking on, starting an intent that nothing resolves throws. The market
        // link therefore fails, and the click ends on the web-store URL registered above.
        shadowOf(activity.getApplication()).checkActivities(true);
        promotion.performClick();
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());
        // pause, resume and destroyAds are only run to see that they do not throw; nothing is
        // checked after them.
        loader.pause();
        loader.resume();
        AdsSdkManager.destroyAds(loader, new InterstitialController(activity), new com.facebook.ads.InterstitialAd(activity, "a"));
    }

    @Test
    public void bannerWaterfallSkipsWhatItMayAndFailsOnceAtTheEnd() throws Exception {
        Activity activity = screen();
        ViewGroup container = new FrameLayout(activity);
        Heard heard = new Heard();
        // a cross entry that is not last is taken by its probability; startapp is off
        new BannerAdLoader(activity, container, container)
                .configure(new JSONObject("{banners: 'cross startapp facebook', bannerIds: '1 2 3', " + cross("banner", "always: false, prob: 0,", "x") + "}"))
                .setListener(heard)
                .loadCurrentBanner();
        // With prob 0, cross is passed over. StartApp is off after setUp, and facebook fails, so
        // the single failure arrives at the end of the list.
        idle();
        assertEquals(1, heard.failed);
        assertEquals(0, heard.loaded);

        heard = new Heard();
        // With prob 100, cross is taken first, so facebook is never tried and no failure is heard.
        new BannerAdLoader(activity, container, container)
                .configure(new JSONObject("{banners: 'cross facebook', bannerIds: '1 2', " + cross("banner", "always: false, prob: 100,", "x") + "}"))
                .setListener(heard)
                .loadCurrentBanner();
        idle();
        assertEquals(0, heard.failed);
        assertEquals(1, heard.loaded);
    }

    @Test
    public void interstitialWaterfallEndsOnTheCrossPromotionDialog() throws Exception {
        Activity activity = screen();
        Heard heard = new Heard();
        // size: 50 sets the image height to half the screen's shorter side, which is checked
        // below.
        loadInterstitials(activity, heard, "{interstitials: 'facebook admob startapp cross', interstitialIds: 'a b c d', "
                + cross("interstitial", "size: 50,", "https://example.com/promo") + "}");
        // The interstitial listener hears each failed entry: facebook, admob and startapp make 3.
        // The cross dialog then loads and is displayed at once, so allFailed stays 0.
        assertEquals(3, heard.failed);
        assertEquals(0, heard.allFailed);
        assertEquals(1, heard.loaded);
        assertEquals(1, heard.displayed);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout layout = (LinearLayout) shadowOf(dialog).getView();
        Point screen = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(screen);
        // The height is 0.5 × min(width, height), truncated to int. For example, a 480×800 screen
        // gives 240.
        assertEquals((int) (0.5f * Math.min(screen.x, screen.y)), layout.getChildAt(0).getLayoutParams().height);
        // The dialog layout holds the image, the title and the text, in that order.
        assertEquals("Promo", ((TextView) layout.getChildAt(1)).getText().toString());
        assertEquals("Try it", ((TextView) layout.getChildAt(2)).getText().toString());
        // The positive button opens the link and closes the promo, and the listener hears one
        // close.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("https://example.com/promo", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(1, heard.closed);

        // an image that does not load fails the entry
        heard = new Heard();
        // Nothing is stored under /missing.png, so LocalServer answers 404. The only entry then
        // fails, which also ends the waterfall with allFailed.
        image = LocalServer.url("/missing.png");
        loadInterstitials(activity, heard, "{interstitials: 'cross', interstitialIds: 'a', " + cross("interstitial", "", "x") + "}");
        assertEquals(1, heard.failed);
        assertEquals(1, heard.allFailed);
    }

    @Test
    public void interstitialWaterfallRestartsAfterAllFailAndPassesSkippedTypes() throws Exception {
        Heard heard = new Heard();
        InterstitialController controller = loadInterstitials(screen(), heard,
                "{interstitials: 'cross facebook admob', interstitialIds: 'a b c', " + cross("interstitial", "prob: 0,", "x") + "}");
        // prob 0 skips cross without counting a failure. facebook and admob fail for 2, then
        // allFailed fires once, and no promo is shown.
        assertEquals(2, heard.failed);
        assertEquals(1, heard.allFailed);
        assertEquals(0, promos());

        // Loading again starts from the first entry and repeats the same two failures and one
        // allFailed.
        controller.load();
        idle();
        assertEquals(4, heard.failed);
        assertEquals(2, heard.allFailed);

        // A list of only facebook adds one failure and one allFailed.
        controller.loadFrom(new String[] {"facebook"}, true);
        idle();
        assertEquals(5, heard.failed);
        assertEquals(3, heard.allFailed);
    }

    @Test
    public void showCrossPromotesAtConfigureUnlessTheAppIsInstalled() throws Exception {
        Activity activity = screen();
        // A top-level showCross of 100 makes configure show the promo by itself, without any
        // load() call.
        JSONObject config = new JSONObject("{showCross: 100, " + cross("interstitial", "", "market://details?id=com.example.promo") + "}");
        new InterstitialController(activity).configure(config, null);
        idle();
        assertEquals(1, promos());

        // Registers com.example.promo, the package in the market link, with a launcher filter. The
        // second configure then shows nothing, and promos() stays at 1.
        ComponentName promoted = new ComponentName("com.example.promo", "com.example.promo.Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(promoted);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(promoted, launcher);
        new InterstitialController(activity).configure(config, null);
        idle();
        assertEquals(1, promos());
    }

    @Test
    public void startInterstitialShowsLoadingUntilItFails() throws Exception {
        Activity activity = screen();
        View masker = activity.findViewById(R.id.loading);
        View indicator = activity.findViewById(R.id.networks_text);
        // The startInterstitial block starts loading inside configure. Until it ends, the masker
        // and, with showLoading, the view at loadingId stay visible.
        new InterstitialController(activity).configure(new JSONObject("{startInterstitial: {interstitials: 'facebook', interstitialIds: 'a', "
                + "loadingId: " + R.id.networks_text + ", showLoading: true}}"), masker);
        assertEquals(View.VISIBLE, masker.getVisibility());
        assertEquals(View.VISIBLE, indicator.getVisibility());
        // Once facebook fails and no entry is left, both views are hidden.
        idle();
        assertEquals(View.GONE, masker.getVisibility());
        assertEquals(View.GONE, indicator.getVisibility());

        masker.setVisibility(View.VISIBLE);
        new InterstitialController(activity).configure(new JSONObject("{startInterstitial: {interstitials: 'facebook', interstitialIds: 'a', "
                + "loadingId: " + R.id.networks_text + ", showLoading: false}}"), masker);
        // With showLoading false, the masker is already hidden right after configure, with no
        // idle.
        assertEquals(View.GONE, masker.getVisibility());
    }

    @Test
    public void consentIsAskedInTheEuThenTheAppSetsUpItsAds() throws Exception {
        setSimCountry("de");
        // Under Robolectric's en_US locale, the en_US text is chosen over default.
        WifiConnections activity = startWithConfig("{gdpr: {text: {en_US: 'Personal ads?', default: 'Ads?'}, agreeText: {default: 'Yes'}, "
                + "disagreeText: {default: 'No thanks'}}, banners: 'cross', bannerIds: 'x', " + cross("banner", "always: false,", "x") + "}").get();
        // The consent dialog is a support-library dialog, so the framework-dialog shadow still has
        // none. This shows the help dialog waits for the answer.
        android.support.v7.app.AlertDialog consent = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Personal ads?", message(consent));
        assertEquals("Yes", consent.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("No thanks", consent.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The loading masker stays up while the answer is pending.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading).getVisibility());

        // Agreeing stores gdprConsent and grants consent. The app then carries on: it shows help,
        // hides the masker and puts one banner into the ads container.
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(adsPreferences().getBoolean("gdprConsent", false));
        assertTrue(AdsSdkManager.hasConsent());
        assertEquals(activity.getString(R.string.help), message(ShadowAlertDialog.getLatestAlertDialog()));
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.ads)).getChildCount());
    }

    @Test
    public void consentDialogShowsOnlyInTheEuWithoutAStoredAnswer() throws Exception {
        Activity activity = screen();
        setSimCountry("de");
        // With a stored answer in the EU, initialize returns true at once, shows no dialog and
        // takes consent from the stored false.
        adsPreferences().edit().putBoolean("gdprConsent", false).commit();
        assertTrue(AdsSdkManager.initialize(activity, new JSONObject(), null));
        assertFalse(AdsSdkManager.hasConsent());
        assertNull(ShadowDialog.getLatestDialog());

        adsPreferences().edit().clear().commit();
        // setUp is called directly to reset the static consent state between cases. The
        // preferences were cleared just before, so no answer is stored.
        setUp();
        // showDialog: false skips the dialog even in the EU.
        assertTrue(AdsSdkManager.initialize(activity, new JSONObject("{gdpr: {showDialog: false}}"), null));
        setUp();
        setSimCountry("us");
        // Outside the EU, no dialog is shown; none has appeared in this test so far.
        assertTrue(AdsSdkManager.initialize(activity, new JSONObject(), null));
        assertNull(ShadowDialog.getLatestDialog());

        setUp();
        setSimCountry("de");
        final boolean[] done = {false};
        // Without a stored answer in the EU, initialize returns false and runs the callback only
        // after the answer. The neutral button refuses, and the refusal is stored as false.
        assertFalse(AdsSdkManager.initialize(activity, new JSONObject(), () -> done[0] = true));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(done[0]);
        assertFalse(AdsSdkManager.hasConsent());
        assertFalse(adsPreferences().getBoolean("gdprConsent", true));
    }

    @SuppressWarnings("unchecked")
    static Bundle admobExtras(ViewGroup container) throws Exception {
        View adView = container.getChildAt(0);
        Field request = adView.getClass().getDeclaredField("request");
        request.setAccessible(true);
        Object sent = request.get(adView);
        Field extras = sent.getClass().getDeclaredField("networkExtras");
        extras.setAccessible(true);
        return ((Map<Class<?>, Bundle>) extras.get(sent)).get(AdMobAdapter.class);
    }

    @Test
    public void adMobAsksForNonPersonalizedAdsWithoutConsentAndStartAppIdEnablesItsEntries() throws Exception {
        Activity activity = screen();
        setSimCountry("de");
        adsPreferences().edit().putBoolean("gdprConsent", false).commit();
        // A stored refusal in the EU leaves no consent, so AdMob's request carries npa "1". The
        // startapp id turns StartApp on, so once admob fails on idle, the container holds a
        // StartApp Banner.
        AdsSdkManager.initialize(activity, new JSONObject("{startapp: {id: '123'}}"), null);
        ViewGroup container = new FrameLayout(activity);
        new BannerAdLoader(activity, container, container).configure(new JSONObject("{banners: 'admob startapp', bannerIds: '1 2'}")).loadCurrentBanner();
        assertEquals("1", admobExtras(container).getString("npa"));
        idle();
        assertTrue(container.getChildAt(0) instanceof Banner);

        setUp();
        // After setUp, consent is back to true. With showPersonalizedAds, AdMob's request gets no
        // extras at all.
        AdsSdkManager.initialize(activity, new JSONObject("{gdpr: {showPersonalizedAds: true}}"), null);
        new BannerAdLoader(activity, container, container).configure(new JSONObject("{banners: 'admob', bannerIds: '1'}")).loadCurrentBanner();
        assertNull(admobExtras(container));
    }

    @Test
    public void adsRefreshOnCountdownsAndHelp() throws Exception {
        // Closing the help dialog shows the first promo. After that, the second of two scans shows
        // the next one, and the third resume shows another.
        ActivityController<WifiConnections> controller = startWithConfig("{short: 1, long: 2, interstitials: 'cross', interstitialIds: 'x', "
                + cross("interstitial", "", "x") + "}");
        WifiConnections activity = controller.get();
        assertEquals(0, promos());
        WifiConnectionsTest.pressOk();
        assertEquals(1, promos());

        WifiConnectionsTest.grantLocation();
        WifiConnectionsTest.scan(activity, WifiConnectionsTest.network("home", "[ESS]", -60, 2437));
        assertEquals(1, promos());
        WifiConnectionsTest.scan(activity, WifiConnectionsTest.network("home", "[ESS]", -60, 2437));
        assertEquals(2, promos());

        controller.pause().resume().pause().resume();
        idle();
        assertEquals(2, promos());
        controller.pause().resume();
        idle();
        assertEquals(3, promos());
        // Ends the activity's lifecycle; nothing is checked after it.
        controller.pause().stop().destroy();
    }
}
