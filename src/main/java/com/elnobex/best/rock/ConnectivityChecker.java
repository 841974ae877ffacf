package com.elnobex.best.rock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Keeps the last connectivity state that CONNECTIVITY_ACTION told, so that it can be asked
 * without a Context.
 */
public class ConnectivityChecker extends BroadcastReceiver {
    private static volatile boolean available = true;

    static boolean isAvailable() {
        return available;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        available = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
    }
}
