package bt.com.ssp_ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.UUID;

/**
 * Beacon settings link: the GATT link of SpBLE on FFE0/FFE1, where the screen asks for each step
 * itself (105 services found, 106 notifications on, commands written whole, battery read).
 */
public class BLEIbeaconSet extends SpBLE {
    private static final String TAG = "BLEIbeaconSet";
    static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    public BLEIbeaconSet(Context context, Handler handler) {
        super(context, handler);
    }

    @Override
    void servicesReady() {
        mHandler.obtainMessage(105).sendToTarget();
    }

    @Override
    void notifyEnabled() {
        mHandler.obtainMessage(106).sendToTarget();
    }

    public void writeCode() {
        enableNotify();
    }

    @Override
    public void Write(byte[] data) {
        queue(data);
    }

    public void read_Battry() {
        BluetoothGattService s = mGatt == null ? null : mGatt.getService(BATTERY_SERVICE);
        BluetoothGattCharacteristic c = s == null ? null : s.getCharacteristic(BATTERY_LEVEL);
        if (c == null || !mGatt.readCharacteristic(c)) Log.e(TAG, "battery read failed");
    }
}
