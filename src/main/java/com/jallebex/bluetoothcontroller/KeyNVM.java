/*
 * Holds the key's session values in one process-wide instance created when the class loads: key
 * id, box number, last lock location, mode flags and the latest server time. Values live in memory
 * only and start as null, false or 0. setServerTime stamps the device clock on arrival so that
 * TimeCheck can carry the server time forward.
 */
package com.jallebex.bluetoothcontroller;

import android.location.Location;

public class KeyNVM {
    private static final KeyNVM __instance = new KeyNVM();

    private String mKeyId = null;
    private String mBoxNo = null;
    private Location mLastLockLocation = null;
    private boolean mManualMode = false;
    private boolean mAclEnabled = false;
    // server time in seconds, and the device time in milliseconds when it arrived (0: none yet)
    private long mServerTime = 0;
    private long mServerTimeArrival = 0;

    public static KeyNVM getInstance() {
        return __instance;
    }

    public String getKeyId() {
        return mKeyId;
    }

    public void setKeyId(String keyId) {
        mKeyId = keyId;
    }

    public String getBoxNo() {
        return mBoxNo;
    }

    public void setBoxNo(String boxNo) {
        mBoxNo = boxNo;
    }

    public Location getLastLockLocation() {
        return mLastLockLocation;
    }

    public void setLastLockLocation(Location location) {
        mLastLockLocation = location;
    }

    public void setManualMode(boolean manualMode) {
        mManualMode = manualMode;
    }

    public boolean getAclEnabled() {
        return mAclEnabled;
    }

    public void setAclEnabled(boolean aclEnabled) {
        mAclEnabled = aclEnabled;
    }

    public void setServerTime(long seconds) {
        mServerTime = seconds;
        // The arrival stamp lets later code add elapsed device time; a server time stored 10 s ago
        // stands for server time plus 10 s now.
        mServerTimeArrival = System.currentTimeMillis();
    }

    public long getServerTime() {
        return mServerTime;
    }

    public long getServerTimeArrival() {
        return mServerTimeArrival;
    }
}
