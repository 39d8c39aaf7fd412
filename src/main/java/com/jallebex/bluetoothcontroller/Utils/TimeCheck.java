package com.jallebex.bluetoothcontroller.Utils;

import android.content.Context;

import com.jallebex.bluetoothcontroller.KeyNVM;

public class TimeCheck {
    private static final long MAX_DIFFERENCE_MS = 5 * 60 * 1000;

    // false when the device clock is more than five minutes off the key service's clock
    public static boolean isCorrect(Context context) {
        long arrival = KeyNVM.getInstance().getServerTimeArrival();
        if (arrival == 0) {
            return true;
        }
        long now = System.currentTimeMillis();
        long serverNow = KeyNVM.getInstance().getServerTime() * 1000 + (now - arrival);
        return Math.abs(now - serverNow) <= MAX_DIFFERENCE_MS;
    }
}
