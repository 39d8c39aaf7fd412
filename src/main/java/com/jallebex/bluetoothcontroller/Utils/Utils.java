package com.jallebex.bluetoothcontroller.Utils;

import android.location.Location;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

public class Utils {
    /**
     * General bluetooth controller utilities
     */

        // converts tag bytes to a long, first byte most significant
        public static long tagToLong(byte[] tagIn) {
            long l = 0;
            byte shift = (byte)(tagIn.length - 1);
            for (int i = 0; i < tagIn.length; i++)
                l |= ((long)tagIn[i] & (0xff)) << ((shift - i) * 8);
            return l;
        }

        // pads data for aes128 encryption
        // note: returns padded array
        public static byte[] padWithZeros(byte[] dataIn, int multOf) {
            int inpLen = dataIn.length;
            // mod overshoot by mult block
            int modOver = inpLen % multOf;
            // bytes needed to reach the next multiple
            modOver = multOf - modOver;
            // An input that is already a multiple still gains a full block, e.g. 16 bytes with
            // multOf 16 gives 32.
            byte[] paddedInp = new byte[inpLen + modOver];
            System.arraycopy(dataIn, 0, paddedInp, 0, inpLen);

            return paddedInp;
        }

        static public String byteArrayToHex(byte[] a) {
            StringBuilder sb = new StringBuilder(a.length * 2);
            for(byte b: a)
                sb.append(String.format("0x%02X, ", b));
            return sb.toString();
        }

        static public String byteArrayToInt(byte[] a) {
            StringBuilder sb = new StringBuilder(a.length * 2);
            for(byte b: a) {
                int c = b < 0 ? b+256 : b;
                sb.append(String.format(Locale.US, "%d, ", c));
            }
            return sb.toString();
        }

    // returns an int from a 1, 2 (little-endian) or 4 (big-endian) byte array
    public static int fromByteArray(byte[] bytes) {
        if(bytes.length == 1)
            return (bytes[0] & 0xFF);
        if(bytes.length == 2)
            return ((bytes[1] & 0xFF) << 8) |
                    (bytes[0] & 0xFF);
        // The first byte is left unmasked because shifting it by 24 discards its sign-extended
        // bits.
        if(bytes.length == 4 )
            return (bytes[0] << 24) |
                    ((bytes[1] & 0xFF) << 16) |
                    ((bytes[2] & 0xFF) << 8) |
                    (bytes[3] & 0xFF);
        // Any other length gives 0.
        return 0;
    }

    static public String byteArrayToString(byte[] a) {
        String ret = "";
        for(byte b: a) {
            if(b == 0x00)
                break;
            ret += String.format("%c", b & 0xFF);
        }
        return ret;
    }

        // takes UUID input and returns byte array
        // note: dash-separated groups are taken in reverse order
        public static byte[] UUIDtoByteArray(String uuidIn) {
            byte[] retArray = new byte[16];
            String groups[] = uuidIn.split("-");
            int strLen;
            int retCnt = 0;

            // Groups "00112233-4455" yield 0x44, 0x55, 0x00, 0x11, 0x22, 0x33; each group needs an
            // even digit count.
            for(int j = groups.length-1; j >= 0; j--) {
                strLen = groups[j].length();
                for (int i = 0; i < strLen; i+=2) {
                    retArray[retCnt++] = (byte) Integer.parseInt(groups[j].substring(i, i+2), 16);
                }
            }

            return retArray;
        }

        // returns 128 bit AES key for lock tx id
        public static byte[] getLockEncryptionKey(byte[] userDefinedKey, String MACAddress, long uniqueLockUID)
        {
            // The key is filled with the user bytes, then six MAC bytes, then five UID bytes, so
            // sixteen bytes come out only when userDefinedKey holds five.
            byte[] lockKey = new byte[16];

            int idx = 0;
            // AES key starts with the user defined bytes
            for(byte b: userDefinedKey)
                lockKey[idx++] = b;
            // next the BT address bytes in reverse order
            String groups[] = MACAddress.split(":");

            for(int j = groups.length-1; j >= 0; j--) {
                lockKey[idx++] = (byte) Integer.parseInt(groups[j], 16);
            }

            // last 5 low bytes of device UID in little-endian order
            ByteBuffer bb = ByteBuffer.allocate(Long.SIZE / 8);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.putLong(uniqueLockUID);
            byte[] result = bb.array();

            // The buffer is little-endian, so its first five entries are the UID's five lowest
            // bytes.
            for(int i = 0; i < 5; i++)
                lockKey[idx++] = result[i];

            return lockKey;
        }

    public static boolean compareLocationTimeToNow(Location location, int secondsDifferent) {
        if(location == null)
            return false;

        int curr_timestamp = (int) (System.currentTimeMillis() / 1000L);
        // getTime is in milliseconds, and the absolute difference lets future times match too.
        int time_diff = Math.abs(curr_timestamp - (int)(location.getTime()/1000));

        return  time_diff < secondsDifferent;
    }

    public static long scalePosition(double inCoordinate) {
        // Maps 180 degrees to 2^31, e.g. 90.0 gives 1073741824; the int cast saturates 180.0 at
        // Integer.MAX_VALUE.
        return (int) (inCoordinate * 2.147483648E09/180.0);
    }

    public static double scalePositionBack(long inCoordinate) {
        // The int cast keeps only the low 32 bits of the value.
        return (int)inCoordinate * 180.0 / 2.147483648E09;
    }
}
