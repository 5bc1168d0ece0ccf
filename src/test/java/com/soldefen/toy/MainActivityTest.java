/*
 * Drives the main screen through clicks on the connect button and the list rows, with AndroidHost
 * running the looper, the consent answer and the VPN service, and ApiStandIn serving the
 * three-server sample list. Before each test launch starts a fresh API server and waits for the
 * laid-out list, and afterwards stopApi closes it. Assertions read the button label, row marks,
 * preferences, the snackbar, the foreground notification, and lines and events logged under the
 * VPN and FlurryAgent tags. The helpers keep an order: each click is followed by settle so posted
 * work runs, consent is answered before time is advanced, and 1500 ms must pass before the service
 * counts as running.
 */
package com.soldefen.toy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.VpnService;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.Button;
import android.widget.TextView;

import com.mastervpn.lite.R;
import com.soldefen.host.AndroidHost;
import com.soldefen.host.ApiStandIn;
import com.soldefen.vpnlib.BaseToyVpnService;
import com.soldefen.vpnlib.ToyVpnServiceInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The main screen driven as a user drives it, through the connect button and the rows: connect,
 * switch, disconnect, the failures, revoke, the state on bind, the choice of server, the list's
 * memory and the rate prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Preference keys: SELECTED holds the current server in toPrefString form, PREVIOUS the one
     * chosen before it, and CACHE the cached server list JSON.
     */
    private static final String PREVIOUS = "com.soldefen.toy.SHARED.PREF.PREVIOUS.SELECTED.PROXY";
    private static final String SELECTED = "com.soldefen.toy.SHARED.PREF.SELECTED.PROXY";
    private static final String CACHE = "com.soldefen.toy.SHARED.PREF.CACHE.PROXY.LIST";

    private ApiStandIn api;
    private AndroidHost host;
    private ActivityController<MainActivity> controller;

    @Before
    public void launch() throws Exception {
        api = ApiStandIn.start();
        host = new AndroidHost();
        controller = host.launch();
        // The list arrives from the API asynchronously, so tests that touch rows would find none
        // without this wait.
        waitForList();
    }

    @After
    public void stopApi() throws Exception {
        api.close();
    }

    private Button button() {
        return (Button) controller.get().findViewById(R.id.connect);
    }

    private void clickConnect() throws InterruptedException {
        Thread.sleep(150); // clicks closer than 150 ms apart are ignored
        button().performClick();
        // settle runs the work the click posted before the test reads any state.
        host.settle();
    }

    private void connect() throws InterruptedException {
        clickConnect();
        host.answerConsent(controller.get(), true);
        // Right after consent the service is not yet running; advancing 1500 ms completes the
        // connection.
        host.advance(1500);
    }

    private RecyclerView list() {
        return (RecyclerView) controller.get().findViewById(R.id.recycler_view);
    }

    private void waitForList() throws InterruptedException {
        // A row exists only once the adapter has laid out position 0.
        host.waitUntil(() -> list() != null && list().findViewHolderForAdapterPosition(0) != null);
    }

    /**
     * Which of these rows show the selection mark.
     */
    private static String marks(View... rows) {
        StringBuilder marks = new StringBuilder();
        for (View row : rows) {
            // One character per row, x when selected and - otherwise, so "-x-" means only the
            // second of three rows is marked.
            marks.append(row.findViewById(R.id.iv_select).isSelected() ? "x" : "-");
        }
        return marks.toString();
    }

    private View[] rows() {
        View[] rows = new View[list().getAdapter().getItemCount()];
        for (int i = 0; i < rows.length; i++) {
            // findViewHolderForAdapterPosition gives null for rows not laid out, so this needs
            // every row on screen.
            rows[i] = list().findViewHolderForAdapterPosition(i).itemView;
        }
        return rows;
    }

    private String snackbar() {
        return ((TextView) controller.get().findViewById(R.id.snackbar_text)).getText().toString();
    }

    private Notification notification() {
        NotificationManager nm = (NotificationManager) host.service().getSystemService(Context.NOTIFICATION_SERVICE);
        // Null when no notification with that id is showing.
        return shadowOf(nm).getNotification(BaseToyVpnService.NOTIFICATION_ID);
    }

    @Test
    public void connectStartsTheSocksServerThenTun2socksAndShowsTheNotification() throws Exception {
        clickConnect();
        assertEquals("connecting...", button().getText().toString());
        host.answerConsent(controller.get(), true);
        // Consent alone does not start the service; it runs only after time is advanced.
        assertFalse(host.service().isRunning());

        host.advance(1500);

        assertTrue(host.service().isRunning());
        assertEquals("CONNECTED", button().getText().toString());
        assertEquals(BaseToyVpnService.NOTIFICATION_ID, shadowOf(host.service()).getLastForegroundNotificationId());
        Intent opens = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        // The list line starts with the count 3 and the selected index 0, then each proxy as
        // host:port:method:password, the form of Proxy.toString.
        assertTrue(Events.lines("VPN").contains("change server proxies list: "
                + "3,0,localhost:8381:aes-256-cfb:sample-1,localhost:8382:aes-256-cfb:sample-2,localhost:8383:chacha20:sample-3"));
        assertEquals(1, Events.named("Get_server_dns_time").size());
    }

    @Test
    public void tappingARowWhileConnectedSwitchesTheServer() throws Exception {
        connect();
        // Tapping row 2 while connected resends the same list with selected index 2, and the
        // switch ends one session, so one Vpn_connect_detail event with server_switch is logged.
        list().findViewHolderForAdapterPosition(2).itemView.performClick();
        host.settle();

        assertTrue(Events.lines("VPN").contains("change server proxies list: "
                + "3,2,localhost:8381:aes-256-cfb:sample-1,localhost:8382:aes-256-cfb:sample-2,localhost:8383:chacha20:sample-3"));
        assertEquals("Switch to Germany successfully.", snackbar());
        assertEquals(1, Events.named("Vpn_connect_detail").size());
        assertTrue(Events.named("Vpn_connect_detail").get(0).contains("Disconnect_type=server_switch"));
    }

    @Test
    public void theButtonWhileConnectedDisconnects() throws Exception {
        connect();
        ToyApplication.sharedPreferences.edit().putString(PREVIOUS, "aes-256-cfb,sample-2,localhost,8382,Japan").apply();

        clickConnect();

        assertFalse(host.service().isRunning());
        assertEquals("CONNECT", button().getText().toString());
        assertNull(notification());
        String detail = Events.named("Vpn_connect_detail").get(0);
        assertTrue(detail.contains("Disconnect_type=disconnect_button"));
        // Little traffic flows in the test, so the sent bytes land in the lowest bucket, <=10M.
        assertTrue(detail.contains("Sent_bytes=<=10M"));
    }

    @Test
    public void refusedConsentResetsTheButton() throws Exception {
        clickConnect();

        host.answerConsent(controller.get(), false);

        assertEquals("CONNECT", button().getText().toString());
        // Refused consent is reported as user_reject and no service is started.
        assertTrue(Events.named("Vpn_configuration_fail").get(0).contains("Fail_reason=user_reject"));
        assertFalse(host.service().isRunning());
    }

    @Test
    public void aTunThatCannotBeBuiltStopsTheConnection() throws Exception {
        clickConnect();
        Activity activity = controller.get();

        // the consent screen answers OK, but VpnService.prepare still asks for consent
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        host.settle();

        // A failed establish resets the button, shows the retry snackbar and leaves no service
        // running.
        assertEquals("CONNECT", button().getText().toString());
        assertEquals("Establish vpn failed, please try again.", snackbar());
        assertFalse(host.service().isRunning());
    }

    @Test
    public void revokingStopsTheVpnAndClearsTheCachedList() throws Exception {
        connect();
        ToyApplication.sharedPreferences.edit().putString(PREVIOUS, "aes-256-cfb,sample-2,localhost,8382,Japan")
                .putString(CACHE, "{}").apply();

        // Calling onRevoke directly acts as the system taking the VPN away; the session is
        // reported with that disconnect type and the cached list is emptied to "".
        host.service().onRevoke();
        host.settle();

        assertFalse(host.service().isRunning());
        assertEquals("CONNECT", button().getText().toString());
        assertTrue(Events.named("Vpn_connect_detail").get(0).contains("Disconnect_type=system/notification/other vpn"));
        assertEquals("", ToyApplication.sharedPreferences.getString(CACHE, null));
    }

    @Test
    public void theButtonFollowsTheServiceStateWhenTheActivityBinds() throws Exception {
        clickConnect();
        host.answerConsent(controller.get(), true);

        // The recreated activity binds to the service again and takes its label from the service
        // state: establishing reads connecting..., and after 1500 ms running reads CONNECTED.
        controller.recreate();
        host.settle();
        assertEquals("connecting...", button().getText().toString());

        host.advance(1500);
        assertEquals("CONNECTED", button().getText().toString());

        Intent intent = new Intent(VpnService.SERVICE_INTERFACE);
        // onBind answers by action: the VpnService action gets a binder that is not
        // ToyVpnServiceInterface, the app's own action gets the state interface, and any other
        // action gets null; setAction changes this same intent each time.
        assertNotNull(host.service().onBind(intent));
        assertFalse(host.service().onBind(intent) instanceof ToyVpnServiceInterface);
        assertTrue(host.service().onBind(intent.setAction("com.soldefen.toy.SERVICE.BIND")) instanceof ToyVpnServiceInterface);
        assertNull(host.service().onBind(intent.setAction("other")));
    }

    @Test
    public void connectingOnABusyDayOffersTheRatePrompt() throws Exception {
        // Today's count is set to 5 after launch has already counted, and with it the connection
        // brings up the rate dialog.
        ToyApplication.sharedPreferences.edit().putInt("com.soldefen.toy.SHARED.PREF.APP.USING.COUNT.TODAY", 5).apply();

        connect();

        TextView text = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_evaluate_txt);
        // The speed figure is a two-digit percentage from 30 to 79, as the pattern allows.
        assertTrue(text.getText().toString().matches("Speed boosted by [3-7][0-9]%, is this worth 5 star\\?"));
        ForegroundColorSpan[] spans = ((Spanned) text.getText()).getSpans(0, text.length(), ForegroundColorSpan.class);
        assertEquals(Color.parseColor("#91B255"), spans[0].getForegroundColor());
        // "Speed boosted by " is 17 characters long, so the span from 17 to 20 covers the two
        // digits and the percent sign.
        assertEquals(17, ((Spanned) text.getText()).getSpanStart(spans[0]));
        assertEquals(20, ((Spanned) text.getText()).getSpanEnd(spans[0]));
        assertEquals(1, Events.named("Rate_guidance_impression").size());
    }

    @Test
    public void tappingARowSelectsItAloneAndTheChoiceIsKept() throws Exception {
        View[] rows = rows();
        // The first row is selected by default and saved in toPrefString form
        // method,password,host,port,name.
        assertEquals("x--", marks(rows));
        assertEquals("aes-256-cfb,sample-1,localhost,8381,United States", ToyApplication.sharedPreferences.getString(SELECTED, ""));

        // While not connected a tap only changes the choice: the mark moves, the new server is
        // saved, the old one becomes PREVIOUS, and no service starts.
        rows[1].performClick();

        assertEquals("-x-", marks(rows));
        assertEquals("aes-256-cfb,sample-2,localhost,8382,Japan", ToyApplication.sharedPreferences.getString(SELECTED, ""));
        assertEquals("aes-256-cfb,sample-1,localhost,8381,United States", ToyApplication.sharedPreferences.getString(PREVIOUS, ""));
        assertFalse(host.service().isRunning());

        // A new launch restores the saved choice, so the second row is still marked.
        controller = host.launch();
        waitForList();
        assertEquals("-x-", marks(rows()));
    }

    @Test
    public void aRecreatedActivityKeepsItsListAndClearsTheCacheWhenNotConnected() throws Exception {
        // Seeds the cache so the test can show that recreation while not connected empties it.
        ToyApplication.sharedPreferences.edit().putString(CACHE, "{}").apply();

        controller.recreate();
        host.settle();

        assertEquals(3, list().getAdapter().getItemCount());
        // Recreation reuses the list already fetched, so the API has still been asked only once.
        assertEquals(1, api.requestCount());
        assertEquals("", ToyApplication.sharedPreferences.getString(CACHE, null));
    }

    @Test
    public void aListCachedWhileConnectedIsShownAtTheNextLaunchWhenPermitted() throws Exception {
        connect();
        // Destroying the activity while connected writes the list to the cache with fromCache set
        // to true.
        controller.pause().stop().destroy();
        assertTrue(ToyApplication.sharedPreferences.getString(CACHE, "").contains("\"fromCache\":true"));

        // The next launch shows the cached list at once, without a second API request.
        controller = host.launch();
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals(1, api.requestCount());

        // A non-null prepare result means consent is needed again; the cached list is then not
        // used and the API is asked a second time.
        ShadowVpnService.setPrepareResult(new Intent());
        controller = host.launch();
        waitForList();
        assertEquals(2, api.requestCount());
    }
}
