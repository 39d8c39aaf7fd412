/*
 * Runs KeyOpenCommand, KeyPollCommand and KeyFetchEventsCommand under Robolectric against
 * ScriptedLock, which discards what is sent and hands out its queued answers one per waitData
 * call. The tests check what each command returns when an answer is missing, after a refusal, or
 * after a run of empty waits.
 */
package com.jallebex.bluetoothcontroller.KeyCommand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.jallebex.bluetoothcontroller.BLE.BLE_Interface;
import com.jallebex.bluetoothcontroller.R;
import com.jallebex.bluetoothcontroller.SoG.Lock;
import com.jallebex.bluetoothcontroller.SoG.LockCache;
import com.jallebex.bluetoothcontroller.TestHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The commands against a lock whose answers are scripted: null is an answer that did not come in time.
@RunWith(RobolectricTestRunner.class)
public class KeyCommandTest {
    /**
     * A refusal from a commissioned lock that also carries a lock version.
     */
    private static final String UNAUTHORIZED = "{\"lock\":{\"state\":\"UNAUTHORIZED\",\"comm\":true,\"ver\":66051}}";

    /**
     * Both I/O methods are overridden, so the null characteristic passed up is never used for
     * sending or receiving.
     */
    private static class ScriptedLock extends BLE_Interface {
        private final LinkedList<String> mAnswers;

        ScriptedLock(String... answers) {
            super(null, "AA:BB:CC:00:10:01", 4097);
            mAnswers = new LinkedList<>(Arrays.asList(answers));
        }

        @Override
        public void sendEncryptedData(String text) {
        }

        @Override
        public String waitData() {
            // poll gives null once the script is used up, so every later wait reads as an answer
            // that did not come.
            return mAnswers.poll();
        }
    }

    @After
    public void tearDown() throws Exception {
        // Clears the lock list that openWithoutAnAnswer injects into LockCache, so it does not
        // leak into other tests.
        TestHost.setField(LockCache.getInstance(), "mCachedLocks", null);
    }

    private static Context context() {
        return TestHost.app();
    }

    private static Lock gateA() throws Exception {
        return new Lock(new JSONObject("{\"id\":\"lock-1\",\"serial\":1001,\"rfId\":4097,\"description\":\"Gate A\"}"));
    }

    @Test
    public void openWithoutAnAnswer() throws Exception {
        // With no answers at all, exec returns null.
        assertNull(new KeyOpenCommand(context(), "k", gateA(), 1L, null, new ScriptedLock()).exec());

        // refused, then the retry with a pending latch replacement's serial gets no answer
        TestHost.setField(LockCache.getInstance(), "mCachedLocks", new ArrayList<>(Arrays.asList(new Lock(new JSONObject(
                "{\"id\":\"lock-9\",\"serial\":2002,\"transactions\":[{\"id\":\"t\",\"operation\":\"LATCH_REPLACEMENT\"}]}")))));
        KeyCommandResponse response = new KeyOpenCommand(context(), "k", gateA(), 1L, null,
                new ScriptedLock(UNAUTHORIZED, null)).exec();
        // The status comes from the first, refusing answer even though the retry got nothing.
        assertEquals(context().getString(R.string.lock_msg_unauthorized), response.getStatusMessage());
    }

    @Test
    public void pollRetryWithoutAnAnswerKeepsTheSerial() throws Exception {
        Lock lock = gateA();
        // Refused first, then no answer to the retry.
        KeyCommandResponse response = new KeyPollCommand(context(), "k", lock, 1L, null,
                new ScriptedLock(UNAUTHORIZED, null)).exec();
        // The version is taken from the refusing answer, and the serial of the Lock passed in
        // stays 1001.
        assertEquals("v1.2.3", response.getLockVersion());
        assertEquals(1001, lock.getSerial());
    }

    @Test
    public void fetchEventsTakesTheLastWaitsReplyAndWaitsOnAfterAnEcho() throws Exception {
        String event = "{\"event\":{\"keyId\":\"k\",\"type\":2,\"rfId\":4097,\"serial\":1001,\"time\":1600000000000}}";
        String end = "{\"event\":{\"time\":-1}}";
        // Slots 0 to 9 stay null, so the event arrives on the eleventh wait and the end marker on
        // the twelfth; the last slot, and every wait after it, reads as null.
        String[] answers = new String[13];
        answers[10] = event; // after the tenth wait without an answer
        answers[11] = end;
        KeyFetchEventsCommand fetch = new KeyFetchEventsCommand(context(), "k", gateA(), 1L, null, new ScriptedLock(answers));
        assertNotNull(fetch.exec());
        assertEquals(1, fetch.getEvents().size());

        // An echo of the read request and one empty wait come before the event and the end marker.
        fetch = new KeyFetchEventsCommand(context(), "k", gateA(), 1L, null,
                new ScriptedLock("{\"read\":null}", null, event, end));
        assertNotNull(fetch.exec());
        assertEquals(1, fetch.getEvents().size());
    }
}
