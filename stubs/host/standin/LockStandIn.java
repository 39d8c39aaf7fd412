// Stands in for the SoG Bluetooth padlock: advertises "SoG <rfId hex>" with its commissioned flag,
// accepts the key's GATT connection by itself, takes the HDLC-framed AES messages the app writes and
// answers poll/open/close/comm_open/comm_close and {"read":null} by notification, framed the same way.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jallebex.bluetoothcontroller.BLE.GattAttributes;
import com.jallebex.bluetoothcontroller.Utils.Utils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class LockStandIn {
    private static final Map<String, LockStandIn> sLocks = new HashMap<>();

    private final String mAddress;
    private final long mRfId;
    private final int mVersion;
    private int mSerial;
    private boolean mCommissioned;
    private String mState = "LOCKED";
    private final List<JSONObject> mEvents = new ArrayList<>();
    private final ByteArrayOutputStream mFrame = new ByteArrayOutputStream();
    private boolean mEscaped = false;

    private LockStandIn(String address, long rfId, int serial, boolean commissioned, int version) {
        mAddress = address;
        mRfId = rfId;
        mSerial = serial;
        mCommissioned = commissioned;
        mVersion = version;
    }

    // Puts a lock in range: turns Bluetooth on and adds the lock's advertisement to the scanner.
    public static synchronized LockStandIn inRange(Context context, String address, long rfId, int serial,
                                                   boolean commissioned, int version) {
        final LockStandIn lock = new LockStandIn(address, rfId, serial, commissioned, version);
        sLocks.put(address, lock);
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        byte[] name = ("SoG " + Long.toHexString(rfId)).getBytes();
        ByteBuffer adv = ByteBuffer.allocate(name.length + 7).order(ByteOrder.LITTLE_ENDIAN);
        adv.put((byte) (name.length + 1)).put((byte) 0x09).put(name);
        adv.put((byte) 4).put((byte) 0xFF).putShort((short) GattAttributes.LOCK_MANUFACTURER_ID)
                .put((byte) (commissioned ? 1 : 0));
        shadowOf(adapter.getBluetoothLeScanner())
                .addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(adv.array()), -60, 0L));
        shadowOf(device).setGattConnectionInterceptor(lock::accept);
        return lock;
    }

    public static synchronized void reset() {
        sLocks.clear();
    }

    static synchronized LockStandIn at(String address) {
        return sLocks.get(address);
    }

    public synchronized void addStoredEvent(JSONObject event) {
        mEvents.add(event);
    }

    public synchronized boolean isCommissioned() {
        return mCommissioned;
    }

    public synchronized int getSerial() {
        return mSerial;
    }

    // "LOCKED" or "UNLOCKED"
    public synchronized String getState() {
        return mState;
    }

    // offers the service and connects once connectGatt has returned, as a lock in range does
    private synchronized void accept(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(GattAttributes.LOCK_SERVICE),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(GattAttributes.UUID_SOG_BTLC),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(c);
        final ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(c);
        mFrame.reset();
        new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(mAddress));
    }

    synchronized void received(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value) {
        for (byte b : value) {
            if (b == 0x7E) {
                if (mFrame.size() > 0) {
                    try {
                        byte[] plain = crypt(Cipher.DECRYPT_MODE, mFrame.toByteArray());
                        int len = 0;
                        while (len < plain.length && plain[len] != 0) {
                            len++;
                        }
                        for (JSONObject answer : handle(new JSONObject(new String(plain, 0, len)))) {
                            notify(gatt, c, answer.toString());
                        }
                    } catch (Exception e) {
                        e.printStackTrace(); // a lock ignores what it cannot read
                    }
                }
                mFrame.reset();
                mEscaped = false;
            } else if (b == 0x7D) {
                mEscaped = true;
            } else {
                mFrame.write(mEscaped ? b ^ 0x20 : b);
                mEscaped = false;
            }
        }
    }

    private List<JSONObject> handle(JSONObject request) throws Exception {
        List<JSONObject> answers = new ArrayList<>();
        if (request.has("read")) {
            for (JSONObject event : mEvents) {
                answers.add(new JSONObject().put("event", event));
            }
            answers.add(new JSONObject().put("event", new JSONObject().put("time", -1)));
            mEvents.clear();
            return answers;
        }
        JSONObject lock = request.getJSONObject("lock");
        int serial = lock.getInt("serial");
        String cmd = lock.getString("cmd");
        JSONObject answer = new JSONObject();
        if (cmd.startsWith("comm_")) {
            mSerial = serial;
            mCommissioned = true;
            mState = cmd.equals("comm_open") ? "UNLOCKED" : "LOCKED";
            answer.put("state", "COMM_SUCCESS_" + mState);
        } else if (!mCommissioned || serial == mSerial) {
            if (cmd.equals("open")) {
                mState = "UNLOCKED";
            } else if (cmd.equals("close")) {
                mState = "LOCKED";
            }
            answer.put("state", mState).put("serial", mSerial).put("rfId", mRfId).put("ver", mVersion);
        } else {
            answer.put("state", "UNAUTHORIZED");
        }
        if (cmd.equals("poll")) {
            answer.put("ver", mVersion); // whatever the serial: the key's probe poll learns it so
        }
        answer.put("comm", mCommissioned);
        answers.add(new JSONObject().put("lock", answer));
        return answers;
    }

    // encrypts, frames and sends one message in notifications of at most 20 bytes
    private void notify(BluetoothGatt gatt, BluetoothGattCharacteristic c, String text) throws Exception {
        byte[] plain = text.getBytes();
        byte[] cipher = crypt(Cipher.ENCRYPT_MODE, Arrays.copyOf(plain, (plain.length / 16 + 1) * 16));
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0x7E);
        for (byte b : cipher) {
            if (b == 0x7E || b == 0x7D) {
                frame.write(0x7D);
                frame.write(b ^ 0x20);
            } else {
                frame.write(b);
            }
        }
        frame.write(0x7E);
        byte[] data = frame.toByteArray();
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        for (int i = 0; i < data.length; i += 20) {
            byte[] chunk = Arrays.copyOfRange(data, i, Math.min(data.length, i + 20));
            c.setValue(chunk);
            shadow.getGattCallback().onCharacteristicChanged(gatt, c, chunk);
        }
    }

    private byte[] crypt(int mode, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec(Utils.getLockEncryptionKey(GattAttributes.LOCK_KEY, mAddress, mRfId), "AES"));
        return cipher.doFinal(data);
    }
}
