/*
 * Drives ToyVpnService under Robolectric, mostly through AndroidHost, which creates the service,
 * registers its binder for bindService, delivers started intents and runs the loopers. Tests reach
 * the service either through the AIDL interface built from its onBind binder or by calling the
 * setters for its two parts directly. They observe it through registered IRunningStateListener
 * callbacks, recorded as strings. One test wraps both binders so every call crosses a Parcel, and
 * two tests drive MainActivity against the service, one with a cached list and one with the list
 * served over HTTPS by ApiStandIn.
 */
package com.soldefen.toy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.widget.Button;

import com.google.gson.Gson;
import com.mastervpn.lite.R;
import com.soldefen.host.AndroidHost;
import com.soldefen.host.ApiStandIn;
import com.soldefen.vpnlib.IRunningStateListener;
import com.soldefen.vpnlib.ToyVpnServiceInterface;
import com.soldefen.vpnlib.model.Vpn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVpnService;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VpnServiceTest {

    /**
     * Records what the service reports.
     */
    private static class Listener extends IRunningStateListener.Stub {
        /**
         * Callbacks in arrival order, so a test can assert which events came, in what sequence,
         * and whether any came twice.
         */
        final List<String> heard = new ArrayList<>();

        @Override
        public void onVpnRunningChanged(boolean isRunning) {
            heard.add(isRunning ? "running" : "not running");
        }

        @Override
        public void onVpnStopped() {
            heard.add("stopped");
        }
    }

    /**
     * A binder in front of another, as a remote process would see it: no local interface, every
     * call a Parcel transaction.
     */
    private static IBinder remote(final Binder target) {
        // The wrapper never calls attachInterface, so its queryLocalInterface gives null and
        // Stub.asInterface returns a proxy that marshals each call into a Parcel, instead of
        // handing back the target object itself.
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // Forwards the same code and Parcels, so the target's own onTransact unmarshals
                // the call and writes the reply.
                return target.transact(code, data, reply, flags);
            }
        };
    }

    @Test
    public void aClickWhileUnboundRebindsToTheService() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        // apply() updates the in-memory preferences at once, so the activity built next can read
        // the list even though the disk write is asynchronous.
        ToyApplication.sharedPreferences.edit().putString("com.soldefen.toy.SHARED.PREF.CACHE.PROXY.LIST",
                ApiStandIn.sampleList()).apply();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The host registers the service's binder for bindService only in its constructor, so the
        // activity set up just before ran its startup without that binder registered.
        AndroidHost host = new AndroidHost();
        Thread.sleep(150);
        Button connect = (Button) activity.findViewById(R.id.connect);

        connect.performClick();
        // advance settles, moves the clock 200 ms and settles again, so intents started by the
        // click reach onStartCommand; after the first click the VPN must still be stopped.
        host.advance(200);
        assertFalse(host.service().isRunning());

        Thread.sleep(150); // clicks closer than 150 ms apart are ignored
        connect.performClick();
        // The second click connects: after 1500 ms of host time the button must read CONNECTED.
        host.advance(1500);
        assertEquals("CONNECTED", connect.getText().toString());
    }

    @Test
    public void theStateInterfaceAndTheListenerWorkThroughParcels() throws Exception {
        AndroidHost host = new AndroidHost();
        // The cast to Binder holds only because onBind runs in this process and returns the
        // service's own object.
        Binder binder = (Binder) host.service().onBind(new Intent("com.soldefen.toy.SERVICE.BIND"));
        ToyVpnServiceInterface service = ToyVpnServiceInterface.Stub.asInterface(remote(binder));
        Listener listener = new Listener();
        IRunningStateListener remoteListener = IRunningStateListener.Stub.asInterface(remote(listener));
        // Both are proxies rather than the local objects, which proves every call below crosses a
        // Parcel.
        assertFalse(service instanceof Binder);
        assertFalse(remoteListener instanceof Binder);

        assertTrue(service.isVpnStopped());
        assertFalse(service.isVpnRunning());
        assertFalse(service.isVpnEstablishing());
        // The listener goes over as the wrapping binder; unregister later sends that same binder,
        // which the service must match in order to remove it.
        service.register(remoteListener);
        // Running is reported only once both parts run; here the socks server starts first, then
        // tun2socks.
        host.service().setSocksServerRunning(true);
        host.service().setTun2SocksRunning(true);
        assertTrue(service.isVpnRunning());
        service.unregister(remoteListener);
        // Both parts stop after unregister, so the single "running" asserted below proves
        // unregister took effect across the Parcel.
        host.service().setTun2SocksRunning(false);
        host.service().setSocksServerRunning(false);

        assertEquals(List.of("running"), listener.heard);
    }

    @Test
    public void runningIsReportedWhenBothPartsRunAndStoppedWhenBothStop() throws Exception {
        AndroidHost host = new AndroidHost();
        Listener listener = new Listener();
        // Without a wrapper, asInterface on the service's own binder gives the local object, and
        // the listener is passed unwrapped, so these calls stay in-process.
        ToyVpnServiceInterface.Stub.asInterface(host.service().onBind(new Intent("com.soldefen.toy.SERVICE.BIND")))
                .register(listener);

        host.service().setSocksServerRunning(true);
        // The socks server alone produces no callback.
        assertEquals(List.of(), listener.heard);
        host.service().setTun2SocksRunning(true);
        // A repeated true for the same part must not add a second "running".
        host.service().setTun2SocksRunning(true);
        assertEquals(List.of("running"), listener.heard);
        host.service().setTun2SocksRunning(false);
        // One part stopping is not enough: "not running" waits until both are down, here when the
        // socks server stops second.
        assertEquals(List.of("running"), listener.heard);
        host.service().setSocksServerRunning(false);
        assertEquals(List.of("running", "not running"), listener.heard);
    }

    @Test
    public void bindingToARunningServiceBeforeTheListArrivesWaitsForTheList() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        AndroidHost host = new AndroidHost();
        // Both parts run before any activity exists, so MainActivity binds to a service that is
        // already running.
        host.service().setSocksServerRunning(true);
        host.service().setTun2SocksRunning(true);

        // The server is open only for the launch and is closed by try-with-resources, so the list
        // must arrive within that window.
        try (ApiStandIn api = ApiStandIn.start()) {
            ActivityController<MainActivity> controller = host.launch();
            // The list arrives on another thread, so waitUntil polls every 20 ms, settling the
            // host each time, and fails after 20 s.
            host.waitUntil(() -> controller.get().findViewById(R.id.recycler_view) != null);
        }
        // Launching, binding and loading the list must leave the running service running.
        assertTrue(host.service().isRunning());
    }

    @Test
    public void aListenerWhoseProcessDiedKeepsTheOthersHearingAndAFailedTunEndsEstablishing() throws Exception {
        ShadowVpnService.setPrepareResult(new Intent()); // no consent: the tun cannot be built
        AndroidHost host = new AndroidHost();
        ToyVpnServiceInterface service = ToyVpnServiceInterface.Stub.asInterface(
                host.service().onBind(new Intent("com.soldefen.toy.SERVICE.BIND")));
        // Every transaction on this binder throws DeadObjectException, as a listener in a dead
        // process would; it is registered ahead of the recording listener, whose events below show
        // that delivery went on despite it.
        service.register(IRunningStateListener.Stub.asInterface(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                throw new DeadObjectException();
            }
        }));
        Listener listener = new Listener();
        service.register(listener);

        Vpn vpn = new Gson().fromJson(ApiStandIn.sampleList(), Vpn.class);
        // Flags 0 and start id 1, as a first start would pass; the extra carries the parsed
        // sample's proxies.
        host.service().onStartCommand(new Intent("com.soldefen.toy.SERVICE.CONNECT")
                .putParcelableArrayListExtra("com.soldefen.toy.VPN.PROXY.LIST", vpn.getProxies()), 0, 1);
        // settle runs the connect work; without consent the tun is never established, and
        // isVpnEstablishing must drop back to false rather than stay true.
        host.settle();
        assertFalse(service.isVpnEstablishing());

        host.service().setSocksServerRunning(true);
        host.service().setTun2SocksRunning(true);
        host.service().setTun2SocksRunning(false);
        host.service().setSocksServerRunning(false);
        // "stopped" comes from the failed connect, followed by one full running cycle.
        assertEquals(List.of("stopped", "running", "not running"), listener.heard);
    }
}
