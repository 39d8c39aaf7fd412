/*
 * Drives KeyActivity end to end under Robolectric. Each test places locks in range with
 * LockStandIn.inRange, given an address, rfId, serial, commissioned flag and version, and logs a
 * user in to the KeyService started in setUp. It then opens the key screen as LocksActivity would
 * and presses its buttons. The assertions read the status text, the lock drawable, the lock's
 * state and the events the KeyService received. Commands run on KeyCommandController's worker
 * thread, so open and press wait through until, which keeps the main looper moving until the
 * screen is idle.
 */
package com.jallebex.bluetoothcontroller;

import static com.jallebex.bluetoothcontroller.TestHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallebex.bluetoothcontroller.SoG.Lock;
import com.jallebex.bluetoothcontroller.SoG.LockCache;
import com.jallebex.bluetoothcontroller.Utils.GPS;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.KeyService;
import standin.LockStandIn;

// The key screen: KeyActivity started as LocksActivity starts it, against the lock and key-service stand-ins.
@RunWith(RobolectricTestRunner.class)
public class KeyScreenTest {
    private static final String KEY_ID = "00000000-0000-4000-8000-00000000cafe";
    private KeyService mKeyService;

    @Before
    public void setUp() throws Exception {
        TestHost.setUpPhone();
        mKeyService = TestHost.startKeyService();
        // The GPS provider is enabled so that the fix simulated in open reaches the app.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() {
        // Stops the service and resets LockStandIn so that locks placed in range do not carry over
        // to the next test.
        mKeyService.stop();
        LockStandIn.reset();
    }

    @Test
    public void connectUploadsStoredEventsAndShowsTheLock() throws Exception {
        // Three events are stored on the lock before connecting; the third lacks lat and lon.
        LockStandIn lock = LockStandIn.inRange(app(), "AA:BB:CC:00:10:01", 4097, 1001, true, 0x010203);
        lock.addStoredEvent(storedEvent(2, 1600000000000L));
        lock.addStoredEvent(storedEvent(3, 1600000060000L));
        JSONObject withoutPosition = storedEvent(3, 1600000120000L);
        withoutPosition.remove("lat");
        withoutPosition.remove("lon");
        lock.addStoredEvent(withoutPosition);
        KeyActivity key = open("alice", "AA:BB:CC:00:10:01", 4097);

        // eventAt(long) matches each received event's id field against the stored times, so all
        // three must have been uploaded, the one without a position included.
        assertTrue(until(() -> eventAt(1600000000000L) && eventAt(1600000060000L) && eventAt(1600000120000L)));
        assertEquals("Gate A", text(key, R.id.keyActivity_textViewDeviceName));
        // The user has one transaction on this lock.
        assertEquals("1", text(key, R.id.keyActivity_textViewTransactionCount));
        assertEquals(R.drawable.lock_closed, lockImage(key));
    }

    @Test
    public void unlockAllowedByATransaction() throws Exception {
        LockStandIn lock = LockStandIn.inRange(app(), "AA:BB:CC:00:10:01", 4097, 1001, true, 0x010203);
        // The lock answers the open: the status, the open image, the UNLOCKED state and an event
        // of type 2 for rfId 4097 all follow from it.
        KeyActivity key = press(open("alice", "AA:BB:CC:00:10:01", 4097), R.id.keyActivity_buttonUnlock);

        assertEquals(key.getString(R.string.lock_msg_authorized_unlock), text(key, R.id.keyActivity_textViewStatus));
        assertEquals(R.drawable.lock_open, lockImage(key));
        assertEquals("UNLOCKED", lock.getState());
        assertTrue(eventAt(2, 4097));
    }

    @Test
    public void lockAndLateLock() throws Exception {
        LockStandIn.inRange(app(), "AA:BB:CC:00:10:01", 4097, 1001, true, 0x010203);
        KeyActivity key = press(open("alice", "AA:BB:CC:00:10:01", 4097), R.id.keyActivity_buttonLock);
        assertEquals(key.getString(R.string.lock_msg_authorized_lock), text(key, R.id.keyActivity_textViewStatus));
        assertEquals(R.drawable.lock_closed, lockImage(key));
        assertTrue(eventAt(3, 4097));

        // A second lock, with serial 1002, whose transaction for this user has ended;
        // checkTransactions turns the close into late locking, and an event of type 4 is recorded.
        LockStandIn.inRange(app(), "AA:BB:CC:00:10:02", 4098, 1002, true, 0x010203); // t-2 has ended
        key = press(open("alice", "AA:BB:CC:00:10:02", 4098), R.id.keyActivity_buttonLock);
        assertEquals(key.getString(R.string.lock_msg_late_lock), text(key, R.id.keyActivity_textViewStatus));
        assertTrue(eventAt(4, 4098));

        // carol's first transaction on Gate B has not begun, her second has ended: late locking still holds
        key = press(open("carol", "AA:BB:CC:00:10:02", 4098), R.id.keyActivity_buttonLock);
        assertEquals(key.getString(R.string.lock_msg_late_lock), text(key, R.id.keyActivity_textViewStatus));
    }

    @Test
    public void withoutAFixTheEventIsUploadedWithoutAPosition() throws Exception {
        LockStandIn.inRange(app(), "AA:BB:CC:00:10:01", 4097, 1001, true, 0x010203);
        KeyActivity key = open("alice", "AA:BB:CC:00:10:01", 4097);
        // Clearing the last location after the connect makes runCommand work with a null fix, so
        // Gate A's transaction with an area refuses with the no-GPS reason before the lock is
        // contacted.
        TestHost.setField(GPS.getInstance(), "mLastLocation", null);
        press(key, R.id.keyActivity_buttonUnlock);

        assertEquals(key.getString(R.string.lock_msg_refused_no_gps), text(key, R.id.keyActivity_textViewStatus));
        // The locally created refusal event, type 31, is still uploaded to the KeyService.
        assertTrue(eventAt(31, 4097));
        // No uploaded event of type 31 may carry a latitude or longitude.
        for (JSONObject e : mKeyService.events()) {
            assertFalse(e.optInt("type") == 31 && (e.has("latitude") || e.has("longitude")));
        }
    }

    @Test
    public void unknownSerialIsUnauthorized() throws Exception {
        // Serial 1007 is unknown to the KeyService; the lock refuses, stays LOCKED, and an event
        // of type 9 is recorded.
        LockStandIn lock = LockStandIn.inRange(app(), "AA:BB:CC:00:10:07", 4103, 1007, true, 0x010203);
        KeyActivity key = press(open("alice", "AA:BB:CC:00:10:07", 4103), R.id.keyActivity_buttonUnlock);

        assertEquals(key.getString(R.string.lock_msg_unauthorized), text(key, R.id.keyActivity_textViewStatus));
        assertEquals("LOCKED", lock.getState());
        assertTrue(eventAt(9, 4103));
    }

    @Test
    public void commissionsAnUncommissionedLock() throws Exception {
        // An uncommissioned lock with serial 777; the unlock press commissions it before opening.
        LockStandIn lock = LockStandIn.inRange(app(), "AA:BB:CC:00:10:04", 4100, 777, false, 0x010203);
        KeyActivity key = press(open("alice", "AA:BB:CC:00:10:04", 4100), R.id.keyActivity_buttonUnlock);

        assertEquals(key.getString(R.string.lock_msg_commission_success_unlock), text(key, R.id.keyActivity_textViewStatus));
        assertTrue(eventAt(11, 4100));
        // The lock now reports itself commissioned and keeps the serial it had.
        assertTrue(lock.isCommissioned());
        assertEquals(777, lock.getSerial());

        // connecting again, with the list fetched afresh: the key service took the serial from event 11
        key = press(open("alice", "AA:BB:CC:00:10:04", 4100), R.id.keyActivity_buttonUnlock);
        assertEquals(key.getString(R.string.lock_msg_authorized_unlock), text(key, R.id.keyActivity_textViewStatus));
        assertTrue(eventAt(2, 4100));
    }

    @Test
    public void longPressShowsTheVersion() throws Exception {
        LockStandIn.inRange(app(), "AA:BB:CC:00:10:01", 4097, 1001, true, 0x010203);
        KeyActivity key = open("alice", "AA:BB:CC:00:10:01", 4097);

        // The toast shows the version that the poll in fetchLockEvents read during the connect.
        key.findViewById(R.id.keyActivity_linearLayoutLock).performLongClick();
        assertEquals("v1.2.3", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void outsideTheAreaIsRefused() throws Exception {
        // The fix set in open lies outside this lock's transaction area, so the open is refused
        // locally, the lock stays LOCKED, and an event of type 33 is recorded.
        LockStandIn lock = LockStandIn.inRange(app(), "AA:BB:CC:00:10:03", 4099, 1003, true, 0x010203);
        KeyActivity key = press(open("alice", "AA:BB:CC:00:10:03", 4099), R.id.keyActivity_buttonUnlock);

        assertEquals(key.getString(R.string.lock_msg_refused_area), text(key, R.id.keyActivity_textViewStatus));
        assertEquals("LOCKED", lock.getState());
        assertTrue(eventAt(33, 4099));
    }

    @Test
    public void aclDynamicTransactionOpensALockNotListed() throws Exception {
        LockStandIn lock = LockStandIn.inRange(app(), "AA:BB:CC:00:10:06", 4102, 1006, true, 0x010203);
        // The user's list is not expected to hold this lock, so open passes new Lock(rfId); the
        // unlock still succeeds and records type 2.
        KeyActivity key = press(open("bob", "AA:BB:CC:00:10:06", 4102), R.id.keyActivity_buttonUnlock);

        assertEquals(key.getString(R.string.lock_msg_authorized_unlock), text(key, R.id.keyActivity_textViewStatus));
        assertEquals("UNLOCKED", lock.getState());
        assertTrue(eventAt(2, 4102));
    }

    @Test
    public void backAsksAndConfirmCloses() throws Exception {
        LockStandIn.inRange(app(), "AA:BB:CC:00:10:01", 4097, 1001, true, 0x010203);
        KeyActivity key = open("alice", "AA:BB:CC:00:10:01", 4097);

        // Back only asks; nothing closes until the positive button is pressed.
        key.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to close the Key?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the button posted, after which the activity is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(key.isFinishing());
    }

    // Logs in, fetches the locks as LocksActivity does, starts the key screen on the lock (from the
    // cache, or new Lock(rfId) when the user's list lacks it) with a GPS fix, and waits for the connect.
    private KeyActivity open(String user, String address, long rfId) {
        KeyNVM.getInstance().setKeyId(KEY_ID);
        KeyNVM.getInstance().setBoxNo("1");
        // The login must succeed before fetchLocks, which fills LockCache from the KeyService.
        assertEquals(HTTPInterface.HTTP_LOGIN_SUCCESS, HTTPInterface.logIn(app(), "127.0.0.1",
                String.valueOf(mKeyService.getPort()), user, user + "-pass", KEY_ID, "1"));
        LockCache.getInstance().fetchLocks(app());
        Lock lock = new Lock(rfId);
        // The last cached lock with this rfId wins; without one, the bare new Lock(rfId) is used.
        for (Lock l : LockCache.getInstance().getCachedLocks()) {
            if (l.getRfId() == rfId) {
                lock = l;
            }
        }
        Intent intent = new Intent(app(), KeyActivity.class)
                .putExtra(KeyActivity.EXTRAS_BLUETOOTH_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address))
                .putExtra(KeyActivity.EXTRAS_LOCK, lock);
        // setup() takes the activity through create, start and resume before the fix is simulated.
        KeyActivity key = Robolectric.buildActivity(KeyActivity.class, intent).setup().get();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-26.2041);
        fix.setLongitude(28.0473);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Fails the test when the screen is not idle within 10 s.
        assertTrue(until(() -> idle(key)));
        return key;
    }

    // Presses a button and waits for the command to finish.
    private static KeyActivity press(KeyActivity key, int button) {
        key.findViewById(button).performClick();
        // Idling the looper first runs what the click posted, before waiting on the worker.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(until(() -> idle(key)));
        return key;
    }

    // progress bar gone and the lock image settled
    private static boolean idle(KeyActivity key) {
        return key.findViewById(R.id.keyActivity_progressBar).getVisibility() != View.VISIBLE
                && lockImage(key) != R.drawable.lock_halfway;
    }

    // Runs the main looper, its clock too, until the condition holds (false after 10 s).
    private static boolean until(BooleanSupplier condition) {
        // The deadline is wall-clock time, while idleFor moves the looper's own clock by 50 ms per
        // round so that delayed main-thread work such as timeouts runs. The 20 ms sleep gives the
        // worker thread time between checks, and an interrupt ends the wait with false.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    private static String text(KeyActivity key, int id) {
        return ((TextView) key.findViewById(id)).getText().toString();
    }

    private static int lockImage(KeyActivity key) {
        ImageView image = key.findViewById(R.id.keyActivity_imageViewLock);
        // 0 when the view has no drawable; otherwise the resource id it was created from, which
        // the tests compare with R.drawable ids.
        return image.getDrawable() == null ? 0 : shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    /**
     * An event for addStoredEvent with a fixed key id, rfId 4097, serial 1001, the given type and
     * time, and a position that callers may remove.
     */
    private static JSONObject storedEvent(int type, long time) throws Exception {
        return new JSONObject().put("keyId", "0000beef-0000-4000-8000-000000000009").put("type", type)
                .put("rfId", 4097).put("serial", 1001).put("time", time).put("lat", -26.2041).put("lon", 28.0473);
    }

    /**
     * True when any event the KeyService received has this id.
     */
    private boolean eventAt(long id) {
        for (JSONObject e : mKeyService.events()) {
            if (e.optLong("id") == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when any received event has both this type and this rfId.
     */
    private boolean eventAt(int type, long rfId) {
        for (JSONObject e : mKeyService.events()) {
            if (e.optInt("type") == type && e.optLong("rfId") == rfId) {
                return true;
            }
        }
        return false;
    }
}
