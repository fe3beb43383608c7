/*
 * Tests the terminal and the rebroadcasting screens by starting each with a device intent and
 * acting as the far end. For SPP, the test writes answers to the shadow socket's input feeder and
 * reads the screen's bytes from its output sink. For BLE, it links a shadow GATT having a UART
 * characteristic and fires characteristic-changed callbacks. Since results arrive off the main
 * thread, checks go through shows, which alternates looper time with real sleeps until the text
 * appears. Devices, activity starts, list taps and scans come from DeviceListTest's helpers.
 */
package bt.com.ssp_ble;

import static bt.com.ssp_ble.DeviceListTest.click;
import static bt.com.ssp_ble.DeviceListTest.dev;
import static bt.com.ssp_ble.DeviceListTest.scanSees;
import static bt.com.ssp_ble.DeviceListTest.start;
import static bt.com.ssp_ble.DeviceListTest.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

import bt.com.ssp_ble.ble.BleMainActivity;
import bt.com.ssp_ble.spp.SppMainActivity;

/** The terminal (MainActivity) and the rebroadcasting screens, with the device's side played. */
@RunWith(RobolectricTestRunner.class)
public class TerminalTest {
    /**
     * Every test needs the adapter switched on before its screen starts connecting.
     */
    @Before
    public void btOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Runs the main looper until the view shows the text. */
    static void shows(Activity a, int id, String text) throws InterruptedException {
        // Up to 300 rounds: each runs 10 ms of main-looper time and then sleeps 10 ms of real
        // time, so work done off the main thread can post its results.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (((TextView) a.findViewById(id)).getText().toString().contains(text)) return;
            Thread.sleep(10);
        }
        // On timeout, the message gives the view's actual text.
        throw new AssertionError(text + " not in " + ((TextView) a.findViewById(id)).getText());
    }

    /**
     * Reads exactly n bytes, looping because a single read may return fewer.
     */
    static byte[] read(InputStream in, int n) throws Exception {
        byte[] b = new byte[n];
        for (int got = 0; got < n; ) got += in.read(b, got, n - got);
        return b;
    }

    /**
     * The tests write the device's answers to this socket's input feeder and read what the screen
     * sent from its output sink.
     */
    static ShadowBluetoothSocket socket(BluetoothDevice d) throws Exception {
        return shadowOf(d.createRfcommSocketToServiceRecord(TransportTest.SPP));
    }

    /** After a clear, an answer longer than a full log (past 1000 characters) takes the log's place. */
    static void longAnswerReplacesAFullLog(ShadowBluetoothSocket s, View clear, TextView log) throws Exception {
        // After the clear, 1010 'a' characters fill the log past 1000, and the next 1020 'b'
        // characters must then be all that the log holds.
        clear.performClick();
        byte[] a = new byte[1010], b = new byte[1020];
        Arrays.fill(a, (byte) 'a');
        Arrays.fill(b, (byte) 'b');
        s.getInputStreamFeeder().write(a);
        ScreensTest.until(() -> log.getText().length() == 1010);
        s.getInputStreamFeeder().write(b);
        ScreensTest.until(() -> log.getText().toString().equals(new String(b)));
    }

    @Test
    public void terminalSendsTextAndHexAndShowsAnswers() throws Exception {
        BluetoothDevice d = dev("00:11:22:33:44:20", "term");
        MainActivity t = start(MainActivity.class, new Intent().putExtra(DeviceListActivity.EXTRAS_DEVICE, d)
                .putExtra(DeviceListActivity.EXTRAS_TYPE, "[SPP]"));
        shows(t, R.id.connectinfo, t.getString(R.string.connectOK));
        EditText in = t.findViewById(R.id.datain);   // the terminal page is in the window
        ShadowBluetoothSocket s = socket(d);
        // Text mode sends GBK bytes, so the two characters become 4 bytes.
        in.setText("你好");
        t.findViewById(R.id.txdata).performClick();
        assertArrayEquals("你好".getBytes("GBK"), read(s.getOutputStreamSink(), 4));
        ((CheckBox) t.findViewById(R.id.txhex)).setChecked(true);
        // Hex mode parses the typed pairs 41 and 0a into two bytes.
        in.setText("41 0a");
        t.findViewById(R.id.txdata).performClick();
        assertArrayEquals(new byte[]{0x41, 0x0A}, read(s.getOutputStreamSink(), 2));
        // The TX count sums both sends: 4 + 2 = 6.
        shows(t, R.id.txcount, "TX: 6");

        // Received GBK bytes are decoded for the log.
        s.getInputStreamFeeder().write("收到".getBytes("GBK"));
        shows(t, R.id.Text1, "收到");
        ((CheckBox) t.findViewById(R.id.rxhex)).setChecked(true);
        // With hex display on, each byte is shown as an upper-case pair followed by a space.
        s.getInputStreamFeeder().write(new byte[]{0x4F, 0x4B});
        shows(t, R.id.Text1, "4F 4B ");
        // RX counts 4 bytes of text plus 2 in hex, which makes 6.
        shows(t, R.id.rxcount, "RX: 6");
        ((CheckBox) t.findViewById(R.id.rxhex)).setChecked(false);
        // Hex display is turned off first so that the long answers are logged as characters.
        longAnswerReplacesAFullLog(s, t.findViewById(R.id.mclear), t.msg_Text);
    }

    @Test
    public void terminalTalksToBleDevice() throws Exception {
        BluetoothDevice d = dev("00:11:22:33:44:23", "ble");
        // Indexes 0, 1 and 2 of the saved UUIDs are passed as the service, RX and TX extras.
        String[] uuid = DeviceListActivity.Read_LastUUID(RuntimeEnvironment.getApplication());
        MainActivity t = start(MainActivity.class, new Intent().putExtra(DeviceListActivity.EXTRAS_DEVICE, d)
                .putExtra(DeviceListActivity.EXTRAS_TYPE, "[BLE]").putExtra(DeviceListActivity.EXTRAS_UART, uuid[0])
                .putExtra(DeviceListActivity.EXTRAS_RXI, uuid[1]).putExtra(DeviceListActivity.EXTRAS_TXO, uuid[2]));
        // 200 ms lets the screen begin its GATT connect before linkUp answers it with a UART
        // service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        BluetoothGattCharacteristic c = TransportTest.uartChar();
        BluetoothGatt g = TransportTest.linkUp(d, c, TransportTest.service(SpBLE.UART, c));
        shows(t, R.id.connectinfo, t.getString(R.string.connectOK));
        ((EditText) t.findViewById(R.id.datain)).setText("AB");
        t.findViewById(R.id.txdata).performClick();
        // On a BLE link, a send goes out as the characteristic value written.
        assertArrayEquals("AB".getBytes(), shadowOf(g).getLatestWrittenBytes());
        c.setValue("ok".getBytes());
        shadowOf(g).getGattCallback().onCharacteristicChanged(g, c);
        shows(t, R.id.Text1, "ok");
        // The screen polls RSSI on a BLE link and shows it after the BLE prefix.
        shadowOf(g).setRssi(-60);
        shows(t, R.id.info, "BLE -60");   // the RSSI poll of a BLE link
    }

    @Test
    public void terminalAutoSendsAtTheSavedIntervalAndClears() throws Exception {
        // The interval is saved before the screen starts, and the screen shows it as 200 ms.
        RuntimeEnvironment.getApplication().getSharedPreferences("perference", 0).edit().putInt("autosendtime", 200).commit();
        BluetoothDevice d = dev("00:11:22:33:44:24", "auto");
        MainActivity t = start(MainActivity.class, new Intent().putExtra(DeviceListActivity.EXTRAS_DEVICE, d)
                .putExtra(DeviceListActivity.EXTRAS_TYPE, "[SPP]"));
        shows(t, R.id.connectinfo, t.getString(R.string.connectOK));
        shows(t, R.id.autost, "200 ms");
        ((EditText) t.findViewById(R.id.datain)).setText("x");
        t.findViewById(R.id.atxdata).performClick();
        // 400 ms at 200 ms gives two sends of the one-byte "x"; the second click stops it, so 400
        // ms more adds nothing and the sink holds 2 bytes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        t.findViewById(R.id.atxdata).performClick();   // stops it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(2, socket(d).getOutputStreamSink().available());
        shows(t, R.id.txcount, "TX: 2");
        // Clear resets the TX count and empties the log.
        t.findViewById(R.id.mclear).performClick();
        shows(t, R.id.txcount, "TX: 0");
        assertEquals("", ((TextView) t.findViewById(R.id.Text1)).getText().toString());
    }

    @Test
    public void chooseModelReachesSppAndBleScreensThatRebroadcast() throws Exception {
        BluetoothDevice spp = dev("00:11:22:33:44:21", "spp"), le = dev("00:11:22:33:44:22", "le");
        // Only the SPP device is bonded, so it is row 0 of the SPP list, while the BLE list gets
        // its device from a scan.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Arrays.asList(spp)));
        ChooseModelActivity choose = start(ChooseModelActivity.class, new Intent());

        Activity list = start(DeviceAllListActivity.class, click(choose, R.id.bt_SPP));
        Intent open = tap(list, 0);
        assertEquals(spp, open.getParcelableExtra(bt.com.ssp_ble.utils.Constants.EXTRAS_DEVICE));
        SppMainActivity sppMain = start(SppMainActivity.class, open);
        shows(sppMain, R.id.connectinfo, sppMain.getString(R.string.connectOK));
        socket(spp).getInputStreamFeeder().write("abc".getBytes("GBK"));
        shows(sppMain, R.id.Text1, "abc");
        // The SPP screen rebroadcasts received text under the default action, with the text in the
        // default extra.
        Intent b = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(SettingBroadcastActivity.DEFAULT_ACTION, b.getAction());
        assertEquals("abc", b.getStringExtra(SettingBroadcastActivity.DEAULT_EXTRA));

        list = start(DeviceAllListActivity.class, click(choose, R.id.bt_ble));
        scanSees(le);
        assertEquals(1, ((android.widget.ListView) list.findViewById(R.id.device_list)).getCount());
        BleMainActivity bleMain = start(BleMainActivity.class, tap(list, 0));
        BluetoothGattCharacteristic c = TransportTest.uartChar();
        // The BLE screen is linked up the same way as the terminal, and its notification text is
        // logged as well.
        BluetoothGatt g = TransportTest.linkUp(le, c, TransportTest.service(SpBLE.UART, c));
        shows(bleMain, R.id.connectinfo, bleMain.getString(R.string.connectOK));
        c.setValue("xyz".getBytes("GBK"));
        shadowOf(g).getGattCallback().onCharacteristicChanged(g, c);
        shows(bleMain, R.id.Text1, "xyz");
    }
}
