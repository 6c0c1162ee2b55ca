/*
 * Reports whether the device has a connected network, and whether it is Wi-Fi, by asking the
 * system's connectivity service for the active network each time. A missing context, a missing
 * service or no active network all read as offline.
 */
package com.belvodor.lagudidikempotlengkap;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether the device is online, and whether on Wi-Fi, from the active network. The app's
 * own code hands it a context once through init; before that it answers offline.
 */
public final class NetworkUtils {

    /**
     * Null until init runs; after that it holds the application context, which lives as long as
     * the process.
     */
    private static Context context;

    private NetworkUtils() {
    }

    public static void init(Context ctx) {
        // Only the application context is kept, so this static field never holds on to a screen.
        context = ctx.getApplicationContext();
    }

    private static NetworkInfo getActiveNetwork() {
        if (context == null) return null;

        ConnectivityManager manager =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo gives null when no network is active, which both queries treat as
        // offline.
        return (manager != null) ? manager.getActiveNetworkInfo() : null;
    }

    public static boolean isConnected() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isWifi() {
        NetworkInfo info = getActiveNetwork();
        // A connection of any other kind, such as mobile data, answers false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
