/*
 * Opens one GATT connection and passes its callbacks on. When the connection comes up, services
 * are discovered; discovery binds every characteristic in the list to the lock service. Writes and
 * notifications then go to the list entry with the same UUID. Progress goes to the connection
 * status handler as string messages, and activity goes to the arrow handler as arg1 values.
 * setCharacteristicList should come before discovery finishes, because onServicesDiscovered binds
 * whatever list is set at that moment.
 */
package com.jallebex.bluetoothcontroller.BLE;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;

public class BLE_Controller {
    private BluetoothGatt mBluetoothGatt = null;
    /**
     * Starts empty, so discovery with no list set reports servicesDiscovered without binding
     * anything.
     */
    private BLE_CharacteristicList mCharacteristicList = new BLE_CharacteristicList();
    private Handler mConnectionStatusHandler = null;
    private Handler mArrowHandler = null;

    // connects to the lock; the connection status handler hears how it goes
    public void setup(Context context, String address) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // autoConnect false makes this a direct connection attempt; the returned BluetoothGatt is
        // kept for destroy and for characteristics that write through getGatt.
        mBluetoothGatt = manager.getAdapter().getRemoteDevice(address).connectGatt(context, false, mGattCallback);
    }

    public void setCharacteristicList(BLE_CharacteristicList characteristicList) {
        mCharacteristicList = characteristicList;
    }

    // Message.obj: "servicesDiscovered", "characteristicFault", "notificationsSet" or "disconnect"
    public void registerConnectionStatusHandler(Handler handler) {
        mConnectionStatusHandler = handler;
    }

    // Message.arg1: 1 on each write, 0 on each notification
    public void registerArrowHandler(Handler handler) {
        mArrowHandler = handler;
    }

    public void destroy(Context context) {
        if (mBluetoothGatt != null) {
            // Disconnect comes before close, and nulling the field afterwards makes a second
            // destroy do nothing.
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    BluetoothGatt getGatt() {
        return mBluetoothGatt;
    }

    void sendArrow(int direction) {
        if (mArrowHandler != null) {
            // Messages are dropped silently while no arrow handler is registered.
            mArrowHandler.obtainMessage(0, direction, 0).sendToTarget();
        }
    }

    private void sendStatus(String status) {
        if (mConnectionStatusHandler != null) {
            mConnectionStatusHandler.obtainMessage(0, status).sendToTarget();
        }
    }

    /**
     * Linear search by UUID: with duplicate UUIDs the first entry wins, and a characteristic not
     * in the list gives null, so the callbacks ignore it.
     */
    private BLE_characteristic find(BluetoothGattCharacteristic characteristic) {
        for (BLE_characteristic c : mCharacteristicList) {
            if (c.getUuid().equals(characteristic.getUuid())) {
                return c;
            }
        }
        return null;
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // bind can only find the lock service after discovery, and this call leads to
                // onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                sendStatus("disconnect");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Stops at the first characteristic the lock does not offer, so later entries stay
            // unbound and only characteristicFault is sent; the status argument is not checked.
            for (BLE_characteristic c : mCharacteristicList) {
                if (!c.bind(gatt)) {
                    sendStatus("characteristicFault");
                    return;
                }
            }
            sendStatus("servicesDiscovered");
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Any descriptor write, whatever its descriptor or status, is reported as
            // notifications set.
            sendStatus("notificationsSet");
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            BLE_characteristic c = find(characteristic);
            if (c != null) {
                // Releases the semaphore that send waits on between pieces, letting the next piece
                // go.
                c.onWritten();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The arrow is sent before the lookup, so notifications from characteristics not in
            // the list still trigger it.
            sendArrow(0);
            BLE_characteristic c = find(characteristic);
            if (c != null) {
                c.onNotification(characteristic.getValue());
            }
        }
    };
}
