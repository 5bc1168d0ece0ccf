/*
 * Classifies the device's active connection into analytics labels. getNetworkTypeCode reads the
 * active NetworkInfo and returns a small code: -1 for not connected, 0 for other, 1 for Wi-Fi, 2
 * to 4 for the mobile generation, and 9 for ethernet. For mobile it asks
 * getMobileNetworkGeneration. getNetworkName turns that code into text and, for Wi-Fi, calls
 * getWifiSignalName for a signal bucket.
 */
package com.soldefen.reporter.report;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

public class NetworkUtils {

    public static int getNetworkTypeCode(ConnectivityManager connectivityManager,
                                   TelephonyManager telephonyManager) {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            switch (networkInfo.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    return 1;
                case ConnectivityManager.TYPE_MOBILE:
                    // Mobile types not listed in getMobileNetworkGeneration come back as 0, so
                    // getNetworkName reads them as unknown.
                    return getMobileNetworkGeneration(telephonyManager.getNetworkType());
                case ConnectivityManager.TYPE_ETHERNET:
                    return 9;
                default:
                    return 0;
            }
        } else {
            return -1;
        }
    }

    public static String getNetworkName(ConnectivityManager connectivityManager,
                                         TelephonyManager telephonyManager,
                                         WifiManager wifiManager) {
        int code = getNetworkTypeCode(connectivityManager, telephonyManager);
        switch (code) {
            case 1:
                return getWifiSignalName(wifiManager);
            case 2:
                return "2G";
            case 3:
                return "3G";
            case 4:
                return "4G";
            case 9:
                return "ethernet";
            // Covers -1 (no active connection), 0, and any other code.
            default:
                return "unknown";
        }
    }

    private static String getWifiSignalName(WifiManager wifiManager) {
        // calculateSignalLevel with 3 levels returns 0 to 2, so the label runs from wifi_signal_1
        // to wifi_signal_3; level 1 gives wifi_signal_2.
        int signalLevel = WifiManager.calculateSignalLevel(wifiManager.getConnectionInfo().getRssi(), 3);
        return "wifi_signal_" + (signalLevel + 1);
    }

    private static int getMobileNetworkGeneration(int networkType) {
        switch (networkType) {
            // 2g
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return 2;

            // 3g
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return 3;

            // 4g
            case TelephonyManager.NETWORK_TYPE_LTE:
                return 4;

            default:
                break;
        }
        return 0;
    }
    /**
     * Same connected check as getNetworkTypeCode without classifying; the boxed result is never
     * null here.
     */
    public static Boolean isNetworkConnected(ConnectivityManager connectivityManager) {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }
}
