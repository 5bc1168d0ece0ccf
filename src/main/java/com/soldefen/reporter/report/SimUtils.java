/*
 * Thin wrappers returning the SIM country ISO code and SIM operator name straight from the given
 * TelephonyManager.
 */
package com.soldefen.reporter.report;

import android.telephony.TelephonyManager;

public class SimUtils {

    public static String getSimCountryIso(TelephonyManager telephonyManager) {
        return telephonyManager.getSimCountryIso();
    }

    public static String getSimOperatorName(TelephonyManager telephonyManager) {
        return telephonyManager.getSimOperatorName();
    }

}
