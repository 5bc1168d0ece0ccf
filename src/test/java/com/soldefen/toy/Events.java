package com.soldefen.toy;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads what the app logged: analytics events through the FlurryAgent stand-in, and log lines.
 */
public final class Events {

    /**
     * The parameters of each analytics event of that name, in order.
     */
    public static List<String> named(String name) {
        List<String> found = new ArrayList<>();
        for (String line : lines("FlurryAgent")) {
            // Matching on "name {" keeps a name that is a prefix of another from matching. The
            // substring keeps the part from the brace on, so "event {a=b}" gives "{a=b}".
            if (line.startsWith(name + " {")) {
                found.add(line.substring(name.length() + 1));
            }
        }
        return found;
    }

    public static List<String> lines(String tag) {
        List<String> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            found.add(item.msg);
        }
        return found;
    }
}
