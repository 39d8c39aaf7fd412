/*
 * Serializes the key's lock operations on one worker thread. Each queued task reads the last GPS
 * fix, builds a KeyCommand over the shared BLE_Interface and executes it. It then shows the
 * response through the KeyViewController and hands the command's events to storeEvents, which
 * caches them in EventCache and uploads when the network is up. Before an open or close on a
 * commissioned lock, checkTransactions can refuse the command locally; the refusal is then
 * recorded as an event and nothing is sent to the lock. Every task ends in done(), so
 * setKeyViewController must be called before the first task runs and the Activity must be a
 * KeyActivity.
 */
package com.jallebex.bluetoothcontroller;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;

import com.jallebex.bluetoothcontroller.BLE.BLE_Interface;
import com.jallebex.bluetoothcontroller.BLE.BLE_characteristic;
import com.jallebex.bluetoothcontroller.KeyCommand.KeyCloseCommand;
import com.jallebex.bluetoothcontroller.KeyCommand.KeyCommand;
import com.jallebex.bluetoothcontroller.KeyCommand.KeyCommandResponse;
import com.jallebex.bluetoothcontroller.KeyCommand.KeyCommissionCommand;
import com.jallebex.bluetoothcontroller.KeyCommand.KeyFetchEventsCommand;
import com.jallebex.bluetoothcontroller.KeyCommand.KeyOpenCommand;
import com.jallebex.bluetoothcontroller.KeyCommand.KeyPollCommand;
import com.jallebex.bluetoothcontroller.SoG.Event;
import com.jallebex.bluetoothcontroller.SoG.EventCache;
import com.jallebex.bluetoothcontroller.SoG.Lock;
import com.jallebex.bluetoothcontroller.SoG.Transaction;
import com.jallebex.bluetoothcontroller.Utils.GPS;
import com.jallebex.bluetoothcontroller.Utils.NetworkMonitor;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Runs the key's commands one at a time on a worker thread and shows their outcome.
public class KeyCommandController {
    private final Activity mActivity;
    private final Context mContext;
    private final String mKeyId;
    private final BLE_Interface mBLEInterface;
    /**
     * A single thread keeps commands in the order they were queued, and no two of them use the BLE
     * link at once.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Volatile because updateLock may run on a thread other than the worker; runCommand reads it
     * once, so one command sees one lock throughout.
     */
    private volatile Lock mLock;
    /**
     * Null until a poll gets an answer; written by the worker and read through getLockVersion from
     * other threads.
     */
    private volatile String mLockVersion = null;
    private KeyViewController mKeyViewController;

    public KeyCommandController(Activity activity, Context context, BLE_characteristic characteristic, String keyId, String bluetoothAddress, Lock lock) {
        mActivity = activity;
        mContext = context;
        mKeyId = keyId;
        mLock = lock;
        mBLEInterface = new BLE_Interface(characteristic, bluetoothAddress, lock.getRfId());
    }

    public void setKeyViewController(KeyViewController keyViewController) {
        mKeyViewController = keyViewController;
    }

    public void updateLock(Lock lock) {
        mLock = lock;
    }

    public String getLockVersion() {
        return mLockVersion;
    }

    /**
     * shutdownNow interrupts the running task and drops queued ones, so done() is not called for
     * tasks that never run.
     */
    public void destroy() {
        mExecutor.shutdownNow();
    }

    /**
     * The fetched events are stored before the poll starts. Both steps use the same fix but each
     * takes its own timestamp, and only after both does the activity refresh its lock cache and
     * fetch the dynamic transaction.
     */
    public void fetchLockEvents() {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Location fix = GPS.getInstance().getLastLocation();
                KeyFetchEventsCommand fetch = new KeyFetchEventsCommand(mContext, mKeyId, mLock, System.currentTimeMillis(), fix, mBLEInterface);
                fetch.exec();
                storeEvents(fetch.getEvents());

                KeyPollCommand poll = new KeyPollCommand(mContext, mKeyId, mLock, System.currentTimeMillis(), fix, mBLEInterface);
                KeyCommandResponse response = poll.exec();
                // Without a response mLockVersion keeps its previous value and the screen is left
                // as it is, while any events the poll collected are still stored.
                if (response != null) {
                    mLockVersion = response.getLockVersion();
                    showResponse(response);
                }
                storeEvents(poll.getEvents());

                ((KeyActivity) mActivity).updateLockCache();
                ((KeyActivity) mActivity).fetchDynamicTransaction();
                done();
            }
        });
    }

    /**
     * Passing applyTransactions as false skips checkTransactions, so the command reaches the lock
     * without a local time or area check.
     */
    public void addCommand(final KeyCommand.eKeyCommand command, final boolean applyTransactions) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                runCommand(command, applyTransactions);
            }
        });
    }

    private void runCommand(KeyCommand.eKeyCommand command, boolean applyTransactions) {
        Location fix = GPS.getInstance().getLastLocation();
        long time = System.currentTimeMillis();
        Lock lock = mLock;
        boolean open = command == KeyCommand.eKeyCommand.open;
        int check = 0;
        // The local check only runs for a commissioned lock that has transactions; otherwise check
        // stays 0 and the lock alone decides.
        if (lock.isCommissioned() && applyTransactions && lock.getTransactions() != null && !lock.getTransactions().isEmpty()) {
            check = checkTransactions(lock.getTransactions(), open, fix);
        }

        KeyCommand keyCommand;
        // An uncommissioned lock that has an id is commissioned together with the requested
        // command; one without an id falls through to the plain open or close branches, since
        // check is still 0.
        if (!lock.isCommissioned() && lock.getId() != null) {
            keyCommand = new KeyCommissionCommand(mContext, mKeyId, lock, time, fix, command, mBLEInterface);
        } else if (check != 0 && check != Event.EVENT_SUCCESSFULL_AUTHORIZED_LATE_LOCKING) {
            int message = R.string.lock_msg_refused_time;
            if (check == Event.EVENT_FAILED_AUTHORIZED_OPENING_NOT_IN_SCHEDULED_AREA || check == Event.EVENT_FAILED_AUTHORIZED_CLOSING_NOT_IN_SCHEDULED_AREA) {
                message = R.string.lock_msg_refused_area;
            } else if (check == Event.EVENT_FAILED_AUTHORIZED_OPENING_NO_GPS_SIGNAL || check == Event.EVENT_FAILED_AUTHORIZED_CLOSING_NO_GPS_SIGNAL) {
                message = R.string.lock_msg_refused_no_gps;
            }
            mKeyViewController.updateStatus(mContext.getResources().getString(message), Color.RED);
            ArrayList<Event> events = new ArrayList<>();
            events.add(new Event(mKeyId, time, lock, fix, check));
            storeEvents(events);
            keyCommand = null;
        } else if (open) {
            keyCommand = new KeyOpenCommand(mContext, mKeyId, lock, time, fix, mBLEInterface);
        } else {
            // Only 0 or late locking reach this branch, so check != 0 marks a close that goes
            // ahead as late locking.
            keyCommand = new KeyCloseCommand(mContext, mKeyId, lock, time, fix, check != 0, mBLEInterface);
        }

        if (keyCommand != null) {
            KeyCommandResponse response = keyCommand.exec();
            if (response != null) {
                showResponse(response);
            }
            storeEvents(keyCommand.getEvents());
        }
        // Recorded after every command, refused ones included, and even when the fix is null.
        KeyNVM.getInstance().setLastLockLocation(fix);
        done();
    }

    // 0 when a transaction allows the command now, else the reason of the best transaction as an event type
    // (EVENT_SUCCESSFULL_AUTHORIZED_LATE_LOCKING: a close past the end goes on as late locking).
    private int checkTransactions(ArrayList<Transaction> transactions, boolean open, Location fix) {
        // The first transaction that passes all its checks returns 0 at once. Failing ones
        // compete: the first failure is kept unless a later one passed its time check while the
        // kept one did not, and late locking replaces anything. For a close, a transaction giving
        // TRANSACTION_UNAUTHORIZED yields the closing time-invalid reason with timeValid false. A
        // later one giving TRANSACTION_LATE then yields late locking, which replaces it, so the
        // close goes ahead.
        int reason = 0;
        boolean reasonTimeValid = false;
        for (Transaction t : transactions) {
            int time = t.isTimeValid();
            // A transaction limits the area only when latitude, longitude and radius are all set;
            // without them any position passes.
            boolean area = t.getLatitude() != null && t.getLongitude() != null && t.getRadius() != null;
            int r;
            if (time == Transaction.TRANSACTION_UNAUTHORIZED) {
                r = open ? Event.EVENT_FAILED_AUTHORIZED_OPENING_KEY_TIME_INVALID : Event.EVENT_FAILED_AUTHORIZED_CLOSING_KEY_TIME_INVALID;
            } else if (time == Transaction.TRANSACTION_LATE) {
                r = open ? Event.EVENT_FAILED_AUTHORIZED_OPENING_KEY_TIME_INVALID : Event.EVENT_SUCCESSFULL_AUTHORIZED_LATE_LOCKING;
            } else if (area && fix == null) {
                r = open ? Event.EVENT_FAILED_AUTHORIZED_OPENING_NO_GPS_SIGNAL : Event.EVENT_FAILED_AUTHORIZED_CLOSING_NO_GPS_SIGNAL;
            } else if (area && !t.isDistanceValid(fix)) {
                r = open ? Event.EVENT_FAILED_AUTHORIZED_OPENING_NOT_IN_SCHEDULED_AREA : Event.EVENT_FAILED_AUTHORIZED_CLOSING_NOT_IN_SCHEDULED_AREA;
            } else {
                return 0;
            }
            boolean timeValid = time == Transaction.TRANSACTION_ACCESS || r == Event.EVENT_SUCCESSFULL_AUTHORIZED_LATE_LOCKING;
            if (reason == 0 || (timeValid && !reasonTimeValid) || r == Event.EVENT_SUCCESSFULL_AUTHORIZED_LATE_LOCKING) {
                reason = r;
                reasonTimeValid = timeValid;
            }
        }
        return reason;
    }

    private void showResponse(final KeyCommandResponse response) {
        if (response.getStatusMessage() != null) {
            mKeyViewController.updateStatus(response.getStatusMessage(), response.getStatusColor());
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mKeyViewController.updateLock(response.getLockPosition());
            }
        });
    }

    // Stores the events and, when the network is up, uploads the stored list and keeps what is left.
    private void storeEvents(ArrayList<Event> events) {
        // Null or empty input returns before any upload, so events already cached wait for the
        // next call that brings new ones.
        if (events == null || events.isEmpty()) {
            return;
        }
        EventCache.getInstance().AppendEvents(mContext, events);
        if (NetworkMonitor.networkAvailable(mContext)) {
            ArrayList<Event> stored = EventCache.getInstance().getStoredEvents(mContext);
            if (stored != null && stored.size() > 0) {
                EventCache.uploadEventsToServer(mContext, stored);
                // The list is written back after uploadEventsToServer returns, so the cache ends
                // up holding whatever that list holds at that point.
                EventCache.getInstance().storeEvents(mContext, stored);
            }
        }
    }

    /**
     * Every task ends here, which clears the activity's busy flag so that it accepts the next
     * command.
     */
    private void done() {
        mKeyViewController.dismissProgressBar();
        ((KeyActivity) mActivity).setKeyBusy(false);
    }
}
