/*
 * Robolectric tests of the scan screen: the permission and settings prompts, band switching, list
 * rows and labels, the security check, and the channel math. The file also holds helpers that
 * AdsTest and Start share: idle, message, pressOk, scan, network and grantLocation. Frames are
 * paused for every test, and idle() moves the main looper's clock. scan() sets the WifiManager
 * shadow's results and clicks Scan, and the broadcast that ends the scan arrives during idle().
 */
package com.solridor.wifi.password;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import dmax.dialog.SpotsDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WifiConnectionsTest {

    @Before
    public void pauseFrames() {
        // Spinning dialogs would otherwise schedule frames without end. Paused, they advance only
        // as idle() moves the clock.
        ShadowChoreographer.setPaused(true);
    }

    /** Runs what is due on the main thread: paused frames, and what waits on them, run as the clock moves a frame. */
    static void idle() {
        // Ten steps of 16 ms move the clock 160 ms. Work due later stays queued for the next call.
        for (int frame = 0; frame < 10; frame++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    static WifiConnections start() {
        WifiConnections activity = Robolectric.buildActivity(WifiConnections.class).setup().get();
        idle();
        return activity;
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static void click(WifiConnections activity, String word) {
        ArrayList<View> views = new ArrayList<View>();
        // Matches views whose text contains the word, ignoring case, and clicks the first match.
        // If no view matches, get(0) throws.
        activity.getWindow().getDecorView().findViewsWithText(views, word, View.FIND_VIEWS_WITH_TEXT);
        views.get(0).performClick();
    }

    static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    static WifiManager wifi() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    static ScanResult network(String ssid, String capabilities, int level, int frequency) {
        // Every test network shares this BSSID; only the SSID, capabilities, level and frequency
        // vary.
        return ShadowScanResult.newInstance(ssid, "00:11:22:33:44:55", capabilities, level, frequency);
    }

    /** Clicks Scan with these networks around; the broadcast that ends the scan comes on idle. */
    static void scan(WifiConnections activity, ScanResult... networks) {
        shadowOf(wifi()).setScanResults(Arrays.asList(networks));
        click(activity, "Scan");
        idle();
    }

    static String label(WifiConnections activity) {
        return ((TextView) activity.findViewById(R.id.results)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    static Map<String, String> row(WifiConnections activity, int position) {
        // Each row is a map: "ssid" holds the name and channel, and "signal" holds a drawable id
        // as text.
        return (Map<String, String>) activity.getListAdapter().getItem(position);
    }

    /** The latest dialog, which must be showing, and presses its OK. */
    static String pressOk() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fails if the latest dialog was already dismissed, rather than clicking a hidden button.
        assertTrue(dialog.isShowing());
        String message = message(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return message;
    }

    @Test
    public void startsWithEmptyListAndHelpOnFirstStartOnly() {
        WifiConnections activity = start();
        assertEquals(0, activity.getListView().getCount());
        assertEquals(activity.getString(R.string.press_scan), label(activity));
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        assertEquals(activity.getString(R.string.help), message(help));
        help.dismiss();

        int shown = ShadowDialog.getShownDialogs().size();
        // A second start in the same test adds no dialog, so the help shows only on the first
        // start.
        start();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void scanAsksForLocationPermissionAndGoesOnOnceGranted() {
        WifiConnections activity = start();
        click(activity, "Scan");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Request code 1 is the code the result calls below pass back.
        assertEquals(1, request.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);

        // A denial shows the permission message, and the scan does not go on.
        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.permission), pressOk());

        grantLocation();
        // Once the permission is granted, the scan starts and shows the spinning SpotsDialog.
        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(ShadowDialog.getLatestDialog() instanceof SpotsDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void scanAsksToTurnOnWifiThenLocation() {
        grantLocation();
        WifiConnections activity = start();
        // Wi-Fi is checked before location. Each prompt's OK opens the matching settings screen.
        wifi().setWifiEnabled(false);
        click(activity, "Scan");
        assertEquals(activity.getString(R.string.enable_wifi), pressOk());
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        wifi().setWifiEnabled(true);
        LocationManager location = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        click(activity, "Scan");
        assertEquals(activity.getString(R.string.enable_location), pressOk());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // One enabled location provider is enough for the scan to start.
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        click(activity, "Scan");
        assertTrue(ShadowDialog.getLatestDialog() instanceof SpotsDialog);
    }

    @Test
    public void scanListsTheNetworksOfTheSelectedBand() {
        grantLocation();
        WifiConnections activity = start();
        // The 2.4 GHz band is selected at start, so only home at 2437 MHz (channel 6) is listed;
        // office at 5180 is left out.
        shadowOf(wifi()).setScanResults(Arrays.asList(network("home", "[ESS]", -60, 2437), network("office", "[ESS]", -60, 5180)));
        click(activity, "Scan");
        Dialog searching = ShadowDialog.getLatestDialog();
        assertTrue(searching instanceof SpotsDialog && searching.isShowing());

        idle();
        assertFalse(searching.isShowing());
        assertEquals(1, activity.getListAdapter().getCount());
        assertEquals("home\nChannel: 6", row(activity, 0).get("ssid"));
        assertEquals(activity.getString(R.string.best_channels_results), label(activity));
        // networks_text is shown whenever results are listed.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.networks_text).getVisibility());
    }

    @Test
    public void bandSwitchClearsTheListAndTheNextScanListsThatBand() {
        grantLocation();
        WifiConnections activity = start();
        scan(activity, network("home", "[ESS]", -60, 2437), network("office", "[ESS]", -60, 5180));

        // Switching band marks the selected button with alpha 1 and the other with 0.25. It also
        // clears the list, resets the label and hides networks_text.
        activity.findViewById(R.id.button5).performClick();
        assertEquals(1.0f, activity.findViewById(R.id.button5).getAlpha(), 0);
        assertEquals(0.25f, activity.findViewById(R.id.button24).getAlpha(), 0);
        assertEquals(0, activity.getListAdapter().getCount());
        assertEquals(activity.getString(R.string.press_scan), label(activity));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.networks_text).getVisibility());

        scan(activity, network("home", "[ESS]", -60, 2437), network("office", "[ESS]", -60, 5180));
        assertEquals(1, activity.getListAdapter().getCount());
        assertEquals("office\nChannel: 36", row(activity, 0).get("ssid"));

        activity.findViewById(R.id.button24).performClick();
        assertEquals(1.0f, activity.findViewById(R.id.button24).getAlpha(), 0);
        assertEquals(0.25f, activity.findViewById(R.id.button5).getAlpha(), 0);
    }

    @Test
    public void securityCheckReportsTheTappedNetwork() {
        // the check's sleep fails at once on an interrupted thread, and its loop then ends
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            // The thread is interrupted before each task runs, so the check's sleep throws at
            // once.
            Thread.currentThread().interrupt();
            task.run();
        });
        grantLocation();
        WifiConnections activity = start();
        ScanResult secured = network("office", "[WPA2-PSK-CCMP][ESS]", -60, 5180);
        ScanResult open = network("cafe", "[ESS]", -60, 2412);
        scan(activity, secured, open);
        // The countdown is read before the check so that one finished check can be seen lowering
        // it by 1.
        int countdown = activity.shortCountdown;

        activity.getListView().performItemClick(null, 0, 0);
        // On 2.4 GHz, row 0 is cafe, the open 2412 MHz network, so the report is not_secure. After
        // the switch to 5 GHz, row 0 is office with WPA2, which reports secure.
        assertEquals(activity.getString(R.string.connecting), message(ShadowDialog.getLatestDialog()));
        idle();
        assertEquals(activity.getString(R.string.not_secure), pressOk());
        assertEquals(countdown - 1, activity.shortCountdown);

        activity.findViewById(R.id.button5).performClick();
        scan(activity, secured, open);
        activity.getListView().performItemClick(null, 0, 0);
        idle();
        assertEquals(activity.getString(R.string.secure), pressOk());
    }

    @Test
    public void channelForFrequencyTakesTheNearestChannelOfEachBand() {
        WifiConnections activity = new WifiConnections();
        // 2.4 GHz centres, the nearest of two neighbours, below the band and 2485..2499 as 14
        assertEquals(1, activity.channelForFrequency(2412));
        assertEquals(14, activity.channelForFrequency(2484));
        // 2439 MHz is 2 from channel 6 (2437) and 3 from channel 7 (2442), so it maps to 6. 2440
        // is 3 from 6 and 2 from 7, so it maps to 7.
        assertEquals(6, activity.channelForFrequency(2439));
        assertEquals(7, activity.channelForFrequency(2440));
        assertEquals(1, activity.channelForFrequency(2400));
        assertEquals(14, activity.channelForFrequency(2499));
        // the 5 GHz table, the nearest entry across a gap, above the table up to 5874 as 165
        assertEquals(36, activity.channelForFrequency(5180));
        assertEquals(149, activity.channelForFrequency(5745));
        // 5330 MHz is 10 from channel 64 (5320) and 170 from channel 100 (5500), so 64 wins across
        // the gap.
        assertEquals(64, activity.channelForFrequency(5330));
        assertEquals(165, activity.channelForFrequency(5874));
        // Above 5874 MHz, and anywhere outside both bands, the result is 0.
        assertEquals(0, activity.channelForFrequency(5875));
        assertEquals(0, activity.channelForFrequency(6000));
    }

    @SuppressWarnings("unchecked")
    static List<Integer> bestChannels5(WifiConnections activity) throws Exception {
        // bestChannels5 is private, so it is read by reflection after each scan.
        Field best = WifiConnections.class.getDeclaredField("bestChannels5");
        best.setAccessible(true);
        return (List<Integer>) best.get(activity);
    }

    @Test
    public void fiveGhzNetworksLoadTheirNeighboursAndTheBestChannelsAreTheLeastLoaded() throws Exception {
        grantLocation();
        WifiConnections activity = start();
        // 64 loads 60; 56, and 100 across the gap, stay clear
        scan(activity, network("lab", "[ESS]", -40, 5320));
        assertTrue(bestChannels5(activity).containsAll(Arrays.asList(56, 100, 104)));
        assertFalse(bestChannels5(activity).contains(60));
        assertFalse(bestChannels5(activity).contains(64));

        // no channel is clear: the six least loaded, the first of the table included
        ScanResult[] networks = new ScanResult[9];
        int[] frequencies = {5200, 5260, 5320, 5520, 5580, 5640, 5700, 5765, 5805};
        for (int i = 0; i < networks.length; i++)
            networks[i] = network("n" + i, "[ESS]", i == 0 ? -99 : -30, frequencies[i]);
        scan(activity, networks);
        assertEquals(Arrays.asList(36, 40, 44, 48, 56, 60), bestChannels5(activity));
    }

    @Test
    public void listHoldsOnlyTheSelectedBandWithItsBarsAndTheLabelSaysWhenNoneIsFound() {
        grantLocation();
        WifiConnections activity = start();
        // A two-thirds signal level is expected to give the s2 bars drawable in the row.
        ShadowWifiManager.setSignalLevelInPercent(2 / 3f);
        ScanResult low = network("low", "[ESS]", -60, 2412);
        ScanResult high = network("high", "[ESS]", -60, 5500);
        // 6000 MHz maps to channel 0, so this network is listed in neither band.
        ScanResult beyond = network("beyond", "[ESS]", -60, 6000);
        scan(activity, low, high, beyond);
        assertEquals(1, activity.getListAdapter().getCount());
        assertEquals("low\nChannel: 1", row(activity, 0).get("ssid"));
        assertEquals(String.valueOf(R.drawable.s2), row(activity, 0).get("signal"));

        scan(activity, high, beyond);
        assertEquals(0, activity.getListAdapter().getCount());
        // An empty 2.4 GHz result shows no_found_24 and hides networks_text.
        assertEquals(activity.getString(R.string.no_found_24), label(activity));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.networks_text).getVisibility());

        activity.findViewById(R.id.button5).performClick();
        scan(activity, high, beyond);
        assertEquals(1, activity.getListAdapter().getCount());
        // 5500 MHz is channel 100 in the 5 GHz table.
        assertEquals("high\nChannel: 100", row(activity, 0).get("ssid"));
        assertEquals(activity.getString(R.string.best_channels_results), label(activity));

        scan(activity, low, beyond);
        // With nothing found on 5 GHz, the label switches to no_found_5 instead.
        assertEquals(activity.getString(R.string.no_found_5), label(activity));
    }
}
