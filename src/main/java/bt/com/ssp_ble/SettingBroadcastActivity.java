/*
 * Edits the broadcast Action and Extra key that both device screens read through SPUtils. Stored
 * values, or the defaults when nothing is stored, fill two text fields. Reset writes the defaults
 * back, and save persists whatever is in the fields. The device screens read these values once in
 * their onCreate, so a change applies only to screens opened afterwards.
 */
package bt.com.ssp_ble;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import bt.com.ssp_ble.utils.SPUtils;

/**
 * 设置发送广播的Action Extra
 */

public class SettingBroadcastActivity extends Activity implements View.OnClickListener {
    public static final String DEFAULT_ACTION = "com.demo.bt_action";
    public static final String DEAULT_EXTRA = "bt_data";
    /**
     * These two are SharedPreferences keys, not values; BleMainActivity and SppMainActivity read
     * the same keys.
     */
    public static final String BROADCAST_ACTION_DEMO_BT = "broadcast_action_demo_bt";
    public static final String BROADCAST_EXTRA_DEMO_BT = "broadcast_extra_demo_bt";
    private String action_value;
    private String extra_value;
    private EditText ed_action,ed_extra;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_broadcast);
        initData();
    }

    private void initData() {
        // The default is returned when the key is absent, so the first launch shows
        // com.demo.bt_action and bt_data.
        action_value = (String) SPUtils.get(this,BROADCAST_ACTION_DEMO_BT,DEFAULT_ACTION);
        extra_value = (String) SPUtils.get(this,BROADCAST_EXTRA_DEMO_BT,DEAULT_EXTRA);

        ed_action = findViewById(R.id.ed_action);
        ed_extra = findViewById(R.id.ed_extra) ;
        ed_action.setText(action_value);
        ed_extra.setText(extra_value);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            // Resets the fields and the stored values together so the screen and storage match.
            // Failures are only printed.
            case R.id.bt_reset:
                try {
                    ed_action.setText(DEFAULT_ACTION);
                    ed_extra.setText(DEAULT_EXTRA);
                    SPUtils.put(this,BROADCAST_ACTION_DEMO_BT,DEFAULT_ACTION);
                    SPUtils.put(this,BROADCAST_EXTRA_DEMO_BT,DEAULT_EXTRA);
                }catch (Exception e){
                    e.printStackTrace();
                }

                break;
            // Saves the field text as typed, with no trimming or validation. An empty field is
            // stored as an empty string.
            case R.id.bt_save:
                try {
                    String action_now = ed_action.getText().toString();
                    String extra_now = ed_extra.getText().toString();
                    SPUtils.put(this,BROADCAST_ACTION_DEMO_BT,action_now);
                    SPUtils.put(this,BROADCAST_EXTRA_DEMO_BT,extra_now);
                }catch (Exception e){
                    e.printStackTrace();
                }
                break;

        }
    }
}
