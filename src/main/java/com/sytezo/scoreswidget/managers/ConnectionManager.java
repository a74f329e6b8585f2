/*
 * Caches whether the active network is available and connected. The first initialize call queries
 * the system once; later calls do nothing, so updateOnline refreshes the flag.
 */
package com.sytezo.scoreswidget.managers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionManager {
    /**
     * Starts true, so getOnline reports online before any query.
     */
    private boolean online = true;
    private boolean initialized = false;

    public void initialize(Context context) {
        if (!initialized) {
            updateOnline(context);
            initialized = true;
        }
    }

    public boolean getOnline() {
        return online;
    }

    public void updateOnline(Context context)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        online = activeNetwork != null && activeNetwork.isAvailable() && activeNetwork.isConnected();
    }
}
