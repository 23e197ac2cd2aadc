/*
 * Stateless helpers that classify a connection from the ConnectivityManager type and
 * TelephonyManager subtype constants. One tests a NetworkInfo for a live connection, one sorts a
 * type and subtype into fast or slow, and one names them. The mobile subtype lists in the two
 * switches correspond: every subtype counted as fast also has its own name.
 */
package com.ixtatia.mobile.util;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Connection state and speed from a network's type and subtype (as NetworkInfo reports them).
 */
public class Connection {

    /**
     * A null NetworkInfo (no active network) counts as not connected.
     */
    public static boolean isNetworkConnected(NetworkInfo info) {
        // isConnected is true only once the network can carry data, so a network that is still
        // connecting counts as not connected.
        return info != null && info.isConnected();
    }

    /**
     * Wi-Fi, Ethernet and WiMAX are fast. Mobile is fast from 3G (UMTS, EV-DO, HSPA) on, and slow
     * for 2G (GPRS, EDGE, CDMA, 1xRTT, iDEN) and unknown subtypes. Other types are slow.
     */
    public static boolean isConnectionFast(int type, int subType) {
        // Example: TYPE_MOBILE with NETWORK_TYPE_EDGE falls to the inner default and returns
        // false, while TYPE_MOBILE with NETWORK_TYPE_LTE returns true. The subtype is read only
        // for mobile.
        switch (type) {
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_ETHERNET:
            case ConnectivityManager.TYPE_WIMAX:
                return true;
            case ConnectivityManager.TYPE_MOBILE:
                switch (subType) {
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_LTE:
                    // Telephony constants are compile-time ints, so this case needs no runtime
                    // lookup on devices older than the constant.
                    case TelephonyManager.NETWORK_TYPE_NR:
                        return true;
                    default:
                        return false;
                }
            // Bluetooth, VPN and other types fall here and count as slow.
            default:
                return false;
        }
    }

    /**
     * "wifi", "ethernet" or "wimax", or for mobile the radio technology such as "lte" or "edge";
     * "unknown" otherwise.
     */
    public static String getConnectionName(int type, int subType) {
        // Example: (TYPE_MOBILE, NETWORK_TYPE_HSPAP) gives "hspap", and (TYPE_WIFI, any subtype)
        // gives "wifi".
        switch (type) {
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_ETHERNET:
                return "ethernet";
            case ConnectivityManager.TYPE_WIMAX:
                return "wimax";
            case ConnectivityManager.TYPE_MOBILE:
                switch (subType) {
                    case TelephonyManager.NETWORK_TYPE_GPRS: return "gprs";
                    case TelephonyManager.NETWORK_TYPE_EDGE: return "edge";
                    case TelephonyManager.NETWORK_TYPE_CDMA: return "cdma";
                    case TelephonyManager.NETWORK_TYPE_1xRTT: return "1xrtt";
                    case TelephonyManager.NETWORK_TYPE_IDEN: return "iden";
                    case TelephonyManager.NETWORK_TYPE_UMTS: return "umts";
                    case TelephonyManager.NETWORK_TYPE_EVDO_0: return "evdo_0";
                    case TelephonyManager.NETWORK_TYPE_EVDO_A: return "evdo_a";
                    case TelephonyManager.NETWORK_TYPE_EVDO_B: return "evdo_b";
                    case TelephonyManager.NETWORK_TYPE_HSDPA: return "hsdpa";
                    case TelephonyManager.NETWORK_TYPE_HSUPA: return "hsupa";
                    case TelephonyManager.NETWORK_TYPE_HSPA: return "hspa";
                    case TelephonyManager.NETWORK_TYPE_HSPAP: return "hspap";
                    case TelephonyManager.NETWORK_TYPE_EHRPD: return "ehrpd";
                    case TelephonyManager.NETWORK_TYPE_LTE: return "lte";
                    case TelephonyManager.NETWORK_TYPE_NR: return "nr";
                    // Unlisted mobile subtypes, NETWORK_TYPE_UNKNOWN among them, give "mobile".
                    // That keeps an unknown mobile radio apart from an unknown network type, which
                    // is named "unknown" below.
                    default: return "mobile";
                }
            default:
                return "unknown";
        }
    }
}
