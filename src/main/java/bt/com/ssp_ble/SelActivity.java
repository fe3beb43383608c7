/*
 * Start screen that sends the user to the app's other screens and connects to a Bluetooth device
 * by its MAC address, taken from a scanned QR code. scandble and scandspp pick BLE or SPP,
 * checkCamera asks for the camera and opens the scanner, and onActivityResult passes the scanned
 * text to goto_comdebug. For SPP, goto_comdebug opens MainActivity at once with the device. For
 * BLE it starts a timed scan, and checkGO_BLE opens MainActivity only when the scanned MAC shows
 * up. A tag whose id matches the saved "nfc_id" is kept in mIntent and sent on to
 * DeviceListActivity by onResume.
 */
package bt.com.ssp_ble;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.permissionx.guolindev.PermissionX;
import com.permissionx.guolindev.callback.ExplainReasonCallback;
import com.permissionx.guolindev.callback.ForwardToSettingsCallback;
import com.permissionx.guolindev.callback.RequestCallback;
import com.permissionx.guolindev.request.ExplainScope;
import com.permissionx.guolindev.request.ForwardScope;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class SelActivity extends BaseNfcActivity {
    Context mcontext;
    TextView text1;
    EditText input;
    int Count = 3;
    boolean connectBLE = false;  //connectBLE = false 表示用SPP连接,    = true表示用BLE连接
    String qc_DeviceMac = ""; //mac = xx:xx:xx:xx:xx:xx
    private BluetoothAdapter mBtAdapter;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Default UART service, RX and TX UUID strings. checkGO_BLE replaces them with
     * DeviceListActivity.Read_LastUUID and sends indexes 0, 1 and 2 as the UART, RXI and TXO
     * extras.
     */
    String []bleUUID =
            new String[]{"0000FFE0-0000-1000-8000-00805F9B34FB","0000FFE1-0000-1000-8000-00805F9B34FB",
                    "0000FFE1-0000-1000-8000-00805F9B34FB", };

    private Button mSendButton;
    private Toast toast = null;

    /**
     * Scan time in milliseconds: after 10000 ms, mStopLeScan ends the BLE search.
     */
    private static final long SCAN_PERIOD = 10000;

    /**
     * Permissions checkPermission asks for at start. Only the ones not yet granted are requested.
     */
    String[] permissions = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH_ADMIN,
    };
    /**
     * Rebuilt on each checkPermission call with the permissions still missing.
     */
    List<String> mPermissionList = new ArrayList<>();
    private static final int PERMISSION_REQUEST = 10;
    /**
     * Must be true for ScanLeDevice(true) to start a scan.
     */
    boolean isScandBLE = true;
    private Handler mHandler;
    /**
     * True while a BLE scan runs. ScanLeDevice uses it to ignore a second start or stop, and
     * checkGO_BLE uses it to drop results that arrive after the scan was stopped.
     */
    boolean mScanning = false;
    /**
     * NFC intent whose tag id matched the saved id. onResume sends it on and clears it, so each
     * tag read opens DeviceListActivity at most once.
     */
    private Intent mIntent;
    /**
     * Posted by ScanLeDevice(true) and removed by every later ScanLeDevice call. So it only runs,
     * stopping the scan and showing the not-found toast with the wanted MAC, when no matching
     * device was found within SCAN_PERIOD.
     */
    Runnable mStopLeScan = new Runnable() {
        @Override
        public void run() {
            ScanLeDevice(false);
            showTextToast(getResources().getString(R.string.nofindble) + "\n" + qc_DeviceMac);
        }
    };

    /**
     * Replaced with an empty list each time a scan starts. addDev and isfind search it by address.
     */
    List<BluetoothDevice> bledev = new ArrayList<>();  //不同的蓝牙设备
    /**
     * Results may arrive off the main thread, so each one is posted to the UI thread before
     * checkGO_BLE reads mScanning and qc_DeviceMac. Devices with a null or empty name are skipped,
     * so a target that advertises no name is never matched.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
                    SelActivity.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            String  s = device.getName();     //依据设备名过滤
                            Log.d("selACT","find a ble device, name is " + device.getName() +
                                    ", addr is " + device.getAddress() + "rssi is " + String.valueOf(rssi));
                            if (s != null && s.length() > 0)
                            {
                                checkGO_BLE(device);
                            }
                        }
                    });
                }
            };
    private SharedPreferences mSharedPreferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select);
        // The "test" file holds the "nfc_id" that incoming tag intents are compared with.
        mSharedPreferences = getSharedPreferences("test", Context.MODE_PRIVATE);
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        mcontext = this;

        // Created on the main thread, so mStopLeScan also runs there, on the same thread as the
        // scan callbacks posted with runOnUiThread.
        mHandler = new Handler();
        checkPermission();        //申请定位与蓝牙权限

        checkPermission();


        // 判断NFCid 是否相同
        String string = mSharedPreferences.getString("nfc_id", "");
        // An empty saved id turns the NFC check off. When the launching intent's tag id matches,
        // the intent is kept for onResume, which runs after onCreate and forwards it once
        // Bluetooth is on.
        if (!TextUtils.isEmpty(string)) {
            String s = null;
            try {
                s = NfcUtils.readNFCId(getIntent());
                // readNFCId gives "" for an intent that is not from a tag, which matches no saved
                // id.
                if (s.equals(string)) {
                    mIntent = getIntent();
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Same tag check as in onCreate, for a tag read while this activity already exists. The match
     * is stored in mIntent, and the onResume that follows sends it on.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String string = mSharedPreferences.getString("nfc_id", "");
        Log.e("TAG", "onNewIntent: " + string);
        if (!TextUtils.isEmpty(string)) {
            String s = null;
            try {
                s = NfcUtils.readNFCId(intent);
                if (s.equals(string)) {
                    mIntent = intent;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Request code 2 is not handled in onActivityResult, so returning from these screens does
     * nothing here.
     */
    public void gotonfc(View view){
        Intent intent = new Intent();
        intent.setClass(this, NfcActivity.class);
        startActivityForResult(intent, 2);
    }

    /**
     * The "Mode" extra tells DeviceListActivity which function to open: 0 general test, 1 RGB, 2
     * IO control, 3 thermometer, 4 car protocol. The same values are used in the gotocomm,
     * gotorgb, gotoiocont and gototemp methods below.
     */
    public void gotocar(View view){      //汽车框架协议
        Intent serverIntent = new Intent(this, DeviceListActivity.class);
        serverIntent.putExtra("Mode", 4);
        startActivityForResult(serverIntent, 2);
    }


    public void gotocomm(View view){      //通用测试应用
        Intent serverIntent = new Intent(this, DeviceListActivity.class);
        serverIntent.putExtra("Mode", 0);
        startActivityForResult(serverIntent, 2);
    }

    /**
     * connectBLE must be set before the scanner opens, because goto_comdebug reads it when the QR
     * result comes back.
     */
    public void scandble(View view){
        connectBLE = true;
        checkCamera();
    }
    public void scandspp(View view){
        connectBLE = false;
        checkCamera();
    }

    /**
     * Asks for CAMERA through PermissionX, shows the reason and go-to-settings dialogs when it is
     * refused, and opens the qrscand scanner with request code 1120 only when it is granted.
     */
    private void checkCamera(){

        PermissionX.init(this)
                .permissions(Manifest.permission.CAMERA)

                .onExplainRequestReason(new ExplainReasonCallback() {
                    @Override
                    public void onExplainReason(ExplainScope scope, List<String> deniedList) {
                        scope.showRequestReasonDialog(deniedList, "扫描二维码需要开启摄像头", "允许");
                    }
                })
                .onForwardToSettings(new ForwardToSettingsCallback() {
                    @Override
                    public void onForwardToSettings(ForwardScope scope, List<String> deniedList) {
                        scope.showForwardToSettingsDialog(deniedList, "需要在应用程序设置中手动开启", "OK");
                    }
                })
                .request(new RequestCallback() {
                    @Override
                    public void onResult(boolean allGranted, List<String> grantedList, List<String> deniedList) {
                        if (allGranted) {
                            Intent intent = new Intent(SelActivity.this, qrscand.class);
                            startActivityForResult(intent, 1120);
                        } else {
                            Toast.makeText(SelActivity.this, "权限已拒绝", Toast.LENGTH_SHORT).show();
                        }
                    }
                });



    }

    /**
     * Returns false for anything but exactly 12 hex digits, in either case. When it returns true,
     * it also stores the address in qc_DeviceMac as upper-case, colon-separated pairs.
     */
    private boolean is_MACRight(String mac){     //检查MAC格式，正确时保存为带冒号的形式
        if (mac.length() != 12)    //格式
        {
            return false;
        }

        String sbase16 = "0123456789ABCDEFabcdef";
        for (int i = 0; i < mac.length(); i++)
        {
            if (sbase16.indexOf(mac.charAt(i)) == -1)   //mac.charAt(i)在 sbase16中找不到
            {
                return false;
            }
        }

        // Colons go in from the highest index down, so each insert leaves the earlier positions
        // unchanged: "a1b2c3d4e5f6" becomes "a1b2c3d4e5:f6", then "a1b2c3d4:e5:f6", and so on,
        // ending as "A1:B2:C3:D4:E5:F6".
        StringBuffer strb = new StringBuffer(mac);
        strb.insert(10, ":");
        strb.insert(8, ":");
        strb.insert(6, ":");
        strb.insert(4, ":");
        strb.insert(2, ":");

        qc_DeviceMac = strb.toString().toUpperCase();
        return  true;
    }

    private void goto_comdebug(String qc){            //##扫码进入

        Intent serverIntent = new Intent(getApplicationContext(), MainActivity.class);
        // Removing colons and spaces accepts both "A1:B2:C3:D4:E5:F6" and "A1 B2 C3 D4 E5 F6". Any
        // other text fails is_MACRight and is dropped with no message.
        String mac = qc.replace(":","").replace(" ","");
        if (is_MACRight(mac) == false)
            return;

        Log.e("goto main", "devceMAC = " + qc_DeviceMac);
        if (connectBLE)  //BLE
        {
            showTextToast(getResources().getString(R.string.startblesc));
            ScanLeDevice(true);
        }
        else  { //SPP
            // SPP needs no scan: the device object is built straight from the address and handed
            // to MainActivity with the "[SPP]" type.
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice device = btAdapter.getRemoteDevice(qc_DeviceMac);
            serverIntent.putExtra(DeviceListActivity.EXTRAS_DEVICE, device);
            serverIntent.putExtra(DeviceListActivity.EXTRAS_TYPE, "[SPP]");
            startActivityForResult(serverIntent, 5);
        }


    }

    public void gotobeacon(View view){      //Beacon测试应用
        Intent serverIntent = new Intent(this, ibeanActivity.class);
        startActivityForResult(serverIntent, 2);
    }


    public void aboutus(View view){
        Intent serverIntent = new Intent(this, aboutActivity.class);
        startActivityForResult(serverIntent, 3);
    }


    public void gotorgb(View view){      //RGB调色
        Intent serverIntent = new Intent(this, DeviceListActivity.class);
        serverIntent.putExtra("Mode", 1);
        startActivityForResult(serverIntent, 2);
    }

    public void gotoiocont(View view){      //IO控制
        Intent serverIntent = new Intent(this, DeviceListActivity.class);
        serverIntent.putExtra("Mode", 2);
        startActivityForResult(serverIntent, 2);
    }

    public void gototemp(View view){      //测温仪
        Intent serverIntent = new Intent(this, DeviceListActivity.class);
        serverIntent.putExtra("Mode", 3);
        startActivityForResult(serverIntent, 2);
    }

//弹出Toast信息
    private void showTextToast(String msg){
        // One Toast is kept and its text replaced, so a new message takes over at once instead of
        // queueing behind the last one.
        if (toast == null){
            toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
            toast.setText(msg);
        }
        else{
            toast.setText(msg);
        }
        toast.show();
    }


    @Override
    protected void onDestroy() {
        // Stopping the scan here also removes the pending timeout, so neither the callback nor the
        // not-found toast fires after the screen is gone.
        super.onDestroy();
        ScanLeDevice(false);
    }
    @Override
    public void onResume() {
        super.onResume();

		// While Bluetooth is off, the user is asked to enable it (request code 1), and any stored
		// NFC intent waits for a later onResume once the adapter is on.
		if(!mBluetoothAdapter.isEnabled())
		{
			if (!mBluetoothAdapter.isEnabled())
			{
				Intent enableIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableIntent, 1);

			}
		} else {
			Log.e("TAG", "onResume: " + mIntent);
			if (mIntent != null) {
				// The tag intent itself is redirected to DeviceListActivity in general mode, so
				// the tag data it carries goes along with it.
				mIntent.setClass(SelActivity.this, DeviceListActivity.class);
				mIntent.putExtra("Mode", 0);
				startActivityForResult(mIntent, 2);
				mIntent = null;
			}
		}
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    Toast.makeText(this, "Bt is enabled!",
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Bt is not enabled!",
                            Toast.LENGTH_SHORT).show();
                    // Refusing to turn on Bluetooth closes this screen.
                    finish();
                }
                break;
            case 1120:                //扫码结果
                // Only result code 1111 from the scanner is read as a scan with text under
                // "success_result". Any other code, such as a cancel, is ignored.
                if (resultCode == 1111)
                {
                    String qc  =  data.getStringExtra("success_result");
                    Log.e("TAG SELACT", "qc = " + qc);
                    goto_comdebug(qc);
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Collects the permissions in permissions that are not yet granted and requests them together
     * under PERMISSION_REQUEST. If all are granted, nothing is requested.
     */
    private void checkPermission(){
        mPermissionList.clear();
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(this,
                    permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(permissions[i]);
            }
        }
        //判断是否为空
        if (mPermissionList.isEmpty()) {//未授予的权限为空，表示都授予了
        } else {//请求权限方法
            String[] permissions = mPermissionList.toArray(new String[mPermissionList.size()]);//将List转为数组
            ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] paramArrayOfInt) {



        // The result is not checked here; a refusal only shows up later, when Bluetooth actions
        // fail.
        super.onRequestPermissionsResult(requestCode, permissions, paramArrayOfInt);
    }


    /**
     * Starts or stops the BLE scan. Any pending timeout is removed first, so a stop also cancels
     * the not-found toast, and a new start sets a fresh 10-second timeout.
     */
    private void ScanLeDevice(final boolean enable)            //扫描BLE设备，并且已扫描到的设备存于bledev中
    {
        mHandler.removeCallbacks(mStopLeScan);
        if (enable)
        {
            if (mScanning) return;
            if (isScandBLE)
            {
                if (bledev != null) bledev.clear();
                bledev = new ArrayList<BluetoothDevice>();
                mHandler.postDelayed(mStopLeScan, SCAN_PERIOD);
                mBluetoothAdapter.startLeScan(mLeScanCallback);
            }
        }
        else{
            if (mScanning == false) return;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
        // Set last, so a start while already scanning, or a stop while idle, leaves both the flag
        // and the adapter unchanged.
        mScanning = enable;
    }


    /**
     * Adds the device only if no stored device has the same address. Returns true when it was
     * added and false for a duplicate.
     */
    private boolean addDev(BluetoothDevice tDev)      //不同的BLE加入到dev数组
    {
        if (bledev.size() == 0)
        {
            bledev.add(tDev);
            return true;
        }
        int i;
        for (i = 0; i < bledev.size(); i++)
        {
            if (bledev.get(i).getAddress().equals(tDev.getAddress()))
                return false;
        }
        bledev.add(tDev);
        return true;
    }

    //搜索之间的设备是否存在list中
    private boolean isfind(String mac)
    {
        // Compares mac with each stored address by exact string match, so the case and colon
        // format must match getAddress().
        if (bledev.size() == 0)
            return false;

        int i;
        for (i = 0; i < bledev.size(); i++)
        {
            if (bledev.get(i).getAddress().equals(mac))
                return true;
        }
        return false;
    }



    /**
     * Opens MainActivity with the "[BLE]" type, the device and the last saved UUIDs. The scan is
     * stopped first, which also cancels the not-found timeout.
     */
    private void checkGO_BLE(BluetoothDevice tmp){
        Intent serverIntent = new Intent(getApplicationContext(), MainActivity.class);
        // Only the device whose address equals the scanned MAC is used, and only while the scan
        // runs; other results are ignored and the scan keeps running until timeout.
        if (mScanning && tmp.getAddress().equals(qc_DeviceMac)) {
            serverIntent.putExtra(DeviceListActivity.EXTRAS_DEVICE, tmp);
            serverIntent.putExtra(DeviceListActivity.EXTRAS_TYPE, "[BLE]");
            // The UUIDs are read again on every match, so the most recently saved ones are used,
            // not the defaults in bleUUID.
            bleUUID = DeviceListActivity.Read_LastUUID(mcontext);
            serverIntent.putExtra(DeviceListActivity.EXTRAS_UART, bleUUID[0]);
            serverIntent.putExtra(DeviceListActivity.EXTRAS_RXI, bleUUID[1]);
            serverIntent.putExtra(DeviceListActivity.EXTRAS_TXO, bleUUID[2]);
            ScanLeDevice(false);
            startActivityForResult(serverIntent, 5);
            ScanLeDevice(false);

        }

    }
}
