/*
 * The device list of the rebroadcasting screens (ChooseModelActivity): "search_type" 1 lists SPP
 * devices, 2 BLE devices, and a tap opens SppMainActivity or BleMainActivity with the device.
 */
package bt.com.ssp_ble;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import bt.com.ssp_ble.ble.BleMainActivity;
import bt.com.ssp_ble.spp.SppMainActivity;
import bt.com.ssp_ble.utils.Constants;

public class DeviceAllListActivity extends DeviceListActivity {

    @Override
    boolean listType(String type) {
        // search_type 1: SPP, 2: BLE
        return type.equals(getIntent().getIntExtra("search_type", 1) == 1 ? NfcPojoKt.SPP : NfcPojoKt.BLE);
    }

    @Override
    void openDevice(BluetoothDevice device, String type) {
        Intent intent = new Intent(this, NfcPojoKt.SPP.equals(type) ? SppMainActivity.class : BleMainActivity.class);
        intent.putExtra(Constants.EXTRAS_DEVICE, device);
        startActivity(intent);
    }
}
