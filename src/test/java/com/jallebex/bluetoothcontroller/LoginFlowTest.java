/*
 * Drives LoginActivity under Robolectric against a KeyService started per test. The tests cover
 * the server-config dialog, log-in that starts LocksActivity and saves a token, failures reported
 * as toasts, and reopening the app with a saved session. The network answers arrive on worker
 * threads, so checks poll the main looper through waitFor. The last test checks SoG_Token parsing,
 * expiry and session renewal directly.
 */
package com.jallebex.bluetoothcontroller;

import static com.jallebex.bluetoothcontroller.TestHost.app;
import static com.jallebex.bluetoothcontroller.TestHost.nextStarted;
import static com.jallebex.bluetoothcontroller.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.jallebex.bluetoothcontroller.Network.SoG_Rest;
import com.jallebex.bluetoothcontroller.Network.SoG_Token;
import com.jallebex.bluetoothcontroller.Storage.FileStorage;
import com.jallebex.bluetoothcontroller.Utils.Utils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.KeyService;

@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {
    private KeyService mKeyService;
    /**
     * Kept as a string because the app's preferences and setServer store the port as text.
     */
    private String mPort;

    @Before
    public void setUp() throws Exception {
        TestHost.setUpPhone();
        mKeyService = TestHost.startKeyService();
        mPort = String.valueOf(mKeyService.getPort());
    }

    @After
    public void tearDown() {
        mKeyService.stop();
    }

    private static SoG_Token storedToken() {
        // The token file is read under KeyNVM's key id; null here means no session is saved on the
        // device.
        String json = FileStorage.readTokenFile(app(), Utils.UUIDtoByteArray(KeyNVM.getInstance().getKeyId()));
        return json == null ? null : new SoG_Token(json);
    }

    private boolean toastShown(int message) {
        // Polls because the toast is shown only after the network answer is posted back to the UI.
        return waitFor(() -> app().getString(message).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void configDialogSavesServerAndRefusesBadValues() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(login).clickMenuItem(R.id.menu_config);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText server = dialog.findViewById(R.id.dialog_serverConfig_server);
        EditText port = dialog.findViewById(R.id.dialog_serverConfig_port);
        // 65536 is one above the largest port the dialog accepts, and the server field is still
        // empty.
        port.setText("65536");
        dialog.findViewById(R.id.dialog_serverConfig_buttonSet).performClick();
        assertEquals("Server empty.", String.valueOf(server.getError()));
        assertEquals("Port > 65535.", String.valueOf(port.getError()));
        // One click sets both errors and leaves the dialog open.
        assertTrue(dialog.isShowing());

        server.setText("127.0.0.1");
        port.setText(mPort);
        dialog.findViewById(R.id.dialog_serverConfig_buttonSet).performClick();
        assertFalse(dialog.isShowing());
        // The dialog saves into the same preferences file and keys that TestHost.setServer writes.
        SharedPreferences prefs = app().getSharedPreferences("LoginPrefsFile", 0);
        assertEquals("127.0.0.1", prefs.getString("myServer", null));
        assertEquals(mPort, prefs.getString("myPort", null));

        // the same screen logs in with the new setting
        ((EditText) login.findViewById(R.id.login_textView_userName)).setText("alice");
        ((EditText) login.findViewById(R.id.login_textView_password)).setText("alice-pass");
        login.findViewById(R.id.login_button_login).performClick();
        // A session on the service proves the click used the address just saved.
        assertTrue(waitFor(() -> mKeyService.sessions().size() == 1));
    }

    @Test
    public void rightPasswordOpensLocksAndStoresToken() {
        TestHost.setServer("127.0.0.1", mPort);
        Intent next = nextStarted(TestHost.logIn("alice", "alice-pass"));
        assertEquals(LocksActivity.class.getName(), next.getComponent().getClassName());
        SoG_Token token = storedToken();
        assertEquals(TestHost.ALICE_ID, token.getUserId());
        // The saved token is the string the service handed out for its first session.
        assertEquals(mKeyService.sessions().get(0), token.getToken());
    }

    @Test
    public void wrongPasswordShowsUnauthorized() {
        TestHost.setServer("127.0.0.1", mPort);
        LoginActivity login = TestHost.logIn("alice", "bob-pass");
        assertTrue(toastShown(R.string.httpResponse_login_unauthorized));
        // No activity started and no token file saved after a refused password.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(storedToken());
    }

    @Test
    public void storedSessionGoesStraightToLocks() {
        TestHost.setServer("127.0.0.1", mPort);
        nextStarted(TestHost.logIn("alice", "alice-pass"));
        String token = storedToken().getToken();
        SoG_Rest.getInstance().setSoGToken(null); // as after a restart of the app
        SoG_Rest.getInstance().setBaseUrl("");

        // The new LoginActivity reads the saved token and server setting and goes straight to
        // LocksActivity.
        Intent next = nextStarted(Robolectric.buildActivity(LoginActivity.class).setup().get());
        assertEquals(LocksActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Valid session found", ShadowToast.getTextOfLatestToast());
        assertEquals(token, SoG_Rest.getInstance().getSoGToken().getToken());
        // The base URL is rebuilt from the saved server and port.
        assertEquals("http://127.0.0.1:" + mPort, SoG_Rest.getInstance().getBaseUrl());
    }

    // Rules the log-in rests on

    @Test
    public void inactiveKeyIsRefusedAtLogin() {
        // Before log-in a key id is written to the preferences; the toast and the empty session
        // list below show the service refused that key and opened no session.
        app().getSharedPreferences("myUniekeSlotWoord", 0).edit()
                .putString("myUnkiekeSlotSleutel", "dead0000-0000-4000-8000-000000000418").commit();
        TestHost.setServer("127.0.0.1", mPort);
        TestHost.logIn("alice", "alice-pass");
        assertTrue(toastShown(R.string.httpResponse_login_inactiveKey));
        assertTrue(mKeyService.sessions().isEmpty());
    }

    @Test
    public void missingServerOrNetworkIsReported() {
        TestHost.setServer("127.0.0.1", mPort);
        mKeyService.stop();
        TestHost.logIn("alice", "alice-pass");
        // With the service stopped the host cannot be reached.
        assertTrue(toastShown(R.string.httpResponse_host_unavailable));

        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without an active network a different toast is expected, so the earlier toast cannot
        // satisfy the check.
        shadowOf(cm).setActiveNetworkInfo(null);
        TestHost.logIn("alice", "alice-pass");
        assertTrue(toastShown(R.string.httpResponse_internet_unavailable));
    }

    @Test
    public void tokenValidityAndSessionRenewal() throws Exception {
        // Token exp values are in seconds.
        long now = System.currentTimeMillis() / 1000;
        SoG_Token live = new SoG_Token("{\"userId\":\"u\",\"token\":\"t1\",\"exp\":" + (now + 60) + ",\"expIn\":60}");
        assertTrue(live.isParsed() && live.isValid());
        assertFalse(new SoG_Token("{\"userId\":\"u\",\"token\":\"t\",\"exp\":" + (now - 1) + ",\"expIn\":60}").isValid());
        // A JSON without "token" does not parse.
        assertFalse(new SoG_Token("{\"userId\":\"u\",\"exp\":" + (now + 60) + ",\"expIn\":60}").isParsed());

        // an expired session from the server does not replace the live one
        SoG_Rest.getInstance().setSoGToken(live);
        SoG_Rest.getInstance().updateSession(
                new JSONObject("{\"userId\":\"u\",\"token\":\"t2\",\"exp\":" + (now - 1) + ",\"expIn\":60}"));
        // The live token t1 stays because the incoming session's exp is already past.
        assertEquals("t1", SoG_Rest.getInstance().getSoGToken().getToken());
    }
}
