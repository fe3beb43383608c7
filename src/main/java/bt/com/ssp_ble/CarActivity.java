/*
 * Drives a remote-controlled car over Bluetooth, using either a BLE link (SpBLE) or a classic SPP
 * link (BluetoothChatService). The launching intent supplies the device, the link type and, for
 * BLE, three UUIDs; onCreate connects shortly afterwards through a delay timer. Each car button
 * holds one-byte commands, and its press callback hands them to sendcmd, which picks the transport
 * from BLEON. Both services report back through mHandler, which updates the status text, shows
 * toasts, closes the screen when an established link drops, and passes received bytes to decodeIO.
 * That method assembles frames that begin with 'N','O' and logs them.
 */
package bt.com.ssp_ble;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import bt.com.ssp_ble.bt.com.ssp_ble.ui.CircleButton;
import bt.com.ssp_ble.bt.com.ssp_ble.ui.addButton;
import bt.com.ssp_ble.bt.com.ssp_ble.ui.decButton;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class CarActivity extends Activity {
    /**
     * Message codes for mHandler's what field. The handler also reacts to 100, where arg1 is
     * appended to the device info text, and to 101, where an arg1 of 0 or 1 selects a service
     * error or a notify failure message.
     */
    public final static int MESSAGE_DEVICE_NAME = 4;
    public final static int MESSAGE_STATE_CHANGE = 1;
    public final static int MESSAGE_READ = 2;
    public final static int MESSAGE_WRITE = 3;
    public final static String TOAST = "toast";
    public final static int MESSAGE_TOAST = 5;
    public final static String DEVICE_NAME = "device_name";
    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    /**
     * Indexed by a nibble value from 0 to 15 in getByteString.
     */
    static final char[] HEX_CHAR_TABLE = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    Timer CountT;
    String DeviceInfo;
    BluetoothDevice mdevice;
    Button Connentbut;
    TextView btinf;
    Timer autoSent;
    /**
     * Set in onCreate and used by gowebtb and gowebmw to start the browser intent.
     */
    static Context mcontext;
    String BT_Type;
    /**
     * True only when the intent type is "[BLE]". It stays false when the type extra is null.
     * sendcmd, sendColor and Try_Connect branch on it.
     */
    boolean BLEON;
    SpBLE mBLE_Service;
    /**
     * Parsed from the intent strings and passed to setUUID before every BLE connect attempt.
     */
    UUID sevice, txo, rxi;
    Timer delayStart;
    //CAR
    CircleButton cup, cdown, cleft, cright, cstart;
    CircleButton ctrl, ctrr;
    CircleButton cb_info, cb_taobao, cb_home;
    decButton cadd, cdec;
    addButton adb;
    View addview;
    public void mbackk(View v){
        finish();
    }
    private String mConnectedDeviceName = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothChatService mChatService = null;
    String TAG ="CarControl";
    String UART_UUID, TXO_UUID, RXI_UUID;
    boolean IOmode=true;
    ViewPager viewPager;
    View view1,view2;
    /**
     * Three info panels; showpage keeps exactly one of them visible.
     */
    View[] shview=new View[3];
    List<View> viewList;
    /**
     * A single-byte buffer shared by all four long-click listeners. longclickData points at it, so
     * writing lonc[0] changes what longclickt sends next.
     */
    byte[] lonc=new byte[1];
    byte[] longclickData=null;
    //new timer for long click
    Timer longclickt = new Timer(300, new Runnable() {
        @Override
        public void run() {
            if(longclickData==null){
                longclickt.stop();
                return;
            }
            sendcmd(longclickData);
        }
    });
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置无信号栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main2);
        mcontext = this;
        Intent newIntent = getIntent();
        //Init View
        initialViews();
        btinf= findViewById(R.id.info);
        // The type string decides the transport. For "[BLE]" all three UUID extras must be
        // present, because UUID.fromString throws on null or malformed text.
        mdevice = newIntent.getParcelableExtra(DeviceListActivity.EXTRAS_DEVICE);
        BT_Type = newIntent.getStringExtra(DeviceListActivity.EXTRAS_TYPE);
        IOmode=newIntent.getBooleanExtra("IOmode",true);
        if (null != BT_Type) {
            if (BT_Type.equals("[BLE]") || BT_Type == "[BLE]") {
                BLEON = true;
                UART_UUID = newIntent.getStringExtra(DeviceListActivity.EXTRAS_UART);
                TXO_UUID = newIntent.getStringExtra(DeviceListActivity.EXTRAS_TXO);
                RXI_UUID = newIntent.getStringExtra(DeviceListActivity.EXTRAS_RXI);
                sevice = UUID.fromString(UART_UUID);
                txo = UUID.fromString(TXO_UUID);
                rxi = UUID.fromString(RXI_UUID);
                btinf.setText("  " + mdevice.getAddress() + "   " + "BLE");
                DeviceInfo = "  " + mdevice.getAddress() + "   " + "BLE";
            } else {
                BLEON = false;
                btinf.setText("  " + mdevice.getAddress() + "   " + "SPP");
                DeviceInfo = "  " + mdevice.getAddress() + "   " + "SPP";
            }

        }
        if (mdevice != null)
            ((TextView) (findViewById(R.id.devicenam))).setText(mdevice.getName());
        mcontext = this;
        // With no adapter the screen closes before any service or connect timer is built.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            finish();
            return;
        }
        // Built for both link types, because act_end and onDestroy query or disconnect it without
        // a null check.
        mBLE_Service = new SpBLE(this, mHandler);
        //该定时器用于延迟连接
        delayStart = new Timer(100, new Runnable() {
            @Override
            public void run() {
                Try_Connect();
                delayStart.stop();
            }
        });
        if (mdevice != null)
            delayStart.restart();
        findViewById(R.id.titlelay).setVisibility(View.GONE);
    }

    /**
     * 初始化界面
     */
    void initialViews() {
        getLayoutInflater();
        //Car control()
        LayoutInflater inflater = LayoutInflater.from(this);
        view1 = inflater.inflate(R.layout.page0_main, null);
        view2 = inflater.inflate(R.layout.car_control, null);
        viewList = new ArrayList<View>();// 将要分页显示的View装入数组中
        viewList.add(view2);
        viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(new MyViewPagerAdapter(viewList));
        viewPager.setCurrentItem(0);// 初始化显示第一个页面
        cb_info = view2.findViewById(R.id.cbinfo);
        cb_taobao = view2.findViewById(R.id.cbtaobao);
        cb_home = view2.findViewById(R.id.cbab);
        addview = view2.findViewById(R.id.addbuts);
        adb = (addButton) view2.findViewById(R.id.cadd);
        // Sends the same 'j' and 'i' bytes as cadd and cdec.
        adb.cmd1 = new byte[]{(byte) 'j'};
        adb.cmd2 = new byte[]{(byte) 'i'};
        cup = view2.findViewById(R.id.up);
        cup.candouble = true;
        // The listener stores this button's long-press byte in lonc and starts the repeat.
        // Returning false leaves the long click unconsumed, so the button's own handling still
        // runs.
        cup.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                cup.setLongClick();
                lonc[0] = 'k';
                longclickData = lonc;
                longclickt.restart();
                return false;
            }
        });
        cup.cmd1 = new byte[]{(byte) 'a'};
        cup.cmd2 = new byte[]{(byte) 'l'};
        cleft = view2.findViewById(R.id.left);
        cleft.cmd1 = new byte[]{(byte) 'c'};
        cleft.cmd2 = new byte[]{(byte) 'c'};
        cleft.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                cleft.setLongClick();
                lonc[0] = 'p';
                longclickData = lonc;
                longclickt.restart();
                return false;
            }
        });
        cstart = view2.findViewById(R.id.start);
        cstart.candouble = false;
        cstart.dif = true;
        cstart.cmd1 = new byte[]{(byte) 'e'};
        cstart.cmd2 = new byte[]{(byte) 'e'};
        cright = view2.findViewById(R.id.right);
        cright.cmd1 = new byte[]{(byte) 'd'};
        cright.cmd2 = new byte[]{(byte) 'd'};
        cright.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                cright.setLongClick();
                lonc[0] = 'q';
                longclickData = lonc;
                longclickt.restart();
                return false;
            }
        });
        ctrl = view2.findViewById(R.id.trunl);
        ctrl.candouble = false;
        ctrl.showam = true;
        ctrl.cmd1 = new byte[]{(byte) 'g'};
        ctrl.cmd2 = new byte[]{(byte) 'g'};
        ctrr = view2.findViewById(R.id.trunr);
        ctrr.candouble = false;
        ctrr.showam = true;
        ctrr.cmd1 = new byte[]{(byte) 'h'};
        ctrr.cmd2 = new byte[]{(byte) 'h'};
        cdown = view2.findViewById(R.id.down);
        cdown.candouble = true;
        cdown.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                cdown.setLongClick();
                lonc[0] = 'm';
                longclickData = lonc;
                longclickt.restart();
                return false;
            }
        });
        cdown.cmd1 = new byte[]{(byte) 'b'};
        cdown.cmd2 = new byte[]{(byte) 'o'};
        cadd = (decButton) view2.findViewById(R.id.add);
        cadd.cmd1 = new byte[]{(byte) 'j'};
        cadd.cmd2 = new byte[]{(byte) 'j'};
        cdec = (decButton) view2.findViewById(R.id.dec);
        cdec.cmd1 = new byte[]{(byte) 'i'};
        cdec.cmd2 = new byte[]{(byte) 'i'};
        shview[0] = view2.findViewById(R.id.carinfop1);
        shview[1] = view2.findViewById(R.id.carinfop2);
        shview[2] = view2.findViewById(R.id.carinfop3);
        //INIT
        showpage(0);
        cb_info.setonpress(new CircleButton.OnPressed() {
            @Override
            public void onimgPressed(int istouch, byte[] cmd) {
                showpage(0);
            }
        });
        cb_taobao.setonpress(new CircleButton.OnPressed() {
            @Override
            public void onimgPressed(int istouch, byte[] cmd) {
                showpage(1);
            }
        });
        cb_home.setonpress(new CircleButton.OnPressed() {
            @Override
            public void onimgPressed(int istouch, byte[] cmd) {
                showpage(2);
            }
        });
        //Operation
        showlock(-1);
        // While longclickt is ticking, the normal command is skipped so it does not interleave
        // with the repeated long-press byte. An istouch of 0 stops the repeat. An istouch of 1
        // passes this button's index (0 to 3 across the four direction buttons) to showlock.
        cup.setonpress(new CircleButton.OnPressed() {
            @Override
            public void onimgPressed(int istouch, byte[] cmd) {
                if (!longclickt.getIsTicking()) sendcmd(cmd);
                if (0 == istouch) longclickt.stop();
                if (1 == istouch) showlock(0);
            }
        });
        cleft.setonpress(new CircleButton.OnPressed() {
            @Override
            public void onimgPressed(int istouch, byte[] cmd) {
                if (!longclickt.getIsTicking()) sendcmd(cmd);
                if (0 == istouch) longclickt.stop();
                if (1 == istouch) showlock(1);
            }
        });
        cright.setonpress(new CircleButton.OnPressed() {
            @Override
            public void onimgPressed(int istouch, byte[] cmd) {
                if (!longclickt.getIsTicking()) sendcmd(cmd);
                if (0 == istouch) longclickt.stop();
                if (1 == istouch) showlock(2);
            }
        });
        cdown.setonpress(new CircleButton.OnPressed() {
            @Override
            public void onimgPressed(int istouch, byte[] cmd) {
                if (!longclickt.getIsTicking()) sendcmd(cmd);
                if (0 == istouch) longclickt.stop();
                if (1 == istouch) showlock(3);
            }
        });
        // Unlike the direction buttons, start always sends its byte, even during a repeat. It also
        // stops the repeat when istouch is 0.
        cstart.setonpress(new CircleButton.OnPressed() {
            @Override
            public void onimgPressed(int istouch, byte[] cmd) {
                sendcmd(cmd);
                if (0 == istouch) longclickt.stop();
                showlock(-1);
            }
        });
        // These buttons send directly and never touch the long-click timer.
        adb.setonpress(new addButton.OnPressed() {
            @Override
            public void onimgPressed(int istouch, byte[] cmd) {
                sendcmd(cmd);
            }
        });
        ctrr.setonpress(new CircleButton.OnPressed() {
            @Override
            public void onimgPressed(int istouch, byte[] cmd) {
                sendcmd(cmd);
            }
        });
        ctrl.setonpress(new CircleButton.OnPressed() {
            @Override
            public void onimgPressed(int istouch, byte[] cmd) {
                sendcmd(cmd);
            }
        });
        cadd.setonpress(new decButton.OnPressed() {
            @Override
            public void onimgPressed(int istouch, byte[] cmd) {
                sendcmd(cmd);
            }
        });
        cdec.setonpress(new decButton.OnPressed() {
            @Override
            public void onimgPressed(int istouch, byte[] cmd) {
                sendcmd(cmd);
            }
        });
    }

    /**
     * Clears the lock state of all four direction buttons. The indices -1 to 3 used by the
     * callbacks all end with every direction button unlocked.
     */
    private void showlock(int index) {
        cleft.setlock(false);
        cright.setlock(false);
        cdown.setlock(false);
        cup.setlock(false);
        if (index < 0) return;
    }

    /**
     * Indexes of 3 or more are ignored. Otherwise it hides all panels and the add-button row,
     * shows shview[index], unlocks the three selector buttons and locks only the matching one. The
     * add-button row reappears only for index 0.
     */
    private void showpage(int index) {
        if (index >= 3) return;
        shview[0].setVisibility(View.GONE);
        shview[1].setVisibility(View.GONE);
        shview[2].setVisibility(View.GONE);
        addview.setVisibility(View.GONE);
        shview[index].setVisibility(View.VISIBLE);
        cb_info.setlock(false);
        cb_taobao.setlock(false);
        cb_info.setlock(false);
        cb_home.setlock(false);
        switch (index) {
            case 0:
                cb_info.setlock(true);
                addview.setVisibility(View.VISIBLE);
                break;
            case 1:
                cb_taobao.setlock(true);
                break;
            case 2:
                cb_home.setlock(true);
                break;
        }
    }

    /**
     * A null buffer is ignored. buf must hold at least one byte, since only buf[0] is logged; for
     * example, 'a' logs "tx 61".
     */
    void sendcmd(byte[] buf) {
        if (buf == null) return;
        Log.e(TAG, "tx " + getByteString(buf[0]));
        if (!BLEON) mChatService.write(buf);
        else mBLE_Service.Write(buf);
    }

    /**
     * Builds a nine-byte frame: 'N','O', 0x30, 0x04, then R, G and B from the low 24 bits of
     * color, W from its top byte, and an XOR checksum of bytes 2 to 7. For color 0x11223344 the
     * payload is 22 33 44 11 and the checksum is 0x30^0x04^0x22^0x33^0x44^0x11 = 0x70. The length
     * byte 4 gives 4+5 = 9 bytes, the same rule decodeIO uses.
     */
    void sendColor(int color) {
        byte[] buf = new byte[9];
        buf[0] = 'N';
        buf[1] = 'O';
        buf[2] = 0x30;
        buf[3] = 0x04;
        buf[4] = (byte) (color >> 16 & 0xff & 0xff);//R
        buf[5] = (byte) (color >> 8 & 0xff & 0xff);//G
        buf[6] = (byte) (color >> 0 & 0xff & 0xff);//B
        buf[7] = (byte) (color >> 24 & 0xff & 0xff);//W
        int i;
        byte cs = buf[2];
        for (i = 0; i < 5; i++)
            cs ^= buf[3 + i];
        buf[8] = cs;
        if (!BLEON) mChatService.write(buf);
        else mBLE_Service.Write(buf);
    }

    /**
     * Works as a toggle. If the active link reports state 3, it disconnects. Otherwise it sets the
     * UUIDs, drops any previous BLE link, and then connects. On SPP it does nothing until
     * setupChat has created the chat service.
     */
    void Try_Connect() {
        if (mdevice == null) return;
        if (BLEON) {
            if (mBLE_Service == null) return;
            // 3: connected
            if (mBLE_Service.getConnectionState() == 3) {
                mBLE_Service.disconnect();
            } else {
                mBLE_Service.setUUID(sevice, txo, rxi);
                mBLE_Service.disconnect();
                mBLE_Service.connect(mdevice, this);
            }
        } else {
            if (mChatService == null) return;
            // 3: connected
            if (mChatService.getState() == 3) {
                mChatService.stop();
            } else {
                mChatService.connect(mdevice);
            }
        }
    }

    /**
     * Routes the connect and back view ids. Back goes through act_end so that a live link asks for
     * confirmation first.
     */
    public void onclick(View v) {
        switch (v.getId()) {
            case R.id.connect: {
                Try_Connect();
                break;
            }
            case R.id.mback: {

                act_end();
                break;
            }
        }

    }

    private Toast toast = null;
    boolean connectOK = false;
    /**
     * Reuses one Toast, so a new message replaces the shown text instead of queueing another
     * toast.
     */
    private void showTextToast(String text) {
        if (toast == null) {
            toast = Toast.makeText(getApplicationContext(), text,
                    Toast.LENGTH_LONG);
            toast.setText(text);
        } else {
            toast.setText(text);
        }
        toast.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            act_end();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e(TAG, "++ ON START ++");
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        } else {
            if (mChatService == null) setupChat();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // onStart does not run again when the enable request returns, so the session is set up
        // here, and connected as on open, since this screen hides its connect button.
        if (requestCode == REQUEST_ENABLE_BT && mChatService == null) {
            setupChat();
            delayStart.restart();
        }
    }

    /**
     * Asks for confirmation when either link reports state 3. The positive button finishes the
     * activity, and onDestroy then stops both links. The negative button only dismisses the
     * dialog. With no live link the screen closes at once.
     */
    private void act_end() {
        // 3: connected
        if ((mChatService != null && mChatService.getState() == 3) || mBLE_Service.getConnectionState() == 3) {
            AlertDialog.Builder m_alterDia = new AlertDialog.Builder(this); // 定义一个弹出框对象

            m_alterDia.setIcon(android.R.drawable.ic_menu_info_details);
            m_alterDia.setTitle(getString(R.string.waring));

            m_alterDia.setMessage(getString(R.string.checkexit));

            m_alterDia.setPositiveButton(getString(R.string.disconnect),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });

            m_alterDia.setNegativeButton(getString(R.string.canled),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            m_alterDia.show();
        } else {
            finish();
        }
    }

    private void setupChat() {
        Log.d(TAG, "setupConnect()");
        // Creates the SPP service with mHandler as its callback. Until this runs, SPP connects
        // return early.
        mChatService = new BluetoothChatService(this, mHandler);
    }

    // 创建Handler接受从BluetoothCharService得到的消息进行相关的处理
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100:
                    btinf.setText(DeviceInfo+" "+msg.arg1);
                    break;
                case 101:
                    switch (msg.arg1){
                        case 0:
                            showTextToast("Service Error");
                            ((TextView)view1.findViewById(R.id.connectinfo)).setText("Service Error");
                            break;
                        case 1:
                            showTextToast("Enable Notify Fail!");
                            ((TextView)view1.findViewById(R.id.connectinfo)).setText("EN NotifyFail!");
                            break;
                    }
                    break;
                // State 3 latches connectOK and resets the decoder header state, so a new link
                // starts framing from scratch. States 1 and 0 restore the plain device text, and
                // they close the screen only after a link has once been established.
                case MESSAGE_STATE_CHANGE:
                    Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                    switch (msg.arg1) {
                        case 3: // connected
                            connectOK = true;
                            headindex = 0;
                            head = false;
                            break;
                        case 2: // connecting
                            break;
                        case 1: // listen
                        case 0: // none
                            btinf.setText(DeviceInfo);
                            if (connectOK) {
                                finish();
                            }
                            break;
                    }
                    break;
                case MESSAGE_WRITE:
                    byte[] writeBuf = (byte[]) msg.obj;
                    // arg1 is the number of bytes in obj that were written.
                    String writeMessage = getHexString(writeBuf, 0, msg.arg1);
                    Log.e(TAG, "TX " + writeMessage);
                    break;
                case MESSAGE_READ:
                    byte[] readBuf = (byte[]) msg.obj;
                    // arg1 is the count of valid bytes in readBuf.
                    decodeIO(readBuf, msg.arg1);
                    break;
                case MESSAGE_DEVICE_NAME:
                    // 保存连接设备的名称
                    mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
                    break;
                case MESSAGE_TOAST:
                    showTextToast(msg.getData().getString(TOAST));
                    break;
            }

        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mChatService != null) mChatService.stop();
        if (mBLE_Service != null) mBLE_Service.disconnect();
        Log.e(TAG, "--- ON DESTROY ---");
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        Log.e(TAG, "+ ON RESUME +");
        if (mChatService != null) {
            // 0: none
            if (mChatService.getState() == 0) {
                mChatService.start();
            }
        }
    }

    //Decode
    byte[] rxdata = new byte[1024];
    int rxindex = 0, Framelen = 0, headindex = 0;
    //解析返回数据
    boolean head = false;

    /**
     * A byte-by-byte state machine. While head is false it looks for 'N' and then 'O'. Any other
     * byte after 'N' restarts the search from that point without testing it as a new 'N'. Once the
     * header is found, the fourth stored byte sets Framelen to its value plus 5. For example, 0x04
     * gives a 9-byte frame. The completed frame is logged and all state is reset.
     */
    void decodeIO(byte[] buf, int len) {
        for (int i = 0; i < len; i++) {
            if (!head) {
                if (headindex == 0) {
                    if (buf[i] == (byte) 'N') {
                        headindex++;
                    } else {
                        headindex = 0;
                    }
                } else if (headindex == 1) {
                    if (buf[i] == (byte) 'O') {
                        headindex = 0;
                        rxindex = 0;
                        head = true;
                        Framelen = 0;
                        rxdata[rxindex++] = 'N';
                        rxdata[rxindex++] = buf[i];
                    } else {
                        headindex = 0;
                    }
                }
            } else {
                rxdata[rxindex++] = buf[i];
                if (rxindex == 4) {
                    // A length byte of 0 gives Framelen 5. The next byte then completes the frame,
                    // because the equality test only runs after rxindex has passed 4.
                    Framelen = (buf[i] & 0xff) + 5;
                } else if (rxindex == Framelen) {
                    Log.e(TAG, "Read " + getHexString(rxdata, 0, rxindex));
                    headindex = 0;
                    rxindex = 0;
                    head = false;
                    Framelen = 0;
                }
            }
        }
    }

    /**
     * Writes two uppercase hex digits and a space for each byte. The do-while runs twice, first
     * for the high nibble and then for the low one. For example, bytes 0x4E and 0x0A become "4E 0A
     * ".
     */
    public String getHexString(byte[] data, int offset, int dataLen) {
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = offset; i < offset + dataLen; i++) {
            int halfByte = (data[i] >>> 4) & 0x0F;
            int twoHalfBytes = 0;
            do {
                if ((0 <= halfByte) && (halfByte <= 9))
                    stringBuffer.append((char) ('0' + halfByte));
                else
                    stringBuffer.append((char) ('A' + (halfByte - 10)));
                halfByte = data[i] & 0x0F;
            } while (twoHalfBytes++ < 1);
            stringBuffer.append(" ");
        }
        return stringBuffer.toString();
    }

    /**
     * Same nibble loop as getHexString, but for a single byte, using HEX_CHAR_TABLE and adding no
     * trailing space. For example, 0x61 gives "61".
     */
    String getByteString(byte buf) {
        StringBuffer stringBuffer = new StringBuffer();
        int halfByte = (buf >>> 4) & 0x0F;
        int twoHalfBytes = 0;
        do {
            stringBuffer.append(HEX_CHAR_TABLE[halfByte]);
            halfByte = buf & 0x0F;
        } while (twoHalfBytes++ < 1);
        return stringBuffer.toString();
    }

    /**
     * Spaces are stripped first, and then hex digits are packed in pairs with the high nibble
     * first. Characters that are not hex digits are skipped without moving pos. An odd digit count
     * leaves the last digit in the high half of its byte: "1A2" gives 0x1A and 0x20. The buffer is
     * sized (length+1)/2 from all remaining characters.
     */
    public byte[] getStringhex(String str) {
        char[] schar = str.replaceAll(" ", "").toCharArray();
        byte index = 0;
        byte[] buf = new byte[(schar.length + 1) / 2];
        int pos = 0;
        for (int i = 0; i < schar.length; i++) {

            int value = schar[i] & 0xff;
            if ((value > 47 && value < 58) || (value > 64 && value < 71) || (value > 96 && value < 103)) {
                if (index == 0) {
                    index = 1;
                    buf[pos] |= getASCvalue(schar[i]) * 16;
                } else {
                    index = 0;
                    buf[pos] |= getASCvalue(schar[i]);
                    pos++;
                }
            }
            else if (value == 32) {
                if (index != 0) {
                    index = 0;
                    pos++;
                }
            }
        }
        return buf;

    }

    /**
     * Accepts upper- or lower-case hex digits and returns 0 for any other character.
     */
    public static byte getASCvalue(char asc) {
        byte re = 0;
        switch (asc) {
            case '0':
                re = 0;
                break;
            case '1':
                re = 1;
                break;
            case '2':
                re = 2;
                break;
            case '3':
                re = 3;
                break;
            case '4':
                re = 4;
                break;
            case '5':
                re = 5;
                break;
            case '6':
                re = 6;
                break;
            case '7':
                re = 7;
                break;
            case '8':
                re = 8;
                break;
            case '9':
                re = 9;
                break;
            case 'a':
            case 'A':
                re = 10;
                break;
            case 'b':
            case 'B':
                re = 11;
                break;
            case 'c':
            case 'C':
                re = 12;
                break;
            case 'd':
            case 'D':
                re = 13;
                break;
            case 'e':
            case 'E':
                re = 14;
                break;
            case 'f':
            case 'F':
                re = 15;
                break;
        }
        return re;
    }

    /**
     * Opens a fixed web page through ACTION_VIEW, using the context saved in onCreate.
     */
    public void gowebtb(View v) {
        Uri uri = Uri.parse("https://shop.example/");
        Intent web = new Intent(Intent.ACTION_VIEW, uri);
        mcontext.startActivity(web);
    }

    /**
     * Same as gowebtb, but for a different fixed page.
     */
    public void gowebmw(View v) {
        Uri uri = Uri.parse("http://www.vendor.example/");
        Intent web = new Intent(Intent.ACTION_VIEW, uri);
        mcontext.startActivity(web);
    }
}
