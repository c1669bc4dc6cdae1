/*
 * Runs a Wi-Fi channel screen: it scans nearby access points, lists those in the chosen 2.4 GHz or
 * 5 GHz band with channel and signal bars, and works out least-crowded channels. Each results
 * broadcast maps every network's frequency to a channel with channelForFrequency, then adds it
 * into per-channel running totals through addSignal24 or addSignal5, which pickBest24 and
 * pickBest5 turn into best-channel lists; resetScores must run before each pass. Tapping a listed
 * network runs a timed progress dialog whose length and message depend on isSecured. A JSON config
 * fetched from a decrypted URL sets up banner and interstitial ads, whose refreshes are driven by
 * two countdowns.
 */
package com.solridor.wifi.password;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import dmax.dialog.SpotsDialog;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The only screen; its inner classes read and write the activity's fields directly, so scan
 * scores, band, dialogs and countdowns are shared between the receiver, the task and the click
 * handlers.
 */
public class WifiConnections extends ListActivity {
    WifiManager wifiManager;
    ScanResultReceiver scanReceiver;
    /**
     * Latest list from getScanResults, replaced on every results broadcast.
     */
    List<ScanResult> scanResults;
    // the networks the list shows, row by row
    List<ScanResult> listedResults = new ArrayList<ScanResult>();

    // Channel-to-Frequency table for 2.4GHz band
    public final int[] channelFrequencies = { 0,2412,2417,2422,2427,2432,2437,2442,2447,2452,2457,2462,2467,2472,2484 };

    // 2.4ghz helper vars
    private int[] channelScores24 = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
    /**
     * Number of networks added through addSignal24 since the last resetScores; pickBest24 divides
     * each channel total by it to get an average.
     */
    private int scanCount24 = 0;
    /**
     * Channel numbers chosen by pickBest24 and cleared by resetScores; the receiver only checks
     * whether it is empty.
     */
    private List<Integer> bestChannels24 = new ArrayList<Integer>();

    // Channel-to-Frequency table for 5GHz band
    public final ChannelEntry[] channelTable = {
            new ChannelEntry(36, 5180), new ChannelEntry(40, 5200),
            new ChannelEntry(44, 5220), new ChannelEntry(48, 5240),
            new ChannelEntry(52, 5260), new ChannelEntry(56, 5280),
            new ChannelEntry(60, 5300), new ChannelEntry(64, 5320),
            new ChannelEntry(100, 5500), new ChannelEntry(104, 5520),
            new ChannelEntry(108, 5540), new ChannelEntry(112, 5560),
            new ChannelEntry(116, 5580), new ChannelEntry(120, 5600),
            new ChannelEntry(124, 5620), new ChannelEntry(128, 5640),
            new ChannelEntry(132, 5660), new ChannelEntry(136, 5680),
            new ChannelEntry(140, 5700), new ChannelEntry(149, 5745),
            new ChannelEntry(153, 5765), new ChannelEntry(157, 5785),
            new ChannelEntry(161, 5805), new ChannelEntry(165, 5825)
    };

    // 5ghz helper vars
    private ChannelEntry[] channelScores5 = {
            new ChannelEntry(36, 0), new ChannelEntry(40, 0),new ChannelEntry(44, 0),
            new ChannelEntry(48, 0), new ChannelEntry(52, 0),new ChannelEntry(56, 0),
            new ChannelEntry(60, 0), new ChannelEntry(64, 0),new ChannelEntry(100, 0),
            new ChannelEntry(104, 0), new ChannelEntry(108, 0),new ChannelEntry(112, 0),
            new ChannelEntry(116, 0), new ChannelEntry(120, 0),new ChannelEntry(124, 0),
            new ChannelEntry(128, 0), new ChannelEntry(132, 0),new ChannelEntry(136, 0),
            new ChannelEntry(140, 0), new ChannelEntry(149, 0),new ChannelEntry(153, 0),
            new ChannelEntry(157, 0), new ChannelEntry(161, 0),new ChannelEntry(165, 0)
    };
    /**
     * Counts networks scored by addSignal5; results whose channel is not in channelTable return
     * early and are not counted.
     */
    private int scanCount5 = 0;
    /**
     * Channel numbers (not table indexes) chosen by pickBest5.
     */
    private List<Integer> bestChannels5 = new ArrayList<Integer>();

    // global vars
    protected int band = 24;
    /**
     * Set to this activity in onCreate; scanWifi and SecurityCheckTask use it for resources,
     * dialogs and the location service, so it must be set before either runs.
     */
    Context context = null;

    // config
    Decryptor decryptor = new Decryptor("KEY_PLACEHOLDER_");
    /**
     * Encrypted form of the configuration address; onCreate decrypts it with decryptor before
     * building the URL.
     */
    String encryptedConfigUrl = "lWJAwnUHR//hhPFU6bHVNAMxWHkbT4+DuMb2VpKireWioWJWEfABYGM2O18Ah1lJD7XDtV8tOsJe\nlIN9KbS5yg==";
    /**
     * Holds the fetched JSON array; loadConfig reads its first object once the fetch completes.
     */
    private JsonFetchTask configLoader = new JsonFetchTask();
    /**
     * Both stay null until loadConfig runs, which is why refreshAds checks adManager first.
     */
    private BannerAdLoader adBanner = null;
    private InterstitialController adManager = null;

    // Ad refresh intervals -- ads are refreshed once one of these countdowns runs out
    int shortInterval = 2;
    int longInterval = 9;
    /**
     * Each interval is the reset value of its countdown; a countdown refreshes ads when it drops
     * below zero, so an interval of 2 means a refresh on every third call. loadConfig may replace
     * both pairs from the "short" and "long" config keys.
     */
    public int shortCountdown = 2;
    public int longCountdown = 9;

    /**
     * Spinner shown between startScan and the results broadcast; it is cancelable, so the user can
     * close it if no broadcast arrives.
     */
    private AlertDialog scanDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_connections);

        context = this;
        scanDialog = new SpotsDialog(this, getString(R.string.searching));
        scanDialog.setCancelable(true);
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        scanReceiver = new ScanResultReceiver();
        // Results of startScan arrive only through this SCAN_RESULTS_AVAILABLE_ACTION broadcast.
        registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        // Cargar la configuración de la aplicación, y luego los anuncios & la interfáz de usuario
        try {
            // If decryption or URL parsing throws, the catch below still calls loadConfig, which
            // then falls back to an empty config so ads and the first-run help are set up anyway.
            URL url = new URL(decryptor.decrypt(encryptedConfigUrl));
            // On this path loadConfig runs from onFetched, after the fetch has stored its results
            // in configLoader.
            configLoader.fetch(url, new JsonFetchTask.FetchCallback() {
                @Override
                public void onFetched() {
                    loadConfig();
                }
            }, false);
        } catch (Exception ex) {
            ex.printStackTrace();
            loadConfig();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AdsSdkManager.destroyAds(adBanner, adManager, null);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        System.out.println("Item clicked: " + position);
        // Row positions match listedResults because the receiver appends to it in the same order
        // as the adapter rows; the bound check keeps a position from reading past the list.
        if (position < listedResults.size()) {
            ScanResult selected = listedResults.get(position);
            System.out.println("Wifi seleccionada: " + selected.SSID);
            System.out.println("Seguridad: " + isSecured(selected));
            // The task receives 1 for a secured network and 0 for an open one, which picks its
            // duration and message.
            new SecurityCheckTask().execute(isSecured(selected)? 1 : 0);
        }
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so the receiver is not active while the screen
        // is paused.
        unregisterReceiver(scanReceiver);
        AdsSdkManager.pauseBanner(adBanner);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
            case 1: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Request code 1 is the one scanWifi uses for location permission, so a grant
                    // restarts the scan from the top, including its Wi-Fi and location checks.
                    scanWifi(null);

                } else {
                    // permission denied
                    AlertDialog dialog =
                            new AlertDialog.Builder(this)
                                    .setMessage(R.string.permission)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .create();
                    dialog.show();

                }
                return;
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        AdsSdkManager.resumeBanner(adBanner);
        // Each return to the screen counts toward an ad refresh; with the default interval of 9
        // the tenth call refreshes.
        countdownLong();
    }

    // escanea el espectro wi-fi

    public void scanWifi(View v) {

        // Asegurarnos de que tenemos permiso
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // Returns without scanning; the user's answer comes back to onRequestPermissionsResult
            // with request code 1.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    1);

            return;
        }

        // Asegurarnos de que el wi-fi y la localización estén activadas //

        // Wi-Fi ¿OK?
        if (!wifiManager.isWifiEnabled()) {
            // The scan is not started; the dialog sends the user to Wi-Fi settings and scan must
            // be pressed again afterwards.
            AlertDialog dialog =
                    new AlertDialog.Builder(this)
                            .setMessage(R.string.enable_wifi)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Abre el panel de ajustes del wi-fi
                                    Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                                    startActivity(intent);
                                }
                            })
                            .create();
            dialog.show();

            return;
        }

        // Localización ¿OK?
        LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        // An exception from either provider check leaves its flag false, so that provider counts
        // as disabled.
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ignored) {}

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ignored) {}

        if(!gps_enabled && !network_enabled) {   // Necesitamos al menos que uno de los dos esté activo.
            AlertDialog dialog =
                    new AlertDialog.Builder(this)
                            .setMessage(R.string.enable_location)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                }
                            })
                            .create();
            dialog.show();

            return;
        }

        // muestra el progreso mientras se escanea
        try {
            // Shown before startScan so the receiver can dismiss it when results arrive; errors
            // while showing are ignored and the scan still goes ahead.
            scanDialog.show();

        } catch (Exception ignored) { }

        // The return value of startScan is not checked; the list changes only when the results
        // broadcast arrives.
        wifiManager.startScan();

        // refresca los anuncios
        countdownShort();
    }


    /**
     * The band value set here decides which networks the next results broadcast lists and which
     * best-channel list it checks; the visible list is emptied until the next scan.
     */
    public void set24(View v) {
        band = 24;
        findViewById(R.id.button24).setAlpha(1.0f);
        findViewById(R.id.button5).setAlpha(0.25f);
        findViewById(R.id.networks_text).setVisibility(View.INVISIBLE);
        ((TextView)findViewById(R.id.results)).setText(R.string.press_scan);
        clearResults();
    }

    /**
     * Same as set24 but selects band 5, under which only networks with a channel number above 14
     * are listed.
     */
    public void set5(View v) {
        band = 5;
        findViewById(R.id.button5).setAlpha(1.0f);
        findViewById(R.id.button24).setAlpha(0.25f);
        findViewById(R.id.networks_text).setVisibility(View.INVISIBLE);
        ((TextView)findViewById(R.id.results)).setText(R.string.press_scan);
        clearResults();
    }

    public void showHelp(View v) {
        AlertDialog dialog =
                new AlertDialog.Builder(this)
                        .setMessage(getResources().getString(R.string.help))
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Closing the help dialog also requests a new interstitial through
                                // refreshAds.
                                refreshAds();
                            }
                        })
                        .create();
        dialog.show();
    }

    /**
     * Installs an adapter over an empty list with the same row layout and keys the receiver uses,
     * so the list shows no rows.
     */
    private void clearResults() {
        List<HashMap<String,String>> listItems = new ArrayList<HashMap<String,String>>();
        SimpleAdapter adapter = new SimpleAdapter(this.getApplicationContext(), listItems, R.layout.wifi_data,
                new String[] {"ssid","signal"}, new int[] {R.id.ssid, R.id.signal});
        setListAdapter(adapter);
    }

    private void loadConfig() {
        JSONObject config = null;
        try {
            // Any failure here, such as no results or an empty array, leaves config as an empty
            // object, so every later getInt falls back to the defaults.
            JSONArray arr = configLoader.getResults();
            config = arr.getJSONObject(0);
        } catch (Exception ex) {
            ex.printStackTrace();
            config = new JSONObject();
        }

        adBanner = new BannerAdLoader(this, (ViewGroup) findViewById(R.id.ads), (ViewGroup) findViewById(R.id.ads));
        adManager = new InterstitialController(this);
        adBanner.configure(config);

        final JSONObject finalConfig = config;
        // When initialize returns true the interstitial and banner are set up at once in the block
        // below; the listener body repeats the same steps for when onConsentDone is called.
        if (AdsSdkManager.initialize(this, config, new AdsSdkManager.ConsentListener() {
            @Override
            public void onConsentDone() {
                adManager.configure(finalConfig, findViewById(R.id.loading));
                adBanner.loadCurrentBanner();
                final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
                // first_boot defaults to true, so the help dialog appears on the first run, and
                // the false stored with apply keeps it from showing again.
                if (prefs.getBoolean("first_boot", true))
                {
                    showHelp(null);

                    // store
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("first_boot", false);
                    editor.apply();
                }
            }
        })) {
            adManager.configure(config, findViewById(R.id.loading));
            adBanner.loadCurrentBanner();
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs.getBoolean("first_boot", true))
            {
                showHelp(null);

                // store
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("first_boot", false);
                editor.apply();
            }
        }

        try {
            // getInt throws when the key is missing or not numeric; the empty catch then keeps the
            // default interval and countdown.
            longInterval = config.getInt("long");
            longCountdown = longInterval;
        }
        catch (Exception ex) { }
        try {
            shortInterval = config.getInt("short");
            shortCountdown = shortInterval;
        }
        catch (Exception ex) { }
    }

    /**
     * Runs a timed progress bar off the main thread, then shows the secure or not-secure message;
     * context must already be set when it starts.
     */
    class SecurityCheckTask extends AsyncTask<Integer,Integer,String> {

        ProgressDialog progressDialog;

        @Override
        protected String doInBackground(Integer... args) {

            boolean secured = args[0] != 0;

            // Secured: 100 steps of 100 ms, about 10 seconds, with the secure message; open: 100
            // steps of 10 ms, about 1 second, with the not-secure message.
            int total = 100;
            int mills = 10;

            String msg =
                    context.getResources().getString(R.string.not_secure);

            if (secured) {
                total = 100;
                mills = 100;
                msg = context.getResources().getString(R.string.secure);
            }

            int count = 0;
            // Each step sleeps, then publishes count, so the bar runs 1 to 100 against
            // setMax(100); an interrupt jumps count to total, ending the loop after one final
            // update of 100.
            while (count < total) {
                try {
                    Thread.sleep(mills);
                    count++;
                } catch (Exception e) {
                    e.printStackTrace();
                    count = total;
                }
                publishProgress(count);
            }

            return msg;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progressDialog.setProgress(values[0]);

        }

        @Override
        protected void onPreExecute() {
            progressDialog= new ProgressDialog(context);
            progressDialog.setMessage(context.getResources().getString(R.string.connecting));
            // Null hides the numeric count text beside the bar.
            progressDialog.setProgressNumberFormat(null);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMax(100);
            progressDialog.setIndeterminate(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String result) {

            progressDialog.dismiss();

            AlertDialog dialog =
                    new AlertDialog.Builder(context)
                            .setMessage(result)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Dismissing the result counts one step on the short ad
                                    // countdown, as a scan does.
                                    countdownShort();
                                }
                            })
                            .create();
            dialog.show();
        }
    }

    /**
     * Rebuilds the scores, listedResults and the list adapter from scratch on every results
     * broadcast, updating views directly.
     */
    class ScanResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {

            // dismiss progress dialog
            try {
                scanDialog.dismiss();
            } catch (Exception ignored) {}

            // colección de imágenes para el listview, desde s0 a s3
            int[] wifiBars = {
                    R.drawable.s0,
                    R.drawable.s1,
                    R.drawable.s2,
                    R.drawable.s3,
            };

            // listedResults is cleared here and refilled in the loop in the same order as the
            // rows.
            scanResults = wifiManager.getScanResults();
            listedResults.clear();

            // recoge datos de cada wifi
            List<HashMap<String,String>> listItems = new ArrayList<HashMap<String,String>>();

            // reset los marcadores de canal
            resetScores();

            // Every result is scored for its own band whatever band is selected, so both
            // best-channel lists reflect the whole scan; only rows in the selected band are
            // listed. A channel of 0 goes to addSignal5, which ignores it, and is listed in
            // neither band.
            for (int i=0; i < scanResults.size(); i++) {
                // añade el valor de la señal a los canales en el listado
                int frequency = scanResults.get(i).frequency;
                int channel = channelForFrequency(scanResults.get(i).frequency);
                if (channel >= 1 && channel <= 14) {
                    addSignal24(channel, scanResults.get(i).level);
                } else {
                    addSignal5(channel, scanResults.get(i).level);
                }

                if (band == 24 && channel >= 1 && channel <= 14) {
                    HashMap<String,String> listItem = new HashMap<String,String>();
                    listItem.put("ssid", scanResults.get(i).SSID + "\n" + getResources().getString(R.string.channel) + ": " + channel);
                    // calculateSignalLevel with 4 levels returns 0 to 3, which indexes wifiBars;
                    // the drawable id is stored as text for the row's signal view.
                    listItem.put("signal", Integer.toString(wifiBars[WifiManager.calculateSignalLevel(scanResults.get(i).level, 4)]));
                    listItems.add(listItem);
                    listedResults.add(scanResults.get(i));
                }
                if (band == 5 && channel > 14) {
                    HashMap<String,String> listItem = new HashMap<String,String>();
                    listItem.put("ssid", scanResults.get(i).SSID + "\n" + getResources().getString(R.string.channel) + ": " + channel);
                    listItem.put("signal", Integer.toString(wifiBars[WifiManager.calculateSignalLevel(scanResults.get(i).level, 4)]));
                    listItems.add(listItem);
                    listedResults.add(scanResults.get(i));
                }

                System.out.println("SSID: " + scanResults.get(i).SSID + "; Freq: " + frequency + "; Channel: " + channelForFrequency(scanResults.get(i).frequency) + "; Signal: " + scanResults.get(i).level);
            }

            // busca los mejores canales
            if (scanCount24 > 0)
                pickBest24();
            // Averaging divides by the scan count, so picking is skipped when a band saw no
            // networks and its list stays empty from resetScores.
            if (scanCount5 > 0)
                pickBest5();

            // mensaje final
            String finalLabel = getResources().getString(R.string.best_channels_results);
            // An empty best list for the selected band hides the networks header and replaces the
            // label with the band's not-found text.
            if (band == 24) {
                if (!bestChannels24.isEmpty()) {
                    findViewById(R.id.networks_text).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.networks_text).setVisibility(View.INVISIBLE);
                    finalLabel = getResources().getString(R.string.no_found_24);
                }

            } else if (band == 5) {
                if (!bestChannels5.isEmpty()) {
                    findViewById(R.id.networks_text).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.networks_text).setVisibility(View.INVISIBLE);
                    finalLabel = getResources().getString(R.string.no_found_5);
                }
            }

            // label
            ((TextView)findViewById(R.id.results)).setText(finalLabel);

            // crea un listadapter para mostrar hashmap en el list view
            ListAdapter adapter = new SimpleAdapter(getApplicationContext(), listItems, R.layout.wifi_data,
                    new String[]{"ssid", "signal"}, new int[]{R.id.ssid, R.id.signal});
            setListAdapter(adapter);
        }
    }

    // Algoritmo para determinar el canal/frecuencia, en base a la lista de frecuencias que se define al principio
    public int channelForFrequency(int freq) {

        // Primero, el 2.4 GHz
        int foundChannel = 0;
        int index = 999;
        // channelFrequencies is indexed by channel number, so i is the channel. The loop takes the
        // first channel whose centre is at or above freq; the check below moves one step down when
        // the lower centre is strictly nearer. Example: 2414 first matches 2417 (channel 2) but is
        // 2 MHz from 2412 and 3 from 2417, so channel 1 is returned. Any freq at or below 2412
        // gives channel 1.
        for (int i=1; i<channelFrequencies.length && foundChannel == 0; i++) {
            if (freq <= channelFrequencies[i]) {
                foundChannel = i;
            }
        }
        // Above 2484 but below 2500 maps to 14; at 2490 the neighbour 2472 is 18 MHz away against
        // 6, so 14 stays.
        if (foundChannel == 0 && freq < 2500) {
            foundChannel = 14;
        }
        if (foundChannel != 0) {

            // Check dentro del rango de forma más precisa
            if (foundChannel > 1 && Math.abs(freq - channelFrequencies[foundChannel-1]) < Math.abs(freq - channelFrequencies[foundChannel])) {
                foundChannel--;
            } else if (foundChannel < channelFrequencies.length-1 && Math.abs(freq - channelFrequencies[foundChannel+1]) < Math.abs(freq - channelFrequencies[foundChannel])) {
                foundChannel++;
            }
            return foundChannel;
        }

        // Ahora, el 5 GHz
        for (index=0; index<channelTable.length; index++) {
            if (freq <= channelTable[index].value) {
                foundChannel = channelTable[index].channel;
                break;
            }
        }
        // From above 5825 up to below 5875 maps to 165; 5875 and above falls through to return 0.
        if (foundChannel == 0 && freq < 5875) {
            foundChannel = 165;
            index = channelTable.length - 1;
        }
        if (foundChannel != 0) {
            if (index > 0 && Math.abs(freq - channelTable[index-1].value) < Math.abs(freq - channelTable[index].value)) {
                foundChannel = channelTable[index-1].channel;
            } else if (index < channelTable.length - 1 && Math.abs(freq - channelTable[index+1].value) < Math.abs(freq - channelTable[index].value)) {
                foundChannel = channelTable[index+1].channel;
            }
            return foundChannel;
        }

        // Callers treat 0 as outside both tables: addSignal5 skips it and the receiver lists it in
        // neither band.
        return 0;   // <--- Error
    }

    // Resetea los marcadores de canal
    private void resetScores() {
        // Must run before each scoring pass, since addSignal24 and addSignal5 add to running
        // totals; the 5 GHz entries keep their channel numbers and only their values are zeroed.
        bestChannels24.clear();
        bestChannels5.clear();
        scanCount24 = 0;
        for (int i=0; i<channelScores24.length; i++) {
            channelScores24[i] = 0;
        }

        scanCount5 = 0;
        for (int i=0; i<channelScores5.length; i++) {
            channelScores5[i].value = 0;

        }
    }

    // Selecciona los mejores canales del wi-fi de 2.4Ghz, sumando el total a los adyacentes
    private void pickBest24() {
        // Algoritmo de cálculo de los mejores canales wi-fi
        // El canal con la menor cantidad de interferencias con los demás será el que menos señal reciba

        // Elegimos todos los canales negativos 100%
        bestChannels24.clear();
        // Integer division truncates toward zero, so a channel counts as fully free when its
        // average is from -100 down to just above -101; with 3 networks, totals of -300 to -302
        // qualify. A channel collects -100 per network when it is 5 or more channels from every
        // heard one.
        for (int i=1; i<channelScores24.length; i++) {
            long score = channelScores24[i] / scanCount24;
            if (score == -100) {
                bestChannels24.add(i);
            }
        }


        // Si hemos encontrado menos de 3, cogemos los que menos señal detecten, y coexistan mejor
        if (bestChannels24.size() >= 3) {
            return;
        }
        int needed = 3 - bestChannels24.size();

        // De más a menos (mantenemos que en caso de empate, caiga el de menor frecuencia central)
        int best = 0;
        // Each pass takes the lowest remaining total; strict < keeps the lower channel number on
        // ties, and lowest starting at 0 means only negative totals are eligible. The contains
        // check keeps a channel from being added twice.
        for (int j=0; j<needed; j++) {
            int lowest = 0;
            for (int i = 1; i < channelScores24.length; i++) {
                if (channelScores24[i] < lowest) {
                    if (!bestChannels24.contains(i)) {
                        lowest = channelScores24[i];
                        best = i;
                    }
                }
            }

            if (best > 0 && !bestChannels24.contains(best))
                bestChannels24.add(best);
        }
    }

    // Selecciona los mejores de los canales de 5GHz, sumando el total de señal de la potencia de la señal
    private void pickBest5() {
        // Algoritmo de cálculo de los mejores canales wi-fi
        // Sumando toda la potencia de las redes, el mejor canal será el que tenga menos señal acumulada

        // Elegimos todos los canales negativos 100%
        bestChannels5.clear();
        // Same averaging rule as pickBest24, but over channelScores5, storing channel numbers
        // rather than indexes and aiming for 6 channels.
        for (int i=0; i<channelScores5.length; i++) {
            long score = channelScores5[i].value / scanCount5;
            if (score == -100) {
                bestChannels5.add(channelScores5[i].channel);
            }
        }


        // Si hemos encontrado menos de 6, cogemos los que menos señal detecten, y coexistan mejor
        if (bestChannels5.size() >= 6) {
            return;
        }
        int needed = 6 - bestChannels5.size();

        // De más a menos (mantenemos que en caso de empate, caiga el de menor frecuencia central)
        int best = 0;
        // Ties keep the earlier table entry, which is the lower frequency.
        for (int j=0; j<needed; j++) {
            int lowest = 0;
            for (int i = 0; i < channelScores5.length; i++) {
                if (channelScores5[i].value < lowest) {
                    if (!bestChannels5.contains(channelScores5[i].channel)) {
                        lowest = channelScores5[i].value;
                        best = channelScores5[i].channel;
                    }
                }
            }

            if (best > 0 && !bestChannels5.contains(best))
                bestChannels5.add(best);
        }
    }



    // Cada vez que le demos a buscar se cuenta, hasta refrescar al final
    public void countdownShort() {
        // Called on each scan and each dismissed security result; the default interval of 2 gives
        // a refresh on every third call, after which the countdown restarts at shortInterval.
        --shortCountdown;
        if (shortCountdown < 0) {
            shortCountdown = shortInterval;
            refreshAds();
        }
    }

    // Se cuenta cada vez que se vuelve a la actividad; al pasar de 0 se reinicia y se refrescan los anuncios
    public void countdownLong() {
        --longCountdown;
        if (longCountdown < 0) {
            longCountdown = longInterval;
            refreshAds();
        }
    }

    /**
     * Pairs a 5 GHz channel number with an int: the centre frequency in MHz in channelTable, a
     * running score in channelScores5.
     */
    public class ChannelEntry {
        public int channel = 0;
        public int value = 0;

        public ChannelEntry(int c, int v) {
            channel = c;
            value = v;
        }
    }

    // Suma la intensidad al canal, reparte parte de ella a los canales vecinos cercanos y resta 100 al resto
    private void addSignal5(int channel, int strength) {

        // The index comes from channelTable but is used on channelScores5, so both arrays must
        // keep the same channel order.
        int channelIndex = indexOfChannel(channel);
        // Distance of strength above a -100 floor. Example: strength -50 gives 50, so the heard
        // channel adds -50, an adjacent neighbour adds -50 - 25 = -75, and every other channel
        // adds -100.
        int cappedStrength = Math.abs(-100 - strength);
        if (channelIndex == -1) {
            return;
        }

        // The heard channel gets the full strength. Channels one table slot away get strength
        // minus half of cappedStrength. Every other channel gets -100. Adjacency is tested on the
        // table frequencies: entries 20 MHz apart count as neighbours, so no spill crosses 5320
        // to 5500 (64 to 100) or 5700 to 5745 (140 to 149).
        for (int i=0; i<channelScores5.length; i++) {
            if (i == channelIndex) {
                channelScores5[i].value += strength;
            } else if (Math.abs(i-channelIndex) == 1 && Math.abs(channelTable[channelIndex].value - channelTable[i].value) <= 20) {
                channelScores5[i].value += strength-(cappedStrength/2);
            } else {
                channelScores5[i].value -= 100;
            }
        }
        // Counted only when the channel was found, so off-table channels don't change the
        // averages.
        ++scanCount5;
    }

    /**
     * Linear search returning the matching position in channelTable, or -1 when absent, as for the
     * 0 that channelForFrequency returns off-table; setting i past the end stops the loop.
     */
    private int indexOfChannel(int channel) {
        int index = -1;
        for (int i=0; i<channelTable.length; i++) {
            if (channelTable[i].channel == channel) {
                index = i;
                i = channelTable.length+1;
            }
        }
        return index;
    }

    // Asigna una intensidad de señal a los canales, dispersándola a los canales a distancia 1-4.
    private void addSignal24(int channel, int strength) {

        // Example, strength -40 on channel 6: capped 60 and step 60/5 = 12, so channel 6 adds -40,
        // channels 5 and 7 add -52, 4 and 8 add -64, 3 and 9 add -76, 2 and 10 add -88, and the
        // rest add -100. Stronger signals (nearer 0) raise totals more, so a lower total means a
        // quieter channel.
        int cappedStrength = Math.abs(-100 - strength);
        // Starts at 1 because slot 0 has no channel; slot i is channel i.
        for (int i=1; i<channelScores24.length; i++) {
            int diff = Math.abs(channel - i);
            if (diff >= 1 && diff <= 4) {
                channelScores24[i] += strength-((cappedStrength/5)*diff);
            } else if (channel == i) {
                channelScores24[i] += strength;
            } else {
                channelScores24[i] -= 100;
            }
        }
        ++scanCount24;
    }

    /**
     * Reads the capabilities text from the scan result: any WEP, PSK or EAP substring counts as
     * secured, and a result with none of them returns false.
     */
    public static boolean isSecured(ScanResult result) {

        // determina si está protegida
        if (result.capabilities.contains("WEP"))
            return true;
        else if (result.capabilities.contains("PSK"))
            return true;
        else
            return result.capabilities.contains("EAP");
    }

    /**
     * Does nothing until loadConfig has created adManager, so countdowns that run out earlier only
     * reset without loading an ad.
     */
    public void refreshAds() {
        if (adManager != null) {
            adManager.load();
        }
    }

}
