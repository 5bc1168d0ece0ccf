/*
 * Checks how FlurryReporter.Builder turns raw values into the parameters logged under the
 * FlurryAgent tag, and how NetworkUtils names the active network. Each builder case sends an event
 * named "event" through sent, which reads the last logged parameter string back via Events.named,
 * so assertions compare against the map's printed form such as {Time_consumed=0-0.5s}. The network
 * test sets the active network, the wifi signal share and the telephony type through Robolectric
 * shadows before each call.
 */
package com.soldefen.reporter.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.soldefen.toy.Events;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.List;

/**
 * FlurryReporter's parameters as they reach the FlurryAgent stand-in, and NetworkUtils' names.
 */
@RunWith(RobolectricTestRunner.class)
public class ReporterTest {
    /**
     * The Robolectric application context, used both to send events and to look up system
     * services.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Sends the event and answers its parameters as logged.
     */
    private String sent(FlurryReporter.Builder builder) {
        builder.name("event").send(context);
        List<String> sent = Events.named("event");
        // Takes the last entry because each test sends several events with the same name and all
        // of them stay in the log.
        return sent.get(sent.size() - 1);
    }

    @Test
    public void timesAndSizesFallIntoTheirBuckets() {
        long[] consumed = {0, 500, 501, 1000, 3000, 5000, 10000, 10001};
        // Upper bounds are inclusive: 500 stays in 0-0.5s while 501 moves to 0.5s-1s, 1000 is
        // still 0.5s-1s, 0 has its own bucket "0", and 10001 is the first value in 10s+.
        String[] consumedBuckets = {"0", "0-0.5s", "0.5s-1s", "0.5s-1s", "1s-3s", "3s-5s", "5s-10s", "10s+"};
        for (int i = 0; i < consumed.length; i++) {
            assertEquals("{Time_consumed=" + consumedBuckets[i] + "}", sent(new FlurryReporter.Builder().withTimeConsumed(consumed[i])));
        }
        long minute = 60 * 1000;
        // 119999 ms, one millisecond under two minutes, still reads <=1 min while exactly 2
        // minutes reads 1-3 min; 3 minutes also reads 1-3 min and 61 minutes reads >1h.
        long[] connected = {119999, 2 * minute, 3 * minute, 5 * minute, 10 * minute, 30 * minute, 60 * minute, 61 * minute};
        String[] connectedBuckets = {"<=1 min", "1-3 min", "1-3 min", "3-5 min", "5-10 min", "10-30 min", "30-60 min", ">1h"};
        for (int i = 0; i < connected.length; i++) {
            assertEquals("{Connect_time=" + connectedBuckets[i] + "}", sent(new FlurryReporter.Builder().withConnectTime(connected[i])));
        }
        long mb = 1024 * 1024;
        // With mb as 1024 * 1024, exactly 10 MB stays <=10M and one byte more moves to 10-100MB;
        // 1000 MB, not 1024, is the last value before >1GB.
        long[] bytes = {10 * mb, 10 * mb + 1, 100 * mb + 1, 500 * mb + 1, 1000 * mb, 1000 * mb + 1};
        String[] bytesBuckets = {"<=10M", "10-100MB", "100-500MB", "500MB-1GB", "500MB-1GB", ">1GB"};
        for (int i = 0; i < bytes.length; i++) {
            // Byte counts are passed as decimal strings, and sent and received go through the same
            // buckets.
            String sent = sent(new FlurryReporter.Builder().withSentBytes(bytes[i] + "").withReceivedBytes(bytes[i] + ""));
            assertEquals("{Sent_bytes=" + bytesBuckets[i] + ", Received_bytes=" + bytesBuckets[i] + "}", sent);
        }
    }

    @Test
    public void reasonsFirstConnectionsAndServersAreNamed() {
        // Fail reason 0 reads user_reject, 1 reads other, and -1 leaves the value empty.
        assertEquals("{Fail_reason=user_reject}", sent(new FlurryReporter.Builder().withFailReason(0)));
        assertEquals("{Fail_reason=other}", sent(new FlurryReporter.Builder().withFailReason(1)));
        assertEquals("{Fail_reason=}", sent(new FlurryReporter.Builder().withFailReason(-1)));
        // An empty argument reports yes and "no" reports no.
        assertEquals("{First_connect=yes}", sent(new FlurryReporter.Builder().withFirstConnect("")));
        assertEquals("{First_connect=no}", sent(new FlurryReporter.Builder().withFirstConnect("no")));
        // The argument is a preference string method,password,host,port,name, and only its third
        // field, the host, is reported.
        assertEquals("{Now_server=host.example}", sent(new FlurryReporter.Builder().withNowServer("m,p,host.example,1,Name")));
        assertEquals("{Previous_server=host.example}", sent(new FlurryReporter.Builder().withPreviousServer("m,p,host.example,1,Name")));
        // The DNS time 2 is printed as seconds with one decimal, "2.0s".
        assertEquals("{total_dns_time=2.0s}", sent(new FlurryReporter.Builder().withTotalDnsTime(2)));
    }

    @Test
    public void aTimedEventStartsAndEnds() {
        // Starting logs "timed <name> <params>" and stopping logs "end <name>", so the last two
        // FlurryAgent lines are the pair.
        new FlurryReporter.Builder().name("timed_event").withStartType("retry").startTimedEvent();
        FlurryReporter.stopTimedEvent("timed_event");

        List<String> lines = Events.lines("FlurryAgent");
        assertEquals(List.of("timed timed_event {Start_type=retry}", "end timed_event"), lines.subList(lines.size() - 2, lines.size()));
    }

    @Test
    public void theNetworkIsNamedByItsTypeAndSignal() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Robolectric's WifiManager gives the signal level as a set share of the levels
        network(cm, ConnectivityManager.TYPE_WIFI);
        // A full share reads wifi_signal_3 and a zero share reads wifi_signal_1.
        ShadowWifiManager.setSignalLevelInPercent(1f);
        assertEquals("wifi_signal_3", NetworkUtils.getNetworkName(cm, tm, wifi));
        ShadowWifiManager.setSignalLevelInPercent(0f);
        assertEquals("wifi_signal_1", NetworkUtils.getNetworkName(cm, tm, wifi));

        network(cm, ConnectivityManager.TYPE_MOBILE);
        int[] types = {TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_1xRTT, TelephonyManager.NETWORK_TYPE_HSDPA,
                TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_NR};
        // EDGE and 1xRTT read 2G, HSDPA and UMTS 3G, LTE 4G, and NR is not mapped, so it reads
        // unknown.
        String[] names = {"2G", "2G", "3G", "3G", "4G", "unknown"};
        for (int i = 0; i < types.length; i++) {
            shadowOf(tm).setNetworkType(types[i]);
            assertEquals(names[i], NetworkUtils.getNetworkName(cm, tm, wifi));
        }

        network(cm, ConnectivityManager.TYPE_ETHERNET);
        assertEquals("ethernet", NetworkUtils.getNetworkName(cm, tm, wifi));
        // Bluetooth has no name of its own, and with no active network at all the name is unknown
        // too and isNetworkConnected is false.
        network(cm, ConnectivityManager.TYPE_BLUETOOTH);
        assertEquals("unknown", NetworkUtils.getNetworkName(cm, tm, wifi));
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("unknown", NetworkUtils.getNetworkName(cm, tm, wifi));
        assertFalse(NetworkUtils.isNetworkConnected(cm));
    }

    /**
     * Installs a connected NetworkInfo of the given type, with subtype 0, as the active network.
     */
    private static void network(ConnectivityManager cm, int type) {
        shadowOf(cm).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }
}
