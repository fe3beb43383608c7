/*
 * Start screen: the SPP and BLE buttons open DeviceAllListActivity with a numeric search_type
 * extra, and the settings button opens SettingBroadcastActivity, where the broadcast Action and
 * Extra key are stored.
 */
package bt.com.ssp_ble;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * 选择SPP还是BLE的界面，以及设置发送广播的Action Extra
 */

public class ChooseModelActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_model);
    }

    /**
     * Button handler taking the clicked view; it branches on the view id. Ids other than the three
     * buttons are ignored.
     */
    public void onclick(View v) {

        switch (v.getId()) {
            case R.id.bt_SPP:
                startSearch("SPP");
                break;
            case R.id.bt_ble:
                startSearch("BLE");
                break;

            case R.id.bt_setting:
                Intent intentset = new Intent(ChooseModelActivity.this, SettingBroadcastActivity.class);
                startActivity(intentset);
                break;
        }
    }
    /**
     * Maps the mode name to the search_type extra: "SPP" gives 1 and "BLE" gives 2. Any other
     * string starts nothing.
     */
    private void startSearch(String type){
        switch (type){
            case "BLE":
                Intent intent = new Intent(ChooseModelActivity.this, DeviceAllListActivity.class);
                intent.putExtra("search_type", 2);
                startActivity(intent);
                break;
            case "SPP":
                Intent intent1 = new Intent(ChooseModelActivity.this, DeviceAllListActivity.class);
                intent1.putExtra("search_type", 1);
                startActivity(intent1);
                break;
        }
    }
}
