/*
 * Builds and sends analytics events to Flurry: a Builder collects an event name and string
 * parameters into one map, and several setters turn raw values (milliseconds, byte counts, codes,
 * server strings) into fixed bucket labels. The NetworkUtils and SimUtils helpers supply the
 * network type, SIM country and operator. Callers set the name, chain any setters, then either
 * send once inside a short Flurry session or start a timed event, which the static stopTimedEvent
 * later ends by the same event name. Setters write into one shared map, so setting the same key
 * twice keeps only the last value.
 */
package com.soldefen.reporter.report;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.support.annotation.Keep;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

@Keep
public class FlurryReporter {
    /**
     * Parameter keys for the map. The private keys are reached only through Builder setters, while
     * the public event names below are meant for name() or stopTimedEvent.
     */
    private static final String FLURRY_EVENT_PARAMETER_COUNTRY = "country";
    private static final String FLURRY_EVENT_PARAMETER_NETWORK = "network";
    private static final String FLURRY_EVENT_PARAMETER_OPERATOR = "operator";
    private static final String FLURRY_EVENT_PARAMETER_server_source="server_source";

    private static final String FLURRY_EVENT_PARAMETER_Server_amount = "Server_amount";
    private static final String FLURRY_EVENT_PARAMETER_Fail_reason = "Fail_reason";
    private static final String FLURRY_EVENT_PARAMETER_Time_consumed = "Time_consumed";
    private static final String FLURRY_EVENT_PARAMETER_User_country = "User_country";
    private static final String FLURRY_EVENT_PARAMETER_now_server ="Now_server";
    private static final String FLURRY_EVENT_PARAMETER_Previous_server ="Previous_server";
    private static final String FLURRY_EVENT_PARAMETER_First_connect ="First_connect";
    private static final String FLURRY_EVENT_PARAMETER_Disconnect_type ="Disconnect_type";
    private static final String FLURRY_EVENT_PARAMETER_Connect_time ="Connect_time";
    private static final String FLURRY_EVENT_PARAMETER_Sent_bytes ="Sent_bytes";
    private static final String FLURRY_EVENT_PARAMETER_Received_bytes ="Received_bytes";
    private static final String FLURRY_EVENT_PARAMETER_Star_selected ="Star_selected";
    private static final String FLURRY_EVENT_PARAMETER_Feedback ="Feedback";
    private static final String FLURRY_EVENT_PARAMETER_Start_type="Start_type";
    private static final String FLURRY_EVENT_PARAMETER_total_dns_time="total_dns_time";

    public static final String FLURRY_EVENT_NAME_Vpn_connect_user = "Vpn_connect_user";
    public static final String FLURRY_EVENT_NAME_Vpn_connect_detail = "Vpn_connect_detail";
    public static final String FLURRY_EVENT_NAME_Vpn_configuration_start = "Vpn_configuration_start";
    public static final String FLURRY_EVENT_NAME_Vpn_configuration_fail = "Vpn_configuration_fail";
    public static final String FLURRY_EVENT_NAME_API_serverlist_access = "API_serverlist_access";

    public static final String FLURRY_EVENT_get_serverlist_http_success = "serverlist_http_success";
    public static final String FLURRY_EVENT_get_serverlist_http_fail = "serverlist_http_fail";
    public static final String FLURRY_EVENT_get_server_firebase_fail = "server_firebase_fail";
    public static final String FLURRY_EVENT_get_server_firebase_success = "server_firebase_success";
    public static final String FLURRY_EVENT_get_server_api_success = "get_server_api_success";
    public static final String FLURRY_EVENT_get_server_api_fail = "get_server_api_fail";

    public static final String FLURRY_EVENT_Rate_guidance_impression = "Rate_guidance_impression";
    public static final String FLURRY_EVENT_Rate_guidance_close = "Rate_guidance_close";

    public static final String FLURRY_EVENT_get_server_start = "get_server_start";
    public static final String FLURRY_EVENT_Get_server_fail = "Get_server_fail";
    public static final String FLURRY_EVENT_Get_server_success = "Get_server_success";
    public static final String FLURRY_EVENT_Get_server_dns_time = "Get_server_dns_time";

    /**
     * Holds one event's name and parameters. The base map outlives send, so a reused builder sends
     * earlier parameters again unless a setter overwrites them.
     */
    @Keep
    public static class Builder {
        private String name;
        private Map<String, String> base = new HashMap<>();

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        /**
         * Adds the shared device context: the network label from NetworkUtils.getNetworkName, plus
         * the SIM country ISO and SIM operator name. Each value is stored as returned, empty
         * strings included.
         */
        public Builder basePara(ConnectivityManager connectivityManager,
                                TelephonyManager telephonyManager,
                                WifiManager wifiManager) {
            base.put(FLURRY_EVENT_PARAMETER_NETWORK, NetworkUtils.getNetworkName(connectivityManager,
                    telephonyManager, wifiManager));
            base.put(FLURRY_EVENT_PARAMETER_COUNTRY, SimUtils.getSimCountryIso(telephonyManager));
            base.put(FLURRY_EVENT_PARAMETER_OPERATOR, SimUtils.getSimOperatorName(telephonyManager));
            return this;
        }

        public Builder withServerAmount(String serverAmount) {
            base.put(FLURRY_EVENT_PARAMETER_Server_amount, serverAmount);
            return this;
        }


        /**
         * Shares the Fail_reason key with the int overload, so whichever is called last wins.
         */
        public Builder withFailReason(String reason) {
            base.put(FLURRY_EVENT_PARAMETER_Fail_reason, reason);
            return this;
        }

        /**
         * Maps a numeric code to a label: 0 becomes user_reject and any positive value becomes
         * other. A negative value leaves the empty string, which is still stored under
         * Fail_reason.
         */
        public Builder withFailReason(int reason) {
            String failReason = "";
            if (reason == 0) {
                failReason = "user_reject";
            } else if (reason >= 1) {
                failReason = "other";
            }
            base.put(FLURRY_EVENT_PARAMETER_Fail_reason, failReason);
            return this;
        }

        /**
         * Buckets a duration in milliseconds, with inclusive upper bounds. For example, 500 gives
         * 0-0.5s, 501 gives 0.5s-1s and 4200 gives 3s-5s, while zero or a negative value keeps
         * "0".
         */
        public Builder withTimeConsumed(long t) {
            String timeConsumed = "0";
            if (t > 0 && t <= 500) {
                timeConsumed = "0-0.5s";
            } else if (t > 500 && t <= 1000) {
                timeConsumed = "0.5s-1s";
            } else if (t > 1000 && t <= 3000) {
                timeConsumed = "1s-3s";
            } else if (t > 3000 && t <= 5000) {
                timeConsumed = "3s-5s";
            } else if (t > 5000 && t <= 10000) {
                timeConsumed = "5s-10s";
            } else if (t > 10000) {
                timeConsumed = "10s+";
            }

            base.put(FLURRY_EVENT_PARAMETER_Time_consumed, timeConsumed);
            return this;
        }

        public Builder withUserCountry(String country) {
            base.put(FLURRY_EVENT_PARAMETER_User_country, country);
            return this;
        }

        /**
         * Keeps only the third comma-separated field, so "a,b,c,d" stores c. With fewer than three
         * fields the index throws ArrayIndexOutOfBoundsException, and a null string throws
         * NullPointerException.
         */
        public Builder withNowServer(String server) {
            String nowserver = server.split(",")[2];
            base.put(FLURRY_EVENT_PARAMETER_now_server, nowserver);
            return this;
        }

        /**
         * Same third-field extraction as withNowServer, stored under Previous_server.
         */
        public Builder withPreviousServer(String server) {
            String previousServer = server.split(",")[2];
            base.put(FLURRY_EVENT_PARAMETER_Previous_server, previousServer);
            return this;
        }

        /**
         * A null or empty time yields yes, and any other text yields no.
         */
        public Builder withFirstConnect(String time) {
            String FirstConnect = "yes";
            if (TextUtils.isEmpty(time)) {
                FirstConnect = "yes";
            } else {
                FirstConnect = "no";
            }
            base.put(FLURRY_EVENT_PARAMETER_First_connect, FirstConnect);
            return this;
        }
        public Builder withDisconnectType(String disconnectType){
            base.put(FLURRY_EVENT_PARAMETER_Disconnect_type, disconnectType);
            return this;
        }
        /**
         * Appends s to Java's default double text, so 1.25 gives 1.25s and 2 gives 2.0s.
         */
        public Builder withTotalDnsTime(double time){
            base.put(FLURRY_EVENT_PARAMETER_total_dns_time,time+"s");
            return this;
        }

        /**
         * Integer division truncates to whole minutes before bucketing. So 119999 ms is 1 min and
         * counts as <=1 min, while 179999 ms is 2 min and lands in 1-3 min. Negative durations
         * also fall in <=1 min, and the branches cover every long, so "0" is never kept.
         */
        public Builder withConnectTime(long time) {
            String connecttime = "0";
            long mintime = time / (60 * 1000);
            if (mintime <= 1) {
                connecttime = "<=1 min";
            } else if (mintime > 1 && mintime <= 3) {
                connecttime = "1-3 min";
            } else if (mintime > 3 && mintime <= 5) {
                connecttime = "3-5 min";
            } else if (mintime > 5 && mintime <= 10) {
                connecttime = "5-10 min";
            } else if (mintime > 10 && mintime <= 30) {
                connecttime = "10-30 min";
            } else if (mintime > 30 && mintime <= 60) {
                connecttime = "30-60 min";
            } else if (mintime > 60) {
                connecttime = ">1h";
            }
            base.put(FLURRY_EVENT_PARAMETER_Connect_time, connecttime);
            return this;
        }
        /**
         * Parses a decimal byte count and buckets it in 1024-based megabyte steps (10*1024*1024 =
         * 10485760 bytes); for example, 52428800 gives 10-100MB. Non-numeric or null input throws
         * NumberFormatException from Long.valueOf.
         */
        public Builder withSentBytes(String sendBytes){
            String sendbytes="0";
            long bytes=Long.valueOf(sendBytes);
            // The largest bound, 1000*1024*1024 = 1048576000, still fits in an int, so these
            // products don't overflow before being compared with the long.
            if(bytes<=10*1024*1024){
                sendbytes="<=10M";
            }else if(bytes>10*1024*1024&&bytes<=100*1024*1024){
                sendbytes="10-100MB";
            }else if(bytes>100*1024*1024&&bytes<=500*1024*1024){
                sendbytes="100-500MB";
            }else if(bytes>500*1024*1024&&bytes<=1000*1024*1024){
                sendbytes="500MB-1GB";
            }else if(bytes>1000*1024*1024){
                sendbytes=">1GB";
            }
            base.put(FLURRY_EVENT_PARAMETER_Sent_bytes, sendbytes);
            return this;
        }
        /**
         * Same parsing, bounds and labels as withSentBytes, stored under Received_bytes.
         */
        public Builder withReceivedBytes(String reveivedBytes){
            String revievedbytes="0";
            long bytes=Long.valueOf(reveivedBytes);
            if(bytes<=10*1024*1024){
                revievedbytes="<=10M";
            }else if(bytes>10*1024*1024&&bytes<=100*1024*1024){
                revievedbytes="10-100MB";
            }else if(bytes>100*1024*1024&&bytes<=500*1024*1024){
                revievedbytes="100-500MB";
            }else if(bytes>500*1024*1024&&bytes<=1000*1024*1024){
                revievedbytes="500MB-1GB";
            }else if(bytes>1000*1024*1024){
                revievedbytes=">1GB";
            }
            base.put(FLURRY_EVENT_PARAMETER_Received_bytes, revievedbytes);
            return this;
        }

        public Builder withStartType(String startType){
            base.put(FLURRY_EVENT_PARAMETER_Start_type,startType);
            return this;
        }
        public Builder withServerSource(String sources){
            base.put(FLURRY_EVENT_PARAMETER_server_source,sources);
            return this;
        }

        public Builder withStarSelected(String starSelected){
            base.put(FLURRY_EVENT_PARAMETER_Star_selected,starSelected);
            return this;
        }

        public Builder withFeedback(String feedback){
            base.put(FLURRY_EVENT_PARAMETER_Feedback,feedback);
            return this;
        }

        /**
         * Wraps a single logEvent in its own Flurry session start and end for the given context.
         * Location reporting is turned off before logging, and the map is passed as collected.
         */
        public void send(Context context) {
            FlurryAgent.onStartSession(context);
            FlurryAgent.setReportLocation(false);
            FlurryAgent.logEvent(name, base);
            FlurryAgent.onEndSession(context);
        }
        /**
         * Logs the event as timed (third argument true) without starting a session here.
         * stopTimedEvent must later get the same name to close it.
         */
        public void startTimedEvent(){
            FlurryAgent.logEvent(name, base,true);
        }
    }
    /**
     * Ends a timed event begun by startTimedEvent; eventName has to match the name that builder
     * logged.
     */
    public static void stopTimedEvent(String eventName){
        FlurryAgent.endTimedEvent(eventName);
    }
}
