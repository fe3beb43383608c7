/*
 * Drives several small screens of the app under Robolectric with Bluetooth and NFC shadowed,
 * playing the side of the beacon or tag by hand. Each screen is reached through the menu button
 * that starts it, via follow, and is then fed scan results, GATT notifications or NFC intents. The
 * tests check views, stored preferences and started intents. Timed main-thread work only runs as
 * idle advances the clock, and the beacon helpers use this to let the settings screen link up,
 * send and wait. Shared state is the adapter, switched on before each test, plus the beacon device
 * and characteristics used by the settings tests.
 */
package bt.com.ssp_ble;

import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;

import bt.com.ssp_ble.utils.SPUtils;

/** About, broadcast settings, NFC binding, the iBeacon scanner and settings, and Timer's rule. */
@RunWith(RobolectricTestRunner.class)
public class SmallJobsTest {
    /**
     * Application context whose package manager, shared preferences and dialogs' strings the tests
     * read back.
     */
    final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Default adapter; beacon devices and the LE scanner are taken from it as well.
     */
    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    /**
     * Runs before each test so that every screen finds Bluetooth switched on.
     */
    @Before
    public void btOn() {
        shadowOf(adapter).setEnabled(true);
    }

    /**
     * Advances the main looper's clock by ms and runs whatever main-thread work falls due, which
     * is how the tests step delayed tasks and timers; idle(0) runs only what is due already.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The id must name a TextView, EditText included, or the cast fails.
     */
    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Drops spaces so frames can be written in groups, then parses each pair of digits; for
     * example "4E4F 43" gives the three bytes 0x4E, 0x4F and 0x43. An odd trailing digit is
     * ignored, and a non-hex digit throws NumberFormatException.
     */
    static byte[] hex(String s) {
        s = s.replace(" ", "");
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    /** Clicks a SelActivity / ChooseModelActivity button and opens the screen it starts. */
    static <T extends Activity> ActivityController<T> follow(Activity from, int button, Class<T> c) {
        from.findViewById(button).performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        // Fails at once if the button started some other screen, before its intent is replayed
        // through setup (create, start, resume).
        assertEquals(c.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(c, next).setup();
    }

    @Test
    public void aboutShowsNameAndVersion() {
        SelActivity sel = Robolectric.buildActivity(SelActivity.class).setup().get();
        aboutActivity about = follow(sel, R.id.aboutus, aboutActivity.class).get();
        View root = about.getWindow().getDecorView();
        // The name must equal the launcher label from the package manager, while the version only
        // has to contain 1.0.
        assertEquals(ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()).toString(), text(root, R.id.about_name));
        assertTrue(text(root, R.id.about_version).contains("1.0"));
        // The back button finishes the screen rather than starting another.
        about.findViewById(R.id.about_back).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void broadcastSettingsSaveAndReset() {
        Activity choose = Robolectric.buildActivity(ChooseModelActivity.class).setup().get();
        SettingBroadcastActivity set = follow(choose, R.id.bt_setting, SettingBroadcastActivity.class).get();
        EditText action = set.findViewById(R.id.ed_action), extra = set.findViewById(R.id.ed_extra);
        // A fresh screen shows the default action before anything is saved.
        assertEquals(SettingBroadcastActivity.DEFAULT_ACTION, action.getText().toString());
        action.setText("my.action");
        extra.setText("my_extra");
        // After the save, the screen is reopened from the same chooser to prove that the extra is
        // read back from storage, and the action is checked directly in SPUtils.
        set.findViewById(R.id.bt_save).performClick();
        set = follow(choose, R.id.bt_setting, SettingBroadcastActivity.class).get();
        assertEquals("my_extra", text(set.getWindow().getDecorView(), R.id.ed_extra));
        assertEquals("my.action", SPUtils.get(ctx, SettingBroadcastActivity.BROADCAST_ACTION_DEMO_BT, "none"));
        // Reset on the reopened screen restores the default both in the field and in storage, as
        // the stored extra shows.
        set.findViewById(R.id.bt_reset).performClick();
        assertEquals(SettingBroadcastActivity.DEFAULT_ACTION, text(set.getWindow().getDecorView(), R.id.ed_action));
        assertEquals(SettingBroadcastActivity.DEAULT_EXTRA, SPUtils.get(ctx, SettingBroadcastActivity.BROADCAST_EXTRA_DEMO_BT, "none"));
    }

    @Test
    public void nfcBindingWritesAppRecordAndStoresTagId() throws Exception {
        // Declares the NFC feature and turns the shadow NFC adapter on before any screen starts.
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(ctx)).setEnabled(true);
        ActivityController<SelActivity> selCtl = Robolectric.buildActivity(SelActivity.class).setup();
        // The menu is paused as it would be with the binding screen in front; its controller is
        // kept so the menu can be resumed later.
        SelActivity sel = selCtl.pause().get();
        ActivityController<NfcActivity> ctl = follow(sel, R.id.gotonfc, NfcActivity.class);
        NfcActivity nfc = ctl.get();
        // Once resumed, the binding screen is expected to hold foreground dispatch.
        assertEquals(nfc, shadowOf(NfcAdapter.getDefaultAdapter(ctx)).getEnabledActivity());
        Switch bleMac = nfc.findViewById(R.id.ble_mac_switch), sppMac = nfc.findViewById(R.id.spp_mac_switch);
        // With both MAC switches checked, the test expects the BLE one to read unchecked.
        bleMac.setChecked(true);
        sppMac.setChecked(true);
        assertFalse(bleMac.isChecked());
        nfc.onActivityResult(2, 1111, new Intent().putExtra("success_result", ":"));   // an empty scan
        ((EditText) nfc.findViewById(R.id.spp_mac_et)).setText("aabbccddeeff");

        // Binding arms the screen to write the next tag; idle(0) runs what the click posted.
        nfc.findViewById(R.id.binding_btn).performClick();
        idle(0);
        Bundle ndef = new Bundle();
        ndef.putInt("ndefmaxlength", 512);
        ndef.putInt("ndefcardstate", 2);
        // A mock tag with ID bytes 04 and A1 and one technology whose extras give an NDEF capacity
        // and card state.
        Tag tag = Tag.createMockTag(new byte[]{4, (byte) 0xA1}, new int[]{6}, new Bundle[]{ndef}, 0);
        NdefMessage[] written = new NdefMessage[1];
        // The proxy keeps the NdefMessage passed to ndefWrite as its second argument and answers
        // true to boolean calls, 0 to int calls and null otherwise, so the screen's write runs
        // through with no hardware.
        ReflectionHelpers.setField(tag, "mTagService", Proxy.newProxyInstance(INfcTag.class.getClassLoader(),
                new Class<?>[]{INfcTag.class}, (p, m, args) -> {
                    if (m.getName().equals("ndefWrite")) written[0] = (NdefMessage) args[1];
                    return m.getReturnType() == boolean.class ? true : m.getReturnType() == int.class ? 0 : null;
                }));
        tag.setConnectedTechnology(6);
        // Delivering the tag as a new intent makes the screen read its ID and write the message.
        ctl.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        idle(0);
        SharedPreferences prefs = ctx.getSharedPreferences("test", Context.MODE_PRIVATE);
        // The ID is stored as upper-case hex, so bytes 04 and A1 become 04A1.
        assertEquals("04A1", prefs.getString("nfc_id", ""));
        // The second record of the written message carries the app's package name.
        assertEquals("bt.com.ssp_ble", new String(written[0].getRecords()[1].getPayload()));
        assertEquals("绑定成功", text(nfc.getSupportFragmentManager().findFragmentByTag("NfcDialogFragment").getView(), R.id.dialog_title));

        // Saving stores JSON holding the SPP type and the typed digits aabbccddeeff, upper-cased
        // and split by colons into AA:BB:CC:DD:EE:FF, then closes the screen.
        nfc.findViewById(R.id.save).performClick();
        NfcPojo saved = new Gson().fromJson(prefs.getString("nfc_data", ""), NfcPojo.class);
        assertEquals("[SPP]", saved.getType());
        assertEquals("AA:BB:CC:DD:EE:FF", saved.getMac());
        assertTrue(nfc.isFinishing());

        // Back in the menu, the bound tag is dispatched to the menu, which hands it to the device list.
        ctl.pause();
        selCtl.resume();
        // The pending intent registered for dispatch, expected to be the menu's, is fired with the
        // bound tag as if the tag were touched again.
        shadowOf(NfcAdapter.getDefaultAdapter(ctx)).getIntent().send(ctx, 0,
                new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        Intent dispatched = shadowOf(sel).getNextStartedActivity();
        assertEquals(SelActivity.class.getName(), dispatched.getComponent().getClassName());
        // Replaying that intent into the menu makes it open the device list in mode 0.
        selCtl.pause().newIntent(dispatched).resume();
        Intent toList = shadowOf(sel).getNextStartedActivity();
        assertEquals(DeviceListActivity.class.getName(), toList.getComponent().getClassName());
        assertEquals(0, toList.getIntExtra("Mode", -1));
    }

    @Test
    public void beaconScannerListsFramesAndStopsAfter8s() {
        SelActivity sel = Robolectric.buildActivity(SelActivity.class).setup().get();
        ibeanActivity scan = follow(sel, R.id.gotobeacon, ibeanActivity.class).get();
        BluetoothLeScanner le = adapter.getBluetoothLeScanner();
        // The screen starts an LE scan when it opens, and its single registered callback is how
        // results are fed in.
        ScanCallback cb = shadowOf(le).getScanCallbacks().iterator().next();
        BluetoothDevice d = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01");
        shadowOf(d).setName("beacon");
        // The first record carries a beacon frame holding the values the row is checked against;
        // the second carries none, so only one row is listed.
        cb.onScanResult(1, new ScanResult(d, ScanRecord.parseFromBytes(hex("0201061AFF4C000215"
                + "E2C56DB5DFFB48D2B060D0F5A71096E0 0102 0304 C5 05FF64000000")), -85, 0));
        cb.onScanResult(1, new ScanResult(adapter.getRemoteDevice("AA:BB:CC:DD:EE:02"),
                ScanRecord.parseFromBytes(hex("020106 0303 0F18")), -50, 0));
        ListView lv = scan.findViewById(R.id.listview);
        assertEquals(1, lv.getAdapter().getCount());
        // Every field of the row comes from the first result: device name and address, formatted
        // UUID, major and minor, RSSI, a distance and the battery level.
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("beacon AA:BB:CC:DD:EE:01", text(row, R.id.ib_name) + " " + text(row, R.id.ib_address));
        assertTrue(text(row, R.id.ib_uuid).contains("e2c56db5-dffb-48d2-b060-d0f5a71096e0"));
        assertTrue(text(row, R.id.ib_majorminor).matches("\\D*258\\D*772\\D*"));
        assertTrue(text(row, R.id.ib_rssi).contains("-85"));
        assertEquals("10.00 m", text(row, R.id.ib_dis));
        assertTrue(text(row, R.id.ib_battry).contains("100"));

        // The scan stops 8 s after it began: at 7.9 s its callback is still registered, and 100 ms
        // later it is gone.
        idle(7900);
        assertEquals(1, shadowOf(le).getScanCallbacks().size());
        idle(100);
        assertTrue(shadowOf(le).getScanCallbacks().isEmpty());
        // A pull to refresh empties the list and scans again.
        ReflectionHelpers.<androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener>getField(
                scan.findViewById(R.id.srfl), "mListener").onRefresh();
        // The refresh listener, read from the layout's private field above, has cleared the list
        // and started exactly one new scan.
        assertEquals(0, lv.getAdapter().getCount());
        assertEquals(1, shadowOf(le).getScanCallbacks().size());
        // The new scan's callback is fetched again and the same beacon is fed to it, so the list
        // holds the row to be clicked.
        cb = shadowOf(le).getScanCallbacks().iterator().next();
        cb.onScanResult(1, new ScanResult(d, ScanRecord.parseFromBytes(hex("0201061AFF4C000215"
                + "E2C56DB5DFFB48D2B060D0F5A71096E0 0102 0304 C5 05FF64000000")), -85, 0));

        // Clicking the row opens the beacon's settings screen and passes the device along.
        lv.performItemClick(row, 0, 0);
        Intent open = shadowOf(scan).getNextStartedActivity();
        assertEquals(d, open.getParcelableExtra(DeviceListActivity.EXTRAS_DEVICE));
        assertEquals(IbeanConnectActivity.class.getName(), open.getComponent().getClassName());
    }

    /** Links the beacon up and lets the screen's command timer run its steps. */
    static BluetoothGatt beaconLink(BluetoothDevice d, BluetoothGattCharacteristic c, BluetoothGattCharacteristic bat) {
        // 50 ms lets the screen begin its connect, linkUp answers it with UART and battery
        // services, and 300 ms lets the timed command steps that follow run.
        idle(50);
        BluetoothGatt g = TransportTest.linkUp(d, c, TransportTest.service(SpBLE.UART, c),
                TransportTest.service(BLEIbeaconSet.BATTERY_SERVICE, bat));
        idle(300);
        return g;
    }

    static void reply(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v) {
        // Plays a notification from the beacon, then gives the screen 100 ms to handle it.
        c.setValue(v);
        shadowOf(g).getGattCallback().onCharacteristicChanged(g, c);
        idle(100);
    }

    /** Opens one setting's dialog, types the value and writes it; returns the framed command sent. */
    static byte[] writeSetting(ListView lv, int row, String value, BluetoothDevice d,
                               BluetoothGattCharacteristic c, BluetoothGattCharacteristic bat) {
        // Clicking a row opens that setting's edit dialog, which is taken as the latest dialog
        // shown.
        lv.performItemClick(null, row, row);
        Dialog dlg = ShadowDialog.getLatestDialog();
        ((EditText) dlg.findViewById(R.id.inv1)).setText(value);
        dlg.findViewById(R.id.write).performClick();
        // Each write goes over a new link, so the beacon is linked up again before the written
        // frame is read. The reply acknowledges it with the frames' leading bytes 78 and 79 (4E
        // 4F) and the sent command byte.
        BluetoothGatt g = beaconLink(d, c, bat);
        byte[] sent = shadowOf(g).getLatestWrittenBytes();
        reply(g, c, new byte[]{78, 79, sent[2], 0, 1, 0});
        return sent;
    }

    /**
     * Shared by the settings tests; JUnit makes a fresh test instance, and so fresh
     * characteristics, for each test.
     */
    final BluetoothDevice d = adapter.getRemoteDevice("AA:BB:CC:DD:EE:03");
    final BluetoothGattCharacteristic c = TransportTest.uartChar(),
            bat = new BluetoothGattCharacteristic(BLEIbeaconSet.BATTERY_LEVEL, PROPERTY_READ, PERMISSION_READ);

    /** Opens beacon d's settings; the beacon answers the parameters (30 bytes of para), battery 88 and info. */
    IbeanConnectActivity openSettings(String para) {
        // Once the screen has linked up, it is answered in turn: a 58-byte parameter reply whose
        // first 30 bytes come from para and whose rest is zero, a battery read of 88, and a
        // 61-byte info reply starting with 'M'.
        shadowOf(d).setName("beacon");
        IbeanConnectActivity set = Robolectric.buildActivity(IbeanConnectActivity.class,
                new Intent(ctx, IbeanConnectActivity.class).putExtra(DeviceListActivity.EXTRAS_DEVICE, d)).setup().get();
        BluetoothGatt g = beaconLink(d, c, bat);
        byte[] p = new byte[58];
        System.arraycopy(hex(para), 0, p, 0, 30);
        reply(g, c, p);
        bat.setValue(new byte[]{88});
        shadowOf(g).readIncomingCharacteristic(bat);
        idle(100);
        byte[] info = new byte[61];
        info[0] = 'M';
        reply(g, c, info);
        return set;
    }

    @Test
    public void beaconSettingsListRepliesAndSendNameAndRestartPassword() {
        // Para holds the fields that the list shows; 13 rows are expected and the first nine are
        // checked, with the UUID cut short by an ellipsis.
        IbeanConnectActivity set = openSettings("00E2C56DB5DFFB48D2B060D0F5A71096E0 0102 0304 C5 03 02 0007 C0B6D1C0");
        ListView lv = set.findViewById(R.id.listview);
        assertEquals(13, lv.getAdapter().getCount());
        String[] want = {"88", "E2C56DB5-DFFB-48D...", "258", "772", "-59", "3", "200", "7", "蓝牙"};
        for (int i = 0; i < want.length; i++)
            assertEquals(want[i], text(lv.getAdapter().getView(i, null, lv), R.id.val));

        // Each write returns the framed command: header 4E 4F, a command byte, payload length 4,
        // four payload bytes and one closing byte; after the ack, the row shows the new value.
        assertArrayEquals(hex("4E4F 43 04 BBC6B5C6 49"), writeSetting(lv, 8, "黄灯", d, c, bat));
        assertEquals("黄灯", text(lv.getAdapter().getView(8, null, lv), R.id.val));
        assertArrayEquals(hex("4E4F 44 04 31323334 44"), writeSetting(lv, 9, "1234", d, c, bat));
        // Writing the password row ends with the screen finishing.
        assertTrue(set.isFinishing());
    }

    @Test
    public void beaconSettingsTakeABlankIntervalAndRefuseBadInput() {
        // Interval index 0 is listed blank, and its dialog opens on the blank value.
        IbeanConnectActivity set = openSettings("00E2C56DB5DFFB48D2B060D0F5A71096E0 0102 0304 C5 03 00 0007 C0B6D1C0");
        ListView lv = set.findViewById(R.id.listview);
        assertEquals("", text(lv.getAdapter().getView(6, null, lv), R.id.val));
        lv.performItemClick(null, 6, 6);
        Dialog dlg = ShadowDialog.getLatestDialog();
        assertEquals("", ((EditText) dlg.findViewById(R.id.inv1)).getText().toString());
        // Writing it blank sends nothing.
        int links = shadowOf(d).getBluetoothGatts().size();
        dlg.findViewById(R.id.write).performClick();
        idle(300);
        assertEquals(links, shadowOf(d).getBluetoothGatts().size());
        // A UUID with a 33rd digit is refused.
        lv.performItemClick(null, 1, 1);
        dlg = ShadowDialog.getLatestDialog();
        ((EditText) dlg.findViewById(R.id.inv1)).setText("E2C56DB5-DFFB-48D2-B060-D0F5A71096E01");
        dlg.findViewById(R.id.write).performClick();
        // 33 hex digits is one more than a 128-bit UUID holds, so a toast refuses the value.
        assertEquals(set.getString(R.string.wrongUUID), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void timerRepeatsFromRestartUntilStopped() {
        int[] n = {0};
        // Worked timing with a 500 ms period: ticks fall at 500 and 1000 ms, so 2 by 1400.
        // Restarting at 1400 puts the next tick at 1900, so there is none by 1800 and the third
        // comes at 1900. Stop prevents any more ticks and clears the ticking flag.
        Timer t = new Timer(500, () -> n[0]++);
        t.restart();
        idle(1400);
        assertEquals(2, n[0]);
        t.restart();
        idle(400);
        assertEquals(2, n[0]);
        idle(100);
        assertEquals(3, n[0]);
        t.stop();
        idle(2000);
        assertEquals(3, n[0]);
        assertFalse(t.getIsTicking());
    }
}
