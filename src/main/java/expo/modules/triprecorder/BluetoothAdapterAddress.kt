package expo.modules.triprecorder

import android.bluetooth.BluetoothAdapter

object BluetoothAdapterAddress {
    /** Whether `BluetoothDeviceFilter.Builder().setAddress(address)` accepts [address]. */
    fun isValid(address: String): Boolean = BluetoothAdapter.checkBluetoothAddress(address)
}
