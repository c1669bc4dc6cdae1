/*
 * Sets up the Facebook Audience Network, AdMob and StartApp SDKs once per process from a JSON
 * config. For users whose SIM or network country is in the European list, it also asks for ad-data
 * consent in a dialog. The answer is saved in the "ads" shared preferences and reused on later
 * launches. It is then forwarded to StartApp and read by BannerAdLoader through hasConsent and
 * isPersonalized. All state is static: before initialize runs, the getters return the field
 * defaults, which are consent true, StartApp off and personalized false.
 */
package com.solridor.wifi.password;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.widget.Button;

import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.StartAppSDK;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class AdsSdkManager {

    public interface ConsentListener {

        void onConsentDone();
    }

    private static boolean initialized = false;
    private static Context appContext;
    /**
     * Space-separated lowercase two-letter codes; since getSimCountry returns only two-letter
     * lowercase codes, the substring test in isGdprCountry matches exactly one listed code, e.g.
     * "de" matches and "us" does not.
     */
    private static String countries = "at be bg hr cy cz dk ee fi fr de gr hu is ie it lv li lt lu mt nl no pl pt ro sk si es se gb";
    /**
     * Starts true, so users outside the consent flow count as consenting; the dialog buttons or
     * the stored preference overwrite it.
     */
    private static boolean consentGiven = true;
    private static boolean startAppEnabled = false;
    private static boolean personalizedAds = false;
    private static String consentMessage = "Do you consent to use your data for personalized ads? It will improve your experience.";
    private static String agreeLabel = "Agree";
    private static String disagreeLabel = "Disagree";

    static void applyConsent() {

        setStartAppConsent();
    }

    public static boolean hasConsent() {

        return consentGiven;
    }

    private static void setStartAppConsent() {

        try {

            // StartApp gets true when the user consented or the config enables personalized ads,
            // so showPersonalizedAds overrides a refusal here; the timestamp is taken at each
            // call.
            StartAppSDK.setUserConsent(appContext,
                    "pas",
                    System.currentTimeMillis(),
                    hasConsent() || isPersonalized());

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static boolean isStartAppEnabled() {

        return startAppEnabled;
    }

    public static boolean isPersonalized() {

        return personalizedAds;
    }

    public static void resumeBanner(BannerAdLoader loader) {

        if (loader != null) {
            loader.resume();
        }
    }

    /**
     * Returns true when the caller can continue at once, and false when a consent dialog was
     * shown, in which case consentListener fires on dismissal. Later calls return true and do
     * nothing, even while the dialog is still open, because initialized is set before it closes.
     * The context also builds an AlertDialog, so it must be an Activity context when the dialog
     * can appear.
     */
    public static boolean initialize(Context context, JSONObject config, ConsentListener consentListener) {

        if (initialized)
            return true;

        appContext = context;

        AudienceNetworkAds.initialize(context);

        String adMobAppId = null;
        String startAppId = null;

        try {

            adMobAppId = config.getString("admobAppId");
        } catch (Exception ignored) {
        }

        // A missing key leaves the id null, and "0" works as an off switch; either way AdMob is
        // not initialized.
        if (adMobAppId != null && !adMobAppId.equals("0")) {

            MobileAds.initialize(context, adMobAppId);
        }

        if (config.has("startapp")) {

            boolean startAppReturnAds = false;
            boolean startAppSplashAd = false;

            // An empty object is used when "startapp" is not an object, so the lookups below fall
            // back to their defaults and, with no id, StartApp stays off.
            JSONObject startAppConfig = new JSONObject();

            try {

                startAppConfig = config.getJSONObject("startapp");
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {

                startAppId = startAppConfig.getString("id");
            } catch (Exception ignored) {
            }

            try {

                startAppReturnAds = startAppConfig.getBoolean("returnAds");
            } catch (Exception ignored) {
            }

            try {

                startAppSplashAd = startAppConfig.getBoolean("splashAd");
            } catch (Exception ignored) {
            }

            try {

                // StartApp counts as enabled only after a non-empty id and a successful init;
                // BannerAdLoader skips StartApp entries otherwise.
                if (startAppId != null && !startAppId.isEmpty()) {

                    StartAppSDK.init(context, startAppId, startAppReturnAds);

                    if (!startAppSplashAd) {
                        StartAppAd.disableSplash();
                    }

                    startAppEnabled = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Without a "gdpr" object, the dialog is still shown in listed countries and personalized
        // ads stay false.
        JSONObject gdpr = new JSONObject();

        try {

            gdpr = config.getJSONObject("gdpr");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        boolean showGdpr = true;

        try {
            showGdpr = gdpr.getBoolean("showDialog");
        } catch (Exception ignored) {
        }

        try {
            personalizedAds = gdpr.getBoolean("showPersonalizedAds");
        } catch (Exception ignored) {
        }

        if (showGdpr && isGdprCountry(context)) {

            final SharedPreferences preferences = context.getSharedPreferences("ads", Context.MODE_PRIVATE);

            if (!preferences.contains("gdprConsent")) {

                try {
                    consentMessage = JsonFetchTask.localizedString(gdpr.getJSONObject("text"));
                } catch (Exception ignored) {
                }

                try {
                    agreeLabel = JsonFetchTask.localizedString(gdpr.getJSONObject("agreeText"));
                } catch (Exception ignored) {
                }

                try {
                    disagreeLabel = JsonFetchTask.localizedString(gdpr.getJSONObject("disagreeText"));
                } catch (Exception ignored) {
                }

                // Both buttons only set consentGiven and dismiss; saving is left to the dismiss
                // listener so any way of closing the dialog stores a value.
                AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(context);

                dlgBuilder.setMessage(consentMessage);
                dlgBuilder.setPositiveButton(agreeLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        consentGiven = true;

                        dialogInterface.dismiss();
                    }
                });
                dlgBuilder.setNeutralButton(disagreeLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        consentGiven = false;

                        dialogInterface.dismiss();
                    }
                });
                AlertDialog dialog = dlgBuilder.create();
                // Also runs on the back key or an outside touch, where consentGiven keeps its
                // current value (true on a first launch) and that value is saved.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {

                        preferences.edit().putBoolean("gdprConsent", consentGiven).apply();

                        applyConsent();

                        if (consentListener != null) {

                            consentListener.onConsentDone();
                        }
                    }
                });
                dialog.show();

                // getButton returns the buttons only after show(), so the styling must follow it.
                Button button = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                button.setPaintFlags(button.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                button.setTextColor(Color.WHITE);

                GradientDrawable d = new GradientDrawable();
                d.setColor(0xFF2697DD);
                float scale = context.getResources().getDisplayMetrics().density;
                // 25 dp in pixels: at density 2.0 this is 50.5, used as the corner radius, and the
                // int cast gives 50 px of side padding.
                float radius = 25 * scale + 0.5f;
                d.setCornerRadius(radius);
                button.setBackground(d);
                int r = (int) radius;
                button.setPadding(r, button.getPaddingTop(), r, button.getPaddingBottom());

                initialized = true;

                // the consent listener reports completion once the dialog is dismissed
                return false;
            }
            else {

                consentGiven = preferences.getBoolean("gdprConsent", true);

                setStartAppConsent();

                initialized = true;

                return true;
            }
        }

        // Reached when the dialog is off or the country is not listed; no consent call goes to
        // StartApp on this path.
        initialized = true;

        return true;
    }

    private static boolean isGdprCountry(Context context) {

        String simCountry = getSimCountry(context);

        return simCountry != null && countries.contains(simCountry);
    }

    public static void pauseBanner(BannerAdLoader loader) {

        if (loader != null) {
            loader.pause();
        }
    }

    public static void destroyAds(BannerAdLoader loader, InterstitialController interstitial, InterstitialAd interstitialFacebook) {

        if (loader != null)
            loader.destroy();

        if (interstitial != null)
            interstitial.destroy();

        if (interstitialFacebook != null) {

            interstitialFacebook.destroy();
        }
    }

    /**
     * Prefers the SIM's country and falls back to the network's country on non-CDMA phones,
     * returning a lowercase two-letter code or null; any exception, such as a missing telephony
     * service, also gives null.
     */
    private static String getSimCountry(Context context) {

        try {

            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            final String simCountry = tm.getSimCountryIso();

            if (simCountry != null && simCountry.length() == 2) {   // SIM country code is available
                return  simCountry.toLowerCase(Locale.US);
            }
            else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {   // Not a CDMA phone
                final String networkCountry = tm.getNetworkCountryIso();

                if (networkCountry != null && networkCountry.length() == 2) { // Make sure there's 2-letter country code
                    return  networkCountry.toLowerCase(Locale.US);
                }
            }
        }
        catch (Exception ignored) {
        }

        return null;
    }

    /**
     * Check if an app with the given package name is installed and launchable
     *
     * @param packageName package name of app
     * @return true if it's installed, false if not installed
     */
    public static boolean isAppInstalled(Context context, String packageName) {

        PackageManager pm = context.getPackageManager();

        Intent appStartIntent = pm.getLaunchIntentForPackage(packageName);

        if (null == appStartIntent)
            return false;

        // A launch intent alone is not taken as proof; the query checks that an activity with the
        // default category resolves it.
        List<ResolveInfo> apps = pm.queryIntentActivities(appStartIntent, PackageManager.MATCH_DEFAULT_ONLY);

        return !apps.isEmpty();
    }
}
