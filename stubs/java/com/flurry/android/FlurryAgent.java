/*
 * Only logging stands in for the SDK: setReportLocation and the Builder's exception-capture,
 * session-continuation and log-level settings are accepted but ignored, whereas Flurry applies
 * them.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Flurry analytics SDK, which no registry here serves: sessions, events and
 * timed events go to android.util.Log under the tag "FlurryAgent" instead of Flurry's servers.
 */
public class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    public static void onStartSession(Context context) {
        Log.v(TAG, "onStartSession");
    }

    public static void onEndSession(Context context) {
        Log.v(TAG, "onEndSession");
    }

    public static void setReportLocation(boolean reportLocation) {
    }

    public static void logEvent(String eventName, Map<String, String> parameters) {
        Log.i(TAG, eventName + " " + parameters);
    }

    public static void logEvent(String eventName, Map<String, String> parameters, boolean timed) {
        Log.i(TAG, (timed ? "timed " : "") + eventName + " " + parameters);
    }

    public static void endTimedEvent(String eventName) {
        Log.i(TAG, "end " + eventName);
    }

    public static class Builder {
        private boolean logEnabled;

        public Builder withLogEnabled(boolean logEnabled) {
            this.logEnabled = logEnabled;
            return this;
        }

        public Builder withCaptureUncaughtExceptions(boolean capture) {
            return this;
        }

        public Builder withContinueSessionMillis(long millis) {
            return this;
        }

        public Builder withLogLevel(int logLevel) {
            return this;
        }

        public void build(Context context, String apiKey) {
            Log.i(TAG, "init " + apiKey + (logEnabled ? " with log" : ""));
        }
    }
}
