/*
 * Scans for Bluetooth LE advertisements, keeps only those that parse as iBeacon frames, and lists
 * them with an estimated distance and a battery byte. onResume and pull-to-refresh call
 * ScanLeDevice(true), which clears the tabrssi table and the adapter, starts the scanner and posts
 * mStopLeScan to end the scan after SCAN_PERIOD milliseconds. Each scan result is parsed by
 * fromScanData into an IBeaconRecord, stored in tabrssi by MAC address, and the adapter is then
 * rebuilt from the whole table. Tapping a row stops the scan and opens IbeanConnectActivity with
 * that device. The flags mScanning and unRemoveCallback decide whether a start or stop request
 * really reaches the scanner.
 */
package bt.com.ssp_ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class ibeanActivity extends Activity {
    private String TAG = "Ibeacon ";
    private Handler mHandler = null;
    private BluetoothLeScanner mLEScanner;

    private SwipeRefreshLayout swipeRefreshLayout;
    Timer timerout;
    /**
     * Milliseconds a scan runs before mStopLeScan ends it; the delay is posted anew on every start
     * request, so each start gets the full period.
     */
    private final int SCAN_PERIOD = 8000;
    private final int REQUEST_CONNECT_DEVICE = 10;
    BluetoothAdapter bluetoothAdapter;
    EditText input;
    /**
     * Maps a MAC address string to that device's latest IBeaconRecord, so repeated advertisements
     * from one beacon replace its entry instead of adding rows; it is emptied at every scan start.
     */
    Hashtable tabrssi = new Hashtable();

    private ListView mListView = null;
    private Button mSendButton = null;
    private IbeaconListAdapter mLeDeviceListAdapter = null;

    /**
     * Receives scanner output; only onScanResult feeds the list, the other two callbacks just log.
     */
    private ScanCallback mLeScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {//    扫描回调
            Log.e("result", "type = " + callbackType + "  " + result.toString());
            IbeaconListAdapter.IBeaconRecord ibr = new IbeaconListAdapter.IBeaconRecord();
            byte[] scanRecord = result.getScanRecord().getBytes();

            // Records that fail parsing are dropped before anything is stored, so the table and
            // list only ever hold iBeacon frames.
            if (!fromScanData(scanRecord, ibr)) {//  非ibeacon广播信号
                return;
            }
            // The first accepted beacon hides the pull-to-refresh spinner, even though scanning
            // goes on.
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
            BluetoothDevice btDevice = result.getDevice();
            String btDevice_mac = btDevice.getAddress();
            String btDevice_name = btDevice.getName();
            int rssi_int = result.getRssi();
            ibr.device = btDevice;
            ibr.name = btDevice.getName();
            ibr.address = btDevice_mac;
            ibr.rssi = rssi_int;
            // isConnectable exists only from API 26, so older devices always report false here.
            if (android.os.Build.VERSION.SDK_INT >= 26) {//android 8.0
                ibr.connectable = result.isConnectable();
            } else {
                ibr.connectable = false;
            }
            Log.e("callbackType", String.valueOf(callbackType));
            double rssi = Math.abs(rssi_int);
            // Distance estimate is 10 raised to (|RSSI| - 65) / 20, so RSSI -65 gives 1 m, -85
            // gives 10^1 = 10 m and -45 gives 0.1 m; every 20 dB weaker multiplies the distance by
            // ten.
            ibr.dis = Math.pow(10d, ((double) rssi - 65) / (10 * 2));
            Log.e("Scand", btDevice_name + "  " + btDevice_mac + "  " + ibr.dis + " m");
            tabrssi.put(btDevice_mac, ibr);
            String j = "";
            Enumeration en = tabrssi.keys();
            double disMin = 1000;
            // The adapter is cleared and refilled from the whole table on every result; Hashtable
            // enumeration order is unspecified, so rows can change position between updates.
            mLeDeviceListAdapter.clear();
            while (en.hasMoreElements()) {
                String key = (String) en.nextElement();
                IbeaconListAdapter.IBeaconRecord item = (IbeaconListAdapter.IBeaconRecord) tabrssi.get(key);
                mLeDeviceListAdapter.addDevice(item);
                if (item.dis < disMin) {
                    disMin = item.dis;
                }
                j += String.format("\n" + "MAC:%s\n" + "major:%d,minor:%d\n" + "RSSI:%03d,DIS:%06.2fm", key, item.major, item.minor, item.rssi, item.dis);
            }

            mLeDeviceListAdapter.notifyDataSetChanged();
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {//   回调 低功耗使用
            for (ScanResult sr : results) {
                Log.i("ScanResult - Results", sr.toString());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e("Scan Failed", "Error Code: " + errorCode);
        }
    };

    /**
     * BluetoothDevice is Parcelable, so the picked device travels to IbeanConnectActivity as an
     * Intent extra under DeviceListActivity.EXTRAS_DEVICE.
     */
    private void gotoConnect(IbeaconListAdapter.IBeaconRecord device) {
        Intent intent = new Intent(getApplicationContext(),IbeanConnectActivity.class);
        intent.putExtra(DeviceListActivity.EXTRAS_DEVICE,device.device);
        startActivityForResult(intent,REQUEST_CONNECT_DEVICE);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the foreground starts a fresh scan, which also empties the list.
        ScanLeDevice(true);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ibeacon);
        mHandler = new Handler();
        swipeRefreshLayout = this.findViewById(R.id.srfl);
        swipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent,
                R.color.colorPrimaryDark, R.color.colorPrimary,
                android.R.color.widget_edittext_dark);
        mListView = findViewById(R.id.listview);
        mLeDeviceListAdapter = new IbeaconListAdapter(getLayoutInflater());
        mListView.setAdapter(mLeDeviceListAdapter);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {//   下拉刷新
            public void onRefresh() {
                // The list is emptied at once so the user sees the refresh take effect before new
                // results arrive.
                mLeDeviceListAdapter.clear();
                mLeDeviceListAdapter.notifyDataSetChanged();
                ScanLeDevice(true);
            }
        });

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);//    初始化blue
        bluetoothAdapter = bluetoothManager.getAdapter();
        mLEScanner = bluetoothAdapter.getBluetoothLeScanner();
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final IbeaconListAdapter.IBeaconRecord device = mLeDeviceListAdapter.getDevice(position);
                // The scan is stopped first so results no longer rewrite the adapter while the
                // connect screen is open.
                ScanLeDevice(false);
                gotoConnect(device);
            }
        });
    }

    public void mbackk(View v) {
        finish();
    }

    public void settingclick(View v) {
        showTextToast("制作中...");
    }

    /**
     * Posted with the SCAN_PERIOD delay by ScanLeDevice(true); it stops the scan and clears the
     * spinner, which is still showing if no beacon was accepted.
     */
    private Runnable mStopLeScan = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "le delay time reached");
            ScanLeDevice(false);
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    };

    /**
     * Set when startScan runs through the not-yet-scanning branch and reset by a stop; a fresh
     * start only reaches the scanner while it is false.
     */
    boolean unRemoveCallback = false;
    boolean mScanning = false;

    /**
     * Any pending timeout is removed first so at most one stop is queued. Start: clears table and
     * list, then either re-arms the timeout and calls startScan again when already scanning, or
     * starts once when unRemoveCallback is false. Stop: does nothing when not scanning, else calls
     * stopScan and resets the flag. Trace from idle: enable(true) posts the stop, starts, sets
     * both flags true; 8000 ms later mStopLeScan calls enable(false), which stops and sets both
     * false.
     */
    private void ScanLeDevice(final boolean enable) {
        mHandler.removeCallbacks(mStopLeScan);
        if (enable) {
            tabrssi.clear();
            mLeDeviceListAdapter.clear();
            mLeDeviceListAdapter.notifyDataSetChanged();
            // The scanner is null while Bluetooth is off, so it is fetched again once it is on.
            if (mLEScanner == null) mLEScanner = bluetoothAdapter.getBluetoothLeScanner();
            if (mLEScanner == null) {
                swipeRefreshLayout.setRefreshing(false);
                return;
            }

            if (mScanning) {
                Log.e(TAG, "the le scan is already on");
                mHandler.postDelayed(mStopLeScan, SCAN_PERIOD);//启动时超时自动关闭扫描
                mLEScanner.startScan(mLeScanCallback);
                return;
            }


            if (!unRemoveCallback) {
                mHandler.postDelayed(mStopLeScan, SCAN_PERIOD);//启动时超时自动关闭扫描
                mLEScanner.startScan(mLeScanCallback);
                unRemoveCallback = true;
            }
        } else {
            if (!mScanning) {
                Log.e(TAG, "the le scan is already off");
                return;
            }

            Log.e(TAG, "the le scan off");
            mLEScanner.stopScan(mLeScanCallback);
            unRemoveCallback = false;
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }
        mScanning = enable;
    }

    private Toast toast = null;

    /**
     * One Toast is kept and its text replaced, so rapid calls update a single message instead of
     * queueing several.
     */
    private void showTextToast(String msg) {
        if (toast == null) {
            toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
            toast.setText(msg);
        } else {
            toast.setText(msg);
        }
        toast.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Fills major, minor, uuid and battry of ibr from a raw advertisement and returns true only
     * for a complete iBeacon frame; a null array or any other layout returns false and may leave
     * ibr partly set.
     */
    private boolean fromScanData(byte[] scanData, IbeaconListAdapter.IBeaconRecord ibr) {//处理广播信息
        if (scanData == null) return false;
        boolean bFoundiBeacon = false;
        int start = 2;
        // The header is searched at offsets 2 to 5 while four bytes remain; the break keeps start
        // at the matching offset for all later indexing.
        for (start = 2; start <= 5 && start + 3 < scanData.length; start++) {
            if (((int) scanData[start + 2] & 0xff) == 0x02 && //Identifies the iBeacon data type
                    ((int) scanData[start + 3] & 0xff) == 0x15) { //Identifies the iBeacon data length
                bFoundiBeacon = true;
                break;
            } else if (((int) scanData[start] & 0xff) == 0x2d &&
                    ((int) scanData[start + 1] & 0xff) == 0x24 &&
                    ((int) scanData[start + 2] & 0xff) == 0xbf &&
                    ((int) scanData[start + 3] & 0xff) == 0x16) {
                // These fixed four-byte sequences reject the whole record when they appear at an
                // offset checked before any iBeacon header.
                return false;
            } else if (((int) scanData[start] & 0xff) == 0xad &&
                    ((int) scanData[start + 1] & 0xff) == 0x77 &&
                    ((int) scanData[start + 2] & 0xff) == 0x00 &&
                    ((int) scanData[start + 3] & 0xff) == 0xc6) {
                return false;
            }
        }
        if (bFoundiBeacon == false) {
            return false;
        }
        // A full frame needs 24 bytes from start: 4 header bytes, 16 UUID bytes, 2 major and 2
        // minor, so with start = 2 the record must hold at least 26 bytes.
        if (scanData.length < start + 24) {
            return false;
        }
        // Major and minor are big-endian 16-bit values: bytes 0x01, 0x02 give 1 * 256 + 2 = 258,
        // in the range 0 to 65535.
        ibr.major = ((int) scanData[start + 20] & 0xff) * 0x100 + ((int) scanData[start + 21] & 0xff);
        ibr.minor = ((int) scanData[start + 22] & 0xff) * 0x100 + ((int) scanData[start + 23] & 0xff);
        try {
            byte[] proximityUuidBytes = new byte[16];
            System.arraycopy(scanData, start + 4, proximityUuidBytes, 0, 16);
            // The 32 hex characters are split 8-4-4-4-12 with dashes into the usual UUID text
            // layout.
            String hexString = bytesToHex(proximityUuidBytes);
            StringBuilder sb = new StringBuilder();
            sb.append(hexString.substring(0, 8));
            sb.append("-");
            sb.append(hexString.substring(8, 12));
            sb.append("-");
            sb.append(hexString.substring(12, 16));
            sb.append("-");
            sb.append(hexString.substring(16, 20));
            sb.append("-");
            sb.append(hexString.substring(20, 32));
            ibr.uuid = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (scanData.length - (start + 24) > 0) {
            // Bytes after the minor field are scanned for a battery value.
            int l = scanData.length - (start + 24);
            byte[] battryBytes = new byte[l];
            System.arraycopy(scanData, start + 24, battryBytes, 0, l);
            String res = bytesToHex(battryBytes);
            Log.e(TAG, "res = " + res);
            // Only indices up to l - 5 are tried, so a 0xff counts only when at least four bytes
            // follow it; the byte right after the first such 0xff becomes battry. With l = 6, only
            // i = 0 and 1 are checked.
            for (int i = 0; i <= l - 5; i++) {
                if (((int) scanData[start + 24 + i] & 0xff) == 0xff) {
                    ibr.battry = ((int) scanData[start + 24 + i + 1] & 0xff);
                    return true;
                }
            }
        }
        // Without a qualifying 0xff the battery reads 0, but the frame is still accepted.
        ibr.battry = 0;
        return true;
    }


    private final char[] hexArray = "0123456789abcdef".toCharArray();

    /**
     * Each byte becomes two lowercase hex digits, high nibble first, so 0xA5 gives "a5" and the
     * output is twice the input length.
     */
    private String bytesToHex(byte[] bytes) { //byte数组转换为十六进制字符串
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
}
