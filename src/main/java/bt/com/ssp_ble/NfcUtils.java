/*
 * Static NFC helpers: checking the adapter, building what an activity needs to receive tag
 * intents, reading the first NDEF record's payload, writing one text record, and hex-encoding a
 * tag ID. The constructor runs NfcCheck and then NfcInit and keeps the results in static fields.
 * The last activity to construct it therefore overwrites those fields for every reader.
 */
package bt.com.ssp_ble;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.os.Build;
import android.os.Parcelable;
import android.provider.Settings;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class NfcUtils {
    public static NfcAdapter mNfcAdapter;
    public static PendingIntent mPendingIntent;
    public static IntentFilter[] mIntentFilter;
    public static String[][] mTechList;


    public NfcUtils(Activity mActivity) {
        // Null only when the device has no NFC; a disabled adapter is still returned after the
        // Settings prompt.
        mNfcAdapter = NfcCheck(mActivity);
        NfcInit(mActivity);
    }

    public static NfcAdapter NfcCheck(Activity mActivity){
        /*NFC 检测*/
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(mActivity);
        if (nfcAdapter == null){
            Toast.makeText(mActivity, "设备不支持NFC功能!", Toast.LENGTH_SHORT).show();
            return null;
        }else if (!nfcAdapter.isEnabled()){
            IsToSet(mActivity);
        }else {
            Toast.makeText(mActivity, "NFC功能已打开!", Toast.LENGTH_SHORT).show();
        }
        return nfcAdapter;
    }

    public static void NfcInit(Activity mActivity){
        /*NFC 初始化*/
        Intent intent = new Intent(mActivity, mActivity.getClass());
        // SINGLE_TOP lets a tag intent sent through this PendingIntent reach onNewIntent of the
        // running instance instead of starting a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mPendingIntent = PendingIntent.getActivity(mActivity, 0, intent, 0);

        //设置 IntentFilter
        IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        try {
            ndef.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            e.printStackTrace();
        }
        // Each inner array is one alternative, so a tag matches if it supports MifareClassic or
        // NfcA.
        mTechList = new String[][] {new String[] {MifareClassic.class.getName()}, new String[] {NfcA.class.getName()}};
        mIntentFilter = new IntentFilter[] {ndef};
    }

    public static String readNFCFromTag(Intent nfcIntent) throws UnsupportedEncodingException {
        Parcelable[] rawArray = nfcIntent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (rawArray != null) {
            // Only the first record of the first message is read, and its payload bytes are
            // decoded as UTF-8 just as stored. An intent without NDEF messages gives an empty
            // string.
            NdefMessage mNdefMsg = (NdefMessage) rawArray[0];
            NdefRecord mNdefRecord = mNdefMsg.getRecords()[0];
            if (mNdefRecord != null) {
                return new String(mNdefRecord.getPayload(), "UTF-8");
            }
        }
        return "";
    }

    public static void writeNFCToTag(String data, Intent intent) throws IOException, FormatException {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        // The tag must support Ndef, and connect() must precede writeNdefMessage.
        Ndef ndef = Ndef.get(tag);
        ndef.connect();
        NdefRecord mRecord = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A null language makes createTextRecord use the default locale's language code.
            mRecord = NdefRecord.createTextRecord(null, data);
        }
        NdefRecord[] records = { mRecord };
        NdefMessage msg1 = new NdefMessage(records);
        ndef.writeNdefMessage(msg1);
    }

    public static String readNFCId(Intent intent) throws UnsupportedEncodingException {
        Tag mTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (mTag == null){
            return "";
        }
        return ByteArrayToHexString(mTag.getId());
    }

    /**
     * Masks each byte with 0xff to get its unsigned value, then maps its high and low nibbles to
     * upper-case hex digits. For example, byte -95 becomes 161, whose nibbles 10 and 1 give "A1".
     * An empty ID gives "".
     */
    private static String ByteArrayToHexString(byte[] inarray) { // converts byte arrays to hex string
        int i, j, in;
        String[] hex = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F"};
        String out= "";
        for(j = 0 ; j < inarray.length ; ++j) {
            in = (int) inarray[j] & 0xff;
            i = (in >> 4) & 0x0f;
            out += hex[i];
            i = in & 0x0f;
            out += hex[i];
        }
        return out;
    }

    /**
     * Unlike the activity's version, confirming sets no flag, so nothing re-checks NFC when the
     * user returns.
     */
    private static void IsToSet(Activity context){
        AlertDialog.Builder normalDialog =
                new AlertDialog.Builder(context);
        normalDialog.setMessage("是否跳转到设置页面打开NFC功能");
        normalDialog.setPositiveButton("确认",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        goToSet(context);
                        dialog.dismiss();
                    }
                });
        normalDialog.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        normalDialog.create().show();
    }

    private static void goToSet(Activity context){
        // Opens the main Settings screen, where the user must find the NFC toggle.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.BASE) {
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            context.startActivity(intent);
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            Intent intent02 = new Intent(Settings.ACTION_SETTINGS);
            context.startActivity(intent02);
        }
    }
}
