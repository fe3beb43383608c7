/*
 * Lets the user pick one Bluetooth target (SPP or BLE, by MAC or by name), saves it as JSON in the
 * "test" preferences, and binds an NFC tag. Four switches are kept mutually exclusive and mirrored
 * into preferences as they change. Save also stores every raw field and closes the screen. The
 * scan buttons request camera permission and start a scanner whose result fills a MAC field. The
 * bind button checks the NFC adapter, offers Settings if it is off, and shows the bottom dialog;
 * while that dialog is open and not timed out, each tag intent has its ID stored and an app-launch
 * message written.
 */
package bt.com.ssp_ble;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Bundle;
import android.provider.Settings;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import com.google.gson.Gson;
import com.permissionx.guolindev.PermissionX;
import com.permissionx.guolindev.callback.ExplainReasonCallback;
import com.permissionx.guolindev.callback.ForwardToSettingsCallback;
import com.permissionx.guolindev.callback.RequestCallback;
import com.permissionx.guolindev.request.ExplainScope;
import com.permissionx.guolindev.request.ForwardScope;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Locale;

/**
 * NFC页面
 */
public class NfcActivity extends BaseNfcActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    private static final String TAG = "NfcActivity";

    private EditText mSppMacEt;
    private EditText mSppNameEt;
    private EditText mBleMacEt;
    private EditText mBleNameEt;
    private Switch mSppMacSwitch;
    private Switch mSppNameSwitch;
    private Switch mBleMacSwitch;
    private Switch mBleNameSwitch;

    private SharedPreferences mSharedPreferences;
    private NfcDialogFragment mDialogFragment;
    private static final int REQUEST_CODE_QRCODE_PERMISSIONS = 1;
    private final String mPackageName = "bt.com.ssp_ble";
    private final String mMac = "02:F0:C0:F1:D9:BD";
    private String mDigits = "0123456789ABCDEFabcdef";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfc);
        // All state for this screen lives in the private "test" file, under keys that onClick and
        // onCheckedChanged also write.
        mSharedPreferences = getSharedPreferences("test", Context.MODE_PRIVATE);

        mSppMacEt = findViewById(R.id.spp_mac_et);
        mSppNameEt = findViewById(R.id.spp_name_et);
        mBleMacEt = findViewById(R.id.ble_mac_et);
        mBleNameEt = findViewById(R.id.ble_name_et);

        // Limits both MAC fields to hexadecimal digits, so colons cannot be typed; the save path
        // inserts them itself.
        mBleMacEt.setKeyListener(DigitsKeyListener.getInstance(mDigits));
        mSppMacEt.setKeyListener(DigitsKeyListener.getInstance(mDigits));

        mSppMacSwitch = findViewById(R.id.spp_mac_switch);
        mSppNameSwitch = findViewById(R.id.spp_name_switch);
        mBleMacSwitch = findViewById(R.id.ble_mac_switch);
        mBleNameSwitch = findViewById(R.id.ble_name_switch);

        // Listeners are attached before the saved states are restored below, so each restored true
        // value runs onCheckedChanged, which unchecks the other three switches and commits.
        mSppMacSwitch.setOnCheckedChangeListener(this);
        mSppNameSwitch.setOnCheckedChangeListener(this);
        mBleMacSwitch.setOnCheckedChangeListener(this);
        mBleNameSwitch.setOnCheckedChangeListener(this);

        View mbleScan = findViewById(R.id.ble_scan);
        View mSppScan = findViewById(R.id.spp_scan);
        View mBindingBtn = findViewById(R.id.binding_btn);
        View mSaveBtn = findViewById(R.id.save);

        mbleScan.setOnClickListener(this);
        mSppScan.setOnClickListener(this);
        mBindingBtn.setOnClickListener(this);
        mSaveBtn.setOnClickListener(this);

        // Empty text and unchecked switches are the defaults when nothing has been saved yet.
        mSppMacEt.setText(mSharedPreferences.getString("spp_mac", ""));
        mSppNameEt.setText(mSharedPreferences.getString("spp_name", ""));
        mBleMacEt.setText(mSharedPreferences.getString("ble_mac", ""));
        mBleNameEt.setText(mSharedPreferences.getString("ble_name", ""));
        mBleMacSwitch.setChecked(mSharedPreferences.getBoolean("ble_mac_switch", false));
        mBleNameSwitch.setChecked(mSharedPreferences.getBoolean("ble_name_switch", false));
        mSppMacSwitch.setChecked(mSharedPreferences.getBoolean("spp_mac_switch", false));
        mSppNameSwitch.setChecked(mSharedPreferences.getBoolean("spp_name_switch", false));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        String content;
        // Only results carrying code 1111 are used. Request code 1 targets the BLE field and 2 the
        // SPP field, matching checkCamera; gotoconfig also uses 2, so a 1111 result from it fills
        // the SPP field too.
        if (resultCode == 1111) {
            content = intent.getStringExtra("success_result");
            // Colons are stripped because the field accepts hex digits only. Anything still longer
            // than 12 characters, the length of a bare six-byte MAC, is dropped and the field is
            // left unchanged; e.g. "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF", 12 characters, and
            // is accepted.
            content = content.replaceAll(":", "");
            if (content.length() > 12) {
                return;
            }
            switch (requestCode) {
                case 1:
                    mBleMacEt.setText(content);
                    mBleMacEt.setSelection(content.length());
                    break;
                case 2:
                    mSppMacEt.setText(content);
                    mSppMacEt.setSelection(content.length());
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Each call builds a new dialog and replaces the reference that onNewIntent and writeNFCTag
     * report to.
     */
    private void showBottomSheetDialog() {
        mDialogFragment = new NfcDialogFragment();
        mDialogFragment.setmActivity(NfcActivity.this);
        mDialogFragment.show();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Tags are ignored unless the bind dialog is showing and its 10-second timeout has not
        // fired; after a timeout, a new dialog must be opened from the bind button.
        if (mDialogFragment!= null && mDialogFragment.isAdded() && !mDialogFragment.timeout){
            try {
                // The tag ID is hex-encoded (bytes 04 A1 give "04A1") and committed after the
                // write attempt even if writing fails, because writeNFCTag reports problems only
                // through the dialog.
                String id = NfcUtils.readNFCId(intent);
                SharedPreferences.Editor edit = mSharedPreferences.edit();
                edit.putString("nfc_id", id);
                Tag parcelableExtra = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                writeNFCTag(parcelableExtra);
                edit.commit();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Static, so it is shared by all instances. The Settings prompt's confirm button sets it, so
     * that onResume after returning from Settings re-checks NFC and opens the bind dialog.
     */
    private static boolean flag = false;
    @Override
    public void onResume() {
        super.onResume();
        // If NFC is still off, the prompt is shown again and flag stays true; it is cleared only
        // once the dialog opens.
        if (flag) {
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(NfcActivity.this);
            if (nfcAdapter == null) {
                Toast.makeText(this, "设备不支持NFC功能!", Toast.LENGTH_SHORT).show();
            } else if (!nfcAdapter.isEnabled()) {
                IsToSet(NfcActivity.this);
            } else {
                showBottomSheetDialog();
                flag = false;
            }
        }
    }

    /**
     * Writes a message holding an external-type record and an Android Application Record for this
     * app's package. It calls the dialog's success() after a write or format, and timeout() when
     * the tag supports neither Ndef nor NdefFormatable. A read-only tag, a message larger than the
     * tag, or any exception returns without calling the dialog, so the dialog's own 10-second
     * timeout ends the wait.
     */
    public void writeNFCTag(Tag tag) {
        if (tag == null) {
            return;
        }

        // external record plus an Android Application Record for this app
        NdefRecord[] records_aar = {
                NdefRecord.createExternal("angel.touch.com", "nfc", null),
                NdefRecord.createApplicationRecord(mPackageName)  };
        // create the message
        NdefMessage message = new NdefMessage(records_aar);
        // Encoded length of the whole message, compared with the tag's capacity before any write.
        int size = message.toByteArray().length;

        try {
            // check if the card is formatted in NDEF
            Ndef ndef = Ndef.get(tag);
            if (ndef != null) {

                // Opens the I/O that writeNdefMessage needs; if it throws, the outer catch absorbs
                // it and the dialog is not told.
                ndef.connect();

                // check if the card is writeable
                if (!ndef.isWritable()) {
                    return;
                }

                // disallow writing if it exceeds the tag capacity
                int maxSize = ndef.getMaxSize();
                if (maxSize < size) {
                    return;
                }

                ndef.writeNdefMessage(message); // write the new message to the tag
                mDialogFragment.success();

            } else {
                // card is not NDEF formatted, try to format the card with the message
                NdefFormatable format = NdefFormatable.get(tag);
                if (format != null) {
                    format.connect();
                    // Formatting stores the message as part of the format, so no separate write
                    // follows.
                    format.format(message);
                    mDialogFragment.success();
                } else {
                    mDialogFragment.timeout();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Closes the screen without saving anything.
     */
    public void mbackk(View view) {
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent();
        switch (view.getId()) {
            case R.id.spp_scan:
            case R.id.ble_scan:
                // Request code 1 means BLE and 2 means SPP, which onActivityResult reads back.
                checkCamera(view.getId() == R.id.ble_scan ? 1 : 2);
                break;
            case R.id.save:
                SharedPreferences.Editor edit = mSharedPreferences.edit();
                // Switches are checked in a fixed priority: SPP MAC, SPP name, BLE MAC, BLE name.
                // Only the first checked one is stored, and with none checked nfc_data keeps
                // whatever was saved before.
                NfcPojo nfcPojo = null;
                if (mSppMacSwitch.isChecked()) {
                    String macStr = mSppMacEt.getText().toString();
                    // The MAC is stored colon-separated and in upper case, e.g. "aabbccddeeff"
                    // becomes "AA:BB:CC:DD:EE:FF"; an address of any other length is stored as an
                    // empty string.
                    nfcPojo = new NfcPojo("[SPP]", strToMacStr(macStr.replaceAll(":", "")), null);
                } else if (mSppNameSwitch.isChecked()) {
                    nfcPojo = new NfcPojo("[SPP]", null, mSppNameEt.getText().toString());
                } else if (mBleMacSwitch.isChecked()) {
                    String macStr = mBleMacEt.getText().toString();
                    nfcPojo = new NfcPojo("[BLE]", strToMacStr(macStr.replaceAll(":", "")), null);
                } else if (mBleNameSwitch.isChecked()) {
                    nfcPojo = new NfcPojo("[BLE]", null, mBleNameEt.getText().toString());
                }
                if (nfcPojo != null) {
                    edit.putString("nfc_data", new Gson().toJson(nfcPojo));
                }
                // The raw field text and switch states are saved as well, so onCreate can restore
                // the screen next time.
                edit.putBoolean("ble_mac_switch", mBleMacSwitch.isChecked());
                edit.putBoolean("ble_name_switch", mBleNameSwitch.isChecked());
                edit.putBoolean("spp_mac_switch", mSppMacSwitch.isChecked());
                edit.putBoolean("spp_name_switch", mSppNameSwitch.isChecked());
                edit.putString("spp_mac", mSppMacEt.getText().toString());
                edit.putString("spp_name", mSppNameEt.getText().toString());
                edit.putString("ble_mac", mBleMacEt.getText().toString());
                edit.putString("ble_name", mBleNameEt.getText().toString());
                // commit() writes synchronously, so the data is stored before finish() closes the
                // screen.
                edit.commit();
                Toast.makeText(NfcActivity.this, "保存成功", Toast.LENGTH_LONG).show();
                finish();
                break;
            case R.id.binding_btn:
                // Same adapter check as onResume: no adapter shows a toast, a disabled one offers
                // Settings, and an enabled one opens the bind dialog.
                NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(NfcActivity.this);
                if (nfcAdapter == null) {
                    Toast.makeText(this, "设备不支持NFC功能!", Toast.LENGTH_SHORT).show();
                } else if (!nfcAdapter.isEnabled()) {
                    IsToSet(NfcActivity.this);
                } else {
                    showBottomSheetDialog();
                    flag = false;
                }
                break;
        }
    }

    private void checkCamera(int code) {
        // PermissionX requests CAMERA. A denial that warrants a reason shows an explanation
        // dialog, a permanent denial offers the app settings, and only a full grant opens the
        // scanner, with code passed as the request code.
        PermissionX.init(NfcActivity.this)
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
                            Intent intent = new Intent(NfcActivity.this, qrscand.class);
                            startActivityForResult(intent, code);
                        } else {
                            Toast.makeText(NfcActivity.this, "权限已拒绝", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Inserts a colon after every two characters. Each index allows for colons already added: 2,
     * then 5, 8, 11, 14. Input of any length but 12 yields an empty string: an insert throws,
     * which is caught, or the result is not 17 characters long.
     */
    private String strToMacStr(String str) {
        try {
            StringBuffer sb = new StringBuffer(str.replaceAll(":", ""));
            sb.insert(2, ":");
            sb.insert(5, ":");
            sb.insert(8, ":");
            sb.insert(11, ":");
            sb.insert(14, ":");
            return sb.length() == 17 ? sb.toString().toUpperCase(Locale.ROOT) : "";
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Static so it can take any activity. Confirming sets flag before opening Settings so that
     * onResume reacts on return; cancelling leaves flag unchanged.
     */
    private static void IsToSet(Activity context) {
        AlertDialog.Builder normalDialog = new AlertDialog.Builder(context);
        normalDialog.setMessage("是否跳转到设置页面打开NFC功能");
        normalDialog.setPositiveButton("确认",
                (dialog, which) -> {
                    flag = true;
                    goToSet(context);
                    dialog.dismiss();
                });
        normalDialog.setNegativeButton("取消",
                (dialog, which) -> dialog.dismiss());
        normalDialog.create().show();
    }

    private static void goToSet(Activity context) {
        // Opens the main Settings screen, not an NFC-specific page, so the user finds the NFC
        // toggle there.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.BASE) {
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            context.startActivity(intent);
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Intent intent02 = new Intent(Settings.ACTION_SETTINGS);
            context.startActivity(intent02);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Only a switch turning on acts. The setChecked(false) calls below re-enter this method
        // with b false and do nothing, which stops recursion. The chosen switch is saved as true
        // and the others as false, keeping at most one on, both on screen and in preferences.
        if (b) {
            SharedPreferences.Editor edit = mSharedPreferences.edit();
            switch (compoundButton.getId()) {
                case R.id.spp_mac_switch:
                    mBleMacSwitch.setChecked(false);
                    mBleNameSwitch.setChecked(false);
                    mSppNameSwitch.setChecked(false);
                    edit.putBoolean("ble_mac_switch", false);
                    edit.putBoolean("ble_name_switch", false);
                    edit.putBoolean("spp_mac_switch", true);
                    edit.putBoolean("spp_name_switch", false);
                    break;
                case R.id.spp_name_switch:
                    mBleMacSwitch.setChecked(false);
                    mBleNameSwitch.setChecked(false);
                    mSppMacSwitch.setChecked(false);
                    edit.putBoolean("ble_mac_switch", false);
                    edit.putBoolean("ble_name_switch", false);
                    edit.putBoolean("spp_mac_switch", false);
                    edit.putBoolean("spp_name_switch", true);
                    break;
                case R.id.ble_mac_switch:
                    mBleNameSwitch.setChecked(false);
                    mSppMacSwitch.setChecked(false);
                    mSppNameSwitch.setChecked(false);
                    edit.putBoolean("ble_mac_switch", true);
                    edit.putBoolean("ble_name_switch", false);
                    edit.putBoolean("spp_mac_switch", false);
                    edit.putBoolean("spp_name_switch", false);
                    break;
                case R.id.ble_name_switch:
                    mBleMacSwitch.setChecked(false);
                    mSppMacSwitch.setChecked(false);
                    mSppNameSwitch.setChecked(false);
                    edit.putBoolean("ble_mac_switch", false);
                    edit.putBoolean("ble_name_switch", true);
                    edit.putBoolean("spp_mac_switch", false);
                    edit.putBoolean("spp_name_switch", false);
                    break;
            }
            edit.commit();
        }
    }

    /**
     * Opens ConfigActivity with Mode 4 and request code 2; see onActivityResult for how code 2 is
     * handled.
     */
    public void gotoconfig(View view) {
        Intent intent =new Intent();
        intent.setClass(NfcActivity.this, ConfigActivity.class);
        intent.putExtra("Mode",4);
        startActivityForResult(intent,2);
    }
}
