/*
 * SPP device screen. It takes the device from the launching Intent, creates a BluetoothChatService
 * bound to mHandler, and connects at once. mHandler turns service messages into status text and a
 * GBK-decoded data log. Each chunk is re-broadcast using the Action and Extra key stored by
 * SettingBroadcastActivity. A receiver registered for that Action logs what arrives. onResume
 * starts the service only when its state is 0. onDestroy stops the service and unregisters the
 * receiver.
 */
package bt.com.ssp_ble.spp;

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

import bt.com.ssp_ble.BluetoothChatService;
import bt.com.ssp_ble.R;
import bt.com.ssp_ble.SettingBroadcastActivity;
import bt.com.ssp_ble.utils.Constants;
import bt.com.ssp_ble.utils.SPUtils;

import java.io.UnsupportedEncodingException;

/**
 * SPP的设备主界面
 */

public class SppMainActivity extends Activity {
    private BluetoothChatService mChatService = null;
    // Layout Views
    TextView msg_Text;
    LinearLayout mLayout;
    ScrollView mScrollView;
    TextView connectinfo,tv_btinf,tv_deviceName;
    Button Connentbut;
    Context mContext;
    BluetoothDevice mdevice;
    String DeviceInfo;
    /**
     * Key for reading the toast text from a message Bundle in case 5. It is "toast" here, unlike
     * BleMainActivity's.
     */
    public static final String TOAST = "toast";
    public static final String TAG = "SppMainActivity";
    private String action_value;
    private String extra_value;
    MySppReceiver myReceiver;
    /**
     * Built on the main thread during construction, so messages are handled on the UI thread. It
     * dispatches on msg.what: 1 state, 101 error, 2 data with its byte count in arg1, 100 a number
     * shown after the device info, and 5 a toast.
     */
    private final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                    // State 3 shows connectOK and makes the button a disconnect button, and 2
                    // shows connecting. 1 and 0 show disconnect, label the button reconnect, and
                    // drop any number added by message 100.
                    switch (msg.arg1) {
                        case 3:
                            Connentbut.setText(getString(R.string.discon));
                            connectinfo.setText(getString(R.string.connectOK));
                            break;
                        case 2:
                            connectinfo.setText(getString(R.string.connecting));
                            break;
                        case 1:
                        case 0:
                            connectinfo.setText(getString(R.string.disconnect));
                            Connentbut.setText(getString(R.string.reconnect));
                            tv_btinf.setText(DeviceInfo);
                            break;
                    }
                    break;

                // Error arg1 0 is a service error and 1 a notify-enable failure. Other codes
                // change nothing.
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
                    // Only arg1 bytes of the buffer are decoded, not its full length.
                    Display_Data(readBuf, msg.arg1);
                    break;

                case 100:
                    tv_btinf.setText(DeviceInfo + " " + msg.arg1);
                    break;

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
        setContentView(R.layout.activity_main);
        mContext = this;

        // Order matters: initView reads DeviceInfo and mdevice, which initData sets.
        initData();
        initView();

        mChatService = new BluetoothChatService(this, mHandler);

        // Pauses the main thread 100 ms between creating the service and connecting. An interrupt
        // is only printed.
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Try_Connect();

        // Read once, after the first connect call; the receiver and sendbradcast use these values
        // for this screen's whole life.
        action_value = (String) SPUtils.get(this,SettingBroadcastActivity.BROADCAST_ACTION_DEMO_BT,SettingBroadcastActivity.DEFAULT_ACTION);
        extra_value = (String) SPUtils.get(this,SettingBroadcastActivity.BROADCAST_EXTRA_DEMO_BT,SettingBroadcastActivity.DEAULT_EXTRA);
        myReceiver = new MySppReceiver();
        IntentFilter filter = new IntentFilter(action_value);
        registerReceiver(myReceiver, filter);
    }

    private void initData() {
        Intent data = getIntent();
        mdevice = data.getParcelableExtra(Constants.EXTRAS_DEVICE);
        // For example, the address 00:11:22:33:44:55 gives "  00:11:22:33:44:55   SPP".
        DeviceInfo = "  " + mdevice.getAddress() + "   SPP";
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
     * Toggles the link: state 3 stops the service, and any other state asks it to connect to
     * mdevice. Unlike BleMainActivity, there is no disconnect before connecting. It does nothing
     * until both the device and the service exist.
     */
    void Try_Connect() {
        if (mdevice == null)
            return;

        if (mChatService == null)
            return;

        if (mChatService.getState() == 3) {
            mChatService.stop();
        } else {
            mChatService.connect(mdevice);
        }
    }

    /**
     * Click handler taking the view. connect toggles the link, mback closes the screen, mclear
     * empties the log, and other ids are ignored.
     */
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

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the service so it does not outlive the screen.
        if (mChatService != null)
            mChatService.stop();
        if (myReceiver != null) {
            unregisterReceiver(myReceiver);
        }
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        Log.e(TAG, "+ ON RESUME +");
        if (mChatService != null) {
            // Only if the state is STATE_NONE, do we know that we haven't
            // started already
            if (mChatService.getState() == 0) {
                // Start the Bluetooth services
                mChatService.start();
            }
        }
    };

    private final Handler tHandler = new Handler();
    /**
     * Scroll offset is the content height minus the visible height. For example, 900 - 600 gives
     * 300; zero or less means the text fits and no scroll is done.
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
     * Decodes bytes 0 to len-1 as GBK, then broadcasts, appends, and posts the scroll after the
     * current message. If the decode charset is missing, the failure becomes a RuntimeException.
     */
    void Display_Data(byte[] dat, int len) {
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

    /**
     * Sends the text under the configured Extra key with the configured Action. MySppReceiver,
     * registered for that Action, therefore also receives it.
     */
    private void sendbradcast(String msg) {
        Intent intent = new Intent(action_value);
        intent.putExtra(extra_value, msg);
        sendBroadcast(intent);
    }


    /**
     * 接收数据广播接收器
     */

    public class MySppReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Filters on the configured Action and logs the string found under the configured
            // Extra key. A missing extra logs null.
            if (intent != null && intent.getAction().equals(action_value)) {
                String data = intent.getStringExtra(extra_value);
                Log.d("MysppReceiver-test:", "received data：" + data);
            }
        }
    }

}
