/*
 * Checks Vpn as parsed with Gson from the sample proxy list. The tests confirm that exactly one
 * proxy is selected and that chooseProxy moves that mark by key. They also check that a Vpn keeps
 * its selection and cache flag through both a Parcel and a JSON round trip.
 */
package com.soldefen.vpnlib.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.google.gson.Gson;
import com.soldefen.host.ApiStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class VpnTest {
    private final Gson gson = new Gson();

    private Vpn sample() throws Exception {
        return gson.fromJson(ApiStandIn.sampleList(), Vpn.class);
    }

    /**
     * One mark per proxy in list order, so "x--" reads as the first of three selected.
     */
    private static String selection(Vpn vpn) {
        StringBuilder marks = new StringBuilder();
        for (Proxy proxy : vpn.getProxies()) {
            marks.append(proxy.isSelected() ? "x" : "-");
        }
        return marks.toString();
    }

    @Test
    public void aChosenProxyIsTheOnlySelectedOneAndTheFirstIsTheDefault() throws Exception {
        Vpn vpn = sample();
        assertSame(vpn.getProxies().get(0), vpn.getChoosenProxy());
        assertEquals("x--", selection(vpn));

        vpn.chooseProxy("aes-256-cfb,sample-2,localhost,8382,Japan");
        assertEquals("-x-", selection(vpn));
        // A key that matches no proxy leaves the selection as it was.
        vpn.chooseProxy("no such proxy");
        assertEquals("-x-", selection(vpn));
        assertSame(vpn.getProxies().get(1), vpn.getChoosenProxy());
        // toString joins the key's third, fourth, first and second parts with colons and drops the
        // last part.
        assertEquals("localhost:8382:aes-256-cfb:sample-2", vpn.getChoosenProxy().toString());
    }

    @Test
    public void theListKeepsThroughAParcelAndTheCacheJson() throws Exception {
        Vpn vpn = sample();
        vpn.chooseProxy("chacha20,sample-3,localhost,8383,Germany");
        vpn.setFromCache(true);
        String json = gson.toJson(vpn);

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(vpn, 0);
        // Rewinding to 0 is needed to read back what was just written.
        parcel.setDataPosition(0);
        Vpn copy = parcel.readParcelable(Vpn.class.getClassLoader());
        parcel.recycle();

        // Comparing JSON checks every serialized field without relying on Vpn.equals.
        assertEquals(json, gson.toJson(copy));
        assertEquals(json, gson.toJson(gson.fromJson(json, Vpn.class)));
        assertTrue(json.contains("\"fromCache\":true"));
        assertEquals("--x", selection(copy));
    }
}
