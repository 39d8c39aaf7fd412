/*
 * Checks under Robolectric that TimeCheck.isCorrect is true with no server time in KeyNVM or with
 * one four minutes behind the device clock, and false with one six minutes ahead; the singleton's
 * arrival field is zeroed by reflection before and after each test.
 */
package com.jallebex.bluetoothcontroller.Utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.jallebex.bluetoothcontroller.KeyNVM;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimeCheckTest {
    // KeyNVM is a singleton: no server time before and after this test
    @Before
    @After
    public void clearServerTime() throws Exception {
        Field arrival = KeyNVM.class.getDeclaredField("mServerTimeArrival");
        arrival.setAccessible(true);
        arrival.setLong(KeyNVM.getInstance(), 0);
    }

    @Test
    public void deviceClockWithinFiveMinutesOfServer() {
        Context context = RuntimeEnvironment.getApplication();
        // Device time in whole seconds, the unit these setServerTime calls take.
        long now = System.currentTimeMillis() / 1000;

        assertTrue(TimeCheck.isCorrect(context));
        KeyNVM.getInstance().setServerTime(now - 4 * 60);
        assertTrue(TimeCheck.isCorrect(context));
        KeyNVM.getInstance().setServerTime(now + 6 * 60);
        assertFalse(TimeCheck.isCorrect(context));
    }
}
