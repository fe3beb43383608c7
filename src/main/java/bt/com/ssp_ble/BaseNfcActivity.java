package bt.com.ssp_ble;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the screens that take NFC tags: while resumed, tags are dispatched to the running
 * screen's onNewIntent.
 */
public class BaseNfcActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new NfcUtils(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        NfcUtils.NfcInit(this);
        if (NfcUtils.mNfcAdapter != null)
            NfcUtils.mNfcAdapter.enableForegroundDispatch(this, NfcUtils.mPendingIntent,
                    NfcUtils.mIntentFilter, NfcUtils.mTechList);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (NfcUtils.mNfcAdapter != null)
            NfcUtils.mNfcAdapter.disableForegroundDispatch(this);
    }
}
