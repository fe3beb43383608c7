/*
 * Connects to one BLE beacon passed in by the launching intent, reads its settings, shows them as
 * an editable list and writes single changes back. Two Timer steps, connectT for connecting and
 * CMD_Timer for sending commands, are paced by messages that BLEIbeaconSet posts to mHandler.
 * After a connection, CMD_Timer walks CMD_Index through a read sequence, and each received reply
 * restarts it for the next step. Once getSet sets readInfoOK, the link is dropped. Later edits
 * build WriteData, reconnect, and send it with a header and XOR checksum through the same command
 * step, and writeBack checks the reply against CMDs[nowSet].
 */
package bt.com.ssp_ble;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class IbeanConnectActivity extends Activity {
    // Connection state reported by BLEIbeaconSet
    private static final int STATE_CONNECTED = 3;

    // Handler message types sent by BLEIbeaconSet
    private static final int MESSAGE_STATE_CHANGE = 1;
    private static final int MESSAGE_RECEIVED = 2;
    private static final int MESSAGE_WRITE = 3;
    private static final int MESSAGE_TOAST = 101;
    /**
     * Message types posted to mHandler that restart CMD_Timer. CMD_GoReadInfo also resets the step
     * counter, while CMD_TimeRead only re-arms the timer.
     */
    private static final int CMD_GoReadInfo = 105;
    private static final int CMD_TimeRead = 106;

    // Kinds of received data (msg.arg1 of MESSAGE_RECEIVED)
    private static final int CMD_BATTRY = 1;
    private static final int CMD_GetPara = 58;
    private static final int CMD_GetSet = 61;
    private static final int CMD_SET_UUID = 6;

    // Packet header and command codes
    private static final byte PageFlag1 = 78;
    private static final byte PageFlag2 = 79;
    /**
     * Command codes placed as the first byte of WriteData; CMDs maps list rows to them.
     */
    private static final byte SET_BEACON_UUID = 54;
    private static final byte SET_BEACON_MAJOR = 55;
    private static final byte SET_BEACON_MINOR = 56;
    private static final byte SET_BEACON_FINE_MEASURE_POWER = 57;
    private static final byte SET_BEACON_POWER = 64;
    private static final byte SET_BEACON_ADVERTISING_INTERVAL = 65;
    private static final byte SET_SERIAL_NUMBER = 66;
    private static final byte SET_DEVICE_NAME = 67;
    private static final byte SET_RESTART_PW = 68;
    private static final byte NEW_RESTART_PW = 69;

    String TAG = "IbeanConnectActivity";
    BluetoothDevice mdevice;
    private ListView mListView;
    private BluetoothAdapter mBluetoothAdapter;
    Context mc;
    BLEIbeaconSet ibean;
    IsetListAdapter msetAdap;
    IBeaconSetting Idata;
    TextView text1;
    int Count = 3;
    /**
     * False while the beacon's settings still need reading. It decides whether a dropped link is
     * retried and whether CMD_Timer runs the read sequence or the write sequence.
     */
    boolean readInfoOK = false;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * One-shot connect step. The runnable stops its own timer first, so it runs again only when
     * something calls restart, and it connects only if the beacon is not already connected.
     */
    Timer connectT = new Timer(50, new Runnable() {
        @Override
        public void run() {
            connectT.stop();
            if(ibean.getConnectionState()!=STATE_CONNECTED) {
                Log.e(TAG, "Connect beacon " + mdevice.getName());
                ibean.connect(mdevice, mc);
            }else
                connectT.stop();
        }});

    /**
     * Applies a confirmed write. Rows 1 to 8 get TargetVal shown in upper case, row 9 (restart)
     * closes the activity, and row 10 leaves every row unchanged.
     */
    private void setOK_Update() {
        if(nowSet>=1 && nowSet<=8) {
            showTextToast(getResources().getText(R.string.iosetok).toString());
            msetAdap.setUpdate(nowSet, TargetVal);
            msetAdap.notifyDataSetChanged();
        }
        if(nowSet==9)
            finish();
        }
    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that builds
     * the activity, the UI thread, and may touch views directly.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_STATE_CHANGE:
                    Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                    switch (msg.arg1) {
                        case STATE_CONNECTED:
                            Log.e(TAG, "Connected ");
                            // Resetting CMD_Index here, and again on CMD_GoReadInfo, makes
                            // writeCode the first step after any connection.
                            CMD_Index=0;
                            break;
                        case 0:
                        case 1:
                            // not connected: retry until the beacon info has been read
                            if(readInfoOK==false) {
                                connectT.restart();
                            }
                            break;
                        // State 10 ends the activity.
                        case 10:
                            finish();
                            break;
                        default:
                            break;
                    }
                    break;
                case MESSAGE_RECEIVED:
                    byte[] bytes1 = (byte[]) msg.obj;
                    // Every reply, even a null one, re-arms CMD_Timer, so the next step of the
                    // read or write sequence follows the answer. msg.arg1 tells which kind of data
                    // arrived.
                    CMD_Timer.restart();
                    if (bytes1 == null) {
                        break;
                    }
                    if (msg.arg1 == CMD_BATTRY) {
                        // Battery is the first byte only; refreslist shows it unsigned, e.g. byte
                        // -1 as 255.
                        if (bytes1.length > 0)
                            Idata.battry = bytes1[0];
                    } else if (msg.arg1 == CMD_GetPara) {
                        getPara(bytes1);
                    } else if (msg.arg1 == CMD_GetSet) {
                        getSet(bytes1);
                    }else if (msg.arg1 == CMD_SET_UUID) {
                        // Only replies of kind CMD_SET_UUID reach writeBack, which checks them
                        // against whichever row nowSet names.
                        writeBack(bytes1,msg.arg1);
                    }
                    break;
                //BLEIbeaconSet Handlers
                case MESSAGE_WRITE:
                    byte[] writeBuf = (byte[]) msg.obj;
                    Log.e(TAG, msg.arg1+" bytes :" + bytesToHex(writeBuf, msg.arg1));
                    // WriteCmd sets writingCmd, so only the echo of a settings write hides the
                    // dialog's progress bar. ps is null once the dialog has been dismissed.
                    if(writingCmd) {
                        writingCmd = false;
                        if (ps != null) ps.setVisibility(View.GONE);
                    }
                    break;
                case MESSAGE_TOAST:
                    // arg1 values 0 and 1 select fixed toasts; any other value shows nothing.
                    if(msg.arg1==0) {
                        showTextToast("Service Error");
                    }else if(msg.arg1==1){
                        showTextToast("Enable Notify Fail!");
                    }
                    break;
                // Restarts the command sequence at step 0 and ends the pull-to-refresh spinner
                // that onCreate and onRefresh turn on.
                case CMD_GoReadInfo:
                    Log.e(TAG, "Connect OK  Send CMD");
                    CMD_Timer.restart();
                    CMD_Index = 0;
                    if(swipeRefreshLayout.isRefreshing())
                        swipeRefreshLayout.setRefreshing(false);
                    break;
                case CMD_TimeRead:
                    CMD_Timer.restart();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Step counter for CMD_Timer. It is reset to 0 on connection and advanced once per timer run.
     */
    int CMD_Index = 0;
    /**
     * Runs one step per firing and stops itself, so the sequence advances only when a reply or
     * CMD_TimeRead restarts it. The read sequence is writeCode, Read_Para, read_Battry, Read_Info;
     * the write sequence is writeCode, then WriteCmd. Past the last step it only stops, and
     * CMD_Index keeps growing without effect until the next reset.
     */
    Timer CMD_Timer = new Timer(100, new Runnable() {
        @Override
        public void run() {
            CMD_Timer.stop();
            if(readInfoOK==false) {
                if (CMD_Index == 0)
                    ibean.writeCode();
                else if (CMD_Index == 1)
                    Read_Para();
                else if (CMD_Index == 2)
                    ibean.read_Battry();
                else if (CMD_Index == 3)
                    Read_Info();
                else
                    CMD_Timer.stop();
            }else {
                if (CMD_Index == 0)
                    ibean.writeCode();
                else if (CMD_Index == 1)
                    WriteCmd();
                else
                    CMD_Timer.stop();
            }
            CMD_Index++;
        }
    });
    /**
     * Pending setting command without header or checksum: command byte, payload length, payload.
     * setCmd, setuuidCmd, setname, setRestart and setRestart2 fill it, and WriteCmd sends it after
     * the next connection.
     */
    byte[] WriteData;
    boolean writingCmd = false;
    /**
     * Closing here runs onDestroy, which disconnects a connected beacon.
     */
    public void mbackk(View view) {
        //将此Activity销毁
        finish();
    }
    /**
     * Frames WriteData as header, body, then the XOR of all body bytes; the checksum does not
     * cover the header. Example: WriteData {0x37,0x02,0x01,0x02} gives 0x37^0x02^0x01^0x02 = 0x36
     * and sends {78,79,0x37,0x02,0x01,0x02,0x36}, three bytes longer than the body. It does
     * nothing when no command is pending.
     */
    private void WriteCmd() {
        if(WriteData==null) return;
        byte[] sends = new byte[3+WriteData.length];
        sends[0] = PageFlag1;
        sends[1] = PageFlag2;
        int index = 2;
        for(int i=0;i<WriteData.length;i++)
            sends[index++] = WriteData[i];
        byte shac = WriteData[0];
        for(int i=1;i<WriteData.length;i++)
            shac^=WriteData[i];
        sends[index] = shac;
        ibean.Write(sends);
        writingCmd = true;
    }

        /**
         * Ends the connection first, whatever the reply holds. It then reads the framed reply:
         * byte 2 is the echoed command and byte 4 the result, and a zero in either counts as
         * failure. A reply shorter than 5 bytes, with another header or of another kind is ignored
         * after the disconnect.
         */
        void writeBack(byte[] bytes,int cmd) {
        if(ibean.getConnectionState()==STATE_CONNECTED ) {
            Log.e(TAG, "Disonnect beacon " + mdevice.getName());
            ibean.disconnect();
        }
        if(cmd== CMD_SET_UUID && bytes.length >= 5 && bytes[0]==PageFlag1 && bytes[1]==PageFlag2) {
            if(bytes[2]==0x00){
                showTextToast(getResources().getText(R.string.iberrorpack).toString());
            }else if(bytes[2]!=CMDs[nowSet]){
                showTextToast(getResources().getText(R.string.iberrorres).toString());
            }else if(bytes[2]== SET_RESTART_PW && bytes[4]==0x00){
                showTextToast(getResources().getText(R.string.iberrorpassw).toString());
            }else if(bytes[4]==0x00){
                showTextToast(getResources().getText(R.string.iberrorser).toString());
            }else {
                // Only a success dismisses the edit dialog, so after an error the user can correct
                // the value and press write again.
                if (diag != null && diag.isShowing())
                    diag.dismiss();
                setOK_Update();
            }
            return;
        }
    }
        /**
         * Step 1 of the read sequence, and Read_Info below is step 3. Neither parses anything
         * itself: getPara and getSet in mHandler handle incoming data.
         */
        private void Read_Para() {
        ibean.Write(new byte[]{});
        }
    private void Read_Info() {
            ibean.Write(new byte[]{});
        }
        /**
         * Holds the last settings read from the beacon. getPara and getSet fill these fixed-size
         * arrays in place, so the sizes here must match the lengths those parsers copy.
         */
        public class IBeaconSetting {
            public byte[] BeaconUUID;
            public int major,minor;
            public byte measuredPower;
            public byte rf_power;
            /**
             * An index into txinvs, not an interval itself; showset and the write path convert it
             * by factors of 100.
             */
            public byte adv_interval_index;
            public byte[] DeviceSerialNumber;
            public byte[]  bt_name;
            public byte[] manufacturers;
            public byte[] pattern;
            public byte SerialNumber;
            public byte[] FirmwareVersion;
            public byte[] HardwareVersion;
            public byte battry;
            public BluetoothDevice device;
            public IBeaconSetting(){
                BeaconUUID = new byte[16];
                DeviceSerialNumber = new byte[2];
                bt_name = new byte[32];
                manufacturers = new byte[20];
                pattern = new byte[20];
                FirmwareVersion = new byte[10];
                HardwareVersion = new byte[10];
                battry = 0;
            }
        }
        /**
         * Formats the first 16 bytes as 32 hex digits grouped 8-4-4-4-12, e.g. bytes 00 11 22 … FF
         * as 00112233-4455-6677-8899-AABBCCDDEEFF. Any exception, such as an array shorter than 16
         * bytes, yields an empty string.
         */
        String ConverUUID(byte[] bs) {
            String ss="";
            try {
                String s = bytesToHex(bs,16);
                ss = s.substring(0,8)+"-"+s.substring(8,12)+"-"+s.substring(12,16)+"-"+s.substring(16,20)+"-"+s.substring(20,32);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return ss;
        }

        /**
         * Decodes up to the first zero byte as GBK, so a padded field such as {0x41,0x42,0,0}
         * gives "AB". A field with no zero byte is decoded over its whole length. GBK is a
         * standard charset name, so the RuntimeException path only covers a platform without it.
         */
        String ConvertASCII(byte[] s) {
            int i=s.length;
            for(int k=0;k<s.length;k++)
                if(s[k]==0x00) {
                    i = k;
                    break;
                }
            String str = "";
            try {
                str = new String(s, 0, i, "GBK");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException("Unsupported   encoding   type.");
            }
            return str;
        }

        /**
         * Parses a settings reply of at least 58 bytes. Byte 0 is skipped, and the rest are read
         * in order: 16 UUID bytes, big-endian major and minor, measured power, rf power, interval
         * index, 2 serial bytes and 32 name bytes. Example: major bytes 0x01 0x02 give 1*256+2 =
         * 258. Shorter replies are logged and leave Idata unchanged.
         */
        private void getPara(byte[] bs) {
            if (bs.length < 1 + 16 + 2 + 2 + 1 + 1 + 1 + 2 + 32) {
                Log.e(TAG, "Get Para length " + bs.length);
                return;
            }
            int i,index = 1;
            for(i=0;i<16;i++)
                Idata.BeaconUUID[i] = bs[index++];
            Idata.major = (bs[index++] & 0xFF)*256 + (bs[index++]&0xFF);
            Idata.minor = (bs[index++] & 0xFF)*256 + (bs[index++]&0xFF);
            Idata.measuredPower = bs[index++];
            Idata.rf_power = bs[index++];
            Idata.adv_interval_index = bs[index++];
            Idata.DeviceSerialNumber[0] = bs[index++];
            Idata.DeviceSerialNumber[1] = bs[index++];
            for(i=0;i<32;i++)
                Idata.bt_name[i] = bs[index++];
            Log.e(TAG,"Get Para OK");
        }
        /**
         * Parses the second info reply, at least 61 bytes from offset 0: manufacturer 20, pattern
         * 20, serial number 1, firmware 10, hardware 10. This ends the read: it sets readInfoOK,
         * redraws the list and drops the link. Because readInfoOK is now true, that disconnect
         * does not trigger a reconnect.
         */
        private void getSet(byte[] bs) {
            if (bs.length < 20 + 20 + 1 + 10 + 10) {
                Log.e(TAG, "Get Set length " + bs.length);
                return;
            }
            int i,index = 0;
            for(i=0;i<20;i++)
                Idata.manufacturers[i] = bs[index++];
            for(i=0;i<20;i++)
                Idata.pattern[i] = bs[index++];
            Idata.SerialNumber = bs[index++];
            for(i=0;i<10;i++)
                Idata.FirmwareVersion[i] = bs[index++];
            for(i=0;i<10;i++)
                Idata.HardwareVersion[i] = bs[index++];
            Log.e(TAG,"Get Set OK");
            readInfoOK = true;
            refreslist();
            if(ibean.getConnectionState()==STATE_CONNECTED ) {
                Log.e(TAG, "Disonnect beacon " + mdevice.getName());
                ibean.disconnect();
            }

        }
        /**
         * Rebuilds the rows in a fixed order whose index is used everywhere else: 0 battery, 1
         * UUID, 2 major, 3 minor, 4 measured power, 5 rf power, 6 interval, 7 serial, 8 name, 9
         * restart, 10 new password, 11 system info, 12 update. The same index selects
         * CMDs[nowSet], the dialog layout in showset and the row that setOK_Update rewrites.
         */
        private void refreslist() {
            msetAdap.clear();
            msetAdap.addSet(getResources().getString(R.string.ibnpower),""+(Idata.battry&0xFF));
            msetAdap.addSet("UUID",ConverUUID(Idata.BeaconUUID));
            msetAdap.addSet("MAJOR",""+(Idata.major));
            msetAdap.addSet("MINOR",""+(Idata.minor));
            // Measured power keeps its sign through the int cast, while rf power is masked to
            // 0..255.
            msetAdap.addSet(getResources().getString(R.string.ibndist),""+(int)(Idata.measuredPower));
            msetAdap.addSet(getResources().getString(R.string.ibnbpow),""+(Idata.rf_power&0xFF));
            int adv = Idata.adv_interval_index & 0xFF;
            // Interval index 3 shows "300"; an index of 11 or more shows an empty value instead of
            // failing.
            msetAdap.addSet(getResources().getString(R.string.ibnbcyc),""+(adv < txinvs.length ? txinvs[adv] : ""));
            // Serial number is the two bytes big-endian, e.g. 0x00 0x2A gives 42.
            int i =(Idata.DeviceSerialNumber[0]&0xFF)*256+(Idata.DeviceSerialNumber[1]&0xFF);
            msetAdap.addSet(getResources().getString(R.string.ibnsn),""+i);
            msetAdap.addSet(getResources().getString(R.string.ibnname),""+ConvertASCII(Idata.bt_name));
            msetAdap.addSet(getResources().getString(R.string.ibnrest),"");
            msetAdap.addSet(getResources().getString(R.string.ibnsetpw),"");
            msetAdap.addSet(getResources().getString(R.string.ibnsysinf),"");
            msetAdap.addSet(getResources().getString(R.string.ibnupdate),"");
            msetAdap.notifyDataSetChanged();
        }
        /**
         * Shows the fields that getSet filled in one dialog; the serial number byte is masked so
         * it reads 0..255.
         */
        private void showinfos() {
            String ss = getResources().getString(R.string.ibimanf) + ConvertASCII(Idata.manufacturers) + "\n";
            ss += getResources().getString(R.string.ibimode) + ConvertASCII(Idata.pattern) + "\n";
            ss += getResources().getString(R.string.ibisn) + (int)(Idata.SerialNumber&0xFF) + "\n";
            ss += getResources().getString(R.string.ibifv)+ ConvertASCII(Idata.FirmwareVersion) + "\n";
            ss += getResources().getString(R.string.ibihv)+ ConvertASCII(Idata.HardwareVersion);
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.ibnsysinf))
                    .setMessage(ss)
                    .setPositiveButton(getResources().getString(R.string.butok), null).show();

        }

    /**
     * Starts the first connect at once and shows the refresh spinner until CMD_GoReadInfo clears
     * it. mHandler runs on this thread, so no reply is parsed before onCreate finishes and Idata
     * exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ibeaset);
        Intent intent = getIntent();
        mc = this;
        mdevice = intent.getParcelableExtra(DeviceListActivity.EXTRAS_DEVICE);
        mBluetoothAdapter = ((BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        ibean = new BLEIbeaconSet(this,mHandler);
        mListView = findViewById(R.id.listview);

        msetAdap = new IsetListAdapter();
        mListView.setAdapter(msetAdap);
        readInfoOK = false;
        connectT.restart();
        Idata = new IBeaconSetting();
        Idata.device = mdevice;
        swipeRefreshLayout = findViewById(R.id.srfl);
        swipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.colorPrimaryDark,
                R.color.colorPrimary, android.R.color.widget_edittext_dark);
        // Pull to refresh re-reads everything. Clearing readInfoOK switches CMD_Timer back to the
        // read sequence and makes dropped links retry.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                readInfoOK = false;
                connectT.restart();
                msetAdap.clear();
                msetAdap.notifyDataSetChanged();
            }
        });
        mListView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Row 0 (battery) is read-only, row 11 opens the info dialog and row 12 only shows
                // a toast. Every other row becomes nowSet and opens the edit dialog.
                if(position==0) return;
                if(position==11)
                    showinfos();
                else if(position==12) {
                    showTextToast("");
                }else {
                    nowSet = position;
                    String ss = msetAdap.getname(position);
                    String sv = msetAdap.getval(position);
                    showset(ss,sv);
                }
            }
        });
        swipeRefreshLayout.setRefreshing(true);
    }

    /**
     * Parses hex text after removing spaces and dashes. Each pair of hex digits forms one byte as
     * high*16 | low using MainActivity.getASCvalue, and other characters are skipped. The array
     * size is half the stripped length rounded up: a 36-character UUID with four dashes leaves 32
     * characters and gives 16 bytes, while stray characters change the size and fail setuuidCmd's
     * check.
     */
    private byte[] getStringhex(String str) {
        char[] schar = str.replaceAll(" ", "").replaceAll("-", "").toCharArray();
        int index = 0;
        int pos = 0;
        byte[] tx = new byte[(schar.length+1)/2];
        for (int i = 0; i < schar.length; i++) {
            int cs = schar[i] & 0xFF;
            if ((cs > 47 && cs < 58) || (cs > 64 && cs < 71) || (cs > 96 && cs < 103)) {
                if (index == 0) {
                    tx[pos] = (byte) (16 * MainActivity.getASCvalue(schar[i]));
                    index = 1;
                } else {
                    index = 0;
                    tx[pos] |= MainActivity.getASCvalue(schar[i]);
                    pos++;
                }
            } else if (cs == 32 && index != 0) {
                index = 0;
                pos++;
            }
        }
        return tx;
    }
    /**
     * Queues SET_RESTART_PW with the GBK bytes of the entered text after a one-byte length, then
     * reconnects. Rows exist only after getSet has set readInfoOK, so CMD_Timer runs the write
     * sequence. Empty text does nothing.
     */
    private void setRestart(String str) {
        byte[] temp = null;
        try {
            temp = str.getBytes("GBK");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if(temp==null || temp.length<1) return;
        byte[] sends = new byte[2+temp.length];
        WriteData = sends;
        sends[0] = SET_RESTART_PW;
        sends[1] = (byte)temp.length;
        int index = 2;
        for(int i=0;i<temp.length;i++) {
            WriteData[index++] = temp[i];
        }
        connectT.restart();
        ps.setVisibility(View.VISIBLE);
    }
    /**
     * Same framing as setRestart, but with NEW_RESTART_PW as the command.
     */
    private void setRestart2(String str) {
        byte[] temp = null;
        try {
            temp = str.getBytes("GBK");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if(temp==null || temp.length<1) return;
        byte[] sends = new byte[2+temp.length];
        WriteData = sends;
        sends[0] = NEW_RESTART_PW;
        sends[1] = (byte)temp.length;
        int index = 2;
        for(int i=0;i<temp.length;i++) {
            WriteData[index++] = temp[i];
        }
        connectT.restart();
        ps.setVisibility(View.VISIBLE);
    }
    /**
     * Same framing again. Names over 32 GBK bytes, the size of bt_name, are refused with a toast
     * before anything is queued.
     */
    private void setname(String str) {
        byte[] temp = null;
        try {
            temp = str.getBytes("GBK");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if(temp==null || temp.length<1) return;
        if(temp.length>32){
            showTextToast(getResources().getText(R.string.ibderrorname).toString());
            return;
        }
        byte[] sends = new byte[2+temp.length];
        WriteData = sends;
        sends[0] = SET_DEVICE_NAME;
        sends[1] = (byte)temp.length;
        int index = 2;
        for(int i=0;i<temp.length;i++) {
            WriteData[index++] = temp[i];
        }
        connectT.restart();
        ps.setVisibility(View.VISIBLE);
    }
    /**
     * Builds the command byte, length 16 and the 16 UUID bytes. A parse that does not give exactly
     * 16 bytes shows a toast and returns before reconnecting.
     */
    private void setuuidCmd(String str) {
        WriteData = new byte[18];
        WriteData[0] = SET_BEACON_UUID;
        WriteData[1] = 16;
        byte[] temp = getStringhex(str);
        if(temp.length!=16){
            showTextToast(getResources().getText(R.string.wrongUUID).toString());
            return;
        }
        int index = 2;
        for(int i=0;i<16;i++) {
            WriteData[index++] = temp[i];
        }
        connectT.restart();
        if(ps!=null)
            ps.setVisibility(View.VISIBLE);
    }
    /**
     * Encodes v as one byte when l is 1, otherwise as two big-endian bytes. Example:
     * SET_BEACON_MAJOR with v = 258 and l = 2 gives {55, 2, 0x01, 0x02}. In the one-byte case the
     * cast keeps only the low 8 bits.
     */
    private void setCmd(byte c,int v,int l) {
        WriteData = new byte[2+l];
        WriteData[0] = c;
        WriteData[1] = (byte)l;
        if(l==1){
            WriteData[2] = (byte)v;
        }else {
            WriteData[2] = (byte) ((v >> 8) & 0xFF);
            WriteData[3] = (byte) ((v) & 0xFF);
        }
            connectT.restart();
        if(ps!=null)
            ps.setVisibility(View.VISIBLE);
    }

    /**
     * Tip texts for rows 2 to 9, indexed nowSet-2; init_text refills them each time a dialog
     * opens.
     */
    String[] mtips=null;
    /**
     * Choices in the UUID dialog. Only entry 1 is set, by init_text, and a tap copies its text
     * after the first newline into the input.
     */
    String[] uuidm = {"","","","",""};
    String[] txpower=null;
    /**
     * Ten empty labels for the interval dialog; tapping position p enters txinvs[p+1], i.e. 100 to
     * 1000.
     */
    String[] txinv = {"","","","","","","","","",""};
    /**
     * Maps an interval index to its displayed value: index n shows n*100 for n from 1 to 10, and
     * index 0 is empty.
     */
    String[] txinvs = {"","100","200","300","400","500","600","700","800","900","1000"};

    /**
     * Indexed by list row: rows 1 to 10 give the command for that setting, and row 0 holds zero.
     * writeBack compares the echoed command with CMDs[nowSet].
     */
    byte[] CMDs= {0x00,SET_BEACON_UUID,SET_BEACON_MAJOR,SET_BEACON_MINOR,
            SET_BEACON_FINE_MEASURE_POWER,SET_BEACON_POWER,SET_BEACON_ADVERTISING_INTERVAL,
            SET_SERIAL_NUMBER,SET_DEVICE_NAME,SET_RESTART_PW,NEW_RESTART_PW};
    /**
     * Entered value kept until the write is confirmed and then shown in the row; rows 9 and 10
     * never set it.
     */
    String TargetVal;
    DialogItemAdapter mdiaglist;
    /**
     * Progress bar of the open edit dialog, null when none is open, hence the null checks before
     * use.
     */
    ProgressBar ps = null;
    void init_text() {
        mtips = new String[8];
        mtips[0] = getResources().getText(R.string.ibtips1).toString();
        mtips[1] = getResources().getText(R.string.ibtips2).toString();
        mtips[2] = getResources().getText(R.string.ibtips3).toString();
        mtips[3] = getResources().getText(R.string.ibtips4).toString();
        mtips[4] = getResources().getText(R.string.ibtips5).toString();
        mtips[5] = getResources().getText(R.string.ibtips6).toString();
        mtips[6] = getResources().getText(R.string.ibtips7).toString();
        mtips[7] = getResources().getText(R.string.ibtips8).toString();
        uuidm[1] = getResources().getText(R.string.ibwechart)+"";
        txpower = new String[8];
        txpower[0] = getResources().getText(R.string.ibptis1).toString();
        txpower[1] = getResources().getText(R.string.ibptis2).toString();
        txpower[2] = getResources().getText(R.string.ibptis3).toString();
        txpower[3] = getResources().getText(R.string.ibptis4).toString();
        txpower[4] = getResources().getText(R.string.ibptis5).toString();
        txpower[5] = getResources().getText(R.string.ibptis6).toString();
        txpower[6] = getResources().getText(R.string.ibptis7).toString();
        txpower[7] = getResources().getText(R.string.ibptis8).toString();
    }
    /**
     * Builds the edit dialog for row nowSet: its input type, tip, and for rows 1, 5 and 6 a choice
     * list that writes into the input. The write button only queues a command and reconnects; the
     * dialog stays open until writeBack sees a success.
     */
    private void showset(String sn,String sv) {
        LayoutInflater factory = LayoutInflater.from(mc);// 提示框
        init_text();
        final View view = factory.inflate(R.layout.ibea_edit_name, null);
        final EditText input = view.findViewById(R.id.inv1);// 获得输入框对象
        final TextView info = view.findViewById(R.id.infos);
        final TextView tips = view.findViewById(R.id.tips);
        final TextView head = view.findViewById(R.id.head);
        final ListView list = view.findViewById(R.id.listview);
        ps = view.findViewById(R.id.progress_bar);
        ps.setVisibility(View.GONE);
        // No tip for the UUID row or for rows 10 and above; rows 2 to 9 use mtips[nowSet-2].
        if(nowSet==0 || nowSet==1 || nowSet>=10)
            tips.setVisibility(View.GONE);
        else
            tips.setText(mtips[nowSet-2]);
        final Button bt = view.findViewById(R.id.write);
        info.setText(getResources().getText(R.string.ibdaset) + sn);
        input.setText(sv);
        // The interval row shows its display value, e.g. "300" gives 300/100 = 3 and txinvs[3] =
        // "300", so only multiples of 100 up to 1000 map back.
        if(nowSet==6 && !sv.isEmpty()) {
            int temp = Integer.parseInt(sv)/100;
            input.setText("" + txinvs[temp]);
        }
        head.setText(sn);
        if(nowSet==1)
            input.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
        if(nowSet==1) {
            mdiaglist = new DialogItemAdapter(mc,uuidm);
            mdiaglist.settexts(12);
            list.setAdapter(mdiaglist);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String[] ss = mdiaglist.getItem(position).split("\n");
                    input.setText(ss[1]);
                    mdiaglist.setCheck(position);
                    mdiaglist.notifyDataSetChanged();
                }
            });
            mdiaglist.notifyDataSetChanged();
        }else if(nowSet==5) {
            mdiaglist = new DialogItemAdapter(mc,txpower);
            list.setAdapter(mdiaglist);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The rf power value entered is the list position itself.
                    input.setText("" + position);
                    mdiaglist.setCheck(position);
                    mdiaglist.notifyDataSetChanged();
                }
            });
            mdiaglist.notifyDataSetChanged();
        }else if(nowSet==6) {
            mdiaglist = new DialogItemAdapter(mc,txinv);
            list.setAdapter(mdiaglist);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    input.setText("" + txinvs[position+1]);
                    mdiaglist.setCheck(position);
                    mdiaglist.notifyDataSetChanged();
                }
            });
            mdiaglist.notifyDataSetChanged();
        }else {
            list.setVisibility(View.GONE);
        }

        // Numeric keyboard for rows 2 to 7 and a password field for row 9; other rows keep the
        // layout's input type.
        switch (nowSet){
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                break;
            case 9:
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                break;
            case 10:
                break;
        }
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int iv;
                String si = input.getText().toString();
                // Rows 2, 3 and 7 send two bytes and rows 4 to 6 one byte. Text that is not an
                // integer makes the click return without queueing anything.
                switch (nowSet) {
                    case 1:
                        TargetVal = si;
                        setuuidCmd(si);
                        break;
                    case 2:
                    case 3:
                    case 7:
                        TargetVal = si;
                        try { iv = Integer.parseInt(si); } catch (NumberFormatException e) { return; }
                        setCmd(CMDs[nowSet], iv, 2);
                        break;
                    case 4:
                    case 5:
                    case 6:
                        TargetVal = si;
                        try { iv = Integer.parseInt(si); } catch (NumberFormatException e) { return; }
                        if(nowSet==6) {
                            // An interval of 300 is sent as index 3, the same form refreslist
                            // reads back through txinvs.
                            int temp = iv / 100;
                            iv = temp;
                        }
                        setCmd(CMDs[nowSet], iv, 1);
                        break;
                    case 8:
                        TargetVal = si;
                        setname(si);
                        break;
                    case 9:
                        setRestart(si);
                        break;
                    case 10:
                        setRestart2(si);
                        break;
                }

            }
        });
        diag = new AlertDialog.Builder(mc)
                .setView(view)
                .setCancelable(true)
                .setNegativeButton(getResources().getText(R.string.canled),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                diag.dismiss();
                            }
                        })
                .show();
        // Clearing ps stops later writes and echoes from touching the view of a dismissed dialog.
        diag.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ps = null;
            }
        });
    }

        /**
         * Row being edited. It chooses the dialog layout, the command sent, and how writeBack and
         * setOK_Update handle the reply.
         */
        int nowSet = 0;

        /**
         * Single-choice list for the edit dialog. check holds one flag per entry, and setCheck
         * clears every flag before setting one, so at most one row shows its mark. A nonzero size
         * from settexts applies to every row's text.
         */
        public class DialogItemAdapter extends BaseAdapter {
            public List<String> list = new ArrayList<String>();
            public List<Boolean> check = new ArrayList<Boolean>();
            LayoutInflater inflater;
            int Texts = 0;
            public class ViewHolder{
                public TextView textview;
                public View ch;
            }

            public DialogItemAdapter(Context context, String[] ss) {
                for (int i = 0; i < ss.length; i++) {
                    list.add(ss[i]);
                    check.add(false);
                }
                inflater = LayoutInflater.from(context);
            }
            public void settexts(int s) {
                Texts = s;
            }

            public int getCount() {
                return list.size();
            }

            public void setCheck(int p) {
                if (p >= list.size()) return;
                for (int i = 0; i < check.size(); i++)
                    check.set(i, false);
                check.set(p, true);
            }

            public String getItem(int position) {
                // Returns null for the position one past the end.
                if (position != getCount() && list != null) {
                    return (String) list.get(position);
                }
                return null;
            }

            public long getItemId(int position) {
                return position;
            }

            /**
             * Reuses recycled rows through the ViewHolder tag. The mark view is INVISIBLE rather
             * than GONE, so it keeps its space in the row layout.
             */
            public View getView(int position, View view, ViewGroup viewgroup) {
                DialogItemAdapter.ViewHolder viewholder;
                View view1;
                if (view == null) {
                    viewholder = new DialogItemAdapter.ViewHolder();
                    view1 = inflater.inflate(R.layout.isetitem2, null);
                    viewholder.textview = view1.findViewById(R.id.name);
                    viewholder.ch = view1.findViewById(R.id.sel);
                    view1.setTag(viewholder);
                } else {
                    viewholder = (DialogItemAdapter.ViewHolder) view.getTag();
                    view1 = view;
                }
                if(Texts!=0)
                    viewholder.textview.setTextSize(TypedValue.COMPLEX_UNIT_SP, Texts);
                viewholder.textview.setText((CharSequence) getItem(position));
                if (check.get(position)) {
                    viewholder.ch.setVisibility(View.VISIBLE);
                } else {
                    viewholder.ch.setVisibility(View.INVISIBLE);
                }
                return view1;
            }
        }
    /**
     * Backs the main list with two parallel lists, names and values, which addSet and clear keep
     * the same length. The row index is the setting index used by showset and CMDs.
     */
    private class IsetListAdapter extends BaseAdapter {
        private ArrayList<String> name;
        private ArrayList<String> val;
        private LayoutInflater mInflator;

        public IsetListAdapter() {
            super();
            name = new ArrayList<String>();
            val = new ArrayList<String>();
            mInflator = IbeanConnectActivity.this.getLayoutInflater();
        }

        public boolean addSet(String s,String v) {
            name.add(s);
            val.add(v);
            return true;
        }

        /**
         * Replaces a row's value in upper case, so hex typed in lower case shows in capitals.
         */
        public void setUpdate(int pos,String va) {
            if (pos > val.size()) return;
            val.set(pos,va.toUpperCase());
        }

        public void clear() {
            name.clear();
            val.clear();
        }
        public String getname(int p) {
            return name.get(p);
        }
        public String getval(int p) {
            return val.get(p);
        }

        public int getCount() {
            return name.size();
        }

        public Object getItem(int i) {
            return name.get(i);
        }

        public long getItemId(int i) {
            return i;
        }

        public View getView(int i, View vi, ViewGroup vg) {
            ViewHolder viewHolder;
            // General ListView optimization code.
            if (vi == null) {
                vi = mInflator.inflate(R.layout.isetitem,  null);
                viewHolder = new ViewHolder();
                viewHolder.Name =vi.findViewById(R.id.name);
                viewHolder.val = vi.findViewById(R.id.val);
                viewHolder.backG = vi.findViewById(R.id.backg);
                vi.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) vi.getTag();
            }
            viewHolder.Name.setText(name.get(i));
            String sl = val.get(i);
            // Values longer than 20 characters, such as a 36-character UUID, show as their first
            // 17 characters plus "..."; the full value stays in val for the edit dialog.
            if(sl.length()>20) {
                String ss = sl.substring(0,17)+"...";
                viewHolder.val.setText(ss);
            }else
                viewHolder.val.setText(val.get(i));
            return vi;
        }
    }

    /**
     * Holds the views of one main-list row, so getView looks them up once per inflated row.
     */
    static class ViewHolder {
        TextView Name;
        TextView val;
        View backG;
    }
    /**
     * Static, so writeBack can reach the last edit dialog; it checks isShowing before dismissing.
     */
    static AlertDialog diag;
    /**
     * Drops the link if it is still connected.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(ibean.getConnectionState()==STATE_CONNECTED ) {
            ibean.disconnect();
        }
    }


    /**
     * Asks the user to turn Bluetooth on whenever it is off; the answer arrives in
     * onActivityResult with request code 1.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(mBluetoothAdapter.isEnabled()==false&&!mBluetoothAdapter.isEnabled()){
            Intent i=new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(i, 1);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent Data) {
        // A refusal closes the activity, since nothing here works without the adapter.
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    Toast.makeText(this, "Bt is enabled!", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Bt is not enabled!", Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, Data);
    }
    private final static char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Converts the first ccc bytes to upper-case hex, two characters each, e.g. {0x0A, (byte)0xFF}
     * gives "0AFF". ccc must not exceed bytes.length.
     */
    private String bytesToHex(byte[] bytes, int ccc) {
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for ( int j = 0; j < ccc; j++ ) {
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    private Toast mToast = null;
    /**
     * Reuses one Toast, so a new message replaces the text of the one on screen instead of
     * queueing another.
     */
    private void showTextToast(String msgString) {
        if (mToast == null) {
            mToast = Toast.makeText(this.getApplicationContext(), msgString, Toast.LENGTH_LONG);
            mToast.setText(msgString);
        } else {
            mToast.setText(msgString);
        }
        mToast.show();
    }

}
