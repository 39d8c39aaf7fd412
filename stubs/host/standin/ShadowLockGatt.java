// Stands in for the radio link to a SoG padlock: a BluetoothGatt shadow that hands what the app
// writes to the LockStandIn at the gatt's address (list it in robolectric.properties `shadows=`).
package standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class ShadowLockGatt extends ShadowBluetoothGatt {
    @RealObject private BluetoothGatt mGatt;

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        boolean ok = super.writeCharacteristic(characteristic);
        received(ok, characteristic, characteristic.getValue());
        return ok;
    }

    @Implementation(minSdk = Build.VERSION_CODES.TIRAMISU)
    @Override
    protected int writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value, int writeType) {
        int status = super.writeCharacteristic(characteristic, value, writeType);
        received(status == BluetoothGatt.GATT_SUCCESS, characteristic, value);
        return status;
    }

    private void received(boolean ok, BluetoothGattCharacteristic characteristic, byte[] value) {
        LockStandIn lock = LockStandIn.at(mGatt.getDevice().getAddress());
        if (ok && lock != null) {
            lock.received(mGatt, characteristic, value);
        }
    }
}
