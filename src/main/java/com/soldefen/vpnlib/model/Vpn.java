package com.soldefen.vpnlib.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * The server list as the API answers it: {"proxies":[...]}. At most one proxy is selected.
 */
public class Vpn implements Parcelable {

    private ArrayList<Proxy> proxies;
    private boolean fromCache;

    /**
     * Same order as writeToParcel: list first, then the flag byte.
     */
    protected Vpn(Parcel in) {
        proxies = in.createTypedArrayList(Proxy.CREATOR);
        fromCache = in.readByte() != 0;
    }

    public static final Creator<Vpn> CREATOR = new Creator<Vpn>() {
        @Override
        public Vpn createFromParcel(Parcel in) {
            return new Vpn(in);
        }

        @Override
        public Vpn[] newArray(int size) {
            return new Vpn[size];
        }
    };

    public ArrayList<Proxy> getProxies() {
        return proxies;
    }

    public void setFromCache(boolean fromCache) {
        this.fromCache = fromCache;
    }

    /**
     * Selects the proxy whose toPrefString equals the given one, and only it; no match changes
     * nothing.
     */
    public void chooseProxy(String prefString) {
        // With duplicate pref strings, the first match wins.
        for (Proxy proxy : proxies) {
            if (proxy.toPrefString().equals(prefString)) {
                for (Proxy p : proxies) {
                    // Compares by identity, so only the matched instance is marked even if another
                    // has equal fields.
                    p.setSelected(p == proxy);
                }
                return;
            }
        }
    }

    /**
     * The selected proxy; when none is, the first one becomes selected.
     */
    public Proxy getChoosenProxy() {
        // If several are marked, the first in list order wins.
        for (Proxy proxy : proxies) {
            if (proxy.isSelected()) {
                return proxy;
            }
        }
        // An empty list answers null and marks nothing; a null list throws.
        if (proxies.isEmpty()) {
            return null;
        }
        // Reading changes state: the default choice is written back, so a later parcel carries it.
        proxies.get(0).setSelected(true);
        return proxies.get(0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(proxies);
        dest.writeByte((byte) (fromCache ? 1 : 0));
    }
}
