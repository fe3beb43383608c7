/*
 * Drives the device-pick flow under Robolectric. SelActivity buttons or an NFC tag lead to
 * DeviceListActivity, which lists classic and BLE devices that the test injects through discovery
 * broadcasts and shadowed LE scan callbacks. A tap on a row opens the matching screen. The static
 * helpers build named devices, feed scan results, click views and return the next recorded intent,
 * so each test chains activities by starting each recorded intent in turn. The @Before step turns
 * the adapter on and grants location and Bluetooth admin permissions before any activity is built.
 */
package bt.com.ssp_ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/** The device lists as SelActivity and NfcActivity reach them, with devices the run makes. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
    /**
     * UUID strings a BLE pick is expected to pass as extras: the service uses the first, and both
     * RX and TX use the second.
     */
    static final String FFE0 = "0000FFE0-0000-1000-8000-00805F9B34FB", FFE1 = "0000FFE1-0000-1000-8000-00805F9B34FB";
    final Context ctx = RuntimeEnvironment.getApplication();
    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @Before
    public void btOn() {
        // Runs before each test, so every activity built afterwards sees Bluetooth on and these
        // permissions held.
        shadowOf(adapter).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_ADMIN);
    }

    /**
     * getRemoteDevice gives the device object for a MAC, and the shadow sets the name that the
     * list and the NFC name match read.
     */
    static BluetoothDevice dev(String mac, String name) {
        BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(d).setName(name);
        return d;
    }

    static void scanSees(BluetoothDevice d) {
        // Iterates over a copy because a callback reacting to the result may stop the scan and
        // drop itself from the live list. Each registered callback gets one result at RSSI -50.
        for (ScanCallback cb : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()))
            cb.onScanResult(1, new ScanResult(d, null, -50, 0));
    }

    /** Click a button of a started activity and return the intent it started next. */
    static Intent click(Activity a, int id) {
        a.findViewById(id).performClick();
        // getNextStartedActivity removes the intent it returns, so the next call yields the
        // following one or null.
        return shadowOf(a).getNextStartedActivity();
    }

    static Intent tap(Activity list, int row) {
        ListView lv = list.findViewById(R.id.device_list);
        // A null view still reaches the list's item-click listener, with the row as both position
        // and id.
        lv.performItemClick(null, row, row);
        return shadowOf(list).getNextStartedActivity();
    }

    static <T extends Activity> T start(Class<T> c, Intent i) {
        // setup runs create, start, post-create, resume and visible, so the activity is fully
        // shown before the test touches it.
        return Robolectric.buildActivity(c, i).setup().get();
    }

    @Test
    public void eachModeLeadsThroughTheListToItsScreen() {
        BluetoothDevice bonded = dev("00:11:22:33:44:01", "bonded"), found = dev("00:11:22:33:44:02", "found"),
                le = dev("00:11:22:33:44:03", "le");
        // Only "bonded" is paired, so it comes from the bonded set and sits at row 0.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(bonded)));
        // Each row holds the menu button, the screen class the pick must open and the device to
        // tap. gotoiocont and gototemp both lead to IOActivity and differ only in the IOmode
        // extra.
        Object[][] modes = {{R.id.gotocomm, MainActivity.class, bonded}, {R.id.gotorgb, RGBActivity.class, found},
                {R.id.gotoiocont, IOActivity.class, le}, {R.id.gototemp, IOActivity.class, le}, {R.id.gotocar, CarActivity.class, found}};
        for (Object[] m : modes) {
            SelActivity sel = start(SelActivity.class, new Intent());
            DeviceListActivity list = start(DeviceListActivity.class, click(sel, (Integer) m[0]));
            // found is broadcast and bonded is broadcast again. A count of 3 then shows that a
            // device already listed is not added twice, which leaves found at row 1.
            for (BluetoothDevice f : new BluetoothDevice[]{found, bonded})
                ctx.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, f));
            // Delivers the queued broadcasts to the list's receiver before the scan results come
            // in.
            shadowOf(Looper.getMainLooper()).idle();
            // le is reported twice so the count also checks that a repeated scan result adds no
            // second row.
            scanSees(le);
            scanSees(le);
            ListView lv = list.findViewById(R.id.device_list);
            assertEquals(3, lv.getCount());
            assertEquals("[SPP] bonded\n00:11:22:33:44:01", lv.getItemAtPosition(0));
            assertEquals("[BLE] le\n00:11:22:33:44:03", lv.getItemAtPosition(2));
            BluetoothDevice d = (BluetoothDevice) m[2];
            // The row index follows the order asserted above: bonded 0, found 1, le 2.
            Intent open = tap(list, d == bonded ? 0 : d == found ? 1 : 2);
            // Picking a device must have stopped both the LE scan and classic discovery.
            assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty() && !adapter.isDiscovering());
            assertEquals(((Class<?>) m[1]).getName(), open.getComponent().getClassName());
            if (m[1] == IOActivity.class)
                assertEquals(m[0].equals(R.id.gotoiocont), open.getExtras().get("IOmode"));
            // The cast holds because m[1] is always one of the Activity classes in the table.
            Activity screen = start((Class<Activity>) m[1], open);
            String type = d == le ? "BLE" : "SPP";
            // Every screen shows the address and transport in its info label with exactly this
            // spacing.
            assertEquals("  " + d.getAddress() + "   " + type, ((TextView) screen.findViewById(R.id.info)).getText().toString());
            if (d == le) {
                // Only BLE picks carry the service and characteristic UUIDs.
                assertEquals(FFE0, open.getStringExtra(DeviceListActivity.EXTRAS_UART));
                assertEquals(FFE1, open.getStringExtra(DeviceListActivity.EXTRAS_RXI));
                assertEquals(FFE1, open.getStringExtra(DeviceListActivity.EXTRAS_TXO));
            }
        }
    }

    /** NfcActivity saves a target and binds a tag; that tag then opens the target through SelActivity. */
    Activity tagOpens(int sw, int field, String value) throws Exception {
        // The chosen switch and its text field pick the kind of target that the save button
        // stores.
        NfcActivity nfc = start(NfcActivity.class, new Intent());
        ((Switch) nfc.findViewById(sw)).setChecked(true);
        ((EditText) nfc.findViewById(field)).setText(value);
        nfc.findViewById(R.id.save).performClick();
        // Binds the tag by putting its id, the hex form of the mock tag's two id bytes below,
        // under nfc_id in the "test" preferences file.
        ctx.getSharedPreferences("test", Context.MODE_PRIVATE).edit().putString("nfc_id", "04A1").commit();
        Tag tag = Tag.createMockTag(new byte[]{4, (byte) 0xA1}, new int[0], new Bundle[0], 0);
        // An NDEF-discovered intent that carries the tag makes SelActivity go straight to the
        // device list with Mode 0.
        SelActivity sel = start(SelActivity.class,
                new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        Intent toList = shadowOf(sel).getNextStartedActivity();
        assertEquals(0, toList.getIntExtra("Mode", -1));
        // Returns the list built from that intent, already running its tag-driven lookup.
        return start(DeviceListActivity.class, toList);
    }

    @Test
    public void savedNfcTargetOpensFromTagIntent() throws Exception {
        // An SPP MAC typed without colons opens MainActivity at once, with colons inserted and no
        // scan result needed.
        Activity list = tagOpens(R.id.spp_mac_switch, R.id.spp_mac_et, "001122334455");
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("00:11:22:33:44:55", ((BluetoothDevice) open.getParcelableExtra(DeviceListActivity.EXTRAS_DEVICE)).getAddress());
        assertEquals("[SPP]", open.getStringExtra(DeviceListActivity.EXTRAS_TYPE));

        // A BLE name target is matched only against scan results. A device with another name opens
        // nothing, and the one named "Target" opens the screen with the UART UUIDs.
        list = tagOpens(R.id.ble_name_switch, R.id.ble_name_et, "Target");
        scanSees(dev("00:11:22:33:44:07", "Other"));
        assertEquals(null, shadowOf(list).getNextStartedActivity());
        scanSees(dev("00:11:22:33:44:08", "Target"));
        open = shadowOf(list).getNextStartedActivity();
        assertEquals("00:11:22:33:44:08", ((BluetoothDevice) open.getParcelableExtra(DeviceListActivity.EXTRAS_DEVICE)).getAddress());
        assertEquals("[BLE]", open.getStringExtra(DeviceListActivity.EXTRAS_TYPE));
        assertEquals(FFE0, open.getStringExtra(DeviceListActivity.EXTRAS_UART));
    }

    @Test
    public void configActivityFillsNfcSppMac() {
        // One bonded device gives ConfigActivity's list a row 0 to tap.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(dev("00:11:22:33:44:0A", "x"))));
        NfcActivity nfc = start(NfcActivity.class, new Intent());
        // Called directly with a null view, as the click handler would call it.
        nfc.gotoconfig(null);
        Intent toConfig = shadowOf(nfc).getNextStartedActivity();
        ConfigActivity cfg = start(ConfigActivity.class, toConfig);
        tap(cfg, 0);
        assertTrue(cfg.isFinishing());
        // Robolectric does not route results between activities, so the test hands
        // ConfigActivity's code and intent back to NfcActivity itself.
        shadowOf(nfc).receiveResult(toConfig, shadowOf(cfg).getResultCode(), shadowOf(cfg).getResultIntent());
        // The picked MAC comes back with its colons removed: 00:11:22:33:44:0A becomes
        // 00112233440A.
        assertEquals("00112233440A", ((EditText) nfc.findViewById(R.id.spp_mac_et)).getText().toString());
    }
}
