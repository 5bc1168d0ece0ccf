/*
 * Supplies this app's overrides of BaseToyVpnService, with MainActivity as its type argument. They
 * report traffic and connection time when the VPN disconnects, and build the connected
 * notification that reopens MainActivity. They also clear MainActivity's proxy-list cache on
 * teardown and report DNS timing. All shared values come from the static preferences and managers
 * in ToyApplication.
 */
package com.soldefen.toy;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.mastervpn.lite.R;
import com.soldefen.reporter.report.FlurryReporter;
import com.soldefen.reporter.report.SimUtils;
import com.soldefen.vpnlib.BaseToyVpnService;

import static com.soldefen.toy.ToyApplication.getConnectivityManager;
import static com.soldefen.toy.ToyApplication.getTelephonyManager;
import static com.soldefen.toy.ToyApplication.getWifiManager;
import static com.soldefen.toy.ToyApplication.sharedPreferences;

public class ToyVpnService extends BaseToyVpnService<MainActivity> {

    @Override
    public void recordTraffic(long[] totalNetTraffic, long lastingTime, String disconnectType) {
        // Report final values of Vpn_connect_detail
        String nowServer = sharedPreferences.getString("com.soldefen.toy.SHARED.PREF.PREVIOUS.SELECTED.PROXY", "");
        // Nothing is reported when no previous selected proxy is stored. Index 0 is reported as
        // sent bytes and index 1 as received bytes.
        if (!TextUtils.isEmpty(nowServer)) {
            new FlurryReporter.Builder().basePara(getConnectivityManager(), getTelephonyManager(), getWifiManager())
                    .name("Vpn_connect_detail").withDisconnectType(disconnectType)
                    .withUserCountry(SimUtils.getSimCountryIso(getTelephonyManager())).withConnectTime(lastingTime)
                    .withPreviousServer(nowServer).withFirstConnect(sharedPreferences.getString("com.soldefen.toy.VPN.FIRST.CONNECT", ""))
                    .withSentBytes(totalNetTraffic[0] + "").withReceivedBytes(totalNetTraffic[1] + "").send(this);
        }
    }

    @Override
    public PendingIntent createConfigureIntent() {
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK together with CLEAR_TASK means tapping the notification starts MainActivity in
        // a fresh task, replacing any existing one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        return PendingIntent.getActivity(this, 0, intent, 0);
    }

    @Override
    public void updateNotification(PendingIntent configureIntent) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        Notification notification =
                builder.setTicker(getText(R.string.app_name))
                        .setSmallIcon(R.drawable.ic_notification)
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle("MASTER VPN LITE")
                        .setContentText("VPN CONNECTED")
                        .setContentIntent(configureIntent).build();

        // startForeground and notify use the same NOTIFICATION_ID, so both post or update a single
        // notification.
        startForeground(NOTIFICATION_ID, notification);

        NotificationManager nm = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        nm.notify(NOTIFICATION_ID, notification);
    }

    @Override
    public void onTeardown() {
        // Empties the cache so the next MainActivity onCreate fetches a new list.
        // MainActivity.onDestroy may write it again if it still sees the VPN running.
        sharedPreferences.edit().putString("com.soldefen.toy.SHARED.PREF.CACHE.PROXY.LIST", "").apply();
    }

    @Override
    public void logFlurryValue(double dnsTotalTime) {
        // Shows the DNS total as a toast and also reports it as Get_server_dns_time.
        Logger.showToast(this, "dns total time is : " + dnsTotalTime);
        new FlurryReporter.Builder().basePara(getConnectivityManager(), getTelephonyManager(), getWifiManager())
                .name("Get_server_dns_time").withTotalDnsTime(dnsTotalTime).send(this);
    }
}
