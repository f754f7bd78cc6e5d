/*
 * Tracks mobile signal quality and judges connection speed. onSignalStrengthsChanged maps each
 * reported level onto SignalStrengthState and keeps it in the public currentSignalStrength field
 * for others to read. The static isConnectionFast checks the type of the active network and, for
 * mobile data, hands the subtype to isMobileTypeFast. The two parts share no state, and nothing
 * here subscribes to signal updates, so a caller has to forward each SignalStrength itself.
 */
package raldavik.de.cotrislauncher.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

/**
 * Mobile signal strength and connection speed. Until a signal strength is reported the strength
 * counts as GOOD.
 */
public class PhoneCustomStateListener {

    private static final String TAG = "PhoneCustomStateListener";

    /**
     * The constants run from worst to best, and each ordinal equals the level mapped onto it, so
     * level 2 becomes WEAK.
     */
    public enum SignalStrengthState {
        NONE,
        VERY_WEAK,
        WEAK,
        AVERAGE,
        GOOD
    }

    public SignalStrengthState currentSignalStrength = SignalStrengthState.GOOD;

    public PhoneCustomStateListener() {
    }

    /**
     * Takes the level (0..4) of a reported signal strength.
     */
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        // A null report leaves the previous state in place rather than resetting it.
        if (signalStrength == null) {
            return;
        }
        switch (signalStrength.getLevel()) {
            case 0:
                currentSignalStrength = SignalStrengthState.NONE;
                break;
            case 1:
                currentSignalStrength = SignalStrengthState.VERY_WEAK;
                break;
            case 2:
                currentSignalStrength = SignalStrengthState.WEAK;
                break;
            case 3:
                currentSignalStrength = SignalStrengthState.AVERAGE;
                break;
            // Level 4, and any value outside the cases 0 to 3, ends up as GOOD.
            default:
                currentSignalStrength = SignalStrengthState.GOOD;
                break;
        }
        Util.writeLog(Util.LOG_TYPE.DEBUG, TAG, "signal strength " + currentSignalStrength);
    }

    /**
     * True for a connected Wi-Fi or Ethernet network and for mobile networks of 3G speed or more.
     */
    @SuppressWarnings("deprecation")
    public static boolean isConnectionFast(Context context) {
        // Each way of failing to find an active, connected network answers false, so an unknown
        // state is treated as slow.
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return false;
        }
        // Any network type other than Wi-Fi, Ethernet or mobile falls to default and counts as
        // slow.
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_ETHERNET:
                return true;
            case ConnectivityManager.TYPE_MOBILE:
                return isMobileTypeFast(info.getSubtype());
            default:
                return false;
        }
    }

    private static boolean isMobileTypeFast(int subType) {
        switch (subType) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:   // ~ 50-100 kbps
            case TelephonyManager.NETWORK_TYPE_CDMA:    // ~ 14-64 kbps
            case TelephonyManager.NETWORK_TYPE_EDGE:    // ~ 50-100 kbps
            case TelephonyManager.NETWORK_TYPE_GPRS:    // ~ 100 kbps
            case TelephonyManager.NETWORK_TYPE_IDEN:    // ~ 25 kbps
            // A subtype reported as unknown is treated as slow, like the low-rate types above it.
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                return false;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:  // ~ 400-1000 kbps
            case TelephonyManager.NETWORK_TYPE_EVDO_A:  // ~ 600-1400 kbps
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_LTE:
            // Subtypes not listed in either group, including any added later to TelephonyManager,
            // fall to default and count as slow.
            case TelephonyManager.NETWORK_TYPE_NR:
                return true;
            default:
                return false;
        }
    }
}
