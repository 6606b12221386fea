package com.velvetec.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.velvetec.util.WeakContext;

/**
 * The device's connectivity.
 */
public class ConnectionManager {

    /**
     * @return true when a network is active and connected
     */
    @SuppressWarnings("deprecation")
    public static boolean isConnectedToInternet() {
        ConnectivityManager cm = (ConnectivityManager) WeakContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
