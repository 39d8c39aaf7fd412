/*
 * Reports connectivity changes. The constructor registers a receiver for the connectivity
 * broadcast, and each broadcast sends the handler a Message whose obj is the Boolean from
 * networkAvailable. stop unregisters the receiver from the same context and should be called once.
 */
package com.jallebex.bluetoothcontroller.Utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

public class NetworkMonitor {
    private final Context mContext;
    private final BroadcastReceiver mReceiver;

    public NetworkMonitor(Context context, final Handler handler) {
        mContext = context;
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Message message = handler.obtainMessage();
                message.obj = networkAvailable(context);
                handler.sendMessage(message);
            }
        };
        // Registration happens in the constructor, so the monitor is live as soon as it exists.
        mContext.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static boolean networkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network, or one that is not connected, gives false.
        return networkInfo != null && networkInfo.isConnected();
    }

    public void stop() {
        mContext.unregisterReceiver(mReceiver);
    }
}
