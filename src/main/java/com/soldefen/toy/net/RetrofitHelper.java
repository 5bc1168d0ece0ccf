/*
 * Builds one shared Retrofit client for the server-list API, whose OkHttp interceptor falls back
 * through several sources. The request is first tried twice as sent. If both attempts throw and
 * the request is for the default server-list endpoint, it is tried once more against a link from
 * Firebase Remote Config, and if that fails too, a JSON string from Remote Config is served as a
 * synthetic 200 response. Each attempt reports an event through FlurryReporter, and one summary
 * event records which source answered and how long it took; getRetrofit is the entry point and
 * buildRetrofit creates the instance lazily.
 */
package com.soldefen.toy.net;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;

import android.text.TextUtils;

import okio.Buffer;
import okio.BufferedSource;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.soldefen.reporter.report.FlurryReporter;
import com.soldefen.reporter.report.NetworkUtils;
import com.soldefen.reporter.report.SimUtils;
import com.soldefen.toy.Logger;
import com.soldefen.toy.ToyApplication;
import com.soldefen.vpnlib.model.Vpn;

import java.io.IOException;
import java.nio.charset.Charset;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;

public class RetrofitHelper {
    /**
     * Must stay volatile for the double-checked locking below, so a thread reading it outside the
     * lock sees a fully built instance.
     */
    private static volatile Retrofit retrofitInstance = null;

    public interface Api {
        @GET("https://api.vpn.example:9998/api/proxy/hotspotandroid")
        Call<Vpn> getVpn();
    }

    private static Retrofit buildRetrofit() {
        // The outer check skips locking once the instance exists; the inner check stops two
        // threads that both saw null from each building a client.
        if (retrofitInstance == null) {
            synchronized (RetrofitHelper.class) {
                if (retrofitInstance == null) {
                    // The Gson converter turns each response body, network or synthetic, into a
                    // Vpn.
                    retrofitInstance = new Retrofit.Builder()
                            .addConverterFactory(GsonConverterFactory.create())
                            .baseUrl("http://api.vpn.example")
                            .client(
                                    new OkHttpClient()
                                            .newBuilder()
                                            .addInterceptor(new Interceptor() {
                                                // Tries the API twice, then the remote-config server link,
                                                // then the remote-config server list JSON.
                                                @Override
                                                public Response intercept(Interceptor.Chain chain) throws IOException {

                                                    long startTime = System.currentTimeMillis();
                                                    // The fallback steps compare the full request URL
                                                    // string to this constant, so it must match the Api
                                                    // path exactly; a request for any other URL, or with
                                                    // query parameters, fails after the two direct
                                                    // attempts.
                                                    final String DEFAULT_SERVER_LIST_ENDPOINT = "https://api.vpn.example:9998/api/proxy/hotspotandroid";
                                                    // Summary event: whichever step succeeds sets its
                                                    // server source, and it is sent only once a response
                                                    // exists.
                                                    FlurryReporter.Builder builder = new FlurryReporter.Builder()
                                                            .basePara(ToyApplication.getConnectivityManager(), ToyApplication.getTelephonyManager(), ToyApplication.getWifiManager())
                                                            .name("Get_server_success")
                                                            .withUserCountry(SimUtils.getSimCountryIso(ToyApplication.getTelephonyManager()));

                                                    Logger.logDebug("0. requestURLLLL", chain.request().url().url().toString());
                                                    // When offline, the failure is padded to at least
                                                    // one second from startTime; if the check took 200
                                                    // ms, the thread sleeps 800 ms before throwing, and
                                                    // the IOException fails the Retrofit call.
                                                    if (!NetworkUtils.isNetworkConnected(ToyApplication.getConnectivityManager())) {
                                                        if (System.currentTimeMillis() - startTime < 1000) {
                                                            try {
                                                                Thread.sleep(1000 - (System.currentTimeMillis() - startTime));
                                                            } catch (InterruptedException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                        throw new IOException("network not available");
                                                    }


                                                    // Null means no source has answered yet; each later
                                                    // step runs only while it is still null.
                                                    Response response = null;
                                                    try {
                                                        Logger.logDebug("1. requestURLLLL", chain.request().url().url().toString());
                                                        // proceed returns a Response for any HTTP status, so
                                                        // only a thrown exception counts as failure here; a
                                                        // 500 reply ends the fallback chain at this step.
                                                        response = chain.proceed(chain.request());
                                                        new FlurryReporter.Builder()
                                                                .basePara(ToyApplication.getConnectivityManager(), ToyApplication.getTelephonyManager(), ToyApplication.getWifiManager())
                                                                .name("get_server_api_success")
                                                                .withUserCountry(SimUtils.getSimCountryIso(ToyApplication.getTelephonyManager()))
                                                                .withTimeConsumed(System.currentTimeMillis() - startTime)
                                                                .send(ToyApplication.getAppContext());
                                                        builder.withServerSource("api");
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                        new FlurryReporter.Builder()
                                                                .basePara(ToyApplication.getConnectivityManager(), ToyApplication.getTelephonyManager(), ToyApplication.getWifiManager())
                                                                .name("get_server_api_fail")
                                                                .withUserCountry(SimUtils.getSimCountryIso(ToyApplication.getTelephonyManager()))
                                                                .withTimeConsumed(System.currentTimeMillis() - startTime)
                                                                .withFailReason(e.getLocalizedMessage())
                                                                .send(ToyApplication.getAppContext());
                                                    }

                                                    // A second identical attempt; its event time still
                                                    // counts from the original startTime, so it includes
                                                    // the first attempt.
                                                    if (response == null) {
                                                        try {
                                                            Logger.logDebug("2. requestURLLLL", chain.request().url().url().toString());
                                                            response = chain.proceed(chain.request());
                                                            new FlurryReporter.Builder()
                                                                    .basePara(ToyApplication.getConnectivityManager(), ToyApplication.getTelephonyManager(), ToyApplication.getWifiManager())
                                                                    .name("get_server_api_success")
                                                                    .withUserCountry(SimUtils.getSimCountryIso(ToyApplication.getTelephonyManager()))
                                                                    .withTimeConsumed(System.currentTimeMillis() - startTime)
                                                                    .send(ToyApplication.getAppContext());
                                                            builder.withServerSource("api");
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                            new FlurryReporter.Builder()
                                                                    .basePara(ToyApplication.getConnectivityManager(), ToyApplication.getTelephonyManager(), ToyApplication.getWifiManager())
                                                                    .name("get_server_api_fail")
                                                                    .withUserCountry(SimUtils.getSimCountryIso(ToyApplication.getTelephonyManager()))
                                                                    .withTimeConsumed(System.currentTimeMillis() - startTime)
                                                                    .withFailReason(e.getLocalizedMessage())
                                                                    .send(ToyApplication.getAppContext());
                                                        }
                                                    }

                                                    if (response == null) {
                                                        String requestURL = chain.request().url().url().toString();

                                                        Logger.logDebug("3. requestURLLLL", requestURL);
                                                        // Only the default endpoint has Remote Config
                                                        // fallbacks.
                                                        if (requestURL.equals(DEFAULT_SERVER_LIST_ENDPOINT)) {
                                                            String serverlistVpnlink = FirebaseRemoteConfig.getInstance().getString("server_link");

                                                            // An empty server_link value skips this step and
                                                            // goes straight to the JSON fallback.
                                                            if (!TextUtils.isEmpty(serverlistVpnlink)) {
                                                                Logger.logDebug("3.1 requestURLLLL", "default link " + requestURL + " remote link " + serverlistVpnlink);
                                                                // newBuilder keeps the method and headers of the
                                                                // original request and changes only the URL.
                                                                Request newRequest = chain
                                                                        .request()
                                                                        .newBuilder()
                                                                        .url(serverlistVpnlink)
                                                                        .build();
                                                                Logger.logDebug("3.2 requestURLLLL", "default link " + requestURL + " newRequest link " + newRequest.url().url().toString());
                                                                try {
                                                                    // Resetting startTime makes this attempt's events
                                                                    // time only this request; the final padding and the
                                                                    // summary event also measure from here afterwards.
                                                                    startTime = System.currentTimeMillis();
                                                                    response = chain.proceed(newRequest);
                                                                    new FlurryReporter.Builder()
                                                                            .basePara(ToyApplication.getConnectivityManager(), ToyApplication.getTelephonyManager(), ToyApplication.getWifiManager())
                                                                            .name("serverlist_http_success")
                                                                            .withUserCountry(SimUtils.getSimCountryIso(ToyApplication.getTelephonyManager()))
                                                                            .withTimeConsumed(System.currentTimeMillis() - startTime)
                                                                            .send(ToyApplication.getAppContext());
                                                                    builder.withServerSource("firebase_serverlink");
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                    new FlurryReporter.Builder()
                                                                            .basePara(ToyApplication.getConnectivityManager(), ToyApplication.getTelephonyManager(), ToyApplication.getWifiManager())
                                                                            .name("serverlist_http_fail")
                                                                            .withUserCountry(SimUtils.getSimCountryIso(ToyApplication.getTelephonyManager()))
                                                                            .withTimeConsumed(System.currentTimeMillis() - startTime)
                                                                            .withFailReason(e.getLocalizedMessage())
                                                                            .send(ToyApplication.getAppContext());
                                                                }
                                                            }
                                                        }
                                                    }

                                                    if (response == null) {
                                                        String requestURL = chain.request().url().url().toString();

                                                        Logger.logDebug("4. requestJson", requestURL);
                                                        if (requestURL.equals(DEFAULT_SERVER_LIST_ENDPOINT)) {
                                                            // The whole server list as a JSON string; when it is
                                                            // empty, no synthetic response is made and the call
                                                            // fails below.
                                                            final String json = FirebaseRemoteConfig.getInstance().getString("server_list");
                                                            Logger.logDebug("4.1 requestJson", "default link " + requestURL + ", json" + json);
                                                            if (!TextUtils.isEmpty(json)) {
                                                                Logger.logDebug("4.2 requestJson", "default link " + requestURL + "json" + json);
                                                                // Request, protocol, code and message are all set
                                                                // because OkHttp's Response.Builder needs each of
                                                                // them to build a Response.
                                                                response = new Response.Builder().code(200)
                                                                        .message("from firebase json")
                                                                        .protocol(Protocol.HTTP_1_1)
                                                                        .request(chain.request().newBuilder().build())
                                                                        .body(new ResponseBody() {
                                                                            @Override
                                                                            public MediaType contentType() {
                                                                                return MediaType.parse("application/json; charset=utf-8");
                                                                            }

                                                                            @Override
                                                                            public long contentLength() {
                                                                                return -1;  // unknown length
                                                                            }

                                                                            @Override
                                                                            public BufferedSource source() {
                                                                                // A new Buffer on each call, so every read of source
                                                                                // starts at the beginning of the JSON; reading a
                                                                                // Buffer consumes its bytes.
                                                                                Buffer buffer = new Buffer();
                                                                                buffer.writeString(json, Charset.forName("utf-8"));
                                                                                return buffer;
                                                                            }
                                                                        })
                                                                        .build();
                                                                // Marks the summary event as served from the Remote
                                                                // Config list rather than over the network.
                                                                builder.withServerSource("firebase_serverlist");
                                                            }
                                                        }
                                                    }

                                                    // Every source has failed; the wait is padded to one
                                                    // second, so if the Remote Config link attempt
                                                    // failed after 300 ms, the thread sleeps 700 ms
                                                    // before reporting and throwing.
                                                    if (response == null) {
                                                        if (System.currentTimeMillis() - startTime < 1000) {
                                                            try {
                                                                Thread.sleep(1000 - (System.currentTimeMillis() - startTime));
                                                            } catch (InterruptedException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                        new FlurryReporter.Builder()
                                                                .basePara(ToyApplication.getConnectivityManager(), ToyApplication.getTelephonyManager(), ToyApplication.getWifiManager())
                                                                .name("Get_server_fail")
                                                                .withUserCountry(SimUtils.getSimCountryIso(ToyApplication.getTelephonyManager()))
                                                                .withTimeConsumed(System.currentTimeMillis() - startTime)
                                                                .send(ToyApplication.getAppContext());
                                                        // Throwing IOException is how an interceptor fails
                                                        // the call; Retrofit passes it to the caller as a
                                                        // network failure.
                                                        throw new IOException("custom io exception can't reach remote server");
                                                    }
                                                    // The summary event is sent once per successful
                                                    // request, with its elapsed time measured from the
                                                    // latest startTime.
                                                    builder.withTimeConsumed(System.currentTimeMillis() - startTime)
                                                            .send(ToyApplication.getAppContext());
                                                    Logger.logDebug("5.1", "intercept response body " + response.body().contentType());
                                                    return response;
                                                }
                                            }).build()
                            )
                            .build();
                }
            }
        }
        return retrofitInstance;
    }

    /**
     * Returns the existing instance without entering buildRetrofit; buildRetrofit repeats the null
     * check, so calling it directly is also allowed.
     */
    public static Retrofit getRetrofit() {
        if (retrofitInstance == null) {
            return buildRetrofit();
        } else {
            return retrofitInstance;
        }
    }
}
