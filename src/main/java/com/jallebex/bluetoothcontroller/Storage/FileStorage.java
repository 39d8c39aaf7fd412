/*
 * Keeps three strings, a token, events and transactions, each in its own app-private file,
 * encrypted with AES under a key the caller passes on every call. A file must be read with the
 * same key it was written with. Reads and writes go through readFile and writeFile, which log
 * failures instead of throwing: a failed read returns null, and a failed write leaves nothing
 * behind but the log entry. A deleted or never-written file also reads as null.
 */
package com.jallebex.bluetoothcontroller.Storage;

import android.content.Context;
import android.util.Log;

import com.jallebex.bluetoothcontroller.Utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class FileStorage {
    private static final String TAG = "FileStorage";

    private static final String TOKEN_FILE = "token";
    private static final String EVENTS_FILE = "events";
    private static final String TRANSACTIONS_FILE = "transactions";

    public static String readTokenFile(Context context, byte[] key) {
        return readFile(context, TOKEN_FILE, key);
    }

    public static void writeTokenFile(Context context, String text, byte[] key) {
        writeFile(context, TOKEN_FILE, text, key);
    }

    public static void deleteTokenFile(Context context) {
        context.deleteFile(TOKEN_FILE);
    }

    public static String readEventsFile(Context context, byte[] key) {
        return readFile(context, EVENTS_FILE, key);
    }

    public static void writeEventsFile(Context context, String text, byte[] key) {
        writeFile(context, EVENTS_FILE, text, key);
    }

    public static void deleteEventsFile(Context context) {
        context.deleteFile(EVENTS_FILE);
    }

    public static String readTransactionsFile(Context context, byte[] key) {
        return readFile(context, TRANSACTIONS_FILE, key);
    }

    public static void writeTransactionsFile(Context context, String text, byte[] key) {
        writeFile(context, TRANSACTIONS_FILE, text, key);
    }

    public static void deleteTransactionsFile(Context context) {
        context.deleteFile(TRANSACTIONS_FILE);
    }

    // AES-128 with the 16 byte key, the text zero-padded to the block size
    private static Cipher getCipher(int mode, byte[] key) throws GeneralSecurityException {
        // NoPadding accepts only input whose length is a multiple of 16. That is why writeFile
        // pads the text, and why a file of any other length fails to decrypt and reads as null.
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher;
    }

    private static void writeFile(Context context, String name, String text, byte[] key) {
        try {
            byte[] data = getCipher(Cipher.ENCRYPT_MODE, key).doFinal(Utils.padWithZeros(text.getBytes(), 16));
            // MODE_PRIVATE replaces any earlier contents of the file.
            try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                out.write(data);
            }
        } catch (GeneralSecurityException | IOException e) {
            Log.w(TAG, "write " + name + " failed", e);
        }
    }

    private static String readFile(Context context, String name, byte[] key) {
        try {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            try (FileInputStream in = context.openFileInput(name)) {
                byte[] buffer = new byte[1024];
                int count;
                // read returns -1 at the end of the file, which ends the loop.
                while ((count = in.read(buffer)) > 0) {
                    data.write(buffer, 0, count);
                }
            }
            // the text as writeFile stored it: UTF-8, up to the zero padding
            byte[] text = getCipher(Cipher.DECRYPT_MODE, key).doFinal(data.toByteArray());
            // Stops at the first zero byte, dropping the padding; text that itself contains a zero
            // byte is cut at that point.
            int length = 0;
            while (length < text.length && text[length] != 0) {
                length++;
            }
            return new String(text, 0, length, StandardCharsets.UTF_8);
        } catch (FileNotFoundException e) {
            return null;
        } catch (GeneralSecurityException | IOException e) {
            Log.w(TAG, "read " + name + " failed", e);
            return null;
        }
    }
}
