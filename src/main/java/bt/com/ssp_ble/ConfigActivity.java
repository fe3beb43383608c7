/*
 * NfcActivity's device picker (gotoconfig): a tap returns the device's MAC as "success_result"
 * with qrscand.SCAN_SUCCESS and closes the list.
 */
package bt.com.ssp_ble;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;

public class ConfigActivity extends DeviceListActivity {

    @Override
    void openDevice(BluetoothDevice device, String type) {
        Intent intent = new Intent();
        intent.putExtra("success_result", device.getAddress());
        setResult(qrscand.SCAN_SUCCESS, intent);
        finish();
    }
}
