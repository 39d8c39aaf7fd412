/*
 * Runs the login screen. On start it loads or creates a per-install UUID, uses it to read a saved
 * session token, and restores the username if "remember me" was set. It then asks for location
 * permission and, on Android 12 and later, Bluetooth permissions, and only after those are granted
 * tries to resume the stored session. Logging in or restoring a session happens on a worker
 * thread, and results are posted back to the UI thread. A successful login saves the UUID, the
 * token and the server base URL for the next start, then opens LocksActivity. An options-menu
 * dialog edits the server name and port in SharedPreferences.
 */
package com.jallebex.bluetoothcontroller;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.jallebex.bluetoothcontroller.Network.SoG_Rest;
import com.jallebex.bluetoothcontroller.Network.SoG_Token;
import com.jallebex.bluetoothcontroller.Storage.FileStorage;
import com.jallebex.bluetoothcontroller.Utils.TimeCheck;
import com.jallebex.bluetoothcontroller.Utils.Utils;

import java.util.UUID;

/**
 * A login screen that offers login via username/password.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Both hold this activity, set in onCreate, so anonymous listeners and the dialog builder can
     * reach it.
     */
    private Context mContext;
    private Activity mActivity;
    private Vibrator mVibrator;

    // Server Configuration
    private String mServerName;
    private String mServerPort;
    /**
     * Shared by enableUIElements and onPrepareOptionsMenu so the config menu item is enabled and
     * disabled together with the form.
     */
    private boolean mUIElementsEnabled = true;
    private static final String PREFS_NAME = "LoginPrefsFile";
    private static final String PREFS_SERVER_NAME = "myServer";
    private static final String PREFS_SERVER_PORT = "myPort";
    private static final String PREFS_SERVER_HOSTNAME = "myHostName";
    private static final String PREFS_LOGIN_USERNAME = "myUsername";
    private static final String PREFS_LOGIN_REMEMBER = "myRememberMe";
    /**
     * The UUID lives in its own preferences file, separate from PREFS_NAME, and is the key used to
     * read and write the token file.
     */
    private static final String PREFS_UUID_NAME = "myUniekeSlotWoord";
    private static final String PREFS_UUID_KEY = "myUnkiekeSlotSleutel";
    private String mUsername;
    private String mPassword;
    /**
     * Starts empty; onCreate replaces it with either the stored value or a new random UUID.
     */
    private String mUUID = "";
    /**
     * Filled with Build.MODEL and sent with every login request.
     */
    private String mBoxNo = "";
    /**
     * Stays null unless a token file was found for a stored UUID.
     */
    private SoG_Token mPreviousToken = null;

    // This method is checking the stored token and if the data is valid simply allows
    // the App to log back into the cloud without asking for login details.
    private void checkPreviousToken() {

        // Prepare UI for Validating token process
        if(mPreviousToken != null && mPreviousToken.isParsed()) {
            // Only a token that was loaded in onCreate and parsed is checked; otherwise nothing
            // happens and the form stays usable for a manual login.
            enableUIElements(false, "Restoring Session");
            // Validating token might take some time, that's why it is done in a thread
            new Thread(new Runnable() {
                // The token is valid only if it passes its own check and TimeCheck also accepts
                // the device clock; any other result just re-enables the form.
                @Override
                public void run() {

                    // Check the token Validity
                    if (mPreviousToken.isValid() && TimeCheck.isCorrect(mContext)) {
                        // Initialise REST API with valid Token and start LocksActivity right away
                        SoG_Rest.getInstance().setSoGToken(mPreviousToken);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The form is re-enabled first, so that if LocksActivity is not
                                // opened the user can still log in by hand.
                                enableUIElements(true, null);
                                // Get System Host Name
                                SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
                                String storedSoGHostName = settings.getString(PREFS_SERVER_HOSTNAME, "");
                                // The host name is saved only after a successful login. If it is
                                // missing, a valid token is still set on SoG_Rest, but no activity
                                // is opened.
                                if(storedSoGHostName != null && !storedSoGHostName.equals("")) {
                                    Toast.makeText(mContext, "Valid session found", Toast.LENGTH_SHORT).show();
                                    // Set Base URL
                                    SoG_Rest.getInstance().setBaseUrl(storedSoGHostName);
                                    openLocksActivity(mContext);
                                }
                            }
                        });
                    } else {
                        // Go back to login screen so the user could reenter the login details
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                enableUIElements(true, null);
                            }
                        });
                    }
                }
            }).start();
        }
    }

    /**
     * Reached when a request is denied or cancelled. The Snackbar action opens this app's system
     * settings page so the user can grant the permission there.
     */
    private void showPermissionError(String msg){
        Snackbar.make(findViewById(R.id.login_layout),msg, Snackbar.LENGTH_LONG)
                .setAction("Permissions", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                startActivity(settingsIntent);
                            }
                        });
                    }
                }).show();
        // The activity finishes 3000 ms after the Snackbar is shown, whether or not the action was
        // tapped.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 3000);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        // Request code 1 comes from checkLocationPermission and 2 from checkScanPermission.
        // Together they form the chain location → Bluetooth → checkPreviousToken.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The permission is checked again before moving on to the Bluetooth step.
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                checkScanPermission();
                            }
                        });
                    }
                } else {
                    showPermissionError("Location Permission Denied");
                }
                return;
            }
            case 2: {
                // Only grantResults[0], the BLUETOOTH_SCAN entry, is examined; the
                // BLUETOOTH_CONNECT result at index 1 is not read here.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
                        checkPreviousToken();
                    }
                } else {
                    showPermissionError("Nearby Permission Denied");
                }
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }



    /**
     * First link of the permission chain, started from onCreate. If location is already granted,
     * the chain goes straight on to checkScanPermission; otherwise it continues from
     * onRequestPermissionsResult.
     */
    private void checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Both branches make the same request with code 1, so no separate explanation is
                // shown before the system prompt.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        1);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        1);
            }
        }else{
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    checkScanPermission();
                }
            });
        }
    }

    private void checkScanPermission() {
        // BLUETOOTH_SCAN and BLUETOOTH_CONNECT are runtime permissions only from API 31 (S). Older
        // devices go straight to the token check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.BLUETOOTH_SCAN)
                    != PackageManager.PERMISSION_GRANTED) {
                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.BLUETOOTH_SCAN)) {
                    // Both Bluetooth permissions are requested together under code 2. The result
                    // is handled in onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.BLUETOOTH_SCAN,
                                    Manifest.permission.BLUETOOTH_CONNECT},
                            2);
                } else {
                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.BLUETOOTH_SCAN,
                                    Manifest.permission.BLUETOOTH_CONNECT},
                            2);
                }
            } else {
                checkPreviousToken();
            }
        }else{
            checkPreviousToken();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mContext = this;
        mActivity = this;
        
        // Setup Vibrator
        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // mode 0 is Context.MODE_PRIVATE. This file holds only the UUID and, after a login, the
        // username.
        final SharedPreferences keyIdSettings = getSharedPreferences(PREFS_UUID_NAME, 0);
        mUUID = keyIdSettings.getString(PREFS_UUID_KEY, "");
        mBoxNo = Build.MODEL;
        // A newly generated UUID is written to preferences only after a successful login. Until
        // then, each cold start makes a new one and has no token to restore.
        if(mUUID == null || mUUID.equals("")){
            mUUID = UUID.randomUUID().toString();
        } else {
            // The UUID's bytes are passed to FileStorage as the key for the token file. A null
            // result leaves mPreviousToken null, which makes checkPreviousToken do nothing.
            String tokenString = FileStorage.readTokenFile(mContext, Utils.UUIDtoByteArray(mUUID));
            if(tokenString != null) {
                mPreviousToken = new SoG_Token(tokenString);
            }
        }
        // KeyNVM receives the UUID and device model before any login, so other screens can read
        // them from the singleton.
        KeyNVM.getInstance().setKeyId(mUUID);

        KeyNVM.getInstance().setBoxNo(mBoxNo);

        final EditText editTextUsername = findViewById(R.id.login_textView_userName);
        final EditText editTextPassword = findViewById(R.id.login_textView_password);
        final CheckBox checkBoxRemember = findViewById(R.id.login_checkBox_rememberMe);

        final SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        mServerName = settings.getString(PREFS_SERVER_NAME, "");
        mServerPort = settings.getString(PREFS_SERVER_PORT, "");

        // Restore preferences
        boolean rememberMeChecked = settings.getBoolean(PREFS_LOGIN_REMEMBER, false);
        // The username is prefilled only when the saved flag is true. The password is never stored
        // or restored here.
        if(rememberMeChecked) {
            checkBoxRemember.setChecked(true);
            mUsername = settings.getString(PREFS_LOGIN_USERNAME,"");
            editTextUsername.setText(mUsername);
        }

        // checkPreviousToken is called once the location and scan permissions have been granted
        checkLocationPermission();


        // Set app version
        String version_string = getResources().getString(R.string.version) + getResources().getString(R.string.app_version);
        ((TextView)findViewById(R.id.login_textView_version)).setText(version_string);

        // Login
        findViewById(R.id.login_button_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabling the form and menu item blocks a second login attempt while this one is
                // running.
                enableUIElements(false, "Logging In...");
                
                // Get Username and password
                mUsername = editTextUsername.getText().toString();
                mPassword = editTextPassword.getText().toString();

                // Store Remember me
                boolean rememberMe = checkBoxRemember.isChecked();

                // We need an Editor object to make preference changes.
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean(PREFS_LOGIN_REMEMBER, rememberMe);
                // When the box is unchecked, only the false flag is written. A username saved
                // earlier stays in the file but is not restored, because onCreate checks the flag
                // first.
                if(rememberMe) {
                    editor.putString(PREFS_LOGIN_USERNAME, mUsername);
                }

                // Commit the edits!
                editor.apply();

                // Attempting to connect to Cloud requires some time to complete
                // so the whole process is done in a thread, Only when the token
                // is received is the LocksActivity started
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // Network call to Cloud Service
                        int httpReturnCode = HTTPInterface.logIn(mContext, mServerName, mServerPort, mUsername, mPassword, mUUID, mBoxNo);

                        // Only the failure path touches views, so only that path is posted to the
                        // UI thread. Success is handled below on this same worker thread.
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                if(httpReturnCode != HTTPInterface.HTTP_LOGIN_SUCCESS){
                                    Toast.makeText(LoginActivity.this, HTTPInterface.LoginFailString,
                                            Toast.LENGTH_LONG).show();
                                    enableUIElements(true, null);
                                }
                            }
                        });

                        // The persisted UUID matches the one just used to log in, so the next
                        // start can find this token file.
                        if(httpReturnCode == HTTPInterface.HTTP_LOGIN_SUCCESS) {
                            // Save UUID
                            SharedPreferences.Editor editor = keyIdSettings.edit();
                            editor.putString(PREFS_UUID_KEY, mUUID);
                            editor.putString(PREFS_LOGIN_USERNAME, mUsername);
                            editor.apply();

                            // Store Valid Token to File
                            FileStorage.writeTokenFile(mContext, SoG_Rest.getInstance().getSoGToken().getJsonString(), Utils.UUIDtoByteArray(mUUID));

                            // Store Host name in SharedPreferences
                            SharedPreferences.Editor prefsEditor = settings.edit();
                            // The base URL now held by SoG_Rest is saved so checkPreviousToken can
                            // restore it. Without this value, a later valid token would not open
                            // LocksActivity.
                            prefsEditor.putString(PREFS_SERVER_HOSTNAME, SoG_Rest.getInstance().getBaseUrl());
                            prefsEditor.apply();

                            openLocksActivity(mContext);
                        }
                    }
                }).start();
            }
        });

    }

    /**
     * Returning to this screen, for example back from LocksActivity, always unlocks the form and
     * hides the progress views.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Enable/Disable UI
        enableUIElements(true, null);
    }

    void openLocksActivity(Context context) {
        Intent intent = new Intent(context, LocksActivity.class);
        startActivity(intent);
    }

    /**
     * Called with false and a status text while work is running, and with true and null when it
     * ends. invalidateOptionsMenu makes onPrepareOptionsMenu read the new flag.
     */
    private void enableUIElements(boolean enabled, final String progStatus) {
        mUIElementsEnabled = enabled;

        // Menu
        invalidateOptionsMenu();

        // UI Elements
        findViewById(R.id.login_textView_userName).setEnabled(mUIElementsEnabled);
        findViewById(R.id.login_textView_password).setEnabled(mUIElementsEnabled);
        findViewById(R.id.login_checkBox_rememberMe).setEnabled(mUIElementsEnabled);
        findViewById(R.id.login_button_login).setEnabled(mUIElementsEnabled);

        //Progress bar
        TextView progressStatusText = findViewById(R.id.login_textView_progressStatus);

        // Null or empty status text hides the status line completely (GONE). The progress layout
        // uses INVISIBLE, so it keeps its space.
        if(progStatus != null && !progStatus.equals("")){
            progressStatusText.setVisibility(View.VISIBLE);
            progressStatusText.setText(progStatus);
        }else{
            progressStatusText.setVisibility(View.GONE);
        }

        if(mUIElementsEnabled) {
            findViewById(R.id.login_layout_progressbar).setVisibility(View.INVISIBLE);
        }else{
            findViewById(R.id.login_layout_progressbar).setVisibility(View.VISIBLE);
        }
    }

    /**
     * menu.clear stops items from being added twice if the menu is inflated again.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_login, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem configItem = menu.findItem(R.id.menu_config);
        // The config item follows the same flag as the form, so the server cannot be changed
        // during a login or session restore.
        configItem.setEnabled(mUIElementsEnabled);
        if(mUIElementsEnabled) {
            // Alpha 255 is fully opaque; 130 is about half, so the disabled icon looks dimmed.
            configItem.getIcon().setAlpha(255);
        }else{
            configItem.getIcon().setAlpha(130);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if(id == R.id.menu_config) {
            configureServer();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The dialog starts with the current server and port. They change, in memory and in
     * PREFS_NAME, only when both fields pass validation. Cancel discards any edits.
     */
    private void configureServer() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // Set title
        builder.setTitle(getResources().getString(R.string.alertDialog_configServer_title));

        final View dialogView = mActivity.getLayoutInflater().inflate(R.layout.dialog_server_config, null);
        final EditText serverEditText = dialogView.findViewById(R.id.dialog_serverConfig_server);
        serverEditText.setText(mServerName);
        final EditText portEditText = dialogView.findViewById(R.id.dialog_serverConfig_port);
        portEditText.setText(mServerPort);

        builder.setView(dialogView);
        // The dialog uses its own Cancel and Set buttons from the inflated layout instead of
        // builder buttons, so Set can keep it open when input is invalid.
        final AlertDialog dialog = builder.show();

        dialogView.findViewById(R.id.dialog_serverConfig_buttonCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mVibrator.vibrate(50);
                dialog.dismiss();
            }
        });

        dialogView.findViewById(R.id.dialog_serverConfig_buttonSet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mVibrator.vibrate(50);
                boolean valid = true;
                final String server = serverEditText.getText().toString();
                final String port = portEditText.getText().toString();

                if(server.equals("")) {
                    serverEditText.setError("Server empty.");
                    valid = false;
                }

                // Checks run in order: empty, then length over 5, then value. For example,
                // "123456" fails on length without being parsed, and "70000" passes the length
                // check but fails because 70000 > 65535.
                if(port.equals("")) {
                    portEditText.setError("Port empty.");
                    valid = false;
                } else if(port.length() > 5 || Integer.valueOf(port) > 65535) {
                    portEditText.setError("Port > 65535.");
                    valid = false;
                }

                // Both fields are validated before anything is saved, so one bad field blocks
                // saving the other.
                if(valid) {
                    mServerName = server;
                    mServerPort = port;

                    // We need an Editor object to make preference changes.
                    SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString(PREFS_SERVER_NAME, mServerName);
                    editor.putString(PREFS_SERVER_PORT, mServerPort);

                    // Commit the edits!
                    editor.apply();

                    dialog.dismiss();
                }
            }
        });
    }
}
