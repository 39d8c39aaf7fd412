/*
 * Wraps one characteristic with AES. sendEncryptedData zero-pads the text, encrypts it with a key
 * derived from the lock's address and rfId, and sends it. waitData takes the next whole message
 * from the characteristic and decrypts it. Crypto errors are printed, so the send is skipped or
 * the result is null.
 */
package com.jallebex.bluetoothcontroller.BLE;

import com.jallebex.bluetoothcontroller.Utils.Utils;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

// Talks to one lock over its characteristic: each message AES-128 encrypted with the lock's key.
public class BLE_Interface {
    private static final long WAIT_TIMEOUT_MS = 3000;
    private final BLE_characteristic mCharacteristic;
    private final SecretKeySpec mKey;

    public BLE_Interface(BLE_characteristic characteristic, String bluetoothAddress, long rfId) {
        mCharacteristic = characteristic;
        mKey = new SecretKeySpec(Utils.getLockEncryptionKey(GattAttributes.LOCK_KEY, bluetoothAddress, rfId), "AES");
    }

    public void sendEncryptedData(String text) {
        try {
            // NoPadding rejects input that is not a whole number of 16-byte blocks, hence the zero
            // padding; getBytes uses the platform default charset.
            mCharacteristic.send(crypt(Cipher.ENCRYPT_MODE, Utils.padWithZeros(text.getBytes(), 16)));
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
    }

    // the next message decrypted, or null when none comes in time
    public String waitData() {
        byte[] data = mCharacteristic.poll(WAIT_TIMEOUT_MS);
        if (data == null) {
            return null;
        }
        try {
            // A received message that is not a multiple of 16 bytes fails in doFinal and yields
            // null.
            return Utils.byteArrayToString(crypt(Cipher.DECRYPT_MODE, data));
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            return null;
        }
    }

    private byte[] crypt(int mode, byte[] data) throws GeneralSecurityException {
        // A new Cipher for each call keeps encrypt and decrypt calls from sharing cipher state.
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(mode, mKey);
        return cipher.doFinal(data);
    }
}
