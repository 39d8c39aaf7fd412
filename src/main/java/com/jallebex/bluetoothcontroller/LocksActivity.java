package com.jallebex.bluetoothcontroller;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jallebex.bluetoothcontroller.BLE.BLE_ScanInterface;
import com.jallebex.bluetoothcontroller.Network.SoG_Rest;
import com.jallebex.bluetoothcontroller.SoG.Event;
import com.jallebex.bluetoothcontroller.SoG.EventCache;
import com.jallebex.bluetoothcontroller.SoG.Lock;
import com.jallebex.bluetoothcontroller.SoG.LockCache;
import com.jallebex.bluetoothcontroller.SoG.Transaction;
import com.jallebex.bluetoothcontroller.SoG.TransactionListAdapter;
import com.jallebex.bluetoothcontroller.Storage.FileStorage;
import com.jallebex.bluetoothcontroller.Utils.NetworkMonitor;
import com.jallebex.bluetoothcontroller.Utils.TimeCheck;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LocksActivity extends AppCompatActivity {
    private Context mContext;
    private static final int REQUEST_ENABLE_BT = 1;

    private ImageButton mFetchTransactionsImageButton;
    private Button mLockScanButton;
    private Handler mUIHandler = new Handler(Looper.getMainLooper());
    private ProgressBar mScanningProgressBar;
    private boolean mLocksScanning = false;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private boolean mBluetoothInitialized = false;
    private boolean mConnecting = false;
    private LockListAdapter mLockListAdapter = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_locks);

        // A nonzero result means the device has no Bluetooth support.
        if (BLE_ScanInterface.bluetoothAvailable(this) != 0) {
            Toast.makeText(this, R.string.device_notSupport_bluetooth, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            mContext = this;
            mLockScanButton = findViewById(R.id.activity_locks_button_scanLocks);

            mLockScanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleScanLocks();
                }
            });
            mFetchTransactionsImageButton = findViewById(R.id.activity_locks_imageButton_fetchTransactions);
            mFetchTransactionsImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fetchTransactions();
                }
            });

            mScanningProgressBar = findViewById(R.id.activity_locks_progressbar);

            mSwipeRefreshLayout = findViewById(R.id.activity_locks_swipeRefreshLayout);
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    scanLocks(true);
                }
            });

            mLockListAdapter = new LockListAdapter(mContext, R.layout.list_item_lock, new ArrayList<>());

            ListView lockListView = findViewById(R.id.activity_locks_listView);
            lockListView.setAdapter(mLockListAdapter);

            LockCache.getInstance().restoreLocks(this);
            lockListUpdateTransactions(LockCache.getInstance().getCachedLocks());

            if (NetworkMonitor.networkAvailable(this)) {
                (new Thread(new Runnable() {
                    @Override
                    public void run() {
                        HTTPInterface.postConfig();
                        fetchTransactions();
                    }
                })).start();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is cleared before cached locks are added back, because add() would otherwise
        // drop entries whose descriptions are already present.
        lockListClear();
        lockListUpdateTransactions(LockCache.getInstance().getCachedLocks());
        checkBluetoothEnabled();
        if (SoG_Rest.getInstance().getSoGToken().isValid() == false) {
            //handle session credentials timeout
            showAlert(mContext, mContext.getResources().getString(R.string.session_timeout), true);
        } else {
            // The time check runs off the main thread; its result is applied on the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if(!TimeCheck.isCorrect(mContext))
                    {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText( mContext, "Device time/data incorrect", Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });

                    }
                }
            }).start();
        }
    }


    //around the fetch transactions button
    private void showProgressBar(final boolean visible, final boolean disableScanButton) {
        // All view changes are posted to the UI thread, because this is called from worker
        // threads.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (visible == true) { //do not allow transaction fetch/start scan
                    mFetchTransactionsImageButton.setEnabled(false);
                    mFetchTransactionsImageButton.setAlpha(0.3f);
                    if (disableScanButton) {
                        mLockScanButton.setEnabled(false);
                        mLockScanButton.setAlpha(0.3f);
                    }

                    mScanningProgressBar.setVisibility(View.VISIBLE);
                } else {
                    // Hiding always re-enables both buttons, whichever ones were disabled.
                    mLockScanButton.setEnabled(true);
                    mLockScanButton.setAlpha(1.0f);

                    mFetchTransactionsImageButton.setEnabled(true);
                    mFetchTransactionsImageButton.setAlpha(1.0f);
                    mScanningProgressBar.setVisibility(View.GONE);
                }
            }
        });

    }

    void fetchTransactions() {
        if (NetworkMonitor.networkAvailable(mContext) == false) {
            showAlert(mContext, mContext.getResources().getString(R.string.session_internetUnavailable_fetch), false);
        } else {
            // Both the clear and the later repopulation are posted to the UI thread, so the clear
            // always runs first.
            lockListClear();
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    showProgressBar(true, true);

                    //attempt send unsent event to the server
                    ArrayList<Event> cachedEvents;
                    // Pending events are uploaded before locks are fetched, and the list is
                    // written back to storage afterwards.
                    cachedEvents = EventCache.getInstance().getStoredEvents(mContext);
                    if (cachedEvents != null && cachedEvents.size() > 0) {
                        EventCache.uploadEventsToServer(mContext, cachedEvents);
                        EventCache.getInstance().storeEvents(mContext, cachedEvents);
                    }

                    //attempt to fetch locks/transactions from server
                    int status = LockCache.getInstance().fetchLocks(mContext);
                    // A status below 200 repopulates the list from the lock cache. A status above
                    // 200 is treated as a failure, which clears the list and stops any running
                    // scan.
                    if (status < 200) {
                        lockListUpdateTransactions(LockCache.getInstance().getCachedLocks());
                    }
                    if (status > 200) {
                        lockListUpdateTransactions(null);
                        if (mLocksScanning == true) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    scanLocks(false);
                                }
                            });
                        }
                        //alert user of expired session credentials
                        if (status == SoG_Rest.Response.RESPONSE_UNAUTHORIZED) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showAlert(mContext, mContext.getResources().getString(R.string.session_timeout), true);
                                }
                            });
                        }
                        //status 418: inactive key, delete stored transactions and alert user
                        if (status == SoG_Rest.Response.RESPONSE_INACTIVE_KEY) {
                            // Status 418 removes the stored transactions as well as alerting the
                            // user.
                            FileStorage.deleteTransactionsFile(mContext);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showAlert(mContext, mContext.getResources().getString(R.string.session_inactiveKey), false);
                                }
                            });
                        }
                    }
                    showProgressBar(false, true);
                }
            })).start();
        }
    }

    private void lockListClear() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLockListAdapter.clear();
                mLockListAdapter.notifyDataSetChanged();
            }
        });
    }

    private void lockListUpdateTransactions(final ArrayList<Lock> locks) {
        if (locks != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (Lock lock : locks) {
                        mLockListAdapter.add(new LockListEntry(lock));
                    }
                    mLockListAdapter.sort(new LockSorter());
                    mLockListAdapter.notifyDataSetChanged();
                }
            });
        }
    }


    /**
     * Built during activity construction with no explicit looper, so it is bound to the main
     * thread and scan results reach the adapter on the UI thread.
     */
    private Handler btDeviceScanHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            BLE_ScanInterface.BLEDevice bleDev = (BLE_ScanInterface.BLEDevice) msg.obj;
            lockListHandleDiscoveredLock(bleDev.getBluetoothDevice(), bleDev.getDescription(),
                    bleDev.getCommissioned());
             super.handleMessage(msg);
        }
    };

    private void lockListHandleDiscoveredLock(BluetoothDevice btDevice, String description,
                                               boolean commissioned) {

        String[] split;
        split = description.split(" ");
        if (split[1] == null) {
            return;
        }
        // The second space-separated token of a scan description is the RFID in hex; for example
        // "name 1A" gives 26, which is compared against the RFIDs of cached locks.
        long rfid = Long.parseLong(split[1], 16);
        boolean foundLock = false;
        //look for a device discovered previously that matches the rfid
        //if device is there, update it
        for (int i = 0; i < mLockListAdapter.getCount(); i++) {
            LockListEntry lle = mLockListAdapter.getItem(i);
            if (lle != null && lle.lock != null && lle.lock.getRfId() == rfid) {
                lle.bluetoothDevice = btDevice;
                foundLock = true;
            }
        }
        // A device with no cached lock becomes a scan-only entry. add() drops it if an entry with
        // the same description already exists, so repeated scan results for one device collapse
        // into one row.
        if (!foundLock) {
            LockListEntry lockListEntry = new LockListEntry(btDevice, description, commissioned);
            mLockListAdapter.add(lockListEntry);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLockListAdapter.sort(new LockSorter());
                mLockListAdapter.notifyDataSetInvalidated();

            }
        });
    }

    private void lockListClearDiscovered()
    {
        // Scan-only entries (no cached lock) are removed and cached locks lose their device, so
        // only locks seen in the next scan get a connect button.
        for (int i = 0; i < mLockListAdapter.getCount(); i++) {
            LockListEntry lle = mLockListAdapter.getItem(i);
            if(lle == null) {
                continue;
            }
            if(lle.lock == null) {
                mLockListAdapter.remove(lle);
                // Step back after a removal so the entry that shifted into this index is not
                // skipped.
                i--;
            }
            else {
                lle.bluetoothDevice = null;
            }
        }
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                mLockListAdapter.sort(new LockSorter());
                mLockListAdapter.notifyDataSetInvalidated();
            }
        });
    }

    //SCANNING
    private void toggleScanLocks()
    {
        scanLocks(!mLocksScanning);
    }

    private void scanLocks(boolean shouldScan) {
        if (shouldScan == true) {
            //clear the lock list
            if (checkBluetoothEnabled() == false) {
                return;
            }

            // During a scan the scan button stays enabled so the user can stop the scan; only the
            // fetch button is disabled.
            showProgressBar(true, false);
            lockListClearDiscovered();

            mLockScanButton.setText(getResources().getString(R.string.transactionFragment_buttonStopScan));
            mSwipeRefreshLayout.setRefreshing(true);

            BLE_ScanInterface.getInstance().startScan(btDeviceScanHandler);
            // The scan stops itself after 20000 ms (20 s) unless it is stopped earlier.
            mUIHandler.postDelayed(stopScanningRunnable, 20000);


        } else {
            showProgressBar(false, false);
            mLockScanButton.setText(getResources().getString(R.string.transactionFragment_buttonStartScan));
            mSwipeRefreshLayout.setRefreshing(false);
            BLE_ScanInterface.getInstance().stopScan();
            // The pending auto-stop is removed so it cannot end a scan started later.
            mUIHandler.removeCallbacks(stopScanningRunnable);
        }
        // The flag is set last, so toggleScanLocks and stopScanningRunnable see the state the UI
        // now shows.
        mLocksScanning = shouldScan;
    }

    private Runnable stopScanningRunnable = new Runnable() {
        @Override
        public void run() {
            if (mLocksScanning == true) {
                scanLocks(false);
            }
        }
    };



    //ALERTS
    void showAlert(Context context, String message, final boolean logOut) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(context.getResources().getString(R.string.session_alertTitle));
        alert.setIcon(getResources().getDrawable(android.R.drawable.ic_menu_info_details));
        alert.setMessage(message);
        alert.setCancelable(true);
        alert.setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // The log-out runs on every dismissal, including back and outside taps, because the dialog
        // is cancelable.
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (logOut == true) {
                    logOut();
                }
            }
        });
        AlertDialog dialog = alert.create();
        dialog.show();
    }

    private void logOut()
    {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                // The server logout runs off the main thread. The token file is deleted only after
                // that call returns.
                HTTPInterface.logout();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FileStorage.deleteTokenFile(mContext);
                    }
                });
            }
        })).start();

        // This calls the superclass directly, which skips the confirmation dialog in onBackPressed
        // below.
        super.onBackPressed();
    }

    public void onBackPressed() {
        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
        alert.setTitle("Confirm");
        alert.setMessage("Are you sure you want to close Application?");
        alert.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.setNegativeButton("Stay Logged In", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // This closes the whole task but keeps the stored token, so the session survives.
                finishAffinity();
            }
        });
        alert.setPositiveButton("Log Out", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                logOut();
            }
        });
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    //SCANS
    boolean checkBluetoothEnabled() {
        if (!BLE_ScanInterface.bluetoothEnabled(this.getApplicationContext())) {
            // The answer arrives in onActivityResult; until then the caller gets false and does
            // nothing.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            return false;
        } else if (mBluetoothInitialized == false) {
            initializeBluetooth(mContext);
        }
        return true;
    }

    void initializeBluetooth(Context context) {
        // A nonzero result from initialize means failure, and the screen is closed.
        if (BLE_ScanInterface.getInstance().initialize(context) != 0) {
            Toast.makeText(context, R.string.bluetooth_error, Toast.LENGTH_SHORT).show();
            finish();
        }
        mBluetoothInitialized = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ENABLE_BT) {
            // Cancelling the enable request closes this screen, because Bluetooth is required.
            if (resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(this, R.string.bluetooth_required, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        }
        if (mBluetoothInitialized == false) {
            initializeBluetooth(mContext);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private class LockListAdapter extends ArrayAdapter<LockListEntry> {
        Context mListContext;
        int mLayoutResourceId;
        List<LockListEntry> mLockList;

        LockListAdapter(Context context, int resource, ArrayList<LockListEntry> objects) {
            super(context, resource, objects);
            mListContext = context;
            mLayoutResourceId = resource;
            // This is the same list given to super, so items added through super.add() appear here
            // and the sort below reorders what the adapter shows.
            mLockList = objects;
        }

        @Override
        public void add(LockListEntry object)
        {
            for (LockListEntry listItem : mLockList) {
                // Entries are unique by description. Because cached and scanned entries build
                // their descriptions differently, the RFID match in lockListHandleDiscoveredLock
                // is what merges them.
                if(listItem.description.equals(object.description) == true) {
                    return;
                }
            }
            super.add(object);
        }

        @Override
        public void sort(Comparator<? super LockListEntry> comparator)
        {
            // This sorts in place without notifying; every caller follows it with
            // notifyDataSetChanged or notifyDataSetInvalidated.
            Collections.sort(mLockList, comparator);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                LayoutInflater layoutInflater = ((Activity) mListContext).getLayoutInflater();
                row = layoutInflater.inflate(mLayoutResourceId, parent, false);
                LockHolder lockHolder = new LockHolder();
                lockHolder.textViewCommissioned =
                        row.findViewById(R.id.list_item_lock_textViewCommissioned);
                lockHolder.textViewDescription =
                        row.findViewById(R.id.list_item_lock_descriptionTextView);
                lockHolder.buttonTransactions =
                        row.findViewById(R.id.list_item_lock_transactionImageButton);
                lockHolder.viewTransactions =
                        row.findViewById(R.id.list_item_lock_transactionView);
                lockHolder.textViewTransactionCount =
                        row.findViewById(R.id.list_item_lock_transactionCountTextView);
                lockHolder.buttonConnect =
                        row.findViewById(R.id.list_item_lock_connectButton);
                row.setTag(lockHolder);
            }
            final LockHolder holder = (LockHolder) row.getTag();
            final LockListEntry lle = mLockList.get(position);

            // A commissioned device with no cached lock is dimmed and marked with a sign.
            if (lle.commissioned && lle.lock == null) {
                holder.textViewDescription.setAlpha(0.6f);
                holder.textViewCommissioned.setText(String.format("%c", 9940)); //U+26D4 no entry sign
                holder.textViewCommissioned.setVisibility(View.VISIBLE);
            } else {
                holder.textViewDescription.setAlpha(1.0f);
                holder.textViewCommissioned.setVisibility(View.GONE);
            }

            holder.buttonConnect.setVisibility(View.INVISIBLE);
            holder.textViewDescription.setText(lle.description);
            if (lle.lock == null) {
                holder.viewTransactions.setVisibility(View.GONE);
            } else {
                holder.textViewCommissioned.setVisibility(View.GONE);
                holder.viewTransactions.setVisibility(View.VISIBLE);
                int count = lle.lock.getTransactions().size();
                String countText;
                // Counts up to 98 are shown as digits; 99 or more show "+". For example, 98 gives
                // "98" and 120 gives "+".
                if (count < 99) {
                    countText = String.valueOf(count);
                } else {
                    countText = "+";
                }
                holder.textViewTransactionCount.setText(countText);

                holder.buttonTransactions.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showTransactionInfo(mListContext, lle.lock);
                    }
                });
            }
            if (lle.bluetoothDevice != null) {
                holder.buttonConnect.setVisibility(View.VISIBLE);
                holder.buttonConnect.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        connectToLock(mListContext, lle);
                    }
                });
                holder.textViewDescription.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        connectToLock(mListContext, lle);
                    }
                });
                holder.textViewCommissioned.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        connectToLock(mListContext, lle);
                    }
                });
            }
            else {
                // Rows are recycled, so listeners from a previous entry that had a device must be
                // cleared.
                holder.buttonConnect.setOnClickListener(null);
                holder.textViewDescription.setOnClickListener(null);
                holder.textViewCommissioned.setOnClickListener(null);
            }
            return row;
        }
    }

    private class LockSorter implements Comparator<LockListEntry>
    {
        @Override
        public int compare(LockListEntry lle1, LockListEntry lle2)
        {
            // Order: entries with a cached lock first, then entries with a device in range, then
            // for cached locks by lowercased lock description. Scan-only entries put
            // non-commissioned ones first, then lowercased description.
            int lle1LockValid = (lle1.lock != null ? 1 : 0);
            int lle2LockValid = (lle2.lock != null ? 1 : 0);
            if (lle1LockValid != lle2LockValid)  {
                //a weird comparison, move non-null locks to top of list
                return lle2LockValid - lle1LockValid;
            }
            int lle1Device = (lle1.bluetoothDevice != null ? 1 : 0);
            int lle2Device = (lle2.bluetoothDevice != null ? 1 : 0);
            if(lle1Device != lle2Device) {
                //a weird comparison, move devices to top of list
                return lle2Device - lle1Device;
            }
            if(lle1.lock != null) {
                return lle1.lock.getDescription().toLowerCase().compareTo(
                        lle2.lock.getDescription().toLowerCase());
            }
            else {
                int lle1NotCommissioned = (lle1.commissioned == false ? 1 : 0);
                int lle2NotCommissioned = (lle2.commissioned == false ? 1 : 0);
                if(lle1NotCommissioned != lle2NotCommissioned) {
                    //a weird comparison, move non-commissioned locks to top of list
                    return lle2NotCommissioned - lle1NotCommissioned;
                }
                else {
                    return lle1.description.toLowerCase().compareTo(lle2.description.toLowerCase());
                }
            }

        }
    }

    private void connectToLock(final Context context, final LockListEntry lle) {
        // Three views in a row share this handler. A second tap within 500 ms is ignored so
        // KeyActivity is not started twice.
        if (mConnecting) {
            return;
        }
        mConnecting = true;
        mUIHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mConnecting = false;
            }
        }, 500);
        // Scanning is stopped before the key screen opens.
        if (BLE_ScanInterface.getInstance().isScanning()) {
            scanLocks(false);
        }
        Intent connectIntent = new Intent(context, KeyActivity.class);
        connectIntent.putExtra("BLUETOOTH_DEVICE", lle.bluetoothDevice);
        if(lle.lock != null) {
            connectIntent.putExtra("LOCK", lle.lock);
        }
        else {
            String[] split = lle.description.split(" ");
            if (split[1] == null) {
                return;
            }
            // The description of a scan-only entry already holds the RFID in decimal (see
            // LockListEntry), so "name 26" yields 26 here.
            long rfid = Long.parseLong(split[1], 10);
            connectIntent.putExtra("LOCK", new Lock(rfid));
        }
        startActivity(connectIntent);
    }

    private class LockListEntry {
        Lock lock;
        BluetoothDevice bluetoothDevice;
        String description;
        boolean commissioned;

        LockListEntry(Lock lk) {
            lock = lk;
            bluetoothDevice = null;
            description = lk.getDescription();
            commissioned = false;
        }

        LockListEntry(BluetoothDevice btDevice, String desc, boolean comm) {
            lock = null;
            bluetoothDevice = btDevice;
            commissioned = comm;
            String[] split;
            split = desc.split(" ");
            if (split[1] != null) {
                long rfid = Long.parseLong(split[1], 16);
                // The description is rewritten with the RFID in decimal: "name 1A" becomes "name
                // 26". connectToLock parses this token back with radix 10, so the two radixes must
                // stay paired.
                description = split[0] + " " + String.valueOf(rfid);
            } else {
                description = btDevice.getName();
            }
        }
    }

    private class LockHolder {
        TextView textViewDescription;
        TextView textViewCommissioned;
        ImageButton buttonTransactions;
        TextView textViewTransactionCount;
        RelativeLayout viewTransactions;
        ImageButton buttonConnect;
    }

    private void showTransactionInfo(final Context context, final Lock lock) {
        AlertDialog.Builder infoDialog = new AlertDialog.Builder(context);
        infoDialog.setTitle(lock.getDescription());
        ArrayList<Transaction> transactions = lock.getTransactions();

        ListAdapter adapter = new TransactionListAdapter(context, R.layout.list_item_lock_info, transactions);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };
        infoDialog.setAdapter(adapter, listener);

        infoDialog.setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //do nothing, close and dismiss automatically
            }
        });

        // The map button is offered only when both coordinates are present.
        if (lock.getLatitude() != null && lock.getLongitude() != null) {
            infoDialog.setNeutralButton("Show on Map", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // MapsActivity receives parallel arrays; a single lock is sent as one-element
                    // arrays with isLock set.
                    String[] desc = {lock.getDescription()};
                    double[] longi = {lock.getLongitude()};
                    double[] lati = {lock.getLatitude()};

                    Intent intent = new Intent(context, MapsActivity.class);
                    intent.putExtra("Lock_Desc", desc);
                    intent.putExtra("Lock_Lon", longi);
                    intent.putExtra("Lock_Lat", lati);
                    intent.putExtra("isLock", true);
                    context.startActivity(intent);
                }
            });
        }
        infoDialog.show();
    }


}
