/*
 * Lists the proxies of a Vpn in a vertical RecyclerView, showing each one's name, a selected
 * marker and a region flag, and stores the user's choice in shared preferences. Create it through
 * newInstance, which supplies the proxy list, the Vpn and the click listener; onCreateView loads
 * the flag drawable ids that the view holders read while binding. Tapping an unselected row clears
 * every proxy's selected flag, marks the tapped one, saves the previous and new selection strings,
 * and then forwards the click to the same listener that handles the connect button.
 */
package com.soldefen.toy;

import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mastervpn.lite.R;
import com.soldefen.vpnlib.model.Proxy;
import com.soldefen.vpnlib.model.Vpn;

import java.util.ArrayList;
import java.util.List;

public class ProxyListFragment extends Fragment {

    private View.OnClickListener  listener;
    private RecyclerView recyclerView;
    private ProxyAdapter adapter;
    private LinearLayoutManager layoutManager;
    /**
     * Starts empty; newInstance replaces it with the list from the Vpn.
     */
    private List<Proxy> proxies = new ArrayList<>();
    private Button connectButton;
    private CoordinatorLayout coordinatorLayout;
    /**
     * Drawable resource ids from the flags array, indexed by a proxy's region minus one.
     */
    private int[] flagResIds;
    private Vpn vpn;

    public static ProxyListFragment newInstance(View.OnClickListener listener, Vpn vpn) {
        ProxyListFragment fragment = new ProxyListFragment();
        fragment.listener = listener;
        fragment.proxies = vpn.getProxies();
        fragment.vpn = vpn;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each id is copied out before recycle because a recycled TypedArray must not be read
        // again; an entry that is not a resource yields 0.
        TypedArray ar = container.getContext().getResources().obtainTypedArray(R.array.flags);
        int len = ar.length();
        flagResIds = new int[len];
        for (int i = 0; i < len; i++){
            flagResIds[i] = ar.getResourceId(i, 0);
        }
        ar.recycle();
        return LayoutInflater.from(container.getContext()).inflate(R.layout.fragment_vpn_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView)view.findViewById(R.id.recycler_view);
        coordinatorLayout = (CoordinatorLayout)view.findViewById(R.id.coordinate);
        connectButton = (Button)view.findViewById(R.id.connect);
        layoutManager = new LinearLayoutManager(view.getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ProxyAdapter();
        recyclerView.setAdapter(adapter);
        connectButton.setOnClickListener(listener);

        // A default is written only when there is at least one proxy; with an empty list nothing
        // is stored.
        if (proxies.size() != 0) {
            this.vpn.getChoosenProxy();
            // Default to the first proxy when none has been selected yet
            if (ToyApplication.sharedPreferences.getString("com.soldefen.toy.SHARED.PREF.SELECTED.PROXY", "").equals("")) {
                // The same key is read again in onClick, which moves this value to the
                // previous-selection key before overwriting it.
                ToyApplication.sharedPreferences.edit().putString("com.soldefen.toy.SHARED.PREF.SELECTED.PROXY", proxies.get(0).toPrefString()).apply();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unhooks the connect button so the listener reference can be dropped with the view.
        connectButton.setOnClickListener(null);
        listener = null;
    }

    /**
     * Reads the fragment's proxies field directly, so adapter position i always shows
     * proxies.get(i).
     */
    private class ProxyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_vpn_list, parent, false);
            return new ProxyViewHolder(root);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Proxy p = proxies.get(position);
            ((ProxyViewHolder)holder).bind(p);
        }

        @Override
        public int getItemCount() {
            return proxies.size();
        }
    }

    public class ProxyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private View itemRoot;
        private ImageView selectedIcon;
        private ImageView flagIcon;
        private TextView countryText;
        private Proxy proxy;

        ProxyViewHolder(View itemView) {
            super(itemView);
            itemRoot = itemView.findViewById(R.id.item_root);
            selectedIcon = (ImageView) itemView.findViewById(R.id.iv_select);
            flagIcon = (ImageView) itemView.findViewById(R.id.iv_flag);
            countryText = (TextView) itemView.findViewById(R.id.tv_country);
            // The holder is its own click handler, so onClick always sees the proxy this holder
            // last bound.
            itemRoot.setOnClickListener(this);
        }

        void bind(Proxy proxy) {
            this.proxy = proxy;
            countryText.setText(proxy.getName());
            selectedIcon.setSelected(proxy.isSelected());

            // Regions are 1-based; out-of-range regions fall back to the first flag
            int flagIndex = proxy.getRegion() - 1 < 0 || (proxy.getRegion() - 1) >= flagResIds.length ? 0 : proxy.getRegion() - 1;
            // With 10 flags, region 3 gives index 2; region 0 gives -1 and falls back to 0; region
            // 11 gives 10, which is past the end and also falls back to 0.
            Drawable flagDrawable = recyclerView.getContext().getResources().getDrawable(flagResIds[flagIndex]);
            if (flagDrawable != null) {
                flagIcon.setBackground(flagDrawable);
            }
        }

        /**
         * Keeps the model flag and the icon state in step; the icon is set from the proxy after it
         * is updated.
         */
        void updateSelection(boolean selected) {
            proxy.setSelected(selected);
            selectedIcon.setSelected(proxy.isSelected());
        }

        @Override
        public void onClick(View v) {
            // Tapping the already selected row does nothing: no preference is written and the
            // listener is not called.
            if (v.getId() == R.id.item_root && !proxy.isSelected()) {
                // Clears the flag on every proxy, including rows that are off screen and have no
                // holder.
                for (Proxy p : proxies) {
                    p.setSelected(false);
                }
                for (int i = 0; i < proxies.size(); i++) {
                    // Returns null for positions that are not laid out, so only visible holders
                    // are refreshed directly.
                    ProxyViewHolder holder = (ProxyViewHolder)recyclerView.findViewHolderForAdapterPosition(i);
                    if (holder != null) {
                        holder.updateSelection(false);
                    }
                }
                updateSelection(true);
                // Rebinds every row from the model, so rows skipped above also show the new state.
                adapter.notifyDataSetChanged();

                // For example, if proxy A was stored and B is tapped, A's string moves to the
                // previous-selection key and B's becomes the selection; with nothing stored yet,
                // only B is written.
                String preSelectedPrefString = ToyApplication.sharedPreferences.getString("com.soldefen.toy.SHARED.PREF.SELECTED.PROXY", "");
                if (!preSelectedPrefString.equals("")) {
                    ToyApplication.sharedPreferences.edit().putString("com.soldefen.toy.SHARED.PREF.PREVIOUS.SELECTED.PROXY", preSelectedPrefString).apply();
                }
                ToyApplication.sharedPreferences.edit().putString("com.soldefen.toy.SHARED.PREF.SELECTED.PROXY", proxy.toPrefString()).apply();
                // The listener is null after onDestroyView, so clicks that arrive late are not
                // forwarded.
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        }
    }
}
