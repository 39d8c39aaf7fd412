/*
 * A plain list of BLE_characteristic objects, which BLE_Controller searches by UUID.
 */
package com.jallebex.bluetoothcontroller.BLE;

import java.util.ArrayList;

public class BLE_CharacteristicList extends ArrayList<BLE_characteristic> {
}
