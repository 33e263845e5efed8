/*
 * Answers whether an active network exists and is available or connected, using the context that
 * setContext stored; until then, or when no active network is reported, both checks return false.
 */
package com.cydevia.laguharrisj;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The network state. Static, so the app hands it its context at start (setContext).
 */
public final class ConnectivityUtils {
    private static Context context;

    private ConnectivityUtils() {
    }

    static void setContext(Context appContext) {
        // Keeps the application context, so a passed activity is not held by this static field.
        context = appContext.getApplicationContext();
    }

    private static NetworkInfo getNetworkInfo() {
        ConnectivityManager manager = context != null ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    public static boolean isAvailable() {
        NetworkInfo info = getNetworkInfo();
        return info != null && info.isAvailable();
    }

    public static boolean isConnected() {
        NetworkInfo info = getNetworkInfo();
        return info != null && info.isConnected();
    }
}
