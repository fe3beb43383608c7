/*
 * Runs the screen that controls one Bluetooth device, either over BLE through SpBLE or over
 * classic serial through BluetoothChatService, chosen from the intent extras. Both services report
 * back through mHandler, which updates the connect button, status text and byte counters and shows
 * received data. Four Timers drive periodic work: a one-shot delayed connect, a 500 ms throughput
 * refresh, optional auto-send of the input field, and a 1 s RSSI poll that runs only while a BLE
 * link is up. Colour picks are packed into a 9-byte checksummed frame and written to whichever
 * transport is active. The auto-send interval is kept in SharedPreferences.
 */
package bt.com.ssp_ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.larswerkman.holocolorpicker.ColorPicker;
import bt.com.ssp_ble.bt.com.ssp_ble.ui.ColorView;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SaturationBar;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class RGBActivity extends Activity {
    public static final String DEVICE_NAME = "device_name";
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    private static final int REQUEST_CONNECT_DEVICE = 1;
    // Intent request codes
    private static final int REQUEST_ENABLE_BT = 2;
    public static final String TOAST = "toast";
    /**
     * Static so the static preference helpers can reach a Context; it must be set before
     * Read_Atime or Save_Atime runs.
     */
    static Context mcontext;
    /**
     * True selects SpBLE for every connect, write and state check; false selects mChatService.
     */
    boolean BLEON;
    String BT_Type;
    SpBLE mBLE_Service;
    String UART_UUID;
    String TXO_UUID;
    String RXI_UUID;
    UUID sevice;
    UUID txo;
    UUID rxi;
    Button Connentbut;
    TextView btinf;
    /**
     * Address plus transport tag; restored to btinf on disconnect so an RSSI suffix from message
     * 100 is dropped.
     */
    String DeviceInfo;
    ScrollView mScrollView;
    TextView sptx, sprx, ttx, trx;
    BluetoothDevice mdevice;
    TextView msg_Text;
    LinearLayout mLayout;
    ListView mRFID_list;
    /**
     * Time of the last Back press, used by onKeyDown for the 1200 ms double-press exit.
     */
    private long exittime;
    private String mConnectedDeviceName = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    // Member object for the services
    private BluetoothChatService mChatService = null;
    String TAG = "CarControl";
    View[] viewInd = new View[4];
    TextView[] vind = new TextView[4];
    ViewPager viewPager;
    List<View> viewList;
    View view1, view2, view3, view4;
    ColorPicker picker;
    OpacityBar opa;
    SaturationBar valueBar;
    TextView colortv;
    ColorView Pads[];
    /**
     * ARGB preset colours, matched by index to the ten Pads entries in initialViews.
     */
    int Pcolors[] = {0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffff00, 0xffff00ff, 0xff00ffff, 0xffdd8318, 0xff646464, 0xffff624e, 0xff51bdc9};
    /**
     * Shared by all ten pads: it clears every pad and then selects the tapped one, so at most one
     * pad shows as selected.
     */
    ColorView.OnColorSelectedListener mcolorSel = new ColorView.OnColorSelectedListener() {

        @Override
        public void onColorSelected(View cv, int col) {
            disablePad();
            ((ColorView) cv).setSelect(true);
            // Alpha uses >>> because the top bit of an opaque colour is set and >> would
            // sign-extend to a negative value; for 0x80ff8000 the label reads R:255 G:128 B:0
            // A:128.
            colortv.setText("R:" + ((col & 0x00ff0000) >> 16) + " G:" + ((col & 0x0000ff00) >> 8) + " B:" + ((col & 0x000000ff) >> 0) + " A:" + ((col & 0xff000000) >>> 24));
            sendColor(col);
        }

    };
    DialogWrapper wrapper;
    /**
     * Byte counts for the current 500 ms window, zeroed by updatecount; txcount and rxcount are
     * running totals cleared only by the clear button.
     */
    int txs = 0;
    int rxs = 0;
    Timer delayStart;
    int txcount = 0;
    int rxcount = 0;
    Timer RSSI;
    Timer CountT;
    Timer autoSent;
    private Toast toast = null;
    /**
     * Auto-send interval in milliseconds; 0 means it is not set, and starting auto-send then opens
     * the settings dialog instead.
     */
    int autosendtime = 50;
    /**
     * Set once a link has reached state 3, so a later drop closes the screen while a failed first
     * attempt leaves it open for a retry.
     */
    boolean connectOK = false;
    // The Handler that gets information back from the BluetoothChatService
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the main thread, so it may touch views; both transports post here, and state
            // 3 is the value this code treats as connected.
            switch (msg.what) {
                case MESSAGE_STATE_CHANGE:
                    Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                    switch (msg.arg1) {
                        case 3:
                            Connentbut.setText(getString(R.string.discon));
                            ((TextView) view1.findViewById(R.id.connectinfo)).setText(getString(R.string.connectOK));
                            // RSSI polling is started only for BLE; SPP never starts this timer.
                            if (BLEON)
                                RSSI.restart();
                            connectOK = true;
                            break;
                        case 2:
                            ((TextView) view1.findViewById(R.id.connectinfo)).setText(getString(R.string.connecting));
                            break;
                        case 1:
                        // States 0 and 1 are handled alike: show disconnected, stop RSSI and
                        // auto-send, and restore the plain device info.
                        case 0:
                            ((TextView) view1.findViewById(R.id.connectinfo)).setText(getString(R.string.disconnect));
                            Connentbut.setText(getString(R.string.reconnect));
                            RSSI.stop();
                            btinf.setText(DeviceInfo);
                            StopAutosend();
                            if (connectOK)
                                finish();
                            break;
                    }
                    break;
                case MESSAGE_WRITE:
                    byte[] writeBuf = (byte[]) msg.obj;
                    // Adds to both the running total and the window counter that updatecount turns
                    // into a rate.
                    txcount += msg.arg1;
                    txs += msg.arg1;
                    ttx.setText("TX: " + txcount);
                    break;
                case MESSAGE_READ:
                   byte[] readBuf = (byte[]) msg.obj;
                    rxcount += msg.arg1;
                    rxs += msg.arg1;
                    trx.setText("RX: " + rxcount);
                    // Received bytes are shown as hex or as GBK text depending on the rx checkbox.
                    Display_Data(readBuf, msg.arg1, false);
                    break;
                case MESSAGE_DEVICE_NAME:
                    mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
                    break;
                case MESSAGE_TOAST:
                    showTextToast(msg.getData().getString(TOAST));
                    break;
                // RSSI reading from the BLE service
                case 100: {
                    // Appends the reading to DeviceInfo rather than to the current text, so
                    // repeated readings replace each other.
                    btinf.setText(DeviceInfo + " " + msg.arg1);
                }
                break;
                // BLE service setup error
                case 101: {
                    switch (msg.arg1) {
                        case 0:
                            showTextToast("Service Error");
                            ((TextView) view1.findViewById(R.id.connectinfo)).setText("Service Error");
                            break;

                        case 1:
                            showTextToast("Enable Notify Fail!");
                            ((TextView) view1.findViewById(R.id.connectinfo)).setText("EN NotifyFail!");
                            break;
                    }
                }
                break;
            }
        }
    };
    /**
     * Posting the scroll runnable lets the appended text be laid out before the scroll offset is
     * measured.
     */
    private final Handler tHandler = new Handler();
    private Runnable mScrollToBottom = new Runnable() {
        @Override
        public void run() {
            // Scrolls to the bottom only when the content is taller than the viewport; a negative
            // offset means everything already fits.
            int off = mLayout.getMeasuredHeight() - mScrollView.getHeight();
            if (off > 0) {
                mScrollView.scrollTo(0, off);
            }
        }
    };

    public void mbackk(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);
        // Set before Read_Atime further down, which reads preferences through this static field.
        mcontext = this;
        Intent a = this.getIntent();
        initialViews();
        btinf = findViewById(R.id.info);
        mdevice = a.getParcelableExtra(DeviceListActivity.EXTRAS_DEVICE);
        BT_Type = a.getStringExtra(DeviceListActivity.EXTRAS_TYPE);
        // A type of "[BLE]" needs three UUID extras; UUID.fromString throws if any of them is
        // missing or not in UUID form.
        if (BT_Type.equals("[BLE]") || BT_Type == "[BLE]") {
            BLEON = true;
            UART_UUID = a.getStringExtra(DeviceListActivity.EXTRAS_UART);
            TXO_UUID = a.getStringExtra(DeviceListActivity.EXTRAS_TXO);
            RXI_UUID = a.getStringExtra(DeviceListActivity.EXTRAS_RXI);

            sevice = UUID.fromString(UART_UUID);
            txo = UUID.fromString(TXO_UUID);
            rxi = UUID.fromString(RXI_UUID);
            btinf.setText("  " + mdevice.getAddress() + "   BLE");
            DeviceInfo = "  " + mdevice.getAddress() + "   BLE";
        } else {
            BLEON = false;
            btinf.setText("  " + mdevice.getAddress() + "   SPP");
            DeviceInfo = "  " + mdevice.getAddress() + "   SPP";
        }
        ((TextView) findViewById(R.id.devicenam)).setText(mdevice.getName());
        msg_Text = ((TextView) view1.findViewById(R.id.Text1));
        mcontext = this;
        mLayout = view1.findViewById(R.id.layout);
        mScrollView = view1.findViewById(R.id.sv);

        Connentbut = view1.findViewById(R.id.connect);
        sptx = view1.findViewById(R.id.txspeed);
        sprx = view1.findViewById(R.id.rxspeed);
        ttx = view1.findViewById(R.id.txcount);
        trx = view1.findViewById(R.id.rxcount);
        ttx.setText("TX: " + 0);
        trx.setText("RX: " + 0);

        // Get local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            // Without an adapter neither transport can work, so the screen closes before any
            // service or timer is built.
            finish();
            return;
        }
        mBLE_Service = new SpBLE(this, mHandler);
        // The first connect waits 100 ms and the timer stops itself after one run; Try_Connect
        // returns silently if the service it needs is still null then.
        delayStart = new Timer(100, new Runnable() {
            @Override
            public void run() {
                Try_Connect();
                delayStart.stop();
            }
        });
        delayStart.restart();
        // A 500 ms period is why updatecount doubles its window counts to get bytes per second.
        CountT = new Timer(500, new Runnable() {

            @Override
            public void run() {
                updatecount();
            }

        });
        CountT.restart();
        // Built stopped; the atxdata button sets the real interval from autosendtime before
        // starting it.
        autoSent = new Timer(50, new Runnable() {

            @Override
            public void run() {
                sendMessage(null);
            }

        });
        autoSent.stop();
        // Falls back to 50 ms when no value has been saved yet.
        autosendtime = Read_Atime();
        ((TextView) view1.findViewById(R.id.autost)).setText(autosendtime + " ms");
        // Started only by the state-3 handler branch for BLE and stopped on any disconnect.
        RSSI = new Timer(1000, new Runnable() {

            @Override
            public void run() {
                if (mBLE_Service != null)
                    mBLE_Service.getRSSI();
            }

        });
        RSSI.stop();
        ((Button) view1.findViewById(R.id.atxdata)).setText(getResources().getText(R.string.autos));
    }

    /**
     * Builds the colour page and places it alone in the pager; view1 is inflated here too and
     * onCreate looks up its controls.
     */
    void initialViews() {
        LayoutInflater mInflater = getLayoutInflater();
        LayoutInflater inflater = LayoutInflater.from(this);
        view1 = inflater.inflate(R.layout.page0_main, null);
        view2 = inflater.inflate(R.layout.page1_main, null);
        viewList = new ArrayList<View>();// 将要分页显示的View装入数组中
        viewList.add(view2);

        viewPager = findViewById(R.id.pager);
        MyViewPagerAdapter mpa = new MyViewPagerAdapter(viewList);
        viewPager.setAdapter(mpa);
        viewPager.setCurrentItem(0);
        colortv = ((TextView) view2.findViewById(R.id.colortv));
        picker = view2.findViewById(R.id.picker);
        valueBar = view2.findViewById(R.id.valuebar);
        opa = view2.findViewById(R.id.opac);
        picker.addSaturationBar(valueBar);
        picker.addOpacityBar(opa);
        picker.setShowOldCenterColor(false);
        // Starting colour, full saturation and full opacity; the alpha byte sent later comes from
        // the opacity bar through the picker colour.
        picker.setColor(0xff202020);
        valueBar.setSaturation((float) 1);
        opa.setOpacity((255));
        colortv.setText("");
        // Every picker change deselects the preset pads, shows the channels and sends a frame, so
        // dragging sends many frames.
        picker.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {

            @Override
            public void onColorChanged(int color) {
                disablePad();
                colortv.setText("R:" + ((color & 0x00ff0000) >> 16) + " G:" + ((color & 0x0000ff00) >> 8) + " B:" + ((color & 0x000000ff) >> 0) + " A:" + ((color & 0xff000000) >>> 24));
                sendColor(color);
            }

        });
        Pads = new ColorView[10];
        Pads[0] = view2.findViewById(R.id.colorv11);
        Pads[1] = view2.findViewById(R.id.colorv12);
        Pads[2] = view2.findViewById(R.id.colorv13);
        Pads[3] = view2.findViewById(R.id.colorv14);
        Pads[4] = view2.findViewById(R.id.colorv15);

        Pads[5] = view2.findViewById(R.id.colorv21);
        Pads[6] = view2.findViewById(R.id.colorv22);
        Pads[7] = view2.findViewById(R.id.colorv23);
        Pads[8] = view2.findViewById(R.id.colorv24);
        Pads[9] = view2.findViewById(R.id.colorv25);
        // Pads and Pcolors both hold ten entries and are paired by index.
        for (int i = 0; i < Pads.length; i++) {
            Pads[i].setColor(Pcolors[i]);
            Pads[i].setOnColorSelectedListener(mcolorSel);
            Pads[i].setSelect(false);
        }

    }

    void disablePad() {
        for (int i = 0; i < Pads.length; i++) {
            Pads[i].setSelect(false);
        }
    }

    /**
     * Builds a 9-byte frame: a fixed 4-byte header, then red, green, blue and alpha, then an XOR
     * checksum. For 0xff102030: bytes 4 to 7 are 0x10 0x20 0x30 0xff, and
     * 0x30^0x04^0x10^0x20^0x30^0xff gives 0xCB as byte 8.
     */
    void sendColor(int col) {
        byte[] sn = new byte[9];
        sn[0] = 0x4E;//N
        sn[1] = 0x4F;//O
        sn[2] = 0x30;
        sn[3] = 0x04;
        //color
        sn[4] = (byte) (((col & 0x00ff0000) >> 16) & 0xff);
        sn[5] = (byte) (((col & 0x0000ff00) >> 8) & 0xff);
        sn[6] = (byte) (((byte)(col & 0x000000ff) >> 0) & 0xff);
        // The & 0xff drops the sign bits that >> 24 copies in when alpha is 0x80 or more.
        sn[7] = (byte) (((col & 0xff000000) >> 24) & 0xff);
        // XOR checksum over bytes 2..7
        byte tsum = sn[2];
        // Starts from sn[2] and folds in sn[3] to sn[7], five bytes.
        for(int i=0;i<5;i++){
            tsum ^= sn[3 + i]; 	 
        }
        sn[8]=tsum;
        // Sent only on the active transport; no connection check is made here.
        if (!BLEON)
            mChatService.write(sn);
        else
            mBLE_Service.Write(sn);

    }

    private void updatecount() {
        // Each window lasts 500 ms, so 120 bytes counted shows as 240 B/s; zeroing afterwards
        // starts the next window.
        sptx.setText("TX: " + txs * 2 + "B/s");
        sprx.setText("RX: " + rxs * 2 + "B/s");
        txs = 0;
        rxs = 0;
    }

    /**
     * Acts as a toggle: an open link (state 3) is closed, otherwise a connect is started.
     */
    void Try_Connect() {
        if (mdevice == null)
            return;
        if (BLEON) {
            if (mBLE_Service == null)
                return;
            if (this.mBLE_Service.getConnectionState() == 3) {
                this.mBLE_Service.disconnect();
            } else {
                // UUIDs are set and any earlier link dropped before connect so the new GATT
                // session uses this device's service and characteristics.
                mBLE_Service.setUUID(sevice, txo, rxi);
                this.mBLE_Service.disconnect();
                this.mBLE_Service.connect(mdevice, this);
            }
        } else {
            if (this.mChatService == null)
                return;
            if (this.mChatService.getState() == 3) {
                this.mChatService.stop();
            } else {
                this.mChatService.connect(mdevice);
            }
        }
    }

    public void onclick(View v) {

        switch (v.getId()) {
            case R.id.mback:
                act_end();
                break;

            case R.id.connect:
                Try_Connect();
                break;

            case R.id.txdata:
                sendMessage(null);
                break;

            case R.id.atxdata: {
                // Auto-send needs an open connection
                if (BLEON) {
                    if (this.mBLE_Service.getConnectionState() != 3) {
                        showTextToast(getString(R.string.connectf));
                        break;
                    }
                } else {
                    if (this.mChatService.getState() != 3) {
                        showTextToast(getString(R.string.connectf));
                        break;
                    }
                }
                // The same button starts and stops auto-send, with its label switching between
                // autos and stopsend.
                if (autoSent.getIsTicking()) {
                    autoSent.stop();
                    ((Button) view1.findViewById(R.id.atxdata)).setText(getString(R.string.autos));
                } else {
                    // With no interval set the user is prompted for one and the timer stays
                    // stopped.
                    if (autosendtime == 0) {
                        showTextToast(getString(R.string.psetautos));
                        SendSeting(getString(R.string.setautos), String.valueOf(autosendtime));
                        break;
                    }
                    autoSent.setInterval(autosendtime);
                    autoSent.restart();
                    ((Button) view1.findViewById(R.id.atxdata)).setText(getString(R.string.stopsend));
                }
            }
            break;

            case R.id.mclear:
                // Clears only totals and the log; the per-window counters keep counting for the
                // current rate.
                txcount = 0;
                rxcount = 0;
                ttx.setText("TX: " + txcount);
                trx.setText("RX: " + rxcount);
                msg_Text.setText("");
                break;

            case R.id.settime:
                // Stops a running auto-send first so the button label matches the stopped timer
                // before the dialog edits the interval.
                if (autoSent.getIsTicking()) {
                    autoSent.stop();
                    ((Button) view1.findViewById(R.id.atxdata)).setText(getResources().getText(R.string.autos));
                }
                SendSeting(getString(R.string.setautos), String.valueOf(autosendtime));
                break;

            default:
                break;
        }
    }

    /**
     * Safe to call when auto-send is idle; it changes nothing then.
     */
    private void StopAutosend() {
        if (autoSent.getIsTicking()) {
            autoSent.stop();
            ((Button) view1.findViewById(R.id.atxdata)).setText(getString(R.string.autos));
        }
    }

    /**
     * commit writes synchronously; the same "perference" file holds this value and the Save_config
     * entries.
     */
    static void Save_Atime(int time) {
        SharedPreferences sharedPreferences = mcontext.getSharedPreferences("perference", mcontext.MODE_PRIVATE);
        // 实例化SharedPreferences.Editor对象
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("autosendtime", time);
        // 提交当前数据
        editor.commit();
    }

    /**
     * Returns 50 when nothing has been saved.
     */
    static int Read_Atime() {
        SharedPreferences sharedPreferences = mcontext.getSharedPreferences("perference", mcontext.MODE_PRIVATE);
        int name = sharedPreferences.getInt("autosendtime", 50);
        return name;
    }

    /**
     * Returns its content argument unchanged so the caller can use the stored value directly.
     */
    static String Save_config(String name, String content) {
        SharedPreferences sharedPreferences = mcontext.getSharedPreferences("perference", mcontext.MODE_PRIVATE);
        // 实例化SharedPreferences.Editor对象
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // 用putString的方法保存数据
        editor.putString(name, content);
        // 提交当前数据
        editor.commit();
        return content;
    }

    /**
     * Returns an empty string when the key was never saved.
     */
    static String Read_config(String name) {

        SharedPreferences sharedPreferences = mcontext.getSharedPreferences("perference", mcontext.MODE_PRIVATE);
        // 使用getString方法获得value，注意第2个参数是value的默认值
        String savedText = sharedPreferences.getString(name, "");
        return savedText;
    }

    /**
     * Reuses one Toast so a new message replaces the shown text instead of queuing behind it.
     */
    private void showTextToast(String info) {
        if (toast == null) {
            toast = Toast.makeText(getApplicationContext(), info, Toast.LENGTH_LONG);
            toast.setText(info);
        } else {
            toast.setText(info);
        }

        toast.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The first Back press shows a hint and records the time; a second within 1200 ms ends
            // the screen, while one at 1500 ms only shows the hint again.
            if ((System.currentTimeMillis() - exittime) > 1200) {
                showTextToast(getString(R.string.clickaganstr));
                exittime = System.currentTimeMillis();
            } else {
                act_end();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e(TAG, "++ ON START ++");

        // If BT is not on, request that it be enabled.
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
            // Otherwise, setup the session
        } else {
            // The null check keeps one BluetoothChatService for the life of the screen.
            if (mChatService == null)
                setupChat();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // onStart does not run again when the enable request returns, so the session is set up here.
        if (requestCode == REQUEST_ENABLE_BT && mChatService == null) setupChat();
    }

    private void act_end() {

        // Only an open link triggers the confirmation; otherwise the screen closes at once.
        if ((mChatService != null && mChatService.getState() == 3) || mBLE_Service.getConnectionState() == 3) {
            new android.app.AlertDialog.Builder(this).setTitle(getString(R.string.waring))
                    .setIcon(android.R.drawable.ic_menu_info_details)
                    .setMessage(getString(R.string.checkexit))
                    .setPositiveButton(getString(R.string.disconnect), new DialogInterface.OnClickListener() {// 显示确认按钮
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).setNegativeButton(getString(R.string.canled), new DialogInterface.OnClickListener() {// 显示取消按钮
                // Cancel only dismisses the dialog and keeps the connection and screen as they
                // are.
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            }).show();
        } else {
            finish();
        }
    }

    private void setupChat() {
        Log.d(TAG, "setupConnect()");
        // Initialize the BluetoothChatService to perform bluetooth connections
        mChatService = new BluetoothChatService(this, mHandler);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both services are shut down and the timers stopped so no timer writes after the screen is
        // gone.
        if (mChatService != null)
            mChatService.stop();
        if (mBLE_Service != null)
            mBLE_Service.disconnect();
        StopAutosend();
        CountT.stop();
        RSSI.stop();
        Log.e(TAG, "--- ON DESTROY ---");
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        Log.e(TAG, "+ ON RESUME +");
        if (mChatService != null) {
            // Restarts the SPP service only when it reports state 0.
            if (mChatService.getState() == 0) {
                mChatService.start();
            }
        }
    }

    public void show_data(String strdata) {
        // Once the log passes 1000 characters, as many characters as the new text has (at most the
        // whole log) are cut from the front, so the log stays around that length.
        if (msg_Text.getText().toString().length() > 1000) {
            String str = msg_Text.getText().toString();
            String res = str.substring(Math.min(strdata.length(), str.length()), str.length());
            msg_Text.setText(res);
        }
        msg_Text.append(strdata);
        tHandler.post(mScrollToBottom);
    }

    void Add_Sended(String msg) {
        show_data("<font color='red'>" + msg + "</font>");
    }

    void Add_Readed(String msg) {
        show_data("<font color='blue'>" + msg + "</font>");
    }

    /**
     * The isSent flag chooses which checkbox decides the format: tx for sent data, rx for received
     * data.
     */
    void Display_Data(byte[] readBuf, int len, boolean isSent) {
        boolean isHex = false;
        String hexText = null;
        String str = null;
        if (isSent)
            isHex = ((CheckBox) view1.findViewById(R.id.txhex)).isChecked();
        else
            isHex = ((CheckBox) view1.findViewById(R.id.rxhex)).isChecked();
        if (isHex) {
            try {
                hexText = getHexString(readBuf, 0, len);
            } catch (UnsupportedEncodingException e) {
                // The charset failure is rethrown unchecked, so it ends the handler call rather
                // than being shown.
                throw new RuntimeException("Unsupported   encoding   type.");
            }
            str = hexText;
        } else {
            try {
                str = new String(readBuf, 0, len, "GBK");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException("Unsupported   encoding   type.");
            }
        }
        show_data(str);
    }

    /**
     * Also the auto-send timer task, which passes null; each tick rereads the input field, so
     * edits take effect on the next send.
     */
    public void sendMessage(View v) {
        // Check that we're actually connected before trying anything
        if (!BLEON) {
            if (this.mChatService.getState() != 3) {
                showTextToast(getString(R.string.connectf));
                return;
            }
        } else {
            if (this.mBLE_Service.getConnectionState() != 3) {
                showTextToast(getString(R.string.connectf));
                return;
            }
        }
        // Get the message bytes and tell the BluetoothChatService to write
        String message = ((EditText) view1.findViewById(R.id.datain)).getText().toString();
        if (message == null)
            return;
        if (message.replaceAll(" ", "").equals(""))
            return;
        // Check that there's actually something to send

        if (message.length() > 0) {
            byte[] send = null;
            // Unchecked hex sends the text as GBK bytes; checked hex parses it as pairs of hex
            // digits.
            if (!((CheckBox) view1.findViewById(R.id.txhex)).isChecked()) {
                try {
                    send = message.getBytes("GBK");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else {
                send = getStringhex(message);
            }
            if (!BLEON)
                mChatService.write(send);
            else
                mBLE_Service.Write(send);
        }
    }

    static final char[] HEX_CHAR_TABLE = {'0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * Two uppercase digits and a space per byte, so {0x0A, 0xFF} becomes "0A FF " with a trailing
     * space; it reads rawData from start to start + len - 1.
     */
    public static String getHexString(byte[] rawData, int start, int len)
            throws UnsupportedEncodingException {
        StringBuffer hexStringBuffer = new StringBuffer();
        int ivalue;
        for (int i = start; i < (start + len); i++) {
            ivalue = rawData[i] & 0xFF;
            hexStringBuffer.append(HEX_CHAR_TABLE[ivalue >>> 4]);
            hexStringBuffer.append(HEX_CHAR_TABLE[ivalue & 0x0F]);
            hexStringBuffer.append(" ");
        }
        return hexStringBuffer.toString();
    }

    /**
     * Parses hex digits into bytes, high nibble first; characters outside 0-9, A-F and a-f are
     * skipped without moving to the next nibble. "1A2" gives 0x1A and then 0x20, since a lone last
     * digit fills only the high nibble.
     */
    public byte[] getStringhex(String str) {
        // 对两位字符的十六进制数转换成10进制数，然后保存在data里
        int highBit = 0;// 0: next digit is the high nibble, 1: the low nibble
        int count = 0;//总的字节数
        str = str.replaceAll(" ", "");
        char[] schar = str.toCharArray();
        byte[] data;
        int value;
        // an odd trailing digit fills the high nibble of one more byte
        data = new byte[(schar.length + 1) / 2];
        for (int i = 0; i < schar.length; i++) {
            value = schar[i] & 0xff;
            // ASCII ranges 0x30-0x39, 0x41-0x46 and 0x61-0x66, the digits and both cases of A to
            // F.
            if (((value > 0x2F) && (value < 0x3A))
                    || ((value > 0x40) && (value < 0x47))
                    || ((value > 0x60) && (value < 0x67))) {
                if (highBit == 0) {
                    // The compound |= narrows the int to a byte, so 'F' * 16 = 240 is stored as
                    // 0xF0.
                    data[count] |= getASCvalue(schar[i]) * 16;
                    highBit = 1;
                } else {
                    data[count] |= getASCvalue(schar[i]);
                    highBit = 0;
                    count++;
                }
            } else if (value == 0x20) {
                if (highBit == 1) {
                    highBit = 0;
                    count++;
                } else {
                    continue;
                }
            } else {
                continue;
            }
        }

        return java.util.Arrays.copyOf(data, count + highBit);
    }

    /**
     * Opens a dialog with a text field prefilled with oldname; OK applies and saves a new auto-send
     * interval, Cancel changes nothing.
     */
    private void SendSeting(String title, String oldname) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.add_editsen, null);
        wrapper = new DialogWrapper(dialogView);
        wrapper.setnametext(oldname);

        new android.app.AlertDialog.Builder(this).setTitle(title).setView(dialogView).setPositiveButton(getString(R.string.butok),//设置确定按钮
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            DialogInterface dialog,
                            int which) {
                        String autoTime = wrapper.getTitleField().getText().toString();
                        Log.d("UI", "autosendtime: " + autoTime);
                        // An empty field leaves the interval and the timer untouched.
                        if (autoTime == null || autoTime.length() <= 0)
                            ;
                        else {
                            // Integer.valueOf throws NumberFormatException on text that is not a
                            // whole number.
                            autosendtime = Integer.valueOf(autoTime);
                            Log.d("UI", "this is number " + autoTime);
                            // Both branches stop the timer; a nonzero value becomes the new
                            // interval but auto-send stays off until the button starts it again.
                            if (autosendtime != 0) {
                                autoSent.stop();
                                autoSent.setInterval(autosendtime);
                                ((TextView) view1.findViewById(R.id.autost)).setText(autosendtime + " ms");
                            } else {
                                autoSent.stop();
                                autosendtime = 0;
                                ((TextView) view1.findViewById(R.id.autost)).setText(autosendtime + " ms");
                            }
                            // Saved in both branches, so a 0 is also stored and read back on the
                            // next start.
                            Save_Atime(autosendtime);
                        }
                        Log.d("UI", "Dialog finish !");
                    }
                })
                .setNegativeButton(getString(R.string.canled), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Maps one hex character to its value; '0' falls to the default and gets 0, which is also its
     * digit value, and any other character gets 0 too.
     */
    public static byte getASCvalue(char ch) {
        switch (ch) {
            case '1':
                return 0x01;
            case '2':
                return 0x02;
            case '3':
                return 0x03;
            case '4':
                return 0x04;
            case '5':
                return 0x05;
            case '6':
                return 0x06;
            case '7':
                return 0x07;
            case '8':
                return 0x08;
            case '9':
                return 0x09;
            case 'a':
            case 'A':
                return 0x0a;
            case 'b':
            case 'B':
                return 0x0b;
            case 'c':
            case 'C':
                return 0x0c;
            case 'd':
            case 'D':
                return 0x0d;
            case 'e':
            case 'E':
                return 0x0e;
            case 'f':
            case 'F':
                return 0x0f;
            default:
                return 0x00;
        }
    }
}
