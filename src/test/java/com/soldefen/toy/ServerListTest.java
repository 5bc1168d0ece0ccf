/*
 * Tests where the main screen gets its server list and what it shows when none arrives: the API
 * through ApiStandIn, then a remote config link, then a remote config JSON, and otherwise the
 * error view. A MockWebServer on localhost serves the sample list at /list and the current config
 * field on any other path, and the remote config URL property points at it so that fetches read
 * that field. Tests launch the activity and wait until a given fragment fills fl_content, then
 * read events, preferences and views. Where no ApiStandIn is started, the API requests fail.
 */
package com.soldefen.toy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.mastervpn.lite.R;
import com.soldefen.host.AndroidHost;
import com.soldefen.host.ApiStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVpnService;

import java.net.InetAddress;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Where the server list comes from, the error view, remote config and the interstitial.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerListTest {
    private static final String LIST = "/list";

    private static final String ALLTIME = "com.soldefen.toy.SHARED.PREF.APP.USING.COUNT.ALLTIME";
    private static final String TODAY = "com.soldefen.toy.SHARED.PREF.APP.USING.COUNT.TODAY";
    private static final String LAST_RECORD = "com.soldefen.toy.SHARED.PREF.LAST.RECORD.TIME";

    private final AndroidHost host = new AndroidHost();
    private final MockWebServer local = new MockWebServer();
    /**
     * Volatile because the MockWebServer dispatcher reads it on its own thread while tests write
     * it.
     */
    private volatile String config = "{}";

    /**
     * A server on this machine: the list path answers the sample list, and any other path the
     * remote config values, which it is the source of.
     */
    @Before
    public void serveLocally() throws Exception {
        final String list = ApiStandIn.sampleList();
        local.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody(LIST.equals(request.getPath()) ? list : config);
            }
        });
        // Port 0 lets the system pick a free port; local.url then gives the full address.
        local.start(InetAddress.getByName("localhost"), 0);
        // Points remote config fetches at the local server; stopLocal clears the property again.
        System.setProperty(FirebaseRemoteConfig.URL_PROPERTY, local.url("/config").toString());
    }

    @After
    public void stopLocal() throws Exception {
        System.clearProperty(FirebaseRemoteConfig.URL_PROPERTY);
        local.shutdown();
    }

    /**
     * Fetches and activates these remote config values before the app asks for them.
     */
    private void activateRemoteConfig(String values) throws Exception {
        config = values;
        // An expiration of 0 forces a fresh fetch instead of cached values, and waiting for it
        // first makes the activated values the ones the app reads.
        Task<Void> fetch = FirebaseRemoteConfig.getInstance().fetch(0);
        host.waitUntil(fetch::isComplete);
        FirebaseRemoteConfig.getInstance().activateFetched();
    }

    private Fragment shown(ActivityController<MainActivity> controller) {
        // The fragment in fl_content tells which view is up: loading, list or error.
        return controller.get().getSupportFragmentManager().findFragmentById(R.id.fl_content);
    }

    private ActivityController<MainActivity> launchUntil(Class<? extends Fragment> view) throws Exception {
        ActivityController<MainActivity> controller = host.launch();
        host.waitUntil(() -> view.isInstance(shown(controller)));
        return controller;
    }

    @Test
    public void theApiDownTheListComesFromTheRemoteConfigLink() throws Exception {
        activateRemoteConfig("{\"server_link\": \"" + local.url(LIST) + "\"}");

        launchUntil(ProxyListFragment.class);

        // Two API failure events come before the list is read once over the link, and the source
        // is reported as firebase_serverlink.
        assertEquals(2, Events.named("get_server_api_fail").size());
        assertEquals(1, Events.named("serverlist_http_success").size());
        assertTrue(Events.named("Get_server_success").get(0).contains("server_source=firebase_serverlink"));
    }

    @Test
    public void theApiDownAndNoLinkTheListComesFromTheRemoteConfigJson() throws Exception {
        // quote escapes the list so it can sit inside the config as a JSON string value.
        activateRemoteConfig("{\"server_list\": " + org.json.JSONObject.quote(ApiStandIn.sampleList()) + "}");

        ActivityController<MainActivity> controller = launchUntil(ProxyListFragment.class);

        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler_view);
        assertEquals(3, list.getAdapter().getItemCount());
        assertTrue(Events.named("Get_server_success").get(0).contains("server_source=firebase_serverlist"));
    }

    @Test
    public void everySourceDownShowsTheErrorViewAfterASecondAndRetryAsksAgain() throws Exception {
        long start = System.currentTimeMillis();
        ActivityController<MainActivity> controller = launchUntil(ErrorFragment.class);
        // The error view appears no sooner than one second after launch.
        assertTrue(System.currentTimeMillis() - start >= 1000);
        assertEquals(1, Events.named("Get_server_fail").size());

        try (ApiStandIn api = ApiStandIn.start()) {
            controller.get().findViewById(R.id.retry).performClick();
            host.settle();
            // Retry shows the loading view first and then, with the API now up, the list.
            assertTrue(shown(controller) instanceof LoadingFragment);
            host.waitUntil(() -> shown(controller) instanceof ProxyListFragment);
        }
    }

    @Test
    public void noNetworkFailsTheRequest() throws Exception {
        ConnectivityManager cm = ToyApplication.getConnectivityManager();
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the request fails with reason network not available; finally
        // restores the network even when the wait fails.
        shadowOf(cm).setActiveNetworkInfo(null);
        try (ApiStandIn api = ApiStandIn.start()) {
            launchUntil(ErrorFragment.class);
        } finally {
            shadowOf(cm).setActiveNetworkInfo(network);
        }
        assertTrue(Events.named("API_serverlist_access").get(0).contains("Fail_reason=network not available"));
    }

    /**
     * Installs a settings screen that handles the action.
     */
    private static void settings(MainActivity activity, String name, String action) throws Exception {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Adds an activity with a default-category filter for the action, so an implicit intent
        // for it can resolve.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(new ComponentName("settings", name));
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(new ComponentName("settings", name), filter);
    }

    @Test
    public void aMissingOrEmptyListShowsTheErrorViewWhoseTextOpensTheSettings() throws Exception {
        try (ApiStandIn api = ApiStandIn.start()) {
            // Both a body without proxies and an empty proxies array end in the error view.
            api.answer("{}");
            launchUntil(ErrorFragment.class);

            api.answer("{\"proxies\":[]}");
            MainActivity activity = launchUntil(ErrorFragment.class).get();

            activity.findViewById(R.id.tv_error_check_network).performClick();
            // With no settings screen installed the click starts nothing.
            assertEquals(null, shadowOf(activity).getNextStartedActivity());

            settings(activity, "General", Settings.ACTION_SETTINGS);
            activity.findViewById(R.id.tv_error_check_network).performClick();
            assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

            // Once a Wifi screen exists the click opens the wifi settings action instead of the
            // general one.
            settings(activity, "Wifi", Settings.ACTION_WIFI_SETTINGS);
            activity.findViewById(R.id.tv_error_check_network).performClick();
            assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        }
    }

    @Test
    public void eachShownListCountsAUseAndTodayRestartsAfter24Hours() throws Exception {
        // A null prepare result means consent is already given, so the seeded cache is used at
        // launch.
        ShadowVpnService.setPrepareResult(null);
        long hour = 60 * 60 * 1000;
        SharedPreferences prefs = ToyApplication.sharedPreferences;
        // Seeds 7 uses all-time, 3 today and a last record 23 hours ago.
        prefs.edit().putString("com.soldefen.toy.SHARED.PREF.CACHE.PROXY.LIST", ApiStandIn.sampleList()).putInt(ALLTIME, 7)
                .putInt(TODAY, 3).putLong(LAST_RECORD, System.currentTimeMillis() - 23 * hour).apply();
        host.launch();
        // Within 24 hours both counters rise by one, to 8 and 4.
        assertEquals(8, prefs.getInt(ALLTIME, 0));
        assertEquals(4, prefs.getInt(TODAY, 0));

        // 25 hours after the last record, today restarts at 1 while all-time goes on to 9.
        prefs.edit().putLong(LAST_RECORD, System.currentTimeMillis() - 25 * hour).apply();
        host.launch();
        assertEquals(9, prefs.getInt(ALLTIME, 0));
        assertEquals(1, prefs.getInt(TODAY, 0));
    }

    @Test
    public void onStartFetchesAndActivatesTheRemoteConfigOrReportsWhyNot() throws Exception {
        config = "{\"enable_ads\": \"true\"}";
        host.launch();
        host.waitUntil(() -> !Events.named("server_firebase_success").isEmpty());
        // Launch fetches and activates the served values, so enable_ads reads true.
        assertTrue(FirebaseRemoteConfig.getInstance().getBoolean("enable_ads"));

        // With the URL property cleared the fetch fails, reported with reason no remote config
        // source.
        System.clearProperty(FirebaseRemoteConfig.URL_PROPERTY);
        host.launch();
        host.waitUntil(() -> !Events.named("server_firebase_fail").isEmpty());
        assertTrue(Events.named("server_firebase_fail").get(0).contains("Fail_reason=no remote config source"));
    }

    @Test
    public void theInterstitialShowsOnStartWhenLoadedAndEnabled() throws Exception {
        ActivityController<MainActivity> controller = host.launch();
        host.waitUntil(() -> !Events.named("server_firebase_success").isEmpty());
        // The first start logs one interstitial load and, with ads not yet enabled, no show.
        assertEquals(1, Events.lines("InterstitialAd").size());
        assertTrue(Events.lines("InterstitialAd").get(0).startsWith("load"));

        activateRemoteConfig("{\"enable_ads\": \"true\"}");
        // With enable_ads true, the restart shows the loaded ad and then loads the next one.
        controller.stop().start();
        host.settle();

        assertTrue(Events.lines("InterstitialAd").get(1).startsWith("show"));
        assertTrue(Events.lines("InterstitialAd").get(2).startsWith("load"));
        assertTrue(ToyApplication.interstitialAd.isLoaded());
    }
}
