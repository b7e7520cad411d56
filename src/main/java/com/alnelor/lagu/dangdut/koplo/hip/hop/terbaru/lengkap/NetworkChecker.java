/*
 * Answers connectivity questions from a Context stored once by init; until init runs, isAvailable
 * assumes a network and isWifiAvailable assumes none. Both queries go through the
 * ConnectivityManager's active network, so only the network currently in use counts.
 */
package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for the cache: whether any network, or Wi-Fi, is up.
 */
public final class NetworkChecker {

    private static Context appContext;

    private NetworkChecker() {
    }

    public static void init(Context context) {
        // Keeping the application context rather than the caller's avoids holding an Activity in
        // this static field; the caller's context is the fallback when there is none.
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /** The active network is connected; true when no context is known. */
    public static boolean isAvailable() {
        if (appContext == null) {
            return true;
        }
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /** The active network is Wi-Fi; false when no context is known. */
    public static boolean isWifiAvailable() {
        if (appContext == null) {
            return false;
        }
        NetworkInfo info = activeNetwork();
        // A connected mobile network gives false here even though isAvailable gives true.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
