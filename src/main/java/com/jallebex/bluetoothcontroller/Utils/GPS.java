/*
 * Reports GPS fixes to one handler through a process-wide instance. initialize stores the location
 * manager, and scan requests updates once a second on the main looper. Each fix, provider change
 * or off state goes out as a Message with the state in arg1 and any Location in obj. In
 * single-shot mode the first fix stops the updates. initialize must come before scan or isEnabled,
 * and scan stores the handler that send needs.
 */
package com.jallebex.bluetoothcontroller.Utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class GPS {
    // handler message arg1 values
    private static final int STATE_FIX = 0;
    private static final int STATE_OFF = 2;
    private static final int STATE_SEARCHING = 3;

    private static final GPS __instance = new GPS();

    private LocationManager mLocationManager = null;
    private Handler mHandler = null;
    /**
     * Read by the listener on each fix, so a later scan call changes the mode for updates already
     * requested.
     */
    private boolean mContinuous = false;
    private Location mLastLocation = null;

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Kept so that getLastLocation still answers after updates stop.
            mLastLocation = location;
            send(STATE_FIX, location);
            if (!mContinuous) {
                stop();
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
            send(STATE_SEARCHING, null);
        }

        @Override
        public void onProviderDisabled(String provider) {
            send(STATE_OFF, null);
        }
    };

    public static GPS getInstance() {
        return __instance;
    }

    public void initialize(Context context) {
        // Using the application context keeps this long-lived singleton from holding an activity.
        mLocationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public boolean isEnabled() {
        return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    // continuous false: stop listening after the first fix
    public void scan(boolean continuous, Handler handler) {
        mContinuous = continuous;
        mHandler = handler;
        if (!isEnabled()) {
            // With GPS off no updates are requested, and the handler only hears STATE_OFF.
            send(STATE_OFF, null);
            return;
        }
        send(STATE_SEARCHING, null);
        // A minimum interval of 1000 ms and a minimum distance of 0 m give at most one fix per
        // second, delivered on the main thread.
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, mLocationListener, Looper.getMainLooper());
    }

    public void stop() {
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(mLocationListener);
        }
    }

    public Location getLastLocation() {
        return mLastLocation;
    }

    private void send(int state, Location location) {
        // The message targets mHandler, so it is handled on that handler's looper thread.
        Message message = mHandler.obtainMessage();
        message.arg1 = state;
        message.obj = location;
        mHandler.sendMessage(message);
    }
}
