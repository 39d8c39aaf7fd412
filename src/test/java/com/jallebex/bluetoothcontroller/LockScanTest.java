/*
 * Checks two paths under Robolectric. First, a scan from LocksActivity adds locks in range to the
 * user's list, marks which rows can be connected, stops after 20 seconds of looper time and leads
 * to KeyActivity from a row. Second, an encrypted poll sent through BLE_Controller,
 * BLE_characteristic and BLE_Interface with HDLC framing comes back as the lock's reply, intact.
 * tearDown resets LockStandIn so that locks placed in range do not carry into the other test.
 */
package com.jallebex.bluetoothcontroller;

import static com.jallebex.bluetoothcontroller.TestHost.app;
import static com.jallebex.bluetoothcontroller.TestHost.lockList;
import static com.jallebex.bluetoothcontroller.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jallebex.bluetoothcontroller.BLE.BLE_CharacteristicList;
import com.jallebex.bluetoothcontroller.BLE.BLE_Controller;
import com.jallebex.bluetoothcontroller.BLE.BLE_Interface;
import com.jallebex.bluetoothcontroller.BLE.BLE_ScanInterface;
import com.jallebex.bluetoothcontroller.BLE.BLE_characteristic;
import com.jallebex.bluetoothcontroller.BLE.GattAttributes;
import com.jallebex.bluetoothcontroller.SoG.Lock;

import java.time.Duration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.KeyService;
import standin.LockStandIn;

@RunWith(RobolectricTestRunner.class)
public class LockScanTest {
    @After
    public void tearDown() {
        LockStandIn.reset();
    }

    @Test
    public void scanListsLocksInRangeAndStopsAfter20s() throws Exception {
        TestHost.setUpPhone();
        KeyService keyService = TestHost.startKeyService();
        try {
            LockStandIn.inRange(app(), "AA:BB:CC:00:10:01", 4097, 1001, true, 0x010203); // "Gate A"
            LockStandIn.inRange(app(), "AA:BB:CC:00:10:07", 4103, 1007, true, 0x010203); // unknown to the key service
            LocksActivity locks = TestHost.openLocks(keyService, "alice", "alice-pass");
            // The list holds 4 rows once the user's locks have loaded and the fetch button is
            // enabled again.
            assertTrue(waitFor(() -> lockList(locks).getCount() == 4
                    && locks.findViewById(R.id.activity_locks_imageButton_fetchTransactions).isEnabled()));

            TextView scan = locks.findViewById(R.id.activity_locks_button_scanLocks);
            scan.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The scan adds one row, for the lock at rfId 4103 that the KeyService does not know,
            // shown as "SoG 4103".
            assertEquals(5, lockList(locks).getCount());
            // A listed lock that is in range gets a visible connect button; a listed lock not in
            // range keeps it hidden.
            assertEquals(View.VISIBLE, row(locks, "Gate A").findViewById(R.id.list_item_lock_connectButton).getVisibility());
            assertEquals(View.INVISIBLE, row(locks, "Schleuse Süd").findViewById(R.id.list_item_lock_connectButton).getVisibility());
            View unknown = row(locks, "SoG 4103");
            assertEquals(View.VISIBLE, unknown.findViewById(R.id.list_item_lock_connectButton).getVisibility());
            // The unknown row can be connected, and it shows its commissioned text.
            assertEquals(View.VISIBLE, unknown.findViewById(R.id.list_item_lock_textViewCommissioned).getVisibility());

            // After 19 s the scan still runs; one more second stops it and restores the button
            // text.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
            assertTrue(BLE_ScanInterface.getInstance().isScanning());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(locks.getString(R.string.transactionFragment_buttonStartScan), scan.getText().toString());
            assertFalse(BLE_ScanInterface.getInstance().isScanning());

            // Connecting from the unknown row starts KeyActivity with that device's address and a
            // Lock carrying rfId 4103.
            unknown.findViewById(R.id.list_item_lock_connectButton).performClick();
            Intent connect = shadowOf(locks).getNextStartedActivity();
            assertEquals("AA:BB:CC:00:10:07",
                    ((BluetoothDevice) connect.getParcelableExtra(KeyActivity.EXTRAS_BLUETOOTH_DEVICE)).getAddress());
            assertEquals(4103, ((Lock) connect.getSerializableExtra(KeyActivity.EXTRAS_LOCK)).getRfId());
        } finally {
            keyService.stop();
        }
    }

    /**
     * Builds each row through the adapter's getView and returns the first whose description
     * matches; fails the test when none does.
     */
    private static View row(LocksActivity locks, String description) {
        ListView list = locks.findViewById(R.id.activity_locks_listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView text = row.findViewById(R.id.list_item_lock_descriptionTextView);
            if (description.equals(text.getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + description);
    }

    // with serial 1002 both the poll and its answer encrypt to bytes 0x7E/0x7D, in frames over 20 bytes
    @Test
    public void framedEncryptedMessagesSurviveTheRoundTrip() {
        Context context = RuntimeEnvironment.getApplication();
        LockStandIn.inRange(context, "AA:BB:CC:00:10:01", 4097, 1002, true, 0x010203);
        BLE_Controller controller = new BLE_Controller();
        final BLE_characteristic characteristic = new BLE_characteristic(controller, GattAttributes.UUID_SOG_BTLC);
        characteristic.registerCharacteristic();
        // Messages on this characteristic are HDLC framed, which splits them into frames and joins
        // them back on receipt.
        characteristic.setHdlcRequired(true);
        BLE_CharacteristicList list = new BLE_CharacteristicList();
        list.add(characteristic);
        controller.setCharacteristicList(list);
        final List<Object> statuses = new ArrayList<>();
        controller.setup(context, "AA:BB:CC:00:10:01");
        // Notifications are turned on only after services are discovered, and the test expects
        // exactly that order of status messages before sending.
        controller.registerConnectionStatusHandler(new Handler(Looper.getMainLooper(), msg -> {
            statuses.add(msg.obj);
            if ("servicesDiscovered".equals(msg.obj)) {
                characteristic.setNotification(true);
            }
            return true;
        }));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("servicesDiscovered", "notificationsSet"), statuses);

        // rfId 4097 matches the lock placed in range; waitData returns the reply already deframed
        // and decrypted as plain JSON.
        BLE_Interface ble = new BLE_Interface(characteristic, "AA:BB:CC:00:10:01", 4097);
        ble.sendEncryptedData("{\"lock\":{\"serial\":1002,\"cmd\":\"poll\"}}");
        assertEquals("{\"lock\":{\"state\":\"LOCKED\",\"serial\":1002,\"rfId\":4097,\"ver\":66051,\"comm\":true}}",
                ble.waitData());
    }
}
