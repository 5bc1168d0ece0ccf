package com.soldefen.vpnlib.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One proxy server of the list, as the server-list JSON names its fields.
 */
public class Proxy implements Parcelable {

    public static int randomNum;

    private String name;
    /**
     * 1-based index into the flags array.
     */
    private int region;
    private String host;
    private int port;
    private String method;
    private String password;
    private boolean selected;

    /**
     * Fields are read in the order writeToParcel writes them; changing one side alone shifts every
     * later field.
     */
    protected Proxy(Parcel in) {
        name = in.readString();
        region = in.readInt();
        host = in.readString();
        port = in.readInt();
        method = in.readString();
        password = in.readString();
        // The flag travels as a byte, where any nonzero value means true.
        selected = in.readByte() != 0;
    }

    public static final Creator<Proxy> CREATOR = new Creator<Proxy>() {
        @Override
        public Proxy createFromParcel(Parcel in) {
            return new Proxy(in);
        }

        @Override
        public Proxy[] newArray(int size) {
            return new Proxy[size];
        }
    };

    public String getName() {
        return name;
    }

    public int getRegion() {
        return region;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * The key stored in preferences: method,password,host,port,name. Field 2 is read as the
     * server and field 4 as the name.
     */
    public String toPrefString() {
        // For example "aes-256-cfb,sample-2,localhost,8382,Japan", where localhost is field 2
        // counted from 0. A comma inside any field shifts the fields read back.
        return method + "," + password + "," + host + "," + port + "," + name;
    }

    /**
     * One entry of the list handed to the native side.
     */
    @Override
    public String toString() {
        // For example "localhost:8381:aes-256-cfb:sample-1".
        return host + ":" + port + ":" + method + ":" + password;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(region);
        dest.writeString(host);
        dest.writeInt(port);
        dest.writeString(method);
        dest.writeString(password);
        dest.writeByte((byte) (selected ? 1 : 0));
    }
}
