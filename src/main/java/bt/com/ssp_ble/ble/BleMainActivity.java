/*
 * BLE device screen. It takes the device from the launching Intent, creates an SpBLE service bound
 * to mHandler, and connects at once. mHandler turns service messages into status text and a
 * decoded data log. Each received chunk is also re-sent as a broadcast using the Action and Extra
 * key stored by SettingBroadcastActivity. A receiver registered for that same Action logs what
 * arrives, including these re-sent broadcasts. Leaving the screen disconnects the service and
 * unregisters the receiver.
 */
package bt.com.ssp_ble.ble;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import bt.com.ssp_ble.R;
import bt.com.ssp_ble.SpBLE;
import bt.com.ssp_ble.SettingBroadcastActivity;
import bt.com.ssp_ble.utils.Constants;
import bt.com.ssp_ble.utils.SPUtils;

import java.io.UnsupportedEncodingException;

/**
 * BLE的设备主界面
 */

public class BleMainActivity extends Activity {
    public static final String TOAST = "BleMainActivity";
    SpBLE mBLE_Service;
    Context mContext;
    BluetoothDevice mdevice;
    String DeviceInfo;
    TextView msg_Text;
    LinearLayout mLayout;
    ScrollView mScrollView;
    TextView connectinfo;
    TextView tv_btinf;
    TextView tv_deviceName;
    private String action_value;
    private String extra_value;
    MyReceiver myReceiver;
    Button Connentbut;

    /**
     * Created during construction on the main thread, so it runs message handling on the UI
     * thread. It dispatches on msg.what: 1 is a state code in arg1, 101 an error code in arg1, 2 a
     * byte buffer with its length in arg1, 100 a number appended to the device info, and 5 a
     * toast.
     */
    private final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Log.i("BleMain", "MESSAGE_STATE_CHANGE: " + msg.arg1);
                    // The state code picks the UI text: 2 shows connecting, and 3 shows connectOK
                    // and turns the button into a disconnect button. 0 and 1 show disconnect,
                    // label the button reconnect and restore the plain device info, undoing any
                    // number shown by message 100.
                    switch (msg.arg1) {
                        case 2:
                            connectinfo.setText(getString(R.string.connecting));
                            break;
                        case 3:
                            Connentbut.setText(getString(R.string.discon));
                            connectinfo.setText(getString(R.string.connectOK));
                            break;
                        case 0:
                        case 1:
                            connectinfo.setText(getString(R.string.disconnect));
                            Connentbut.setText(getString(R.string.reconnect));
                            tv_btinf.setText(DeviceInfo);
                            break;
                    }
                    break;

                // Error arg1 0 is reported as a service error and 1 as a failure to enable
                // notifications. Other codes do nothing.
                case 101:
                    switch (msg.arg1) {
                        case 0:
                            Toast.makeText(getApplicationContext(),
                                    "Service Error", Toast.LENGTH_LONG).show();
                            connectinfo.setText("Service Error");
                            break;

                        case 1:
                            Toast.makeText(getApplicationContext(),
                                    "Enable Notify Fail!", Toast.LENGTH_LONG)
                                    .show();
                            connectinfo.setText("EN NotifyFail!");
                            break;
                    }
                    break;


                case 2:
                    byte[] readBuf = (byte[]) msg.obj;
                    Display_Data(readBuf, msg.arg1, false);
                    break;
                case 100:
                    tv_btinf.setText(DeviceInfo + " " + msg.arg1);
                    break;

                // The text is read from the Bundle under this class's TOAST key "BleMainActivity",
                // which differs from SppMainActivity's "toast".
                case 5:
                    Toast.makeText(getApplicationContext(),
                            msg.getData().getString(TOAST), Toast.LENGTH_LONG)
                            .show();
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initData must run before initView, because initView shows DeviceInfo and the device name
        // built there.
        setContentView(R.layout.activity_main);
        mContext = this;
        initData();
        initView();
        mBLE_Service = new SpBLE(this, mHandler);
        // Blocks the main thread for 100 ms between creating the service and the first connect. An
        // interrupt is only printed.
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Try_Connect();

        // The broadcast settings are read only here, so edits made while this screen is open take
        // effect on its next creation.
        action_value = (String) SPUtils.get(this, SettingBroadcastActivity.BROADCAST_ACTION_DEMO_BT, SettingBroadcastActivity.DEFAULT_ACTION);
        extra_value = (String) SPUtils.get(this, SettingBroadcastActivity.BROADCAST_EXTRA_DEMO_BT, SettingBroadcastActivity.DEAULT_EXTRA);
        myReceiver = new MyReceiver();
        IntentFilter filter = new IntentFilter(action_value);
        registerReceiver(myReceiver, filter);
    }

    private void initData() {
        Intent data = getIntent();
        mdevice = data.getParcelableExtra(Constants.EXTRAS_DEVICE);
        // For example, the address 00:11:22:33:44:55 gives "  00:11:22:33:44:55   BLE".
        DeviceInfo = "  " + mdevice.getAddress() + "   BLE";
    }

    private void initView() {
        tv_btinf = findViewById(R.id.info);
        tv_btinf.setText(DeviceInfo);
        tv_deviceName = findViewById(R.id.devicenam);
        tv_deviceName.setText(mdevice.getName());
        msg_Text = findViewById(R.id.Text1);
        connectinfo = findViewById(R.id.connectinfo);
        mLayout = findViewById(R.id.layout);
        mScrollView = findViewById(R.id.sv);
        Connentbut = findViewById(R.id.connect);
    }

    /**
     * Toggles the link. When the service reports 3, it only disconnects. Otherwise it disconnects
     * first and then connects again, so a reconnect starts from a cleared link. Nothing happens
     * before the device or service exists.
     */
    void Try_Connect() {
        if (mdevice == null)
            return;

        if (mBLE_Service == null)
            return;

        if (mBLE_Service.getConnectionState() == 3) {
            mBLE_Service.disconnect();
        } else {
            mBLE_Service.disconnect();
            mBLE_Service.connect(mdevice,this);
        }
    }

    public void onclick(View v) {
        switch (v.getId()) {
            case R.id.connect:
                Try_Connect();
                break;
            case R.id.mback:
                finish();
                break;
            case R.id.mclear:
                msg_Text.setText("");
                break;
            default:
                break;

        }
    }

    private final Handler tHandler = new Handler();
    /**
     * off is the content height minus the visible height. For example, 900 - 600 scrolls to y 300;
     * when the text fits, off ≤ 0 and nothing moves.
     */
    private Runnable mScrollToBottom = new Runnable() {
        @Override
        public void run() {
            // Scroll to bottom if necessary
            int off = mLayout.getMeasuredHeight() - mScrollView.getHeight();
            if (off > 0) {
                mScrollView.scrollTo(0, off);
            }
        }
    };

    /**
     * Decodes only the first len bytes as GBK; for a 1024-byte buffer with len 5, five bytes are
     * used. The text is broadcast first, then appended to the log. The scroll is posted so it runs
     * after this message, rather than inside it. isSend is not read here.
     */
    void Display_Data(byte[] dat, int len, boolean isSend) {
        String msg;
        try {
            msg = new String(dat, 0, len, "GBK");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Unsupported   encoding   type.");
        }
        sendbradcast(msg);
        msg_Text.append(msg);

        tHandler.post(mScrollToBottom);
    }

    private void sendbradcast(String msg) {
        // The Intent is built from the Action and Extra key that onCreate loaded from SPUtils.
        Intent intent = new Intent(action_value);
        intent.putExtra(extra_value, msg);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mBLE_Service != null) {
            mBLE_Service.disconnect();
        }
        // Unregisters the receiver that onCreate registered.
        if (myReceiver != null) {
            unregisterReceiver(myReceiver);
        }
    }


    /**
     * 接收数据广播接收器
     */

    public class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Matches on the configured Action, so broadcasts this screen sends through
            // sendbradcast arrive here too and are logged.
            if (intent != null && intent.getAction().equals(action_value)) {
                String data = intent.getStringExtra(extra_value);
                Log.d("MybleReceiver-test:", "received data：" + data);
            }
        }
    }
}
