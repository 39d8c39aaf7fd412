/*
 * Runs one Bluetooth LE session with a single lock. It reads the BluetoothDevice and Lock from the
 * starting Intent, connects through BLE_Controller after a short delay, and queues open and close
 * commands on KeyCommandController from worker threads. Connection progress arrives as status
 * strings on a handler: services discovered leads to enabling notifications, and
 * "notificationsSet" marks the key connected and starts fetching lock events. A disconnect, or 20
 * seconds without that status, closes the screen. The shown lock data is merged from LockCache and
 * the server's dynamic transactions, and a GPS result with arg1 0 triggers one config upload per
 * resume.
 */
package com.jallebex.bluetoothcontroller;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.jallebex.bluetoothcontroller.BLE.BLE_CharacteristicList;
import com.jallebex.bluetoothcontroller.BLE.BLE_Controller;
import com.jallebex.bluetoothcontroller.BLE.BLE_characteristic;
import com.jallebex.bluetoothcontroller.BLE.GattAttributes;
import com.jallebex.bluetoothcontroller.KeyCommand.KeyCommand;
import com.jallebex.bluetoothcontroller.Network.SoG_Rest;
import com.jallebex.bluetoothcontroller.SoG.Lock;
import com.jallebex.bluetoothcontroller.SoG.LockCache;
import com.jallebex.bluetoothcontroller.SoG.Transaction;
import com.jallebex.bluetoothcontroller.SoG.TransactionListAdapter;
import com.jallebex.bluetoothcontroller.Utils.GPS;
import com.jallebex.bluetoothcontroller.Utils.NetworkMonitor;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class KeyActivity extends AppCompatActivity {
    public static final String EXTRAS_BLUETOOTH_DEVICE = "BLUETOOTH_DEVICE";
    public static final String EXTRAS_LOCK = "LOCK";
    private static final String TAG = KeyActivity.class.getSimpleName();
    private static final boolean DEBUG_ENABLED = false;
    private KeyViewController mKeyViewController;
    private BluetoothDevice mBluetoothDevice;
    private Lock mLock = null;
    /**
     * Kept apart from mLock because mLock can be replaced by a cached or dynamic Lock. Cache
     * lookups and the dynamic request use this value.
     */
    private long mLockRfId = 0;
    private BLE_Controller mBLEController;
    private Context mContext;
    private Activity mActivity;
    private BLE_characteristic mCommandCharacteristic;
    // key state
    private boolean mConnected = false;
    /**
     * Set in onDestroy so that the delayed BLE setup does nothing if it fires after the activity
     * is gone.
     */
    private boolean mViewDestroyed = false;
    /**
     * Runs on the main looper. It carries the delayed setup and timeout runnables and is shared
     * with KeyViewController.
     */
    private Handler mKeyViewHandler = new Handler(Looper.getMainLooper());
    private final BLE_CharacteristicList mCharacteristicList = new BLE_CharacteristicList();
    /**
     * Ensures the GPS-triggered config upload happens only once until onPause resets the flag.
     */
    private boolean mSentConfig = false;

    private KeyCommandController mKeyCommandController = null;

    /**
     * While true, back presses are refused with a toast. It is set to true when a lock or unlock
     * command is accepted.
     */
    private AtomicBoolean mKeyBusy = new AtomicBoolean(false);

    private NetworkMonitor mNetworkMonitor;

    /**
     * *************** Network Status Handler **************
     */
    final Handler networkStatusHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Boolean available = (Boolean) msg.obj;
            // A message whose obj is not a Boolean value is ignored.
            if (available == null) {
                return false;
            }

            if (mKeyViewController != null) {
                mKeyViewController.setNetworkAvailable(available);
            }
            return false;
        }
    });

    final Handler gpsHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            if (mKeyViewController != null) {
                mKeyViewController.setGPSColor(msg.arg1);
            }

            // arg1 is passed to the view as the GPS colour, and 0 is the only value that triggers
            // the config upload. The upload runs on a new thread because it does network I/O,
            // which Android does not allow on the main thread.
            if (msg.arg1 == 0) {
                if (NetworkMonitor.networkAvailable(mContext) && !mSentConfig) {
                    mSentConfig = true;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            HTTPInterface.postConfig();
                        }
                    }).start();
                }
            }

            return false;
        }
    });

    private final Handler mConnectionStatusHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // Status strings from BLE_Controller drive the connection sequence. Strings not listed
            // here are ignored.
            String status = (String) message.obj;

            if ("servicesDiscovered".equals(status)) {
                onServicesConnected();
            } else if ("disconnect".equals(status)) {
                finish();
            } else if ("notificationsSet".equals(status)) {
                onNotificationsSet();
            } else if ("characteristicFault".equals(status)) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
                alertDialog.setTitle("Characteristic fault");

                alertDialog.setMessage("try again boet");

                alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        finish();
                    }
                });

                alertDialog.create().show();
            }

            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_key);

        mContext = this;
        mActivity = this;

        mKeyViewController = new KeyViewController(this, mKeyViewHandler);
        mNetworkMonitor = new NetworkMonitor(mContext, networkStatusHandler);
        mKeyViewController.showProgressBar("Connecting", Color.GREEN);

        Intent startIntent = getIntent();
        mBluetoothDevice = startIntent.getParcelableExtra(EXTRAS_BLUETOOTH_DEVICE);
        Lock intentLock = (Lock) startIntent.getSerializableExtra(EXTRAS_LOCK);
        // Without a Lock the activity finishes at once, before any Bluetooth or GPS setup.
        if (intentLock == null) {
            Toast.makeText(mContext, "No Lock object found", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        mLock = intentLock;
        mLockRfId = intentLock.getRfId();
        // mKeyCommandController does not exist yet, so this call only refreshes the view.
        updateLock();


        mBLEController = new BLE_Controller();

        SoG_Rest.getInstance().registerArrowHandler(mKeyViewController.getNetworkArrowHandler());

        // Deferred by 250 ms, and skipped if the key already connected or the activity was
        // destroyed meanwhile. The rest of onCreate runs on this same thread first, so the
        // characteristic list is attached before this runnable fires.
        mKeyViewHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!mConnected && !mViewDestroyed) {
                    mBLEController.setup(mContext, mBluetoothDevice.getAddress());
                    mBLEController.registerConnectionStatusHandler(mConnectionStatusHandler);
                    mBLEController.registerArrowHandler(mKeyViewController.getBluetoothArrowHandler());

                }
            }
        }, 250);

        // Watchdog: if "notificationsSet" has not arrived within 20 seconds, the activity closes.
        mKeyViewHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!mConnected) {
                    mActivity.finish();
                }
            }
        }, 20000);

        GPS.getInstance().initialize(mContext);
        if (GPS.getInstance().isEnabled()) {
            GPS.getInstance().scan(false, gpsHandler);
        }

        // The single command characteristic has HDLC framing enabled and is used by
        // KeyCommandController for every key command.
        mCommandCharacteristic = new BLE_characteristic(mBLEController, GattAttributes.UUID_SOG_BTLC);
        mCommandCharacteristic.registerCharacteristic();
        mCommandCharacteristic.setHdlcRequired(true);

        mKeyCommandController = new KeyCommandController(mActivity, mContext, mCommandCharacteristic, KeyNVM.getInstance().getKeyId(), mBluetoothDevice.getAddress(), mLock);
        mKeyCommandController.setKeyViewController(mKeyViewController);


        mCharacteristicList.add(mCommandCharacteristic);
        mBLEController.setCharacteristicList(mCharacteristicList);

        findViewById(R.id.keyActivity_buttonUnlock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Presses before the connection completes are ignored. Once a press is accepted,
                // the key is marked busy so back is blocked, and the command is queued off the UI
                // thread.
                if (mConnected) {
                    setKeyBusy(true);
                    mKeyViewController.showProgressBar(mContext.getResources().getString(R.string.lock_msg_please_wait), Color.GREEN, false);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            mKeyCommandController.addCommand(KeyCommand.eKeyCommand.open, true);
                        }
                    }).start();
                }
            }
        });

        findViewById(R.id.keyActivity_buttonLock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mConnected) {
                    setKeyBusy(true);
                    mKeyViewController.showProgressBar(mContext.getResources().getString(R.string.lock_msg_please_wait), Color.GREEN, false);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            mKeyCommandController.addCommand(KeyCommand.eKeyCommand.close, true);
                        }
                    }).start();
                }
            }
        });

        findViewById(R.id.keyActivity_linearLayoutLock).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Returning false leaves the long click unconsumed. The toast appears only when
                // the controller knows a version.
                String version = mKeyCommandController.getLockVersion();
                if (version != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext, version, Toast.LENGTH_LONG).show();
                        }
                    });
                }

                return false;
            }
        });
    }

    void updateLockCache() {
        // Captures the serial and commissioned state before mLock may be replaced by the cached
        // copy, so both can be reapplied afterwards.
        int serial = 0;
        if (mLock.getSerialChanged()) {
            serial = mLock.getSerial();
        }
        boolean commissioned = mLock.isCommissioned();

        // Refetches the cache, then searches it by RF id. If several entries match, the last one
        // wins.
        LockCache.getInstance().fetchLocks(mContext);
        ArrayList<Lock> cachedLocks = LockCache.getInstance().getCachedLocks();
        Lock cachedLock = null;
        if (cachedLocks != null) {
            for (Lock l : cachedLocks) {
                if (l.getRfId() == mLockRfId) {
                    cachedLock = l;
                }
            }
        }

        if (cachedLock != null) {
            // A lock that already has a description and id keeps its own data and only takes the
            // cached transactions. Otherwise the cached Lock replaces it entirely.
            if (mLock.getDescription() != null && mLock.getId() != null) {
                mLock.removeTransactions();
                for (Transaction t : cachedLock.getTransactions()) {
                    mLock.addTransaction(t);
                }
            } else {
                mLock = cachedLock;
            }
        }
        // When no cached entry matches, the lock's info is cleared.
        if (cachedLock == null) {
            mLock.clearInfo();
        }

        // A changed serial is written back only for an uncommissioned lock. For example, a serial
        // changed to 42 is restored on the possibly replaced object, while a serial of 0 means
        // nothing is applied.
        if (!commissioned) {
            if (serial != 0) {
                mLock.updateSerial(serial);
            }
        }
        mLock.setCommissioned(commissioned);
        updateLock();
    }

    void fetchDynamicTransaction() {
        // Makes no request at all when no network is available.
        if (!NetworkMonitor.networkAvailable(mContext)) {
            return;
        }

        // The config is posted first because its reply updates the ACL flag in KeyNVM, which is
        // read on the next line.
        HTTPInterface.postConfig();

        if (KeyNVM.getInstance().getAclEnabled()) {
            Lock dynamic = HTTPInterface.getDynamicLock(mLockRfId);

            if (dynamic != null) {
                ArrayList<Transaction> dynamicTransactions = dynamic.getTransactions();
                dynamic.removeTransactions();
                // If the current lock is not valid, the dynamic lock replaces it. The transactions
                // read from the dynamic lock are marked dynamic and added to whichever lock is
                // current.
                if (!mLock.isValid()) {
                    mLock = dynamic;
                    dynamic.removeTransactions();
                }
                if (dynamicTransactions != null) {
                    for (Transaction t : dynamicTransactions) {
                        t.setDynamic(true);
                        mLock.addTransaction(t);
                    }
                }
            }

            // Only the controller gets the merged lock here. The view is not refreshed.
            if (mKeyCommandController != null) {
                mKeyCommandController.updateLock(mLock);
            }
        }
    }

    void updateLock() {
        if (mKeyCommandController != null) {
            mKeyCommandController.updateLock(mLock);
        }

        int count = 0;
        // A lock still at DEFAULT_SERIAL is shown by RF id only, with no transaction list.
        // Otherwise a non-empty description is used, and without one an RF id of 1234 shows "RFID
        // 1234".
        if (mLock.getSerial() != Lock.DEFAULT_SERIAL) {
            if (mLock.getDescription() != null && mLock.getDescription().length() > 0) {
                mKeyViewController.setKeyName(mLock.getDescription());
            } else {
                String name = String.format(Locale.US, "RFID %d", mLock.getRfId());
                mKeyViewController.setKeyName(name);
            }

            if (mLock.getTransactions() != null) {
                count = mLock.getTransactions().size();
            }
            // The transaction section and its click handler appear only when at least one
            // transaction exists. A null list counts as zero.
            if (count == 0) {
                mKeyViewController.hideTransactionLayout();
            } else {
                mKeyViewController.updateTransactionCount(count);
                mKeyViewController.setTransactionOnClickHandler(transactionClickListener);
                mKeyViewController.showTransactionLayout();
            }
        } else {
            String name = String.format(Locale.US, "RFID %d", mLock.getRfId());
            mKeyViewController.setKeyName(name);
            mKeyViewController.hideTransactionLayout();
        }

    }

    void setKeyBusy(final boolean busy) {
        mKeyBusy.set(busy);
    }

    @Override
    public void onBackPressed() {
        // While a command is in progress, the back press is swallowed with a toast.
        if (mKeyBusy.get()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, "Please wait.", Toast.LENGTH_SHORT).show();
                }
            });

            return;
        }

        android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(mContext);
        alertDialog.setTitle("Confirm");

        alertDialog.setMessage("Are you sure you want to close the Key?");
        alertDialog.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // "Close Application" finishes this activity and every activity below it in the task with
        // the same affinity. "Confirm" runs the normal back behaviour, which closes only this
        // screen.
        alertDialog.setNegativeButton("Close Application", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mActivity.finishAffinity();
            }
        });

        alertDialog.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                KeyActivity.super.onBackPressed();
            }
        });

        alertDialog.create().show();
    }

    @Override
    protected void onPause() {
        // Lets the next GPS result after the activity returns upload the config again.
        mSentConfig = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        GPS.getInstance().stop();
        SoG_Rest.getInstance().registerArrowHandler(null);

        // Makes the pending delayed BLE setup a no-op. The SoG_Rest arrow handler was cleared
        // above because it belongs to this activity's view.
        mViewDestroyed = true;
        if (mKeyCommandController != null) {
            mKeyCommandController.destroy();
        }

        if (mBLEController != null) {
            mBLEController.destroy(mContext);
        }
        mNetworkMonitor.stop();
        super.onDestroy();
    }

    private void onServicesConnected() {
        // Enabling notifications on the command characteristic is the step after discovery. The
        // handler's "notificationsSet" status completes the sequence.
        mCommandCharacteristic.setNotification(true);
        Log.e(TAG, "onServicesConnected");
    }

    private void onNotificationsSet() {
        Log.e(TAG, "onNotificationsSet");
        // Only here does the key count as connected, which enables the buttons and makes the
        // 20-second watchdog do nothing. Events are fetched after a further 200 ms.
        mConnected = true;

        mKeyViewHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mKeyCommandController.fetchLockEvents();
            }
        }, 200);
    }

    /**
     * Reads mLock when clicked, so a lock replaced by cache or dynamic data is the one shown. The
     * Dismiss listener is empty because dialog buttons close the dialog themselves.
     */
    View.OnClickListener transactionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(mContext);
            alertDialog.setTitle(mLock.getDescription());

            ArrayList<Transaction> transactions = mLock.getTransactions();
            TransactionListAdapter adapter = new TransactionListAdapter(mContext, R.layout.list_item_lock_info, transactions);

            alertDialog.setAdapter(adapter, null);

            alertDialog.setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });

            alertDialog.show();
        }
    };
}
