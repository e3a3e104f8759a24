/*
 * Registers one broadcast receiver for connectivity changes and maps the active connected network
 * to a callback: a mobile-type or metered network calls onMobileNet, and any other calls onWifi.
 * register replaces any earlier receiver, and unregister removes it.
 */
package com.dw.player.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the connection in use is Wi-Fi or mobile data, each time it changes.
 */
public class NetworkChangeListen {

    public interface OnNetworkChangeListener {
        void onWifi();

        void onMobileNet();
    }

    private final Context context;
    private BroadcastReceiver receiver;

    public NetworkChangeListen(Context context) {
        // The application context outlives callers, so the receiver is not tied to an Activity's
        // lifetime.
        this.context = context.getApplicationContext();
    }

    public void register(final OnNetworkChangeListener listener) {
        unregister();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                ConnectivityManager manager = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
                // When there is no active network, or it is not connected, no callback is made, so
                // listeners hear only of connected states.
                if (info == null || !info.isConnected()) {
                    return;
                }
                if (info.getType() == ConnectivityManager.TYPE_MOBILE || manager.isActiveNetworkMetered()) {
                    listener.onMobileNet();
                } else {
                    listener.onWifi();
                }
            }
        };
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void unregister() {
        if (receiver != null) {
            // Cleared so a second unregister call does nothing instead of unregistering twice.
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
