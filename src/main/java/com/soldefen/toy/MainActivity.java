/*
 * Main screen that gets a proxy list, shows it, and drives the bound VPN service. The list comes
 * from the saved-instance bundle, from a JSON cache in shared preferences, or from a Retrofit
 * request started in onStart, and is shown in a loading, error or list fragment. Connect,
 * disconnect and change-server requests reach the service as startService intents. The service
 * reports back through an AIDL listener registered on bind, which sets the connect button's text
 * and selected state on the UI thread. onDestroy reads that button text again to decide whether to
 * keep the cached list. Each step also sends a FlurryReporter event, and each start either shows
 * the shared interstitial or begins loading it.
 */
package com.soldefen.toy;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.net.VpnService;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mastervpn.lite.R;
import com.soldefen.reporter.report.FlurryReporter;
import com.soldefen.reporter.report.SimUtils;
import com.soldefen.toy.net.RetrofitHelper;
import com.soldefen.utils.AppRater;
import com.soldefen.vpnlib.IRunningStateListener;
import com.soldefen.vpnlib.ToyVpnServiceInterface;
import com.soldefen.vpnlib.model.Proxy;
import com.soldefen.vpnlib.model.Vpn;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static com.soldefen.toy.ToyApplication.getAppContext;
import static com.soldefen.toy.ToyApplication.getConnectivityManager;
import static com.soldefen.toy.ToyApplication.getTelephonyManager;
import static com.soldefen.toy.ToyApplication.getWifiManager;
import static com.soldefen.toy.ToyApplication.interstitialAd;
import static com.soldefen.toy.ToyApplication.sharedPreferences;

/**
 * One click handler serves the retry, connect, list item and network-check views, and onClick
 * dispatches on the view id.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request codes for startActivityForResult. onActivityResult sends a CONNECT intent for FIRST
     * and a CHANGE.SERVER intent for CHANGE_SERVER.
     */
    private static final int VPN_CONFIGURATION_FIRST = 1;
    private static final int VPN_CONFIGURATION_CHANGE_SERVER = 2;

    /**
     * Current proxy list. Null, a null proxy list or an empty one all count as "nothing loaded",
     * and in that case onStart fetches again.
     */
    private Vpn vpn;

    /**
     * The request in flight. The retry branch of onClick replaces it with a new one.
     */
    private Call<Vpn> vpnCall;
    /**
     * Shared by the request made in onStart and the one made on retry, so both update the same vpn
     * field and fragment.
     */
    private Callback<Vpn> vpnCallback = new Callback<Vpn>() {
        @Override
        public void onResponse(Call<Vpn> call, Response<Vpn> response) {
            Logger.logDebug("onResponse", "response body " + response.body());
            // For a non-2xx HTTP response Retrofit returns a null body, so vpn becomes null and
            // the error fragment follows below.
            vpn = response.body();

            // The server count is null when no list arrived. The fail reason is always the HTTP
            // status code, for example "200" even on success.
            new FlurryReporter.Builder().basePara(getConnectivityManager(), getTelephonyManager(), getWifiManager())
                    .name("API_serverlist_access").withServerAmount(vpn == null || vpn.getProxies() == null ? null : vpn.getProxies().size() + "")
                    .withFailReason(response.code() + "")
                    .withTimeConsumed(System.currentTimeMillis() - requestStartTime).send(MainActivity.this);

            // A result that arrives after onStop is still stored in vpn, but no fragment
            // transaction is made while the activity is stopped, because commit() can throw once
            // state has been saved.
            if (isForeground) {
                if (vpn != null && vpn.getProxies() != null) {
                    // Reapplies the previously selected proxy by its stored string. An empty
                    // default means nothing was selected before.
                    String lastProxy = sharedPreferences.getString("com.soldefen.toy.SHARED.PREF.SELECTED.PROXY", "");

                    vpn.chooseProxy(lastProxy);
                }

                // Also reached with a null or empty vpn, which showProxyList turns into the error
                // fragment.
                showProxyList(vpn);
            }
        }

        @Override
        public void onFailure(Call<Vpn> call, Throwable t) {
            Logger.logError("failure", "", t);

            new FlurryReporter.Builder().basePara(getConnectivityManager(), getTelephonyManager(), getWifiManager())
                    .name("API_serverlist_access").withServerAmount(null).withFailReason(t.getMessage())
                    .withTimeConsumed(System.currentTimeMillis() - requestStartTime).send(MainActivity.this);

            if (isForeground) {
                getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(android.R.anim.fade_in, 0)
                        .replace(R.id.fl_content, ErrorFragment.newInstance(MainActivity.this))
                        .commit();
            }
        }
    };

    /**
     * Binder proxy to the service. It is set in onServiceConnected and cleared in
     * onServiceDisconnected, and while it is null a tap on connect only rebinds.
     */
    private ToyVpnServiceInterface vpnInterface;
    /**
     * Binder callbacks run on a binder thread, so every UI change is posted with runOnUiThread.
     * onServiceConnected also calls onVpnRunningChanged directly on the main thread, where
     * runOnUiThread runs the action at once.
     */
    private IRunningStateListener vpnStateCallback = new IRunningStateListener.Stub() {
        @Override
        public void onVpnRunningChanged(final boolean running) {

            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (running) {
                        View btnConnect = MainActivity.this.findViewById(R.id.connect);

                        if (btnConnect != null && btnConnect instanceof Button) {
                            btnConnect.setEnabled(true);
                            ((Button) btnConnect).setText("CONNECTED");
                            btnConnect.setSelected(true);
                        }

                        // When the service reports running, prepareVpn sends CHANGE.SERVER with
                        // the current proxy list, once one has loaded.
                        prepareVpn();

                        // Gives the rate dialog a chance each time the service reports running,
                        // including on rebind when it is already running.
                        AppRater.maybeShowRateDialog(
                                MainActivity.this, sharedPreferences, "com.soldefen.toy.stage.connect",
                                fragmentContainer, getConnectivityManager(),
                                getTelephonyManager(), getWifiManager());
                    } else {
                        View btnConnect = MainActivity.this.findViewById(R.id.connect);

                        if (btnConnect != null && btnConnect instanceof Button) {
                            btnConnect.setEnabled(true);
                            ((Button) btnConnect).setText("CONNECT");
                            btnConnect.setSelected(false);
                        }
                    }
                }
            });
        }

        @Override
        public void onVpnStopped() {

            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    View btnConnect = MainActivity.this.findViewById(R.id.connect);

                    if (btnConnect != null && btnConnect instanceof Button) {
                        btnConnect.setEnabled(true);
                        ((Button) btnConnect).setText("CONNECT");
                        btnConnect.setSelected(false);
                    }

                    // A stop report leaves the button at "CONNECT" and shows a failure message.
                    CoordinatorLayout coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinate);

                    Snackbar snackbar =
                            Snackbar.make(coordinatorLayout, "Establish vpn failed, please try again.", Snackbar
                                    .LENGTH_SHORT);
                    // White text on blue at alpha 150 of 255, the same style the server-switch
                    // message uses.
                    styleSnackbar(snackbar, Color.WHITE, Color.argb(150, 0, 0, 255)).show();
                }
            });
        }
    };
    private FrameLayout fragmentContainer;
    private long requestStartTime;

    /**
     * Besides choosing the error or list fragment, each successful display also bumps the usage
     * counters in shared preferences.
     */
    private void showProxyList(Vpn vpn) {
        // Show error view if get null vpn
        if (vpn == null || vpn.getProxies() == null || vpn.getProxies().size() == 0) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fl_content, ErrorFragment.newInstance(this))
                    .commit();

            return;
        }

        // Increment times of using app
        sharedPreferences.edit().putInt("com.soldefen.toy.SHARED.PREF.APP.USING.COUNT.ALLTIME", sharedPreferences.getInt
                ("com.soldefen.toy.SHARED.PREF.APP.USING.COUNT.ALLTIME", 0) + 1).apply();
        // Increment times of using app today
        long lastRecordTime = sharedPreferences.getLong("com.soldefen.toy.SHARED.PREF.LAST.RECORD.TIME", 0L);
        long currentTime = System.currentTimeMillis();

        // The "today" count is a rolling window, not a calendar day, because each use inside 24
        // hours moves the stored time forward. For example, uses at 0 h, 20 h and 40 h give a
        // count of 3, since each gap is under 24 hours.
        if (lastRecordTime != 0L && (currentTime - lastRecordTime) < 24 * 60 * 60 * 1000) {
            sharedPreferences.edit().putInt("com.soldefen.toy.SHARED.PREF.APP.USING.COUNT.TODAY", sharedPreferences.getInt
                    ("com.soldefen.toy.SHARED.PREF.APP.USING.COUNT.TODAY", 0) + 1).apply();
            sharedPreferences.edit().putLong("com.soldefen.toy.SHARED.PREF.LAST.RECORD.TIME", currentTime).apply();
        } else {
            // This branch runs on the first record ever (stored time 0) or after a gap of 24 hours
            // or more, and it restarts the count at 1.
            sharedPreferences.edit().putInt("com.soldefen.toy.SHARED.PREF.APP.USING.COUNT.TODAY", 1).apply();
            sharedPreferences.edit().putLong("com.soldefen.toy.SHARED.PREF.LAST.RECORD.TIME", currentTime).apply();
        }

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fl_content, ProxyListFragment.newInstance(this, vpn))
                .commit();
    }

    /**
     * Set in onStart and cleared in onStop. The Retrofit callbacks read it to decide whether they
     * may swap fragments.
     */
    private boolean isForeground = false;
    /**
     * Created with XML defaults in onCreate, which always runs before onStart reads enable_ads
     * from it.
     */
    private FirebaseRemoteConfig remoteConfig;

    @Override
    protected void onStart() {
        Logger.logDebug("vpn", "onStart vpn is: " + vpn);
        super.onStart();

        FlurryAgent.onStartSession(this);
        FlurryAgent.setReportLocation(false);

        isForeground = true;

        // The network fetch runs only when neither the bundle nor the cache supplied a non-empty
        // list.
        if (vpn == null || (vpn.getProxies() == null || vpn.getProxies().size() == 0)) {
            // Show loading view
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fl_content, LoadingFragment.newInstance())
                    .commit();

            // Get an instance of vpn retrofit apis
            vpnCall = RetrofitHelper.getRetrofit()
                    .create(RetrofitHelper.Api.class)
                    .getVpn();

            // Enqueue call
            vpnCall.enqueue(vpnCallback);

            // The Retrofit callbacks subtract this from the current time to report how long the
            // request took.
            requestStartTime = System.currentTimeMillis();

            // Remote config is refreshed only alongside a list fetch. When the list came from the
            // bundle or the cache, the last activated values are used.
            fetchRemoteConfig();

            new FlurryReporter.Builder().basePara(getConnectivityManager(), getTelephonyManager(), getWifiManager())
                    .name("get_server_start")
                    .withUserCountry(SimUtils.getSimCountryIso(getTelephonyManager()))
                    .withStartType("app_launch").send(this);
        }

        // Show admob interstitial
        Logger.logDebug("vpn", remoteConfig.getBoolean("enable_ads") + "");
        // The ad shows only when it is loaded and enable_ads is true. Otherwise a load starts
        // unless one is already loaded or pending, so a later start can show it, and the warning
        // is logged even when the ad was loaded but disabled.
        if (interstitialAd.isLoaded() && remoteConfig.getBoolean("enable_ads")) {
            interstitialAd.show();
        } else {
            if (!interstitialAd.isLoading() && !interstitialAd.isLoaded()){
                AdRequest adRequest = new AdRequest.Builder().build();
                interstitialAd.loadAd(adRequest);
            }

            Logger.logWarning("TAG", "The interstitial wasn't loaded yet.");
        }
    }

    /**
     * The argument 10 is the cache expiration in seconds. Registering the listener with the
     * activity ties it to the activity's lifecycle.
     */
    private void fetchRemoteConfig() {
        final long startTime = System.currentTimeMillis();

        remoteConfig.fetch(10).addOnCompleteListener(MainActivity.this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                // Fetched values take effect only after activateFetched, so enable_ads changes
                // apply from the next onStart.
                if (task.isSuccessful()) {
                    Logger.showToast(MainActivity.this, "Fetch Succeeded");
                    // After config data is successfully fetched, it must be activated before newly fetched
                    // values are returned.
                    remoteConfig.activateFetched();

                    new FlurryReporter.Builder().basePara(getConnectivityManager(), getTelephonyManager(), getWifiManager())
                            .name("server_firebase_success")
                            .withUserCountry(SimUtils.getSimCountryIso(getTelephonyManager()))
                            .withTimeConsumed(System.currentTimeMillis() - startTime).send(getAppContext());
                } else {
                    new FlurryReporter.Builder().basePara(getConnectivityManager(), getTelephonyManager(), getWifiManager())
                            .name("server_firebase_fail")
                            .withUserCountry(SimUtils.getSimCountryIso(getTelephonyManager()))
                            .withTimeConsumed(System.currentTimeMillis() - startTime)
                            .withFailReason(task.getException().getLocalizedMessage()).send(getAppContext());
                }
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // From this point the request callbacks only store results and leave the fragments alone.
        isForeground = false;

        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters. The layout must exist before fragments are shown, the bundle is read
        // before the cache so a usable cache wins, and remoteConfig must be set before onStart.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        fragmentContainer = (FrameLayout) findViewById(R.id.fl_content);

        Proxy.randomNum = 0;

        Logger.logDebug("vpn", "onCreate savedInstanceState " + savedInstanceState);
        if (savedInstanceState != null) {
            vpn = savedInstanceState.getParcelable("com.soldefen.toy.VPN.BUNDLE");
        }

        // Check cache proxy list
        String cache = sharedPreferences.getString("com.soldefen.toy.SHARED.PREF.CACHE.PROXY.LIST", "");
        // The cache is used only when VPN permission is already granted, because
        // VpnService.prepare returns null in that case.
        if (!TextUtils.isEmpty(cache) && VpnService.prepare(this) == null) {
            vpn = new Gson().fromJson(cache, new TypeToken<Vpn>() {
            }.getType());
        }

        // Anything but a non-empty list is reset to null, so onStart shows the loading view and
        // fetches.
        if (vpn != null && vpn.getProxies() != null && vpn.getProxies().size() != 0) {
            vpn.chooseProxy(sharedPreferences.getString("com.soldefen.toy.SHARED.PREF.SELECTED.PROXY", ""));
            showProxyList(vpn);
        } else {
            vpn = null;
        }

        // On bind the listener is registered first, and then the button is set from the service's
        // current state, since the listener reports only later changes.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Logger.logDebug("vpn", "onServiceConnected");
                vpnInterface = ToyVpnServiceInterface.Stub.asInterface(service);
                try {
                    if (vpnInterface != null) {
                        vpnInterface.register(vpnStateCallback);

                        if (vpnInterface.isVpnRunning()) {
                            vpnStateCallback.onVpnRunningChanged(true);
                        } else if (vpnInterface.isVpnEstablishing()) {
                            View btnConnect = findViewById(R.id.connect);

                            if (btnConnect != null && btnConnect instanceof Button) {
                                btnConnect.setEnabled(true);
                                ((Button) btnConnect).setText("connecting...");
                                btnConnect.setSelected(true);
                            }
                        } else if (vpnInterface.isVpnStopped()) {
                            vpnStateCallback.onVpnRunningChanged(false);
                        }
                    }
                } catch (RemoteException e) {
                    Logger.logException("vpn", e);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Logger.logDebug("vpn", "onServiceDisconnected");
                // Unregisters before the reference is dropped. A RemoteException here is only
                // printed.
                if (vpnInterface != null) {
                    try {
                        vpnInterface.unregister(vpnStateCallback);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                vpnInterface = null;
            }
        };

        // The bind intent carries the BIND action. onClick sets that action again before rebinding
        // with the same intent.
        serviceIntent = new Intent(this, ToyVpnService.class);
        serviceIntent.setAction("com.soldefen.toy.SERVICE.BIND");
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        remoteConfig = FirebaseRemoteConfig.getInstance();
        // The defaults give getBoolean("enable_ads") a value before any fetch has been activated.
        remoteConfig.setDefaults(R.xml.remote_config_default);

        MobileAds.initialize(this, getString(R.string.admob_app_id));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Logger.logDebug("vpn", "onSaveInstanceState");
        // Only a non-empty list is saved, so a restored bundle never yields an empty list.
        if (vpn != null && vpn.getProxies() != null && vpn.getProxies().size() != 0) {
            outState.putParcelable("com.soldefen.toy.VPN.BUNDLE", vpn);
        }
    }

    @Override
    protected void onDestroy() {
        // The callback is unregistered first, but vpnInterface stays set, so the running check
        // below can still query the service.
        if (vpnInterface != null) {
            try {
                vpnInterface.unregister(vpnStateCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        View btnConnect = findViewById(R.id.connect);
        // True for any button text other than "CONNECT", such as "connecting..." or "CONNECTED",
        // meaning a connection was under way from the button's point of view.
        boolean btnConnectable = btnConnect != null && btnConnect instanceof Button &&
                !((Button) btnConnect).getText().equals("CONNECT");

        try {
            // The list is cached as JSON, flagged as from cache, when a list exists and the VPN is
            // running or the button shows a non-idle state. Otherwise the cache is emptied, so the
            // next onCreate fetches afresh.
            if ((vpn != null) &&
                    ((vpnInterface != null && vpnInterface.isVpnRunning()) || btnConnectable)) {

                vpn.setFromCache(true);
                String jsonVpn = new Gson().toJson(vpn, new TypeToken<Vpn>() {
                }.getType());
                sharedPreferences.edit().putString("com.soldefen.toy.SHARED.PREF.CACHE.PROXY.LIST", jsonVpn).apply();
            } else {
                sharedPreferences.edit().putString("com.soldefen.toy.SHARED.PREF.CACHE.PROXY.LIST", "").apply();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // The service is unbound only after the last call on vpnInterface above.
        unbindService(serviceConnection);

        super.onDestroy();
    }

    /**
     * Called when the service reports running and when a list item is tapped. If permission is
     * already granted it calls onActivityResult directly with RESULT_OK, so both paths end in the
     * same CHANGE.SERVER intent.
     */
    private void prepareVpn() {
        Intent intent = VpnService.prepare(this);
        if (intent != null) {
            startActivityForResult(intent, VPN_CONFIGURATION_CHANGE_SERVER);
        } else {
            onActivityResult(VPN_CONFIGURATION_CHANGE_SERVER, RESULT_OK, null);
        }
    }

    private void startVpnConfiguration() {
        // onClick reports FIRST.CONNECT before this write, so its connect event carries an empty
        // value on the very first connect and "no" afterwards.
        sharedPreferences.edit().putString("com.soldefen.toy.VPN.FIRST.CONNECT", "no").apply();

        new FlurryReporter.Builder().basePara(getConnectivityManager(), getTelephonyManager(), getWifiManager())
                .name("Vpn_configuration_start").send(this);

        // Same permission pattern as prepareVpn, but with the FIRST code, so the service receives
        // CONNECT with the proxy list.
        Intent intent = VpnService.prepare(this);
        if (intent != null) {
            startActivityForResult(intent, VPN_CONFIGURATION_FIRST);
        } else {
            onActivityResult(VPN_CONFIGURATION_FIRST, RESULT_OK, null);
        }
    }

    /**
     * Only asks the service to disconnect, tagged "disconnect_button". The button text changes
     * later, when the service reports the new state.
     */
    private void disconnectVpn() {
        Intent intent = new Intent(this, ToyVpnService.class);
        intent.setAction("com.soldefen.toy.SERVICE.DISCONNECT");
        intent.putExtra("com.soldefen.toy.VPN.DISCONNECT.TYPE", "disconnect_button");

        startService(intent);
    }

    private Intent serviceIntent;
    private ServiceConnection serviceConnection;
    /**
     * Set when the activity is built and then after each accepted connect tap. It drives both the
     * 150 ms debounce and the 5-minute rate-dialog check.
     */
    private long lastClickTime = System.currentTimeMillis();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A result other than RESULT_OK, such as RESULT_CANCELED (0) when the user declines the
        // permission dialog, resets the button and reports that code as the fail reason.
        if (resultCode == RESULT_OK) {
            if (requestCode == VPN_CONFIGURATION_FIRST) {
                Intent intent = new Intent(this, ToyVpnService.class);
                intent.setAction("com.soldefen.toy.SERVICE.CONNECT");
                intent.putParcelableArrayListExtra("com.soldefen.toy.VPN.PROXY.LIST", vpn.getProxies());

                startService(intent);
            } else if (requestCode == VPN_CONFIGURATION_CHANGE_SERVER && vpn != null) {
                Intent intent = new Intent(this, ToyVpnService.class);
                intent.setAction("com.soldefen.toy.SERVICE.CHANGE.SERVER");
                intent.putParcelableArrayListExtra("com.soldefen.toy.VPN.PROXY.LIST", vpn.getProxies());

                startService(intent);
            }

        } else {
            Logger.logDebug("vpn", "Failed to start VpnService");
            View btnConnect = findViewById(R.id.connect);
            if (btnConnect != null && btnConnect instanceof Button) {
                btnConnect.setEnabled(true);
                ((Button) btnConnect).setText("CONNECT");
                btnConnect.setSelected(false);
            }

            new FlurryReporter.Builder().basePara(getConnectivityManager(), getTelephonyManager(), getWifiManager())
                    .name("Vpn_configuration_fail").withFailReason(resultCode)
                    .withFirstConnect(sharedPreferences.getString("com.soldefen.toy.VPN.FIRST.CONNECT", "")).send(this);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.retry) {
            // The previous call is cancelled before its field is replaced by a new request.
            if (vpnCall.isExecuted()) {
                vpnCall.cancel();
            }

            vpnCall = RetrofitHelper.getRetrofit()
                    .create(RetrofitHelper.Api.class)
                    .getVpn();
            vpnCall.enqueue(vpnCallback);
            requestStartTime = System.currentTimeMillis();

            getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, 0)
                    .replace(R.id.fl_content, LoadingFragment.newInstance())
                    .commit();

            new FlurryReporter.Builder().basePara(getConnectivityManager(), getTelephonyManager(), getWifiManager())
                    .name("get_server_start")
                    .withUserCountry(SimUtils.getSimCountryIso(getTelephonyManager()))
                    .withStartType("retry").send(this);

        } else if (v.getId() == R.id.connect) {

            // Taps less than 150 ms after the last accepted tap are ignored. For example, a second
            // tap 100 ms later does nothing and does not move lastClickTime.
            if (System.currentTimeMillis() - lastClickTime >= 150) {
                new FlurryReporter.Builder().basePara(getConnectivityManager(), getTelephonyManager(), getWifiManager())
                        .name("Vpn_connect_user")
                        .withUserCountry(SimUtils.getSimCountryIso(getTelephonyManager()))
                        .withNowServer(sharedPreferences.getString("com.soldefen.toy.SHARED.PREF.SELECTED.PROXY", ""))
                        .withFirstConnect(sharedPreferences.getString("com.soldefen.toy.VPN.FIRST.CONNECT", "")).send(this);

                try {
                    // A stopped VPN starts connecting and a running one disconnects. In any other
                    // state, such as establishing, the tap only sends the analytics event.
                    if (vpnInterface != null && (vpnInterface.isVpnStopped())) {
                        v.setEnabled(false);
                        ((Button) v).setText("connecting...");
                        v.setSelected(true);
                        startVpnConfiguration();
                    } else if (vpnInterface != null && (vpnInterface.isVpnRunning())) {
                        v.setEnabled(false);
                        disconnectVpn();

                        // The rate dialog is offered on disconnect only if more than 5 minutes
                        // have passed since the previous accepted tap, for example a disconnect 6
                        // minutes after connecting.
                        if (System.currentTimeMillis() - lastClickTime > 5 * 60 * 1000) {
                            AppRater.maybeShowRateDialog(
                                    this
                                    , sharedPreferences, "com.soldefen.toy.stage.connect", fragmentContainer
                                    , getConnectivityManager()
                                    , getTelephonyManager()
                                    , getWifiManager());
                        }
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                // With no service binding the tap only rebinds. The button then catches up to the
                // service's state in onServiceConnected.
                if (vpnInterface == null) {
                    serviceIntent.setAction("com.soldefen.toy.SERVICE.BIND");
                    bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                }

                lastClickTime = System.currentTimeMillis();
            }

        } else if (v.getId() == R.id.item_root) {
            try {
                // Tapping a list item switches servers only while the VPN is running. The whole
                // list is sent again through prepareVpn and CHANGE.SERVER.
                if (vpnInterface != null && vpnInterface.isVpnRunning()) {
                    prepareVpn();

                    String selectedServer = sharedPreferences.getString("com.soldefen.toy.SHARED.PREF.SELECTED.PROXY", "");
                    if (!selectedServer.equals("")) {

                        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinate);

                        Snackbar snackbar =
                                Snackbar.make(coordinatorLayout, "Switch to " + selectedServer.split(",")[4]
                                        + " successfully.", Snackbar
                                        .LENGTH_SHORT);
                        styleSnackbar(snackbar, Color.WHITE, Color.argb(150, 0, 0, 255)).show();

                    }
                }

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else if (v.getId() == R.id.tv_error_check_network) {
            openWifiSettings();
        }
    }

    /**
     * Opens Wi-Fi settings, falls back to the general settings screen, and does nothing if neither
     * resolves to an activity.
     */
    private void openWifiSettings() {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }else if(new Intent(Settings.ACTION_SETTINGS).resolveActivity(getPackageManager()) != null){
            startActivity(new Intent(Settings.ACTION_SETTINGS));
        }
    }

    /**
     * Returns the same Snackbar so callers can chain show(). R.id.snackbar_text is the message
     * view inside the design library's Snackbar layout.
     */
    public Snackbar styleSnackbar(final Snackbar snackbar, final int textColor, final int backgroundColor) {
        View view = snackbar.getView();
        if (view != null) {
            view.setBackgroundColor(backgroundColor);
            TextView textView = (TextView) view.findViewById(R.id.snackbar_text);
            textView.setTextColor(textColor);
        }
        return (snackbar);
    }
}
