package com.soldefen.vpnlib;

import android.util.Log;

/**
 * Debug log of the VPN library.
 */
public class Logger {
    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    /**
     * Tags the line with the source's simple class name, so source must not be null.
     */
    public static void log(Object source, String msg) {
        Log.d(source.getClass().getSimpleName(), msg);
    }
}
