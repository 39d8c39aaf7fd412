/*
 * Drives the key screen's status display: the constructor caches views and arrow colors from the
 * activity once, and the public methods are then called from any thread and post each view change
 * to the supplied UI handler. Two internal handlers take messages whose arg1 picks down (0) or up
 * (1) and briefly tint the Bluetooth or network arrow before restoring its base color. Other
 * methods update the lock image, status text, progress bar and buttons, the transaction count, and
 * the GPS and network icons. The constructor must run after the activity's layout is set, because
 * every view is found by id.
 */
package com.jallebex.bluetoothcontroller;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jallebex.bluetoothcontroller.KeyCommand.KeyCommandResponse;

public class KeyViewController {
    private KeyActivity mKeyActivity;
    /**
     * Every view change below is posted through this handler, so it must run on the thread that
     * owns the views.
     */
    private Handler mUIHandler;

    private ImageView mGPSImageView;
    private ImageView mInternetImageView;
    private ImageView mInternetUpImageView;
    private ImageView mInternetDownImageView;
    private ImageView mBluetoothImageView;
    private ImageView mBluetoothUpImageView;
    private ImageView mBluetoothDownImageView;
    /**
     * Base arrow tint; each flash ends by restoring it.
     */
    private int mArrowColor;
    private int mArrowUpColor;
    private int mArrowDownColor;
    private ImageView mLockImage;
    private TextView mKeyNameText;
    private TextView mStatusText;
    private ProgressBar mProgressBar;
    private TextView mProgressText;
    private LinearLayout mTransactionLinearLayout;
    private TextView mTransactionCountTextView;
    private TextView mTransactionDescriptionTextView;
    private Button mLockButton;
    private Button mUnlockButton;

    /**
     * Milliseconds an arrow keeps its flash color; it is used for both the Bluetooth and network
     * arrows.
     */
    private static final int BT_ARROW_TIMEOUT = 300;

    public enum eLockPosition {
        UNKNOWN, LOCKED, UNLOCKED
    }

    /**
     * Field initializers such as the two arrow handlers and enableButtonRunnable have already run
     * when this body starts; only views and colors are looked up here.
     */
    public KeyViewController(KeyActivity keyActivity, Handler uiHandler) {
        this.mKeyActivity = keyActivity;
        this.mUIHandler = uiHandler;

        this.mGPSImageView = keyActivity.findViewById(R.id.activity_key_gpsImageView);
        this.mInternetImageView = this.mKeyActivity.findViewById(R.id.activity_key_internetImageView);
        this.mInternetUpImageView = this.mKeyActivity.findViewById(R.id.activity_key_internetUpImageView);
        this.mInternetDownImageView = this.mKeyActivity.findViewById(R.id.activity_key_internetDownImageView);
        this.mBluetoothImageView = this.mKeyActivity.findViewById(R.id.activity_key_bluetoothImageView);
        this.mBluetoothUpImageView = this.mKeyActivity.findViewById(R.id.activity_key_bluetoothUpImageView);
        this.mBluetoothDownImageView = this.mKeyActivity.findViewById(R.id.activity_key_bluetoothDownImageView);
        this.mArrowColor = this.mKeyActivity.getResources().getColor(R.color.arrowColor);
        this.mArrowUpColor = this.mKeyActivity.getResources().getColor(R.color.arrowUpColor);
        this.mArrowDownColor = this.mKeyActivity.getResources().getColor(R.color.arrowDownColor);
        this.mLockImage = this.mKeyActivity.findViewById(R.id.keyActivity_imageViewLock);
        this.mKeyNameText = this.mKeyActivity.findViewById(R.id.keyActivity_textViewDeviceName);
        this.mStatusText = this.mKeyActivity.findViewById(R.id.keyActivity_textViewStatus);
        this.mProgressBar = this.mKeyActivity.findViewById(R.id.keyActivity_progressBar);
        this.mProgressText = this.mKeyActivity.findViewById(R.id.keyActivity_textViewProgressName);
        this.mTransactionLinearLayout = this.mKeyActivity.findViewById(R.id.keyActivity_linearLayoutTransactions);
        this.mTransactionCountTextView = this.mKeyActivity.findViewById(R.id.keyActivity_textViewTransactionCount);
        this.mTransactionDescriptionTextView = this.mKeyActivity.findViewById(R.id.keyActivity_textViewTransactionDescription);

        this.mLockButton = this.mKeyActivity.findViewById(R.id.keyActivity_buttonLock);
        this.mUnlockButton = this.mKeyActivity.findViewById(R.id.keyActivity_buttonUnlock);
    }

    /**
     * Callers send a Message with arg1 = 1 to flash the up arrow or 0 to flash the down arrow.
     */
    public Handler getBluetoothArrowHandler() {
        return this.mBluetoothArrowHandler;
    }

    public Handler getNetworkArrowHandler() {
        return this.mNetworkArrowHandler;
    }

    public void setKeyName(final String keyName) {
        this.mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                KeyViewController.this.mKeyNameText.setText(keyName);
            }
        });
    }

    public void showTransactionLayout() {
        this.mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                KeyViewController.this.mTransactionLinearLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    public void hideTransactionLayout() {
        this.mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                KeyViewController.this.mTransactionLinearLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The text is built on the calling thread and copied into final locals so the posted runnable
     * can read it; for example 1 gives "1 Transaction" with badge "1", and 150 gives "150
     * Transactions" with badge "+".
     */
    public void updateTransactionCount(final int transactions) {
        String transactionCount = String.valueOf(transactions);
        String transactionDesc = transactionCount;
        // Only exactly one is singular, so 0 and negative counts read as "Transactions".
        if (transactions == 1) {
            transactionDesc += " Transaction";
        }
        else {
            transactionDesc += " Transactions";
        }
        transactionCount = String.valueOf(transactions);
        // Counts above 99 show "+" in the badge, while the description keeps the full number.
        if (transactions > 99) {
            transactionCount = "+";
        }
        final String transactionCount1 = transactionCount;
        final String transactionDesc1 = transactionDesc;
        this.mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                KeyViewController.this.mTransactionDescriptionTextView.setText(transactionDesc1);
                KeyViewController.this.mTransactionCountTextView.setText(transactionCount1);
            }
        });
    }

    public void setTransactionOnClickHandler(View.OnClickListener listener) {
        // A null listener is ignored, so any listener already set stays in place.
        if (listener != null) {
            this.mTransactionLinearLayout.setOnClickListener(listener);
        }
    }

    /**
     * Uses the lock-position enum from KeyCommandResponse, not the one declared in this class.
     */
    public void updateLock(final KeyCommandResponse.eLockPosition position) {
        if (position == KeyCommandResponse.eLockPosition.UNKNOWN) {
            // The unknown image is set straight away and set again 30 ms later through the UI
            // handler.
            this.mLockImage.setImageDrawable(this.mKeyActivity.getResources().getDrawable(R.drawable.lock_unknown));
            this.mUIHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    KeyViewController.this.mLockImage.setImageDrawable(KeyViewController.this.mKeyActivity.getResources().getDrawable(R.drawable.lock_unknown));
                }
            }, 30);
        }
        else {
            // For a known position the halfway image shows first, and 30 ms later it is replaced
            // by the final image, which gives a short transition.
            this.mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    KeyViewController.this.mLockImage.setImageDrawable(KeyViewController.this.mKeyActivity.getResources().getDrawable(R.drawable.lock_halfway));
                }
            });
            this.mUIHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Only UNLOCKED shows the open lock; every other known position shows the
                    // closed lock.
                    if (position == KeyCommandResponse.eLockPosition.UNLOCKED) {
                        KeyViewController.this.mLockImage.setImageDrawable(KeyViewController.this.mKeyActivity.getResources().getDrawable(R.drawable.lock_open));
                    }
                    else {
                        KeyViewController.this.mLockImage.setImageDrawable(KeyViewController.this.mKeyActivity.getResources().getDrawable(R.drawable.lock_closed));
                    }
                }
            }, 30);
        }
    }

    public void updateStatus(final String status, final int color) {
        this.mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                KeyViewController.this.mStatusText.setText(status);
                KeyViewController.this.mStatusText.setTextColor(color);
            }
        });
    }

    /**
     * Same as the three-argument form with shouldPrintWait = true.
     */
    public void showProgressBar(final String progressName, final int color) {
        showProgressBar(progressName, color, true);
    }

    public void showProgressBar(final String progressName, final int color, final boolean shouldPrintWait) {
        // Posted before the progress runnable, so the wait message appears no later than the
        // progress bar.
        if (shouldPrintWait) {
            updateStatus(this.mKeyActivity.getApplicationContext().getResources().getString(R.string.lock_msg_please_wait), Color.BLACK);
        }
        this.mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                KeyViewController.this.mProgressText.setText(progressName);
                KeyViewController.this.mProgressText.setTextColor(color);
                KeyViewController.this.mProgressText.setVisibility(View.VISIBLE);
                KeyViewController.this.mProgressBar.setVisibility(View.VISIBLE);
                KeyViewController.this.mProgressBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                // The lock and unlock buttons stay disabled until dismissProgressBar posts
                // enableButtonRunnable.
                KeyViewController.this.mLockButton.setEnabled(false);
                KeyViewController.this.mUnlockButton.setEnabled(false);
            }
        });
    }

    /**
     * Kept as a single field instance and posted by dismissProgressBar to enable both buttons
     * again.
     */
    private Runnable enableButtonRunnable = new Runnable() {
        @Override
        public void run() {
            KeyViewController.this.mLockButton.setEnabled(true);
            KeyViewController.this.mUnlockButton.setEnabled(true);
        }
    };
    public void dismissProgressBar() {
        this.mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                KeyViewController.this.mProgressText.setText("");
                KeyViewController.this.mProgressText.setVisibility(View.INVISIBLE);
                KeyViewController.this.mProgressBar.setVisibility(View.INVISIBLE);
            }
        });
        // Posted after the hide runnable, so the handler queue hides the progress views before the
        // buttons are enabled again.
        this.mUIHandler.post(enableButtonRunnable);
    }

    public void setProgressText(final String text, final int color) {
        this.mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                KeyViewController.this.mProgressText.setText(text);
                KeyViewController.this.mProgressText.setTextColor(color);
                KeyViewController.this.mProgressText.setVisibility(View.VISIBLE);
            }
        });
    }

    public void hideProgressText() {
        this.mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                KeyViewController.this.mProgressText.setVisibility(View.INVISIBLE);
            }
        });
    }

    public void setNetworkAvailable(boolean available) {
        // The color is captured by the runnable below and read when it runs on the UI thread.
        int color = available ? Color.GREEN : Color.RED;
        this.mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                KeyViewController.this.mInternetImageView.setColorFilter(color);
            }
        });
    }

    /**
     * Maps arg1 to a flash, with 0 for the down arrow and 1 for the up arrow; other values do
     * nothing. Returning false lets the Handler's own handleMessage run as well.
     */
    private final Handler.Callback networkArrowUI = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            int action = msg.arg1;
            if (action == 0) {
                KeyViewController.this.networkDown();
            }
            if (action == 1) {
                KeyViewController.this.networkUp();
            }
            return false;
        }
    };

    /**
     * Same arg1 mapping as networkArrowUI, applied to the Bluetooth arrows.
     */
    private final Handler.Callback bluetoothArrowUI = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            int action = msg.arg1;
            if (action == 0) {
                KeyViewController.this.bluetoothDown();
            }
            if (action == 1) {
                KeyViewController.this.bluetoothUp();
            }
            return false;
        }
    };

    /**
     * Built from the callback field declared above; field initializers run in textual order, so
     * moving this line above the callback would pass a null callback. The handler binds to the
     * looper of the thread that creates this controller.
     */
    private final Handler mBluetoothArrowHandler = new Handler(this.bluetoothArrowUI);

    private final Handler mNetworkArrowHandler = new Handler(this.networkArrowUI);

    /**
     * Each flash tints the arrow at once and schedules a reset after BT_ARROW_TIMEOUT. With two
     * flashes 100 ms apart, the first reset at 300 ms returns the arrow to its base color even
     * though the second flash's reset is only due at 400 ms.
     */
    private void bluetoothUp() {
        this.mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                KeyViewController.this.mBluetoothUpImageView.setColorFilter(KeyViewController.this.mArrowUpColor);
            }
        });
        this.mUIHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                KeyViewController.this.mBluetoothUpImageView.setColorFilter(KeyViewController.this.mArrowColor);
            }
        }, BT_ARROW_TIMEOUT);
    }

    /**
     * Same flash pattern as bluetoothUp, using the down arrow and the down color.
     */
    private void bluetoothDown() {
        this.mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                KeyViewController.this.mBluetoothDownImageView.setColorFilter(KeyViewController.this.mArrowDownColor);
            }
        });
        this.mUIHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                KeyViewController.this.mBluetoothDownImageView.setColorFilter(KeyViewController.this.mArrowColor);
            }
        }, BT_ARROW_TIMEOUT);
    }

    /**
     * Same flash pattern as bluetoothUp, applied to the network up arrow.
     */
    private void networkUp() {
        this.mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                KeyViewController.this.mInternetUpImageView.setColorFilter(KeyViewController.this.mArrowUpColor);
            }
        });
        this.mUIHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                KeyViewController.this.mInternetUpImageView.setColorFilter(KeyViewController.this.mArrowColor);
            }
        }, BT_ARROW_TIMEOUT);
    }

    /**
     * Same flash pattern as bluetoothUp, applied to the network down arrow.
     */
    private void networkDown() {
        this.mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                KeyViewController.this.mInternetDownImageView.setColorFilter(KeyViewController.this.mArrowDownColor);
            }
        });
        this.mUIHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                KeyViewController.this.mInternetDownImageView.setColorFilter(KeyViewController.this.mArrowColor);
            }
        }, BT_ARROW_TIMEOUT);
    }

    public void setGPSColor(int state) {
        // 0: green, 1: flash green then yellow after a second, 2: red, anything else: yellow
        int color = Color.YELLOW;
        int delay = 0;
        switch (state) {
            // Green is posted now, and the delay makes the final post below apply the default
            // yellow one second later.
            case 1:
                this.mUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        KeyViewController.this.mGPSImageView.setColorFilter(Color.GREEN);
                    }
                });
                delay = 1000;
                break;
            // States 0 and 2 only change the color and keep a delay of 0, so the final post
            // applies it as soon as the queue reaches it.
            case 0:
                color = Color.GREEN;
                break;
            case 2:
                color = Color.RED;
                break;
        }
        final int color1 = color;
        final int delay1 = delay;
        // One delayed post serves every state. A pending post from an earlier call is not
        // cancelled: calling with 1 and then 2 after 200 ms shows red, then yellow at the
        // one-second mark.
        this.mUIHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                KeyViewController.this.mGPSImageView.setColorFilter(color1);
            }
        }, delay1);
    }
}
