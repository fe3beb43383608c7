/*
 * Runs one screen that controls a remote I/O board over either classic SPP (BluetoothChatService)
 * or BLE (SpBLE), chosen from the launching intent. Both services report through the single
 * mHandler, which updates connection status and byte counters and feeds received bytes to
 * decodeIO. decodeIO reassembles frames that start with 0x4E 0x4F and hands them to getdata. After
 * connecting, the readio timer walks a step sequence: read GPIO pins, read PWM channels, then
 * build the controls (or poll temperature and humidity when IOmode is off). Outgoing commands
 * share one frame layout: header, type, length, payload, then an XOR checksum over type, length
 * and payload.
 */
package bt.com.ssp_ble;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.larswerkman.holocolorpicker.ColorPicker;
import bt.com.ssp_ble.bt.com.ssp_ble.ui.ColorView;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SaturationBar;

import com.kyleduo.switchbutton.SwitchButton;
import com.zyyoona7.wheel.WheelView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Holds the whole connection lifecycle. Several timers (delayStart, CountT, autoSent, RSSI,
 * readio, readTemp, pwmsend) share its fields with the handler, so every callback here runs
 * through the main thread's message queue.
 */
public class IOActivity extends Activity {

    /**
     * Set in onCreate. The static preference helpers below read SharedPreferences through it, so
     * they only work after onCreate has run.
     */
    static Context mcontext;
    /**
     * Holds the most recent PWM frame built by setpwm. The pwmsend timer sends it when pwmready is
     * set.
     */
    byte[] pwmSet;
    /**
     * Lookup table that getHexString and getByteString use to turn each nibble (0..15) into its
     * uppercase hex digit.
     */
    static final char[] HEX_CHAR_TABLE =
            {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    public static final String DEVICE_NAME = "device_name";
    /**
     * Temperature request frame: header, type 0x60, payload length 0, and checksum 0x60 (0x60 XOR
     * 0x00). readTemp sends it on alternate ticks.
     */
    byte[] cmdreadtemp = {0x4E, 0x4F, 0x60, 0x00, 0x60};
    /**
     * Humidity request frame, built the same way with type 0x61, so its checksum is also 0x61.
     */
    byte[] cmdreadhumi = {0x4E, 0x4F, 0x61, 0x00, 0x61};

    /**
     * True when the intent's type extra is "[BLE]". Every send in this class branches on it to
     * pick mBLE_Service.Write or mChatService.write.
     */
    boolean BLEON;
    String TXO_UUID;
    String RXI_UUID;
    String UART_UUID;
    String BT_Type;
    /**
     * Running totals of bytes sent and received since the last clear, shown in the ttx and trx
     * labels. txs and rxs hold the per-interval counts used for the speed display.
     */
    int txcount = 0;
    int rxcount = 0;
    public static final String TOAST = "toast";
    // Intent request codes
    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    private String mConnectedDeviceName = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothChatService mChatService = null;
    private Toast toast = null;
    private ArrayList<GPIO> gpio;
    private ArrayList<PWM> pwm;
    String TAG = "IOControl";
    int humi = 0;
    int tempValC = 0;
    /**
     * Position in the gpio list of the pin most recently switched in SW_Click. getdata uses it to
     * record or roll back the result of the 0x50 set-pin reply.
     */
    int IOset_index;
    /**
     * The on/off value that setIO last asked for. If the device rejects the set, getdata stores
     * its inverse.
     */
    boolean targetval;
    /**
     * Becomes true on the first connected state. After that, a later disconnect state finishes the
     * activity instead of offering a reconnect.
     */
    boolean connectOK = false;
    SeekBar pwmSb;
    SeekBar pwmSb2;
    SwitchButton Pwmsw;
    SwitchButton Pwmsw2;
    SaturationBar valueBar;
    OpacityBar opa;
    TextView colortv;
    ColorView[] Pads;
    TextView msg_Text;
    TextView btinf;
    String DeviceInfo;
    TextView sptx;
    TextView sprx;
    TextView trx;
    TextView ttx;
    LinearLayout mLayout;
    Button Connentbut;
    ListView mRFID_list;
    ScrollView mScrollView;
    /**
     * Auto-send period in milliseconds. onCreate replaces it with the stored value, which defaults
     * to 50. A value of 0 means auto send is not configured.
     */
    int autosendtime = 50;
    UUID sevice;
    UUID txo;
    UUID rxi;
    BluetoothDevice mdevice;
    Timer delayStart;
    Timer autoSent;
    Timer RSSI;
    Timer CountT;
    SpBLE mBLE_Service;
    WheelView<String>[] wheelViews;
    /**
     * True for GPIO/PWM control and false for temperature/humidity polling. It is read from the
     * intent's "IOmode" extra, which defaults to true.
     */
    boolean IOmode = true;
    View[] iov;
    View[] pwmv;
    View tempviews;
    View humviews;
    Spinner[] sps;
    SwitchButton[] sws;
    List<String> list;
    private List<String> data_list;
    private ArrayAdapter<String> arr_adapter;
    View view1;
    View view2;
    View view3;
    View view4;
    View[] viewInd = new View[4];
    TextView[] vind = new TextView[4];
    /**
     * ARGB colours for the ten preset pads, in pad order. For example, 0xffff0000 is opaque red.
     */
    int[] Pcolors = {0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffff00, 0xffff00ff, 0xff00ffff, 0xffdd8318, 0xff646464, 0xffff624e, 0xff51bdc9};
    ViewPager viewPager;
    List<View> viewList;
    /**
     * Time of the last back press, used by onKeyDown's double-press exit check.
     */
    private long exittime;

    /**
     * Layout click handler that closes the screen at once, without act_end's confirmation dialog.
     */
    public void mbackk(View v) {

        finish();

    }

    /**
     * Reads the device, link type, mode and (for BLE) the three service/characteristic UUIDs from
     * the intent. It then wires up the views and creates the timers. The connection is not opened
     * here: delayStart calls Try_Connect once, 100 ms later.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);

        mcontext = this;
        Intent intent = getIntent();
        initialViews();
        btinf = findViewById(R.id.info);

        mdevice = intent.getParcelableExtra(DeviceListActivity.EXTRAS_DEVICE);
        BT_Type = intent.getStringExtra(DeviceListActivity.EXTRAS_TYPE);
        IOmode = intent.getBooleanExtra("IOmode", true);

        // Any type string other than "[BLE]" takes the SPP branch, and no UUID extras are read
        // there.
        if (BT_Type.equals("[BLE]") || BT_Type == "[BLE]") {

            BLEON = true;

            UART_UUID = intent.getStringExtra(DeviceListActivity.EXTRAS_UART);
            TXO_UUID = intent.getStringExtra(DeviceListActivity.EXTRAS_TXO);
            RXI_UUID = intent.getStringExtra(DeviceListActivity.EXTRAS_RXI);

            // The UART, TX and RX extras must be valid UUID strings. They are handed to
            // mBLE_Service.setUUID on every connect attempt in Try_Connect.
            sevice = UUID.fromString(UART_UUID);


            txo = UUID.fromString(TXO_UUID);
            rxi = UUID.fromString(RXI_UUID);

            btinf.setText("  " + mdevice.getAddress() + "   BLE");
            // DeviceInfo keeps the plain address line so the handler can restore it on disconnect
            // or append a number to it for message 100.
            DeviceInfo = "  " + mdevice.getAddress() + "   BLE";

        } else {


            BLEON = false;

            btinf.setText("  " + mdevice.getAddress() + "   SPP");

            DeviceInfo = "  " + mdevice.getAddress() + "   SPP";


        }

        TextView devicename = findViewById(R.id.devicenam);

        String nam = mdevice.getName();
        devicename.setText(nam);


        msg_Text = view1.findViewById(R.id.Text1);

        mcontext = this;

        mLayout = view1.findViewById(R.id.layout);
        mScrollView = view1.findViewById(R.id.sv);
        Connentbut = view1.findViewById(R.id.connect);
        sptx = view1.findViewById(R.id.txspeed);
        sprx = view1.findViewById(R.id.rxspeed);
        ttx = view1.findViewById(R.id.txcount);
        trx = view1.findViewById(R.id.rxcount);

        ttx.setText("TX: " + txcount);
        trx.setText("RX: " + rxcount);

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            finish();
            return;
        }

        // The BLE service is created in both modes. act_end and the timers query its connection
        // state even when the link is SPP.
        mBLE_Service = new SpBLE(this, mHandler);

        // One-shot timer: it tries to connect and then stops itself, so Try_Connect runs once
        // after startup.
        delayStart = new Timer(100, new Runnable() {
            @Override
            public void run() {

                Try_Connect();

                delayStart.stop();
            }
        });
        delayStart.restart();


        // Fires every 500 ms to refresh the speed labels. updatecount therefore doubles the
        // per-tick byte counts to get bytes per second.
        CountT = new Timer(500, new Runnable() {
            @Override
            public void run() {

                updatecount();

            }
        });

        CountT.restart();


        // Repeatedly sends the text in the input box. It is created stopped and only the atxdata
        // button starts it, with the interval taken from autosendtime.
        autoSent = new Timer(50, new Runnable() {
            @Override
            public void run() {

                sendMessage(null);
            }
        });
        autoSent.stop();
        autosendtime = Read_Atime();
        ((TextView) view1.findViewById(R.id.autost)).setText(autosendtime + " ms");

        // Asks the BLE service for signal strength once a second. The handler starts it on a BLE
        // connect and stops it on disconnect.
        RSSI = new Timer(1000, new Runnable() {
            @Override
            public void run() {

                if (mBLE_Service != null) mBLE_Service.getRSSI();


            }
        });
        RSSI.stop();

        ((Button) view1.findViewById(R.id.atxdata)).setText(getResources().getText(R.string.autos));


    }

    /**
     * Called by the readio sequence once both read replies have arrived. It does nothing unless
     * IOmode is set. It hides all four pin rows, then shows one row per discovered pin up to four,
     * each with the full pin list and with row i preselecting pin i. For example, with 6 pins,
     * rows 0 to 3 are shown and wheel 2 starts on the third pin. One PWM channel shows only the
     * first slider row; two or more show both.
     */
    void initIO_Views() {

        if (!IOmode) return;
        for (int i = 0; i < iov.length; i++) iov[i].setVisibility(View.GONE);
        pwmv[0].setVisibility(View.INVISIBLE);
        pwmv[1].setVisibility(View.INVISIBLE);


        if (gpio.size() > 0) {

            data_list = new ArrayList<String>();
            list = new ArrayList<String>();

            for (int i = 0; i < gpio.size(); i++) {

                // Pin numbers are listed as two hex digits via getByteString, so pin 10 appears as
                // "0A".
                data_list.add("" + getByteString(gpio.get(i).pin));
                list.add("" + getByteString(gpio.get(i).pin));
            }


            arr_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, data_list);
            arr_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);


            // Caps the rows at the four spinners that exist, so extra pins are reachable only by
            // choosing them in a row's list.
            int ms = gpio.size() > sps.length ? sps.length : gpio.size();

            for (int i = 0; i < ms; i++) {

                sps[i].setAdapter(arr_adapter);
                sps[i].setSelection(i);


                wheelViews[i].setData(list);

                wheelViews[i].setSelectedItemPosition(i);

                wheelViews[i].setTextSize(24, true);
                wheelViews[i].setShowDivider(true);


                // Each switch starts at the stored on-state of the pin its row preselects.
                sws[i].setChecked(gpio.get(i).on);


                iov[i].setVisibility(View.VISIBLE);

            }

        }

        if (pwm.size() > 0) {


            if (pwm.size() == 1) {

                Pwmsw.setChecked(pwm.get(0).on);
                pwmSb.setProgress(pwm.get(0).val);

                pwmv[0].setVisibility(View.VISIBLE);

            } else {

                Pwmsw.setChecked(pwm.get(0).on);
                pwmSb.setProgress(pwm.get(0).val);

                Pwmsw2.setChecked(pwm.get(1).on);
                pwmSb2.setProgress(pwm.get(1).val);

                pwmv[0].setVisibility(View.VISIBLE);
                pwmv[1].setVisibility(View.VISIBLE);
            }


        }

        // Hides the "reading" status text now that the controls are ready.
        view3.findViewById(R.id.readsetingt).setVisibility(View.GONE);

    }


    /**
     * Puts the control page in its waiting state: every pin, PWM, temperature and humidity row is
     * hidden and the status label shows the connecting message. initialViews calls it last.
     */
    void showinit() {

        iov[0].setVisibility(View.GONE);
        iov[1].setVisibility(View.GONE);
        iov[2].setVisibility(View.GONE);
        iov[3].setVisibility(View.GONE);

        pwmv[0].setVisibility(View.GONE);
        pwmv[1].setVisibility(View.GONE);

        tempviews.setVisibility(View.GONE);
        humviews.setVisibility(View.GONE);

        view3.findViewById(R.id.readsetingt).setVisibility(View.VISIBLE);
        ((TextView) view3.findViewById(R.id.readsetingt)).setText(getResources().getText(R.string.ioconnect));

    }


    /**
     * Inflates the three page layouts and looks up every control. view1 (data terminal) and view2
     * (colour picker) are searched with findViewById, but only view3 is placed in the ViewPager.
     * It also attaches the listeners that keep switches, sliders and colour pads in step with the
     * gpio and pwm lists.
     */
    void initialViews() {


        getLayoutInflater();


        LayoutInflater mInflater = LayoutInflater.from(this);
        view1 = mInflater.inflate(R.layout.page0_main, null);
        view2 = mInflater.inflate(R.layout.page1_main, null);
        view3 = mInflater.inflate(R.layout.iocont, null);
        viewList = new ArrayList<View>();

        // Four pin rows and two PWM rows are fixed. The arrays are indexed by row, matching the
        // io0..io3 and pwm0..pwm1 views.
        sps = new Spinner[4];
        sws = new SwitchButton[4];
        iov = new View[4];

        pwmv = new View[2];

        wheelViews = new WheelView[4];

        wheelViews[0] = (WheelView<String>) view3.findViewById(R.id.wheelview);
        wheelViews[1] = (WheelView<String>) view3.findViewById(R.id.wheelview1);
        wheelViews[2] = (WheelView<String>) view3.findViewById(R.id.wheelview2);
        wheelViews[3] = (WheelView<String>) view3.findViewById(R.id.wheelview3);


        iov[0] = view3.findViewById(R.id.io0);
        iov[1] = view3.findViewById(R.id.io1);
        iov[2] = view3.findViewById(R.id.io2);
        iov[3] = view3.findViewById(R.id.io3);

        pwmv[0] = view3.findViewById(R.id.pwm0);
        pwmv[1] = view3.findViewById(R.id.pwm1);


        sps[0] = view3.findViewById(R.id.gpiosel0);
        sps[1] = view3.findViewById(R.id.gpiosel1);
        sps[2] = view3.findViewById(R.id.gpiosel2);
        sps[3] = view3.findViewById(R.id.gpiosel3);

        tempviews = view3.findViewById(R.id.tempview);
        humviews = view3.findViewById(R.id.humview);

        // Choosing a pin in a row's spinner shows that pin's stored state on the row's switch. It
        // does nothing until readIO has created the gpio list.
        sps[0].setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if (gpio == null) return;

                sws[0].setChecked(gpio.get(position).on);


            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        sps[1].setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if (gpio == null) return;
                sws[1].setChecked(gpio.get(position).on);


            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        sps[2].setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if (gpio == null) return;
                sws[2].setChecked(gpio.get(position).on);


            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        sps[3].setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if (gpio == null) return;
                sws[3].setChecked(gpio.get(position).on);


            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        // The wheels do the same for the switches. SW_Click reads the wheel position, not the
        // spinner, to decide which pin a switch controls.
        wheelViews[0].setOnItemSelectedListener(new WheelView.OnItemSelectedListener<String>() {
            @Override
            public void onItemSelected(WheelView<String> selector, String data, int position) {

                if (gpio == null) return;
                sws[0].setChecked(gpio.get(position).on);
            }
        });

        wheelViews[1].setOnItemSelectedListener(new WheelView.OnItemSelectedListener<String>() {
            @Override
            public void onItemSelected(WheelView<String> selector, String data, int position) {

                if (gpio == null) return;
                sws[1].setChecked(gpio.get(position).on);
            }
        });


        wheelViews[2].setOnItemSelectedListener(new WheelView.OnItemSelectedListener<String>() {
            @Override
            public void onItemSelected(WheelView<String> selector, String data, int position) {

                if (gpio == null) return;
                sws[2].setChecked(gpio.get(position).on);
            }
        });

        wheelViews[3].setOnItemSelectedListener(new WheelView.OnItemSelectedListener<String>() {
            @Override
            public void onItemSelected(WheelView<String> selector, String data, int position) {

                if (gpio == null) return;
                sws[3].setChecked(gpio.get(position).on);
            }
        });

        for (int i = 0; i < sps.length; i++) sps[i].setSelection(i);


        Pwmsw = view3.findViewById(R.id.mswitchbutton);
        sws[0] = view3.findViewById(R.id.switchbutton0);
        sws[1] = view3.findViewById(R.id.switchbutton1);
        sws[2] = view3.findViewById(R.id.switchbutton2);
        sws[3] = view3.findViewById(R.id.switchbutton3);


        // All switches start off so nothing appears on before the device has reported real states.
        for (int i = 0; i < sws.length; i++) sws[i].setChecked(false);


        pwmSb = view3.findViewById(R.id.pwmbar1);
        pwmSb2 = view3.findViewById(R.id.pwmbar2);


        Pwmsw2 = view3.findViewById(R.id.pswitchbutton);
        Pwmsw2.setChecked(false);
        pwmSb2.setProgress(0);
        // Both sliders span 0..255, the range of the single duty byte in the PWM frame.
        pwmSb2.setMax(255);
        pwmSb.setProgress(0);
        pwmSb.setMax(255);
        Pwmsw.setChecked(false);

        // While the first channel's switch is on, each slider move builds a PWM frame with on-flag
        // 0x01 and the new value. setpwm coalesces these frames so that at most one goes out per
        // pwmsend tick.
        pwmSb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if (Pwmsw.isChecked()) {

                    if (pwm == null) return;

                    if (pwm.size() >= 1) setpwm(pwm.get(0).ch, (byte) 0x01, (byte) (pwmSb.getProgress() & 0xff));

                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        // The second slider only sends when at least two PWM channels were reported, because it
        // uses pwm.get(1).
        pwmSb2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if (pwm == null) return;

                if (Pwmsw2.isChecked() && pwm.size() >= 2) setpwm(pwm.get(1).ch, (byte) 0x01, (byte) (pwmSb2.getProgress() & 0xff));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        // Only the control page is added to the pager.
        viewList.add(view3);


        viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(new MyViewPagerAdapter(viewList));
        viewPager.setCurrentItem(0);

        colortv = view2.findViewById(R.id.colortv);
        picker = view2.findViewById(R.id.picker);
        valueBar = view2.findViewById(R.id.valuebar);
        opa = view2.findViewById(R.id.opac);


        picker.addSaturationBar(valueBar);
        picker.addOpacityBar(opa);

        picker.setShowOldCenterColor(false);


        picker.setColor(0xff202020);
        valueBar.setSaturation(1.0f);
        opa.setOpacity(255);


        colortv.setText("");

        // Dragging the picker clears any selected preset pad, shows the colour's channels, and
        // sends it to the device. For example, 0xff202020 shows "R:32 G:32 B:32 A:255".
        picker.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color) {

                disablePad();

                int r, g, b, a;
                a = color >> 24 & 0xff;
                r = color >> 16 & 0xff;
                g = color >> 8 & 0xff;
                b = color >> 0 & 0xff;
                colortv.setText("R:" + r + " G:" + g + " B:" + b + " A:" + a);


                sendColor(color);


            }
        });

        // The ten pads are filled from Pcolors in the same order and share the mcolorSel listener.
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

        for (int i = 0; i < Pads.length; i++) {


            Pads[i].setColor(Pcolors[i]);
            Pads[i].setOnColorSelectedListener(mcolorSel);
            Pads[i].setSelect(false);

        }


        showinit();
    }

    /**
     * One PWM channel as reported by a 0x53 reply: channel byte, duty value 0..255, and on flag.
     */
    public class PWM {

        public byte ch;
        public int val;
        public boolean on;

        public PWM(byte ch, int val, boolean on) {

            this.ch = ch;
            this.val = val;
            this.on = on;
        }

    }


    /**
     * One GPIO pin as reported by a 0x52 reply: pin byte and on flag. The flag is updated after a
     * set-pin reply.
     */
    public class GPIO {

        public byte pin;
        public boolean on;

        public GPIO(byte pin, boolean on) {

            this.pin = pin;
            this.on = on;
        }
    }

    /**
     * Clears the selection mark on all ten pads. Both colour paths call it first, so at most one
     * pad shows as selected.
     */
    void disablePad() {

        for (int i = 0; i < Pads.length; i++) {

            Pads[i].setSelect(false);

        }

    }


    ColorPicker picker;

    /**
     * Layout click dispatcher for the terminal page buttons.
     */
    public void onclick(View v) {

        switch (v.getId()) {

            case R.id.connect:


                Try_Connect();

                break;

            case R.id.txdata:

                sendMessage(null);

                break;

            case R.id.mclear:

                // Clear resets both running totals and the received text. The per-second counters
                // are not touched.
                txcount = 0;
                rxcount = 0;

                ttx.setText("TX: " + txcount);
                trx.setText("RX: " + rxcount);
                msg_Text.setText("");

                break;

            case R.id.mback:

                act_end();
                break;


            case R.id.settime:

                // Auto send is stopped before the interval dialog opens. A changed interval only
                // takes effect when auto send is started again.
                if (autoSent.getIsTicking()) {

                    autoSent.stop();
                    ((Button) view1.findViewById(R.id.atxdata)).setText(getResources().getText(R.string.autos));

                }

                SendSeting(getString(R.string.setautos), String.valueOf(autosendtime));


                break;

            case R.id.atxdata:

                // Auto send needs a live link. State 3 is the value the handler treats as
                // connected for both services.
                if (BLEON) {

                    if (mBLE_Service.getConnectionState() != 3) {
                        showTextToast(getString(R.string.connectf));
                        break;
                    }

                } else {

                    if (mChatService.getState() != 3) {
                        showTextToast(getString(R.string.connectf));
                        break;
                    }
                }

                if (autoSent.getIsTicking()) {
                    autoSent.stop();
                    ((Button) view1.findViewById(R.id.atxdata)).setText(getString(R.string.autos));


                } else {

                    // With no interval set, the user is prompted for one instead of starting a
                    // timer with period 0.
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
    }

    /**
     * Stops auto send if it is running and resets the button label. The handler calls it on
     * disconnect and onDestroy calls it on teardown.
     */
    private void StopAutosend() {

        if (autoSent.getIsTicking()) {

            autoSent.stop();
            ((Button) view1.findViewById(R.id.atxdata)).setText(getString(R.string.autos));
        }

    }


    /**
     * Stores the auto-send period under "autosendtime". commit writes synchronously before
     * returning.
     */
    static void Save_Atime(int num) {
        SharedPreferences pref = mcontext.getSharedPreferences("perference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("autosendtime", num);
        editor.commit();
    }

    static int Read_Atime() {
        SharedPreferences pref = mcontext.getSharedPreferences("perference", Context.MODE_PRIVATE);
        // Returns 50 when no period has been saved yet.
        long readdata = pref.getInt("autosendtime", 50);
        return (int) readdata;
    }


    /**
     * Stores a named string and returns the same value, so callers can save and use a value in one
     * expression.
     */
    static String Save_config(String name, String data) {
        SharedPreferences pref = mcontext.getSharedPreferences("perference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(name, data);
        editor.commit();

        return data;
    }

    static String Read_config(String name) {
        SharedPreferences pref = mcontext.getSharedPreferences("perference", Context.MODE_PRIVATE);
        // Returns an empty string for a name that was never saved.
        String readdata = pref.getString(name, "");
        return readdata;
    }


    /**
     * Reuses one Toast instance and changes its text, so a burst of messages updates a single
     * toast rather than creating new ones.
     */
    private void showTextToast(String msg) {
        if (toast == null) {
            toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
            toast.setText(msg);
        } else
            toast.setText(msg);

        toast.show();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back needs two presses within 1200 ms. The first shows a hint and records the time; the
        // second goes through act_end.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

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


    /**
     * When Bluetooth is already on, the SPP service is created here, and only once because of the
     * null check.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.e(TAG, "++ ON START ++");

        // If BT is not on, request that it be enabled.
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
            // Otherwise, setup the chat session
        } else {
            if (mChatService == null) setupChat();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // onStart does not run again when the enable request returns, so the session is set up here.
        if (requestCode == REQUEST_ENABLE_BT && mChatService == null) setupChat();
    }

    /**
     * When either link reports state 3, the user must confirm before the screen closes. Otherwise
     * it closes straight away. Links are shut down in onDestroy, not here.
     */
    private void act_end() {

        if ((mChatService != null && mChatService.getState() == 3) || mBLE_Service.getConnectionState() == 3) {


            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.waring))
                    .setIcon(android.R.drawable.ic_menu_info_details)
                    .setMessage(getString(R.string.checkexit))
                    .setPositiveButton(getString(R.string.disconnect), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {


                            finish();

                        }
                    })
                    .setNegativeButton(getString(R.string.canled), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {


                        }
                    })
                    .show();


        } else {

            finish();

        }
    }

    /**
     * The SPP service reports through the same mHandler as the BLE service, so the state, read and
     * write cases below serve both links.
     */
    private void setupChat() {
        Log.d(TAG, "setupConnect()");
        mChatService = new BluetoothChatService(this, mHandler);
    }


    /**
     * Stops both links and every repeating timer so that none fires against this finished
     * activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stop the Bluetooth chat services
        if (mChatService != null) mChatService.stop();
        if (mBLE_Service != null) mBLE_Service.disconnect();
        StopAutosend();
        CountT.stop();
        RSSI.stop();
        readio.stop();
        readTemp.stop();
        pwmsend.stop();
        Log.e(TAG, "--- ON DESTROY ---");
    }

    /**
     * Starts the SPP service only from state 0, so a resume after it has already started does not
     * start it again.
     */
    @Override
    public synchronized void onResume() {
        super.onResume();
        Log.e(TAG, "+ ON RESUME +");
        // Performing this check in onResume() covers the case in which BT was
        // not enabled during onStart(), so we were paused to enable it...
        // onResume() will be called when ACTION_REQUEST_ENABLE activity returns.
        if (mChatService != null) {
            // Only if the state is none, do we know that we haven't started already
            if (mChatService.getState() == 0) {
                // Start the Bluetooth chat services
                mChatService.start();
            }
        }
    }

    // The Handler that gets information back from the Bluetooth services
    private final Handler mHandler = new Handler() {
        // Dispatches service events on the main thread. arg1 carries the new state for state
        // changes and the byte count for reads and writes. Codes 100, 101 and 103 are extra events
        // handled below.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_STATE_CHANGE:
                    Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                    switch (msg.arg1) {
                        // Connected. Over SPP the readio sequence starts here. Over BLE it waits
                        // for message 103. The frame decoder state is reset so a partial frame
                        // from an earlier session is not continued.
                        case 3:

                            Connentbut.setText(getString(R.string.discon));
                            ((TextView) view1.findViewById(R.id.connectinfo)).setText(getString(R.string.connectOK));

                            if (BLEON) {

                                RSSI.restart();
                            }
                            connectOK = true;

                            if (!BLEON) readio.restart();
                            readIndex = 0;
                            headindex = 0;
                            head = false;

                            break;


                        case 2:


                            ((TextView) view1.findViewById(R.id.connectinfo)).setText(getString(R.string.connecting));
                            break;

                        // States 0 and 1 count as disconnected. Before any successful connect this
                        // only offers a reconnect; after one, the activity closes.
                        case 0:
                        case 1:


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
                // Received bytes go through the frame decoder first, then into the counters and
                // the display, so every byte appears in the terminal even when it also forms a
                // frame.
                case MESSAGE_READ:
                    byte[] readBuf = (byte[]) msg.obj;
                    decodeIO(readBuf, msg.arg1);
                    rxcount += msg.arg1;
                    rxs += msg.arg1;
                    trx.setText("RX: " + rxcount);
                    Display_Data(readBuf, msg.arg1, false);
                    break;
                // Only the counters and a log entry are updated for sent data. The terminal shows
                // received data only.
                case MESSAGE_WRITE:
                    byte[] writeBuf = (byte[]) msg.obj;
                    Log.e(TAG, "TX " + getHexString(writeBuf, 0, msg.arg1));

                    txcount += msg.arg1;
                    txs += msg.arg1;
                    ttx.setText("TX: " + txcount);

                    break;
                case MESSAGE_DEVICE_NAME:
                    // save the connected device's name
                    mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);

                    break;
                case MESSAGE_TOAST:

                    showTextToast(msg.getData().getString(TOAST));

                    break;

                // Shows the number in arg1 after the device address line.
                case 100:

                    String strs = DeviceInfo + " " + msg.arg1;

                    btinf.setText(strs);

                    break;


                // arg1 0 reports a service failure and 1 a failure to enable notifications. Other
                // values are ignored.
                case 101:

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

                    break;

                // Starts the readio sequence from its first step, the same way the SPP connect
                // case does.
                case 103:

                    readio.restart();
                    readIndex = 0;
                    break;


            }
        }
    };
    /**
     * Frame assembly buffer. Its size exceeds the largest frame, 255 + 5 = 260 bytes, since the
     * length field is one byte.
     */
    byte[] rxdata = new byte[1024];
    int rxindex = 0;
    /**
     * Expected total frame length. It stays 0 until the length byte, the fourth byte, has been
     * stored.
     */
    int Framelen = 0;
    int headindex = 0;
    boolean head = false;

    // Frames start with 0x4E 0x4F; byte 3 holds the payload length, the whole frame is length + 5 bytes
    void decodeIO(byte[] isbuf, int len) {

        int i = 0;

        // A small state machine whose state persists across calls, so a frame split over several
        // reads is rebuilt. Bytes before a 4E 4F header are dropped. For example, 4E 4F 60 01 19
        // 78 sets Framelen to 1 + 5 = 6 when rxindex reaches 4, and passes all six bytes to
        // getdata when rxindex reaches 6.
        for (i = 0; i < len; i++) {


            // Header search: 0x4E moves to the second step, 0x4F right after it starts a frame,
            // and any other byte restarts the search.
            if (!head) {
                if (headindex == 0 && isbuf[i] == 0x4E) headindex++;
                else if (headindex == 1 && isbuf[i] == 0x4F) {
                    headindex = 0;
                    rxindex = 0;
                    head = true;
                    Framelen = 0;
                    rxdata[rxindex++] = 0x4E;
                    rxdata[rxindex++] = isbuf[i];

                } else headindex = 0;
            } else {

                rxdata[rxindex++] = isbuf[i];

                // At rxindex 4 the byte just stored is the payload length. Framelen is always at
                // least 5, so the completion check cannot match before the length is known.
                if (rxindex == 4) {
                    int an = isbuf[i] & 0xff;
                    Framelen = an + 5;
                } else if (rxindex == Framelen) {


                    Log.e(TAG, "Read " + getHexString(rxdata, 0, rxindex));

                    getdata(rxdata, Framelen);


                    // After a full frame is delivered, the decoder goes back to searching for a
                    // header.
                    headindex = 0;
                    rxindex = 0;
                    head = false;
                    Framelen = 0;
                }
            }

        }


    }

    boolean initIO = true;

    /**
     * Acts on one complete frame by its type byte at index 2. 0x50 is the result of setting a pin,
     * 0x52 and 0x53 report one pin or channel each, and 0x60 and 0x61 carry temperature and
     * humidity in byte 4.
     */
    void getdata(byte[] buf, int len) {

        if (buf[0] == 0x4E && buf[1] == 0x4F) {

            if (buf[2] == 0x50) {

                // Byte 4 is 0x01 when the device accepted the pin set. Otherwise the stored state
                // is flipped back and the switch the user touched is reset to match.
                if (buf[4] == 0x01) {

                    showTextToast(getResources().getText(R.string.iosetok).toString());
                    gpio.get(IOset_index).on = targetval;

                } else {
                    gpio.get(IOset_index).on = !targetval;
                    if (nowsetSW != null) nowsetSW.setChecked(gpio.get(IOset_index).on);

                }


            }


            byte type = buf[2];


            // READ GPIO OK
            if (buf[2] == 0x52) {

                boolean setv;

                // Each 0x52 reply adds one pin, and restarting readio is what moves the read
                // sequence on to its next step.
                if (buf[5] == 0x01) setv = true;
                else setv = false;

                gpio.add(new GPIO(buf[4], setv));
                readio.restart();

            }

            // read pwm ok
            if (buf[2] == 0x53) {

                // The duty value is read unsigned, so byte 0xC8 becomes 200 rather than -56.
                int val = buf[6] & 0xff;

                boolean setv;

                if (buf[5] == 0x01) setv = true;
                else setv = false;

                pwm.add(new PWM(buf[4], val, setv));
                // The PWM reply also restarts pwmsend, so the periodic PWM sender is running by
                // the time the controls appear.
                readio.restart();
                pwmsend.restart();

            }

            if (buf[2] == 0x60) {

                // Temperature is taken as a signed byte, so 0xFB shows as -5℃.
                tempValC = buf[4];

                view3.findViewById(R.id.readsetingt).setVisibility(View.GONE);
                ((TextView) view3.findViewById(R.id.tempv)).setText(tempValC + "\u2103");


                if (!IOmode) tempviews.setVisibility(View.VISIBLE);
            }

            if (buf[2] == 0x61) {

                // Humidity is masked to 0..255, so 0xFB shows as 251%.
                humi = (int) buf[4] & 0xff;
                ((TextView) view3.findViewById(R.id.humv)).setText(humi + "%");
                if (!IOmode) humviews.setVisibility(View.VISIBLE);
            }

        }


    }


    /**
     * Sends a colour as a 9-byte frame: header, type 0x30, length 4, then R, G, B and alpha, then
     * a checksum. The loop XORs sed[3] to sed[7] into sed[2]. For 0xff202020: 0x30^0x04 = 0x34,
     * then ^0x20 three times gives 0x14, and ^0xFF gives 0xEB.
     */
    void sendColor(int rgb) {

        byte[] sed = new byte[9];

        sed[0] = 0x4E;
        sed[1] = 0x4F;
        sed[2] = 0x30;

        sed[3] = 0x04;

        sed[4] = (byte) (((rgb >> 16) & 0xff) & 0xff);
        sed[5] = (byte) (((rgb >> 8) & 0xff) & 0xff);
        sed[6] = (byte) (((rgb >> 0) & 0xff) & 0xff);
        sed[7] = (byte) (((rgb >> 24) & 0xff) & 0xff);

        byte checksum = sed[2];
        for (int i = 0; i < 5; i++) checksum = (byte) (checksum ^ sed[i + 3]);

        sed[8] = checksum;

        if (!BLEON)
            mChatService.write(sed);
        else
            mBLE_Service.Write(sed);
    }

    int txs = 0;
    int rxs = 0;

    /**
     * Runs every 500 ms. Doubling the counts gives bytes per second, so 60 bytes received in one
     * tick shows "RX: 120B/s".
     */
    private void updatecount() {

        sptx.setText("TX: " + txs * 2 + "B/s");
        sprx.setText("RX: " + rxs * 2 + "B/s");

        txs = 0;
        rxs = 0;
    }

    /**
     * Works as a toggle: a connected link is disconnected; otherwise a connection is started. For
     * BLE, the UUIDs are set and any previous connection is dropped before connecting again.
     */
    void Try_Connect() {

        if (mdevice == null) return;

        if (BLEON) {

            if (mBLE_Service == null) return;

            if (mBLE_Service.getConnectionState() == 3) {
                mBLE_Service.disconnect();
                return;
            }

            mBLE_Service.setUUID(sevice, txo, rxi);
            mBLE_Service.disconnect();
            mBLE_Service.connect(mdevice, this);

        } else {

            if (mChatService == null) return;

            if (mChatService.getState() == 3) {
                mChatService.stop();
                return;
            }

            mChatService.connect(mdevice);
        }
    }

    int readIndex = 0;
    boolean readt = true;

    /**
     * In temperature mode this alternates requests every 1200 ms: temperature on one tick,
     * humidity on the next. Each answer arrives as its own 0x60 or 0x61 frame.
     */
    Timer readTemp = new Timer(1200, new Runnable() {
        @Override
        public void run() {

            if (readt) {

                if (!BLEON) mChatService.write(cmdreadtemp);

                else mBLE_Service.Write(cmdreadtemp);

            } else {

                if (!BLEON) mChatService.write(cmdreadhumi);

                else mBLE_Service.Write(cmdreadhumi);
            }

            readt = !readt;

        }
    });

    /**
     * Requests the pin list with a type-0x52 frame and starts an empty gpio list for the replies.
     * Setting initIO blocks setIO and setpwm from sending until initIO_Views has run.
     */
    private void readIO() {

        byte[] cmd = {0x4E, 0x4F, 0x52, 0x00, 0x52};
        if (gpio != null) gpio.clear();
        gpio = new ArrayList<GPIO>();

        if (!BLEON) mChatService.write(cmd);
        else mBLE_Service.Write(cmd);

        initIO = true;


    }


    /**
     * Requests the PWM channel list with a type-0x53 frame and starts an empty pwm list for the
     * replies.
     */
    private void readPWM() {

        byte[] cmd = {0x4E, 0x4F, 0x53, 0x00, 0x53};

        if (pwm != null) pwm.clear();
        pwm = new ArrayList<PWM>();

        if (!BLEON) mChatService.write(cmd);
        else mBLE_Service.Write(cmd);

    }

    /**
     * Each tick runs one step and then stops. Step 0 reads pins, step 1 reads PWM channels, and
     * later steps build the controls and clear initIO. The next step only runs once something
     * restarts the timer, such as a read reply or message 103. With IOmode off, the sequence hands
     * over to readTemp instead.
     */
    Timer readio = new Timer(300, new Runnable() {
        @Override
        public void run() {

            if (!IOmode) {

                ((TextView) view3.findViewById(R.id.readsetingt)).setText(getResources().getText(R.string.ioreadtemp));
                readTemp.restart();

                readio.stop();
                return;
            }

            if (readIndex == 0) {
                ((TextView) view3.findViewById(R.id.readsetingt)).setText(getResources().getText(R.string.ioreadio));
                readIO();
                readio.setInterval(300);
            } else if (readIndex == 1) {
                readPWM();
            } else {

                initIO_Views();
                initIO = false;
            }

            readIndex++;

            readio.stop();
        }
    });


    /**
     * Builds a 7-byte set-pin frame (type 0x50, length 2, pin, value) and records the requested
     * value for getdata. For pin 0x05 on, the checksum is 0x50^0x02^0x05^0x01 = 0x56. The frame is
     * built but not sent while initIO is still set.
     */
    private void setIO(byte pin, byte set) {

        byte[] cmd = new byte[7];

        if (set == 0) targetval = false;
        else targetval = true;

        cmd[0] = 0x4E;
        cmd[1] = 0x4F;
        cmd[2] = 0x50;
        cmd[3] = 0x02;
        cmd[4] = pin;
        cmd[5] = set;

        byte checksum = cmd[2];
        for (int i = 0; i < 3; i++) checksum = (byte) (checksum ^ cmd[i + 3]);

        cmd[6] = checksum;

        if (initIO) return;


        if (!BLEON) mChatService.write(cmd);
        else mBLE_Service.Write(cmd);


    }

    /**
     * Builds an 8-byte PWM frame (type 0x51, length 3, channel, on flag, duty). For channel 1 on
     * at 0x80, the checksum is 0x51^0x03^0x01^0x01^0x80 = 0xD2. Instead of sending directly, it
     * stores the frame for pwmsend, so slider drags faster than 250 ms send only the newest value.
     */
    private void setpwm(byte ch, byte set, byte cnt) {

        byte[] cmd = new byte[8];

        cmd[0] = 0x4E;
        cmd[1] = 0x4F;
        cmd[2] = 0x51;
        cmd[3] = 0x03;
        cmd[4] = ch;
        cmd[5] = set;
        cmd[6] = cnt;

        byte checksum = cmd[2];
        for (int i = 0; i < 4; i++) checksum = (byte) (checksum ^ cmd[i + 3]);

        cmd[7] = checksum;

        if (initIO) return;

        // The latest command is sent by the pwmsend timer
        pwmSet = cmd;
        pwmready = true;

        if (!pwmsend.getIsTicking()) pwmsend.restart();

    }

    boolean pwmready = false;

    /**
     * Every 250 ms it sends the stored PWM frame if a new one is waiting, then clears the flag so
     * the same frame is not resent.
     */
    Timer pwmsend = new Timer(250, new Runnable() {
        @Override
        public void run() {

            if (pwmready) {
                if (!BLEON) mChatService.write(pwmSet);
                else mBLE_Service.Write(pwmSet);

                pwmready = false;

            }
        }
    });

    /**
     * Layout click handler for the PWM and pin switches. Each switch sends its new on/off state
     * for the channel or pin its row currently selects.
     */
    public void SW_Click(View v) {

        int index;


        switch (v.getId()) {

            case R.id.mswitchbutton:

                if (pwm == null) return;

                if (Pwmsw.isChecked()) {

                    // The PWM switch sends the current slider value along with the on flag, so
                    // switching on restores the chosen duty.
                    setpwm(pwm.get(0).ch, (byte) 0x01, (byte) (pwmSb.getProgress() & 0xff));
                } else {
                    setpwm(pwm.get(0).ch, (byte) 0x00, (byte) (pwmSb.getProgress() & 0xff));
                }

                break;

            case R.id.pswitchbutton:

                if (pwm == null) return;

                if (Pwmsw2.isChecked()) {

                    setpwm(pwm.get(1).ch, (byte) 0x01, (byte) (pwmSb2.getProgress() & 0xff));
                } else {
                    setpwm(pwm.get(1).ch, (byte) 0x00, (byte) (pwmSb2.getProgress() & 0xff));
                }
                break;


            case R.id.switchbutton0:


                // The pin comes from the row's wheel position. The same position is kept in
                // IOset_index so the 0x50 reply updates the right gpio entry.
                IOset_index = wheelViews[0].getSelectedItemPosition();
                index = wheelViews[0].getSelectedItemPosition();
                if (gpio == null) return;
                if (sws[0].isChecked()) {

                    setIO(gpio.get(index).pin, (byte) 0x01);

                } else
                    setIO(gpio.get(index).pin, (byte) 0x00);


                // Remembers which switch to reset if the device rejects this pin set.
                nowsetSW = sws[0];

                break;

            case R.id.switchbutton1:

                IOset_index = wheelViews[1].getSelectedItemPosition();
                index = wheelViews[1].getSelectedItemPosition();
                if (gpio == null) return;
                if (sws[1].isChecked()) {

                    setIO(gpio.get(index).pin, (byte) 0x01);

                } else
                    setIO(gpio.get(index).pin, (byte) 0x00);


                nowsetSW = sws[1];
                break;

            case R.id.switchbutton2:

                IOset_index = wheelViews[2].getSelectedItemPosition();
                index = wheelViews[2].getSelectedItemPosition();
                if (gpio == null) return;
                if (sws[2].isChecked()) {

                    setIO(gpio.get(index).pin, (byte) 0x01);

                } else
                    setIO(gpio.get(index).pin, (byte) 0x00);


                nowsetSW = sws[2];
                break;
            case R.id.switchbutton3:

                IOset_index = wheelViews[3].getSelectedItemPosition();
                index = wheelViews[3].getSelectedItemPosition();
                if (gpio == null) return;
                if (sws[3].isChecked()) {

                    setIO(gpio.get(index).pin, (byte) 0x01);

                } else
                    setIO(gpio.get(index).pin, (byte) 0x00);

                nowsetSW = sws[3];
                break;

        }

    }

    SwitchButton nowsetSW;


    /**
     * Message codes that both services post to mHandler. The handler treats 100, 101 and 103 as
     * further codes beyond these.
     */
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;

    public static final int MESSAGE_STATE_CHANGE = 1;

    private final Handler tHandler = new Handler();

    /**
     * Appends text to the terminal and keeps it bounded. Once it passes 1000 characters, as many
     * leading characters as the new text has are dropped first. For example, 1005 characters plus
     * 10 new ones leaves 1005.
     */
    public void show_data(String strdata) {

        String datasv = msg_Text.getText().toString();
        if (datasv.length() > 1000) {

            String str = msg_Text.getText().toString();
            String res = str.substring(Math.min(strdata.length(), str.length()), str.length());
            msg_Text.setText(res);


        }
        msg_Text.append(strdata);


        // Scrolling is posted as a separate message instead of being done inline.
        tHandler.post(mScrollToBottom);

    }

    private Runnable mScrollToBottom = new Runnable() {
        public void run() {
            // Scrolls to the bottom by the amount the content is taller than the scroll view.
            // Nothing happens when everything already fits.
            int off = mLayout.getMeasuredHeight() - mScrollView.getHeight();
            if (off > 0) mScrollView.scrollTo(0, off);

        }
    };


    /**
     * Formats bytes as spaced hex or as GBK text, depending on the RX or TX hex checkbox chosen by
     * isSent, and then appends them to the terminal.
     */
    void Display_Data(byte[] readBuf, int len, boolean isSent) {


        boolean ish = false;
        String str = "";
        if (isSent) ish = ((CheckBox) view1.findViewById(R.id.txhex)).isChecked();
        else ish = ((CheckBox) view1.findViewById(R.id.rxhex)).isChecked();


        if (ish) str = getHexString(readBuf, 0, len);
        else {

            try {

                str = new String(readBuf, 0, len, "GBK");

            } catch (UnsupportedEncodingException e) {

                throw new RuntimeException("Unsupported   encoding   type.");
            }
        }

        show_data(str);
    }


    /**
     * Sends the input box contents when the link reports state 3. Input that is empty or only
     * spaces sends nothing. The TX hex checkbox chooses between GBK text bytes and hex parsing.
     * The view argument is not used, so the auto-send timer can call it with null.
     */
    public void sendMessage(View v) {


        if (!BLEON) {

            if (mChatService.getState() != 3) {
                showTextToast(getString(R.string.connectf));
                return;
            }

        } else {


            if (mBLE_Service.getConnectionState() != 3) {
                showTextToast(getString(R.string.connectf));
                return;
            }
        }

        String message = ((EditText) view1.findViewById(R.id.datain)).getText().toString();
        if (message == null) return;
        if (message.replaceAll(" ", "").equals("")) return;

        byte[] senData = null;

        if (message.length() > 0) {

            if (!((CheckBox) view1.findViewById(R.id.txhex)).isChecked()) {
                try {
                    senData = message.getBytes("GBK");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else {

                senData = getStringhex(message);

            }


            if (!BLEON)
                mChatService.write(senData);
            else
                mBLE_Service.Write(senData);
        }
    }


    /**
     * Formats len bytes starting at index as two hex digits plus a space each, so {0x0A, 0xFF}
     * becomes "0A FF ".
     */
    public String getHexString(byte[] raw, int index, int len) {

        StringBuffer sb = new StringBuffer();
        for (int i = index; i < index + len; i++) {
            int cutInt = raw[i] & 0xff;
            sb.append(HEX_CHAR_TABLE[cutInt >>> 4]);
            sb.append(HEX_CHAR_TABLE[cutInt & 0x0f]);
            sb.append(" ");
        }

        return sb.toString();
    }

    /**
     * Formats one byte as two hex digits with no separator, so 5 becomes "05".
     */
    String getByteString(byte data) {

        StringBuffer sb = new StringBuffer();
        int cutInt = data & 0xff;
        sb.append(HEX_CHAR_TABLE[cutInt >>> 4]);
        sb.append(HEX_CHAR_TABLE[cutInt & 0x0f]);
        return sb.toString();
    }

    /**
     * Parses hex text into bytes after removing spaces. Non-hex characters are skipped, and two
     * digits make one byte. For example, "1A 2" becomes "1A2", a 1-byte buffer, and yields {0x1A};
     * the lone '2' is dropped by the size check.
     */
    public byte[] getStringhex(String str) {

        str = str.replaceAll(" ", "");
        char[] schar = str.toCharArray();

        byte[] buf = new byte[schar.length / 2];

        int cs = 0;
        int index = 0;
        int pos = 0;

        for (int i = 0; i < schar.length; i++) {

            // a trailing single nibble has no room in the buffer
            if (pos >= buf.length) break;

            cs = schar[i] & 0xff;

            if ((cs > 47 && cs < 58) || (cs > 64 && cs < 71) || (cs > 96 && cs < 103)) {


                if (index == 0) {

                    // The first digit of a pair fills the high nibble. 'F' gives 15 * 16 = 240,
                    // stored as 0xF0.
                    buf[pos] |= getASCvalue(schar[i]) * 16;
                    index++;

                } else {

                    buf[pos] |= getASCvalue(schar[i]);
                    pos++;
                    index = 0;

                }


            }else
            {
                if(cs==32)
                {
                    if(index!=0) {

                        pos++;
                        index = 0;

                    }
                }

            }


        }
        // Trims the buffer to the bytes actually completed.
        return java.util.Arrays.copyOf(buf, pos);
    }


    DialogWrapper wrapper;

    /**
     * Shows a dialog to edit the auto-send period, prefilled with oldname. On OK, a non-empty
     * value is stored in autosendtime and saved. A non-zero value updates the interval and stops
     * auto send; zero stops it and leaves it unconfigured.
     */
    private void SendSeting(String title, String oldname) {

        View dialogView = LayoutInflater.from(this).inflate(R.layout.add_editsen, null);
        wrapper = new DialogWrapper(dialogView);

        wrapper.setnametext(oldname);
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(dialogView)
                .setPositiveButton(getString(R.string.butok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        String value = wrapper.getTitleField().getText().toString();


                        Log.d("UI", "autosendtime: " + value);

                        if (value != null && value.length() > 0) {


                            autosendtime = Integer.valueOf(value);
                            Log.d("UI", "this is number " + value);


                            if (autosendtime != 0) {
                                autoSent.stop();
                                autoSent.setInterval(autosendtime);
                                ((TextView) view1.findViewById(R.id.autost)).setText(autosendtime + " ms");


                            } else {

                                autoSent.stop();
                                autosendtime = 0;
                                ((TextView) view1.findViewById(R.id.autost)).setText(autosendtime + " ms");

                            }

                            Save_Atime(autosendtime);
                        }


                        Log.d("UI", "Dialog finish !");

                    }

                }).setNegativeButton(getString(R.string.canled), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {


            }
        })

                .show();

    }


    /**
     * Converts one hex digit character, in either case, to its value 0..15. Any other character
     * yields 0.
     */
    public static byte getASCvalue(char bstr) {
        switch (bstr) {
            case '0':
                break;
            case '1':
                return 1;
            case '2':
                return 2;
            case '3':
                return 3;
            case '4':
                return 4;
            case '5':
                return 5;
            case '6':
                return 6;
            case '7':
                return 7;
            case '8':
                return 8;
            case '9':
                return 9;
            case 'a':
            case 'A':
                return 10;
            case 'B':
            case 'b':
                return 11;
            case 'C':
            case 'c':
                return 12;
            case 'd':
            case 'D':
                return 13;
            case 'E':
            case 'e':
                return 14;
            case 'F':
            case 'f':
                return 15;
            default:
                return 0;

        }
        return 0;

    }

    /**
     * Tapping a preset pad makes it the only selected pad, shows its channels, and sends its
     * colour with sendColor, the same way the picker does.
     */
    ColorView.OnColorSelectedListener mcolorSel = new ColorView.OnColorSelectedListener() {
        @Override
        public void onColorSelected(View view, int color) {

            disablePad();
            ((ColorView) view).setSelect(true);
            int r, g, b, a;
            a = color >> 24 & 0xff;
            r = color >> 16 & 0xff;
            g = color >> 8 & 0xff;
            b = color >> 0 & 0xff;

            colortv.setText("R:" + r + " G:" + g + " B:" + b + " A:" + a);

            sendColor(color);
        }
    };

    AdapterView.OnItemSelectedListener mspSel = new AdapterView.OnItemSelectedListener() {


        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            if (gpio == null) return;
            Log.e(TAG, "sel " + position);

            if (id == R.id.gpiosel0) sws[0].setChecked(gpio.get(position).on);
            if (id == R.id.gpiosel1) sws[1].setChecked(gpio.get(position).on);
            if (id == R.id.gpiosel2) sws[2].setChecked(gpio.get(position).on);
            if (id == R.id.gpiosel3) sws[3].setChecked(gpio.get(position).on);


        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };


}
