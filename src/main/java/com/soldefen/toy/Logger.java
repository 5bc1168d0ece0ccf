/*
 * Gives the app one static place for logging and toast calls; callers still build their message
 * strings before each call, although nothing is output.
 */
package com.soldefen.toy;

import android.content.Context;

// No-op logging hooks; every method intentionally does nothing.
public class Logger {
    public static void logInfo(String tag, String content) {
    }

    public static void logDebug(String tag, String content) {
    }

    public static void logError(String tag, String content, Throwable throwable) {
    }

    public static void logWarning(String tag, String content) {
    }

    public static void logException(String tag, Throwable throwable) {
    }

    public static void showToast(Context context, String msg) {
    }
}
