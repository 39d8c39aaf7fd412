package com.jallebex.bluetoothcontroller;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.jallebex.bluetoothcontroller.Network.SoG_Rest;
import com.jallebex.bluetoothcontroller.SoG.LockCache;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.KeyService;

// Shared helpers for tests that run the app against the key-service stand-in.
public class TestHost {
    public static final String ALICE_ID = "a11ce000-0000-4000-8000-000000000001";

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static KeyService startKeyService() throws Exception {
        // Each call starts a new key service from the same fixture file.
        return KeyService.start("stubs/host/keyservice.json");
    }

    // Permissions granted, Bluetooth LE on, and the app's singletons as at a fresh start.
    public static void setUpPhone() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // These singletons outlive a test in the same JVM, so each field is reset by reflection to
        // its fresh-start value.
        SoG_Rest.getInstance().setSoGToken(null);
        SoG_Rest.getInstance().setBaseUrl("");
        setField(LockCache.getInstance(), "mCachedLocks", null);
        setField(KeyNVM.getInstance(), "mServerTimeArrival", 0L);
        setField(KeyNVM.getInstance(), "mAclEnabled", false);
        setField(KeyNVM.getInstance(), "mManualMode", false);
        setField(KeyNVM.getInstance(), "mLastLockLocation", null);
    }

    public static void setField(Object target, String name, Object value) throws Exception {
        // getDeclaredField searches only the target's own class; a misspelt or inherited name
        // throws NoSuchFieldException.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    // The server setting as the config dialog saves it.
    public static void setServer(String server, String port) {
        app().getSharedPreferences("LoginPrefsFile", 0).edit()
                .putString("myServer", server).putString("myPort", port).commit();
    }

    // Opens LoginActivity and logs in through its UI (the answer comes later: use waitFor).
    public static LoginActivity logIn(String username, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_textView_userName)).setText(username);
        ((EditText) login.findViewById(R.id.login_textView_password)).setText(password);
        login.findViewById(R.id.login_button_login).performClick();
        return login;
    }

    // Logs in against the key service and opens the LocksActivity that the log-in starts.
    public static LocksActivity openLocks(KeyService keyService, String username, String password) {
        setServer("127.0.0.1", String.valueOf(keyService.getPort()));
        Intent next = nextStarted(logIn(username, password));
        // nextStarted gives null after its timeout; failing here names the cause instead of
        // failing inside buildActivity.
        if (next == null) {
            throw new AssertionError("log-in did not start LocksActivity");
        }
        return Robolectric.buildActivity(LocksActivity.class, next).setup().get();
    }

    // The next activity that the given one starts (null if none within 10 s).
    public static Intent nextStarted(Activity activity) {
        final Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so it is kept from the same call
        // that tested it.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    public static ListAdapter lockList(LocksActivity locks) {
        return ((ListView) locks.findViewById(R.id.activity_locks_listView)).getAdapter();
    }

    // Runs the main looper until the condition holds (false after 10 s): the app does its
    // network work on worker threads that post back to the UI.
    public static boolean waitFor(BooleanSupplier condition) {
        // Deadline of 10 s from the first call.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs work posted to the UI before each check; the sleep lets worker threads move on
            // between checks.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a failure.
                return false;
            }
        }
    }
}
