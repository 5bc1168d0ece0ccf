/*
 * Holds process-wide state for the activity and the service. On creation it stores the default
 * shared preferences and the application context in static fields, resets Proxy.randomNum, starts
 * Flurry, and sets up one static interstitial ad. MainActivity and ToyVpnService read these
 * statics directly. The manager getters create their system services lazily from the stored
 * context, so they work only after onCreate has run. The ad requests a new load whenever it is
 * closed, so MainActivity's onStart can find a loaded one.
 */
package com.soldefen.toy;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.mastervpn.lite.R;
import com.soldefen.vpnlib.model.Proxy;

public class ToyApplication extends Application {
    /**
     * A single ad instance shared by all starts of MainActivity, which shows it or triggers a
     * reload.
     */
    public static InterstitialAd interstitialAd;

    private static TelephonyManager telephonyManager;
    private static WifiManager wifiManager;
    private static ConnectivityManager connectivityManager;

    public static SharedPreferences sharedPreferences = null;

    private static Context appContext = null;

    @Override
    public void onCreate() {
        super.onCreate();

        // This must be set before any activity or service touches sharedPreferences, since they
        // use the static field without a null check.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        appContext = this;

        Proxy.randomNum = 0;

        // Flurry is built here once per process, before MainActivity starts and stops its
        // sessions.
        new FlurryAgent.Builder()
                .withLogEnabled(true)
                .withCaptureUncaughtExceptions(true)
                .withContinueSessionMillis(10L)
                .withLogLevel(Log.VERBOSE)
                .build(this, getString(R.string.flurry_id));

        // Create the interstitial.
        if (interstitialAd == null) {

            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(this.getString(R.string.admob_interstitial_id));

            // Create ad request.
            AdRequest adRequest = new AdRequest.Builder().build();

            interstitialAd.loadAd(adRequest);

            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    Logger.logInfo("Ads", "onAdLoaded");
                }

                public void onAdFailedToLoad(int errorCode) {
                    Logger.logInfo("Ads", "onAdFailedToLoad");
                }

                public void onAdOpened() {
                    Logger.logInfo("Ads", "onAdOpened");
                }

                public void onAdLeftApplication() {
                    Logger.logInfo("Ads", "onAdLeftApplication");
                }

                @Override
                public void onAdClosed() {
                    // A new load is requested right after closing, so the next MainActivity start
                    // can show an ad again.
                    Logger.logInfo("Ads", "onAdClosed");
                    AdRequest adRequest = new AdRequest.Builder().build();
                    interstitialAd.loadAd(adRequest);
                }
            });
        } else {
            // If the static already holds an ad, only a fresh load is requested, keeping the
            // existing listener.
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
        }
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static ConnectivityManager getConnectivityManager(){
        if (ToyApplication.connectivityManager == null){
            ToyApplication.connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        return ToyApplication.connectivityManager;
    }

    public static TelephonyManager getTelephonyManager(){
        if (ToyApplication.telephonyManager == null){
            ToyApplication.telephonyManager = (TelephonyManager) appContext.getSystemService(TELEPHONY_SERVICE);
        }

        return ToyApplication.telephonyManager;
    }

    public static WifiManager getWifiManager(){
        if (ToyApplication.wifiManager == null){
            // Taken from the application context rather than appContext itself.
            ToyApplication.wifiManager = (WifiManager) appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }

        return ToyApplication.wifiManager;
    }
}
