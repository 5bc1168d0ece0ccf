/*
 * Launches the main activity with ApiStandIn serving the list and checks the first screen: three
 * laid-out rows, the connect button's label, the use counters and the analytics events of the list
 * request. try-with-resources closes the API server when the test ends, even on failure.
 */
package com.soldefen.toy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.TextView;

import com.mastervpn.lite.R;
import com.soldefen.host.AndroidHost;
import com.soldefen.host.ApiStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchShowsTheServerListAndCountsTheUse() throws Exception {
        try (ApiStandIn api = ApiStandIn.start()) {
            AndroidHost host = new AndroidHost();
            MainActivity activity = host.launch().get();
            // the rows exist once the list is laid out
            host.waitUntil(() -> activity.findViewById(R.id.recycler_view) != null
                    && ((RecyclerView) activity.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(0) != null);

            RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
            // The sample list holds three servers and the second row, position 1, is Japan.
            assertEquals(3, list.getAdapter().getItemCount());
            TextView name = (TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tv_country);
            assertEquals("Japan", name.getText().toString());
            assertEquals("CONNECT", ((Button) activity.findViewById(R.id.connect)).getText().toString());
            // A first launch counts one use in both the all-time and the today counter, each
            // starting from zero.
            assertEquals(1, ToyApplication.sharedPreferences.getInt("com.soldefen.toy.SHARED.PREF.APP.USING.COUNT.ALLTIME", 0));
            assertEquals(1, ToyApplication.sharedPreferences.getInt("com.soldefen.toy.SHARED.PREF.APP.USING.COUNT.TODAY", 0));
            // The access event reports how many servers came back, and the success event names the
            // API as their source.
            assertTrue(Events.named("API_serverlist_access").get(0).contains("Server_amount=3"));
            assertTrue(Events.named("Get_server_success").get(0).contains("server_source=api"));
        }
    }
}
