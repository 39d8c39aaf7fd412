package com.jallebex.bluetoothcontroller.BLE;

public class GattAttributes {
    public static final String LOCK_SERVICE = "5a0e1000-3c8b-4f6a-9d2e-7b1c0f5e8a01";
    // the lock's command characteristic: written by the key, answers by notification
    public static final String UUID_SOG_BTLC = "5a0e1001-3c8b-4f6a-9d2e-7b1c0f5e8a01";
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    // locks advertise the name "SoG <rfId in hex>"
    public static final String LOCK_NAME_PREFIX = "SoG";
    // and manufacturer-specific data under this id whose first byte is 1 when commissioned
    public static final int LOCK_MANUFACTURER_ID = 0x0A5E;

    // user-defined bytes of the lock's AES key (Utils.getLockEncryptionKey)
    public static final byte[] LOCK_KEY = {(byte) 0x53, (byte) 0x6F, (byte) 0x47, (byte) 0x4B, (byte) 0x31};
}
