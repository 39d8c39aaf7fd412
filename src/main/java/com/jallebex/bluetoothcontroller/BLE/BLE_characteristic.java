/*
 * Moves whole messages over one GATT characteristic of the lock service. After bind finds the
 * characteristic, send writes a message in pieces of at most 20 bytes, waiting for each write
 * callback. onNotification collects incoming bytes into messages that poll takes from a queue.
 * With HDLC on, messages are framed and escaped on send and unframed on receipt, so one message
 * may span several notifications; without it, each notification is one message.
 * registerCharacteristic clears receive state between sessions.
 */
package com.jallebex.bluetoothcontroller.BLE;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

// Carries whole messages over one characteristic: with HDLC each message is a frame
// 0x7E ... 0x7E (0x7D escapes byte ^ 0x20), written in pieces of at most 20 bytes.
public class BLE_characteristic {
    /**
     * 20 bytes is the default ATT payload: a 23-byte MTU less the 3-byte header.
     */
    private static final int MAX_WRITE = 20;
    private static final int FLAG = 0x7E;
    private static final int ESCAPE = 0x7D;

    private final BLE_Controller mController;
    private final UUID mUuid;
    private BluetoothGattCharacteristic mCharacteristic = null;
    private boolean mHdlcRequired = false;
    private final LinkedBlockingQueue<byte[]> mMessages = new LinkedBlockingQueue<>();
    /**
     * Released by onWritten on each write callback; send drains it first so a leftover permit
     * cannot let a piece go early.
     */
    private final Semaphore mWriteDone = new Semaphore(0);
    /**
     * The frame buffer and escape flag persist across notifications, so a frame split over several
     * packets is still joined.
     */
    private final ByteArrayOutputStream mFrame = new ByteArrayOutputStream();
    private boolean mEscaped = false;

    public BLE_characteristic(BLE_Controller controller, String uuid) {
        mController = controller;
        mUuid = UUID.fromString(uuid);
    }

    // starts with nothing received
    public void registerCharacteristic() {
        mMessages.clear();
        mFrame.reset();
        mEscaped = false;
    }

    public void setHdlcRequired(boolean hdlcRequired) {
        mHdlcRequired = hdlcRequired;
    }

    // the controller reports "notificationsSet" once the descriptor is written
    public void setNotification(boolean enable) {
        BluetoothGatt gatt = mController.getGatt();
        gatt.setCharacteristicNotification(mCharacteristic, enable);
        BluetoothGattDescriptor descriptor =
                mCharacteristic.getDescriptor(UUID.fromString(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);
    }

    UUID getUuid() {
        return mUuid;
    }

    boolean bind(BluetoothGatt gatt) {
        BluetoothGattService service = gatt.getService(UUID.fromString(GattAttributes.LOCK_SERVICE));
        // Null when the lock service is missing or lacks this UUID, so bind returns false.
        mCharacteristic = service == null ? null : service.getCharacteristic(mUuid);
        return mCharacteristic != null;
    }

    synchronized void send(byte[] message) {
        byte[] data = message;
        if (mHdlcRequired) {
            // For example, bytes 01 7E 02 become 7E 01 7D 5E 02 7E: a flag or escape byte inside
            // the message is sent as 7D followed by the byte XOR 0x20.
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            frame.write(FLAG);
            for (byte b : message) {
                if (b == FLAG || b == ESCAPE) {
                    frame.write(ESCAPE);
                    frame.write(b ^ 0x20);
                } else {
                    frame.write(b);
                }
            }
            frame.write(FLAG);
            data = frame.toByteArray();
        }
        mWriteDone.drainPermits();
        // For example, a 45-byte frame goes as pieces of 20, 20 and 5 bytes, one write callback
        // apart.
        for (int i = 0; i < data.length; i += MAX_WRITE) {
            mCharacteristic.setValue(Arrays.copyOfRange(data, i, Math.min(data.length, i + MAX_WRITE)));
            mController.sendArrow(1);
            mController.getGatt().writeCharacteristic(mCharacteristic);
            try {
                // Waits up to one second for the write callback; on timeout the loop writes the
                // next piece anyway.
                mWriteDone.tryAcquire(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // An interrupt abandons the rest of the message.
                return;
            }
        }
    }

    // next whole message, or null after timeoutMs with none
    byte[] poll(long timeoutMs) {
        try {
            return mMessages.poll(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return null;
        }
    }

    void onWritten() {
        mWriteDone.release();
    }

    void onNotification(byte[] value) {
        if (!mHdlcRequired) {
            // Without HDLC each notification is queued unchanged as one message.
            mMessages.add(value);
            return;
        }
        for (byte b : value) {
            if (b == FLAG) {
                // A flag both ends one frame and starts the next; empty frames, as between flags
                // 7E 7E, are dropped.
                if (mFrame.size() > 0) {
                    mMessages.add(mFrame.toByteArray());
                }
                mFrame.reset();
                mEscaped = false;
            } else if (b == ESCAPE) {
                mEscaped = true;
            } else {
                // For example, 7D then 5E gives back 7E; the escape flag can carry over into the
                // next notification.
                mFrame.write(mEscaped ? b ^ 0x20 : b);
                mEscaped = false;
            }
        }
    }
}
