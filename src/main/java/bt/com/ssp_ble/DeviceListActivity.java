/*
 * Lists the Bluetooth devices to connect to: bonded and discovered classic devices as "[SPP]" and
 * LE scan results as "[BLE]", each once, with name and address. A tap stops the scans and opens
 * the screen of the "Mode" extra (0 terminal, 1 RGB, 2 IO, 3 thermometer, 4 car) with the device,
 * its type and, for BLE, the UUIDs of Read_LastUUID. An intent that carries an NFC tag opens the
 * target saved by NfcActivity by itself once it is seen. DeviceAllListActivity and ConfigActivity
 * reuse the listing through listType and openDevice.
 */
package bt.com.ssp_ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class DeviceListActivity extends Activity {
    public static final String EXTRAS_DEVICE = "device";
    public static final String EXTRAS_TYPE = "device_type";
    public static final String EXTRAS_UART = "uart_uuid";
    public static final String EXTRAS_RXI = "rxi_uuid";
    public static final String EXTRAS_TXO = "txo_uuid";
    private static final String TAG = "DeviceList";

    BluetoothAdapter mBtAdapter;
    BluetoothLeScanner mLEScanner;
    int mode;
    /**
     * Rows of the list; mDevices and mTypes hold each row's device and "[SPP]"/"[BLE]" by index.
     */
    ArrayAdapter<String> mDevicesAdapter;
    List<BluetoothDevice> mDevices = new ArrayList<>();
    List<String> mTypes = new ArrayList<>();
    /**
     * The NFC target still to open, null when the intent carries no tag or it has been opened.
     */
    NfcPojo mNfcPojo;
    boolean mScanning = false;

    /**
     * {service, RX, TX} as saved in the "perference" file, FFE0/FFE1/FFE1 when none were saved.
     */
    public static String[] Read_LastUUID(Context context) {
        SharedPreferences sp = context.getSharedPreferences("perference", Context.MODE_PRIVATE);
        return new String[]{
                sp.getString("last_uart_uuid", "0000FFE0-0000-1000-8000-00805F9B34FB"),
                sp.getString("last_rxi_uuid", "0000FFE1-0000-1000-8000-00805F9B34FB"),
                sp.getString("last_txo_uuid", "0000FFE1-0000-1000-8000-00805F9B34FB")};
    }

    // 经典蓝牙搜索到的设备
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                addDevice(device, NfcPojoKt.SPP);
            }
        }
    };

    // BLE扫描到的设备
    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            addDevice(result.getDevice(), NfcPojoKt.BLE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        mode = getIntent().getIntExtra("Mode", 0);
        mBtAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

        mDevicesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView listView = findViewById(R.id.device_list);
        listView.setAdapter(mDevicesAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                stopScan();
                openDevice(mDevices.get(position), mTypes.get(position));
            }
        });

        // NFC标签启动：读取NfcActivity保存的目标
        String json = getSharedPreferences("test", Context.MODE_PRIVATE).getString(NfcPojoKt.NFC_DATA, "");
        if (getIntent().hasExtra(NfcAdapter.EXTRA_TAG) && !TextUtils.isEmpty(json)) {
            mNfcPojo = new Gson().fromJson(json, NfcPojo.class);
            Log.e(TAG, "nfc target: " + json);
            // An SPP address needs no search: the adapter gives the device at once.
            if (NfcPojoKt.SPP.equals(mNfcPojo.getType()) && mNfcPojo.getMac() != null
                    && BluetoothAdapter.checkBluetoothAddress(mNfcPojo.getMac())) {
                BluetoothDevice device = mBtAdapter.getRemoteDevice(mNfcPojo.getMac());
                mNfcPojo = null;
                openDevice(device, NfcPojoKt.SPP);
            }
        }

        registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        if (listType(NfcPojoKt.SPP)) {
            for (BluetoothDevice device : mBtAdapter.getBondedDevices()) {
                addDevice(device, NfcPojoKt.SPP);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        startScan();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopScan();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
    }

    /**
     * Whether devices of this type ("[SPP]" or "[BLE]") are searched and listed.
     */
    boolean listType(String type) {
        return true;
    }

    void startScan() {
        if (mScanning)
            return;
        mScanning = true;
        if (listType(NfcPojoKt.SPP))
            mBtAdapter.startDiscovery();
        if (listType(NfcPojoKt.BLE)) {
            mLEScanner = mBtAdapter.getBluetoothLeScanner();
            mLEScanner.startScan(mScanCallback);
        }
    }

    void stopScan() {
        if (!mScanning)
            return;
        mScanning = false;
        if (listType(NfcPojoKt.SPP))
            mBtAdapter.cancelDiscovery();
        if (listType(NfcPojoKt.BLE))
            mLEScanner.stopScan(mScanCallback);
    }

    /**
     * Opens the saved NFC target when this device is it, then lists the device unless it is
     * already listed with this type.
     */
    void addDevice(BluetoothDevice device, String type) {
        if (mNfcPojo != null && mNfcPojo.getType().equals(type)
                && (mNfcPojo.getMac() != null ? mNfcPojo.getMac().equals(device.getAddress())
                : mNfcPojo.getName().equals(device.getName()))) {
            mNfcPojo = null;
            stopScan();
            openDevice(device, type);
        }
        if (!listType(type))
            return;
        for (int i = 0; i < mDevices.size(); i++) {
            if (mTypes.get(i).equals(type) && mDevices.get(i).getAddress().equals(device.getAddress()))
                return;
        }
        mDevices.add(device);
        mTypes.add(type);
        mDevicesAdapter.add(type + " " + device.getName() + "\n" + device.getAddress());
    }

    /**
     * Opens the screen of the "Mode" extra for the chosen device.
     */
    void openDevice(BluetoothDevice device, String type) {
        Intent intent;
        switch (mode) {
            case 1:
                intent = new Intent(this, RGBActivity.class);
                break;
            case 2:
                intent = new Intent(this, IOActivity.class);
                intent.putExtra("IOmode", true);
                break;
            case 3:
                intent = new Intent(this, IOActivity.class);
                intent.putExtra("IOmode", false);
                break;
            case 4:
                intent = new Intent(this, CarActivity.class);
                break;
            default:
                intent = new Intent(this, MainActivity.class);
                break;
        }
        intent.putExtra(EXTRAS_DEVICE, device);
        intent.putExtra(EXTRAS_TYPE, type);
        if (NfcPojoKt.BLE.equals(type)) {
            String[] uuid = Read_LastUUID(this);
            intent.putExtra(EXTRAS_UART, uuid[0]);
            intent.putExtra(EXTRAS_RXI, uuid[1]);
            intent.putExtra(EXTRAS_TXO, uuid[2]);
        }
        startActivity(intent);
    }
}
