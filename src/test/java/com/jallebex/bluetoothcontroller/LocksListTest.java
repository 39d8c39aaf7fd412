/*
 * Drives LocksActivity end to end under Robolectric against a KeyService that setUp starts fresh
 * for each test and tearDown stops. Most tests log in through the real login screen via TestHost.
 * They then poll the main looper with waitFor until worker-thread results reach the UI. Finally
 * they check list rows, dialogs, files in FileStorage and what the key service recorded. State
 * carries across activities through app singletons (LockCache, KeyNVM, SoG_Rest, EventCache) and
 * stored files, and setUpPhone resets several singleton fields first. The last two tests call the
 * upload and latch-replacement rules directly, without opening the activity.
 */
package com.jallebex.bluetoothcontroller;

import static com.jallebex.bluetoothcontroller.TestHost.ALICE_ID;
import static com.jallebex.bluetoothcontroller.TestHost.app;
import static com.jallebex.bluetoothcontroller.TestHost.lockList;
import static com.jallebex.bluetoothcontroller.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.jallebex.bluetoothcontroller.Network.SoG_Rest;
import com.jallebex.bluetoothcontroller.Network.SoG_Token;
import com.jallebex.bluetoothcontroller.SoG.Event;
import com.jallebex.bluetoothcontroller.SoG.EventCache;
import com.jallebex.bluetoothcontroller.SoG.LockCache;
import com.jallebex.bluetoothcontroller.SoG.Transaction;
import com.jallebex.bluetoothcontroller.SoG.TransactionListAdapter;
import com.jallebex.bluetoothcontroller.Storage.FileStorage;
import com.jallebex.bluetoothcontroller.Utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.KeyService;

@RunWith(RobolectricTestRunner.class)
public class LocksListTest {
    /**
     * One service per test; its port is what the app's server setting points at.
     */
    private KeyService mKeyService;

    @Before
    public void setUp() throws Exception {
        TestHost.setUpPhone();
        // A new service each time means sessions, deliveries and events start from its config file
        // rather than from an earlier test.
        mKeyService = TestHost.startKeyService();
    }

    @After
    public void tearDown() {
        mKeyService.stop();
    }

    /**
     * Waits for the four rows and for the fetch button to be enabled, so a test can click the
     * button once this returns; a false from waitFor after 10 s fails the test here.
     */
    private LocksActivity openAliceLocks() {
        LocksActivity locks = TestHost.openLocks(mKeyService, "alice", "alice-pass");
        assertTrue(waitFor(() -> lockList(locks).getCount() == 4
                && locks.findViewById(R.id.activity_locks_imageButton_fetchTransactions).isEnabled()));
        return locks;
    }

    /**
     * Builds a fresh view for each adapter position (null convertView) and matches the description
     * text, so rows that are not laid out are found too; returns null when no row matches, which
     * callers either assert on or let fail with a NullPointerException.
     */
    private static View row(LocksActivity locks, String description) {
        ListView list = locks.findViewById(R.id.activity_locks_listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (description.equals(text(row, R.id.list_item_lock_descriptionTextView))) {
                return row;
            }
        }
        return null;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Only the time varies between events; the later upload check reads the second event back by
     * it, e.g. 1700000000002 for the second of two.
     */
    private static Event event(long time) throws Exception {
        return new Event(new JSONObject("{\"keyId\":\"k\",\"type\":2,\"rfId\":4097,\"serial\":1001,\"time\":" + time
                + ",\"lon\":28.0473,\"lat\":-26.2041}"));
    }

    private static String shown(AlertDialog dialog) {
        // String.valueOf turns a null message into "null", so a missing message fails the
        // assertEquals instead of throwing.
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /**
     * The transactions file is stored under the user id that the token carries (ALICE_ID), while
     * token files are read under KeyNVM's key id.
     */
    private static byte[] aliceKey() {
        return Utils.UUIDtoByteArray(ALICE_ID);
    }

    @Test
    public void locksShowWithCountsEventsAndDeliveriesReachServer() throws Exception {
        TestHost.setServer("127.0.0.1", String.valueOf(mKeyService.getPort()));
        Intent next = TestHost.nextStarted(TestHost.logIn("alice", "alice-pass"));
        // Events are stored before LocksActivity starts, so uploading them is part of the
        // activity's first load.
        EventCache.getInstance().storeEvents(app(), new ArrayList<>(Arrays.asList(event(1700000000001L), event(1700000000002L))));
        LocksActivity locks = Robolectric.buildActivity(LocksActivity.class, next).setup().get();
        assertTrue(waitFor(() -> lockList(locks).getCount() == 4));

        // A TreeMap prints its keys in sorted order, which gives the expected string one fixed
        // form.
        Map<String, String> counts = new TreeMap<>();
        for (String description : new String[] {"Depot", "Gate A", "Gate B", "Schleuse Süd"}) {
            counts.put(description, text(row(locks, description), R.id.list_item_lock_transactionCountTextView));
        }
        assertEquals("{Depot=1, Gate A=1, Gate B=1, Schleuse Süd=1}", counts.toString());
        List<String> delivered = mKeyService.delivered();
        // Sorted because the test does not fix the order in which deliveries reach the service.
        Collections.sort(delivered);
        assertEquals("[lock-1/t-1, lock-2/t-2, lock-3/t-3, lock-4/t-4]", delivered.toString());
        assertEquals(2, mKeyService.events().size());
        assertEquals(1700000000002L, mKeyService.events().get(1).getLong("id"));
        // After every event was taken, the cache reports null rather than an empty list.
        assertNull(EventCache.getInstance().getStoredEvents(app()));

        // no network: the locks cached on file still show
        TestHost.setField(LockCache.getInstance(), "mCachedLocks", null);
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app sees itself offline; together with the cleared in-memory
        // cache, the next activity must load from file.
        shadowOf(cm).setActiveNetworkInfo(null);
        // Reuses the intent from the log-in, so the second activity starts with the same extras as
        // the first.
        LocksActivity offline = Robolectric.buildActivity(LocksActivity.class, next).setup().get();
        assertTrue(waitFor(() -> lockList(offline).getCount() == 4));
        assertNotNull(row(offline, "Schleuse Süd"));
    }

    @Test
    public void unauthorizedFetchAlertsAndLogsOut() {
        LocksActivity locks = openAliceLocks();
        // Ending sessions on the service makes the next fetch answer as unauthorized.
        mKeyService.endSessions();
        locks.findViewById(R.id.activity_locks_imageButton_fetchTransactions).performClick();
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.session_timeout), shown(alert));
        alert.dismiss();
        // Polled because the logout runs only after the alert is dismissed; a null token file
        // means the stored session was deleted.
        assertTrue(waitFor(() -> FileStorage.readTokenFile(app(), Utils.UUIDtoByteArray(KeyNVM.getInstance().getKeyId())) == null));
        assertTrue(locks.isFinishing());
    }

    @Test
    public void inactiveKeyAlertsAndDropsCachedTransactions() {
        LocksActivity locks = openAliceLocks();
        // The first load wrote a transactions file; the check below shows the inactive-key answer
        // removes it.
        assertNotNull(FileStorage.readTransactionsFile(app(), aliceKey()));
        mKeyService.setKeyInactive(KeyNVM.getInstance().getKeyId());
        locks.findViewById(R.id.activity_locks_imageButton_fetchTransactions).performClick();
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals(app().getString(R.string.session_inactiveKey), shown(ShadowAlertDialog.getLatestAlertDialog()));
        assertNull(FileStorage.readTransactionsFile(app(), aliceKey()));
    }

    @Test
    public void transactionInfoAndMap() {
        LocksActivity locks = openAliceLocks();
        // The row's transaction button opens an AlertDialog whose list shows that lock's
        // transactions.
        row(locks, "Gate A").findViewById(R.id.list_item_lock_transactionImageButton).performClick();
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        ListView transactions = info.getListView();
        View item = transactions.getAdapter().getView(0, null, transactions);
        // Built here with the pattern the row uses, in the default time zone and Locale.US, so the
        // expected strings match however the test machine is set.
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        assertEquals(app().getString(R.string.transactionStatus_good), text(item, R.id.listItem_lockInfo_textView_status));
        assertEquals(format.format(new Date(1577836800000L)), text(item, R.id.listItem_lockInfo_textView_timeStart));
        assertEquals(format.format(new Date(2145830400000L)), text(item, R.id.listItem_lockInfo_textView_timeEnd));

        // The neutral button starts MapsActivity for this lock; nextStarted picks up its intent.
        info.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Intent next = TestHost.nextStarted(locks);
        assertEquals(MapsActivity.class.getName(), next.getComponent().getClassName());
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, next).setup().get();
        // The one-element array lets the callback hand the map out; getMapAsync answers on the
        // main looper, which waitFor idles.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        assertTrue(waitFor(() -> map[0] != null && map[0].getMarkers().size() == 1));
        Marker marker = map[0].getMarkers().get(0);
        assertEquals("Gate A", marker.getTitle());
        assertEquals(-26.2041, marker.getPosition().latitude, 1e-9);
        assertEquals(28.0473, marker.getPosition().longitude, 1e-9);
    }

    @Test
    public void transactionWithoutLimitsOrJobCardInARecycledRow() throws Exception {
        LocksActivity locks = openAliceLocks();
        // The second transaction has no start, end or job card.
        ArrayList<Transaction> list = new ArrayList<>(Arrays.asList(
                new Transaction(new JSONObject("{\"jobCard\":\"JC-1\",\"start\":1577836800,\"end\":2145830400}")),
                new Transaction(new JSONObject("{\"id\":\"open-ended\"}"))));
        ListView parent = new ListView(locks);
        TransactionListAdapter adapter = new TransactionListAdapter(locks, R.layout.list_item_lock_info, list);
        // The row built for position 0 is passed back as convertView for position 1, as a ListView
        // recycles rows. The assertions then show the job-card view and status do not keep
        // position 0's values.
        View item = adapter.getView(1, adapter.getView(0, null, parent), parent);
        assertEquals(app().getString(R.string.transactionStatus_good), text(item, R.id.listItem_lockInfo_textView_status));
        assertEquals(View.GONE, item.findViewById(R.id.listItem_lockInfo_textView_jobCard).getVisibility());
    }

    @Test
    public void logOutFromBackDialogEndsSession() {
        LocksActivity locks = openAliceLocks();
        // One session proves the log-in reached the service; the back dialog must end it.
        assertEquals(1, mKeyService.sessions().size());
        locks.onBackPressed();
        // The positive button of the dialog opened by back press logs out.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for both the server-side session and the local token file to be gone before
        // checking the activity finishes.
        assertTrue(waitFor(() -> mKeyService.sessions().isEmpty()
                && FileStorage.readTokenFile(app(), Utils.UUIDtoByteArray(KeyNVM.getInstance().getKeyId())) == null));
        assertTrue(locks.isFinishing());
    }

    @Test
    public void secondUserAndNonAsciiNameSurviveTheNextStart() throws Exception {
        LocksActivity bobs = TestHost.openLocks(mKeyService, "bob", "bob-pass");
        // Bob's list holds one lock; logging him out leaves his transactions file behind for the
        // next user.
        assertTrue(waitFor(() -> lockList(bobs).getCount() == 1));
        bobs.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> mKeyService.sessions().isEmpty()));

        // alice's list opens over bob's transactions file
        assertNotNull(row(openAliceLocks(), "Schleuse Süd"));

        // the next start: a new process without network, the saved session opens the list from file
        TestHost.setField(LockCache.getInstance(), "mCachedLocks", null);
        // Offline with the in-memory lock cache cleared, the only source of locks is the file
        // saved by Alice's session.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // A new LoginActivity finds the saved token and starts LocksActivity without a new log-in.
        Intent next = TestHost.nextStarted(Robolectric.buildActivity(LoginActivity.class).setup().get());
        LocksActivity restarted = Robolectric.buildActivity(LocksActivity.class, next).setup().get();
        assertTrue(waitFor(() -> lockList(restarted).getCount() == 4));
        // Finding "Schleuse Süd" shows the non-ASCII name survives the write to and read from the
        // file.
        assertNotNull(row(restarted, "Schleuse Süd"));
    }

    // laid out on a phone's screen, a row gives its name room and keeps its connect button inside
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void rowsShowTheirNameAndConnectButtonOnAPhoneScreen() {
        // The Config qualifiers give a 360x640 dp screen, so the list is really measured and laid
        // out; getChildAt(0) needs that layout.
        ListView list = openAliceLocks().findViewById(R.id.activity_locks_listView);
        View row = list.getChildAt(0);
        assertTrue(row.findViewById(R.id.list_item_lock_descriptionTextView).getWidth() > 0);
        // The button's right edge, in row coordinates, must not pass the row's width.
        assertTrue(row.findViewById(R.id.list_item_lock_connectButton).getRight() <= row.getWidth());
    }

    // Rules the locks list rests on

    @Test
    public void uploadKeepsEventsTheServerDidNotTake() throws Exception {
        // logIn sends the key id with the credentials, so it must be set first.
        KeyNVM.getInstance().setKeyId("0000000a-0000-4000-8000-00000000000b");
        assertEquals(200, HTTPInterface.logIn(app(), "127.0.0.1", String.valueOf(mKeyService.getPort()),
                "alice", "alice-pass", KeyNVM.getInstance().getKeyId(), "box"));
        ArrayList<Event> events = new ArrayList<>(Arrays.asList(event(1700000000001L), event(1700000000002L)));
        // An empty result means no event is left for a later retry.
        assertTrue(EventCache.uploadEventsToServer(app(), events).isEmpty());

        mKeyService.endSessions();
        events.add(event(1700000000003L));
        // With the session ended the upload returns null, and the caller's list holds one event
        // afterwards.
        assertNull(EventCache.uploadEventsToServer(app(), events));
        assertEquals(1, events.size());

        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // Offline, the upload returns the event it kept instead of null, and the service still has
        // only the first two events.
        assertEquals(1, EventCache.uploadEventsToServer(app(), events).size());
        assertEquals(2, mKeyService.events().size());
    }

    @Test
    public void latchReplacementsListEachLockOnce() throws Exception {
        assertNull(LockCache.getInstance().getLatchReplacements());
        // Token times are in seconds; exp 60 s ahead keeps the token valid while restoreLocks
        // runs.
        long now = System.currentTimeMillis() / 1000;
        // The token's userId picks which transactions file restoreLocks reads, matching the
        // aliceKey() used to write it.
        SoG_Rest.getInstance().setSoGToken(new SoG_Token(
                "{\"userId\":\"" + ALICE_ID + "\",\"token\":\"t\",\"exp\":" + (now + 60) + ",\"expIn\":60}"));
        // Lock a has two latch replacements, b only an ACCESS transaction and c no transactions.
        FileStorage.writeTransactionsFile(app(), "[{\"id\":\"a\",\"description\":\"A\",\"transactions\":"
                + "[{\"id\":\"1\",\"operation\":\"LATCH_REPLACEMENT\"},{\"id\":\"2\",\"operation\":\"LATCH_REPLACEMENT\"}]},"
                + "{\"id\":\"b\",\"description\":\"B\",\"transactions\":[{\"id\":\"3\",\"operation\":\"ACCESS\"}]},"
                + "{\"id\":\"c\",\"description\":\"C\"}]", aliceKey());
        LockCache.getInstance().restoreLocks(app());
        // One entry shows that a lock is listed once however many latch replacements it has, and
        // that locks without one are left out.
        assertEquals(1, LockCache.getInstance().getLatchReplacements().size());
        assertEquals("a", LockCache.getInstance().getLatchReplacements().get(0).getId());
    }
}
