package com.soldefen.host;

import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.TextView;

import com.mastervpn.lite.R;
import com.soldefen.toy.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: with the API stand-in serving the list, it launches the app as the launcher would
 * (ToyApplication, then MainActivity bound to the real ToyVpnService) and prints what the screen
 * shows: each row's name and the connect button's text. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        try (ApiStandIn api = ApiStandIn.start()) {
            AndroidHost host = new AndroidHost();
            MainActivity activity = host.launch().get();
            // the rows exist once the list is laid out
            host.waitUntil(() -> activity.findViewById(R.id.recycler_view) != null
                    && ((RecyclerView) activity.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(0) != null);
            RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
                System.out.println("server: " + ((TextView) row.itemView.findViewById(R.id.tv_country)).getText());
            }
            System.out.println("button: " + ((Button) activity.findViewById(R.id.connect)).getText());
        }
    }
}
