/*
 * Finds nearby locks by BLE scan through one process-wide instance. initialize stores the adapter,
 * and startScan needs it. Each advertisement whose name starts with the lock prefix and a space is
 * passed to the handler as a BLEDevice, with a commissioned flag read from the manufacturer data.
 * The static checks report LE support and whether Bluetooth is on without the instance.
 */
package com.jallebex.bluetoothcontroller.BLE;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;

public class BLE_ScanInterface {
    /**
     * Created lazily in getInstance, which is synchronized so concurrent first calls get the same
     * object.
     */
    private static BLE_ScanInterface mInstance = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothLeScanner mScanner = null;
    private Handler mScanHandler = null;
    private boolean mScanning = false;

    public static class BLEDevice {
        private final BluetoothDevice mBluetoothDevice;
        private final String mDescription;
        private final boolean mCommissioned;

        BLEDevice(BluetoothDevice device, String description, boolean commissioned) {
            mBluetoothDevice = device;
            mDescription = description;
            mCommissioned = commissioned;
        }

        public BluetoothDevice getBluetoothDevice() {
            return mBluetoothDevice;
        }

        public String getDescription() {
            return mDescription;
        }

        public boolean getCommissioned() {
            return mCommissioned;
        }
    }

    public static synchronized BLE_ScanInterface getInstance() {
        if (mInstance == null) {
            mInstance = new BLE_ScanInterface();
        }
        return mInstance;
    }

    // 0 when the device has Bluetooth LE
    public static int bluetoothAvailable(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) ? 0 : 1;
    }

    public static boolean bluetoothEnabled(Context context) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // A missing adapter counts as disabled rather than throwing.
        return adapter != null && adapter.isEnabled();
    }

    // 0 when the adapter is there
    public int initialize(Context context) {
        mBluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        return mBluetoothAdapter != null ? 0 : 1;
    }

    // sends the handler a Message whose obj is a BLEDevice for each lock found
    public void startScan(Handler handler) {
        mScanHandler = handler;
        mScanner = mBluetoothAdapter.getBluetoothLeScanner();
        // The flag is set before the scan starts, so stopScan can stop it.
        mScanning = true;
        mScanner.startScan(mScanCallback);
    }

    public void stopScan() {
        if (mScanning) {
            // Only stops a scan this object started; stopScan with no scan running just leaves the
            // flag false.
            mScanner.stopScan(mScanCallback);
        }
        mScanning = false;
    }

    public boolean isScanning() {
        return mScanning;
    }

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanRecord record = result.getScanRecord();
            // Skips results with no record or no name. The space after the prefix matters: "SoG
            // 1A2B" passes and "SoGX" does not.
            if (record == null || record.getDeviceName() == null
                    || !record.getDeviceName().startsWith(GattAttributes.LOCK_NAME_PREFIX + " ")) {
                return;
            }
            byte[] data = record.getManufacturerSpecificData(GattAttributes.LOCK_MANUFACTURER_ID);
            // Absent or empty manufacturer data, or a first byte other than 1, means not
            // commissioned.
            boolean commissioned = data != null && data.length > 0 && data[0] == 1;
            // Nothing is deduplicated here: each matching result sends its own message, so one
            // lock may arrive many times.
            mScanHandler.obtainMessage(0, new BLEDevice(result.getDevice(), record.getDeviceName(), commissioned))
                    .sendToTarget();
        }
    };
}
