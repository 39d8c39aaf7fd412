/*
 * Checks that Utils.byteArrayToString turns byte 0xFC into U+00FC and stops at the first zero
 * byte.
 */
package com.jallebex.bluetoothcontroller.Utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilsTest {
    @Test
    public void byteArrayToStringTakesHighBytesAndStopsAtTheZero() {
        assertEquals("\"S\u00fcd\"", Utils.byteArrayToString(new byte[] {'"', 'S', (byte) 0xFC, 'd', '"', 0, 'x'}));
    }
}
