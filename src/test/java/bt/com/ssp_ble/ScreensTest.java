/*
 * Exercises the device screens over shadowed links. SPP screens write to a ShadowBluetoothSocket
 * whose output sink the test reads and whose input feeder carries the test's replies, while the
 * BLE thermometer goes through a ShadowBluetoothGatt whose callback the test invokes. Each test
 * starts a screen with device extras, answers its requests with byte frames, and checks the bytes
 * sent and the views updated. The until helper waits for those effects by idling the main looper
 * and sleeping in turns. The last two tests turn the adapter off to check the enable requests that
 * the screens and SelActivity make.
 */
package bt.com.ssp_ble;

import static bt.com.ssp_ble.DeviceListTest.dev;
import static bt.com.ssp_ble.DeviceListTest.start;
import static bt.com.ssp_ble.IoWheelTest.drag;
import static bt.com.ssp_ble.IoWheelTest.sent;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.Looper;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;

import bt.com.ssp_ble.bt.com.ssp_ble.ui.CircleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** The main menu, and the RGB, IO, thermometer and car screens, each with the device played through the shadows. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Before
    public void btOn() {
        // Runs before each test. The last two tests turn the adapter off again themselves.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * Up to 300 rounds, each idling the main looper by 10 ms and sleeping 10 ms in real time, so
     * posted tasks and work on other threads can both progress. That is about 3 s at most.
     */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // Fails the test if the condition is still false after the last round.
        assertTrue(done.getAsBoolean());
    }

    static Intent spp(BluetoothDevice d) {
        // The device and "[SPP]" type extras that every SPP screen here is started with.
        return new Intent().putExtra(DeviceListActivity.EXTRAS_DEVICE, d).putExtra(DeviceListActivity.EXTRAS_TYPE, "[SPP]");
    }

    static void touch(View v, int action, float y) {
        // Down time and event time are both 0 and x is fixed at 10. Only y varies, which matters
        // for the split add/dec button.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, y, 0));
    }

    @Test
    public void rgbPadSendsItsColourFrame() throws Exception {
        BluetoothDevice d = dev("00:11:22:33:44:40", "rgb");
        RGBActivity rgb = start(RGBActivity.class, spp(d));
        ShadowBluetoothSocket s = TerminalTest.socket(d);
        // Waits for connectOK so the link is up before the pad is touched.
        until(() -> rgb.connectOK);
        View pad = rgb.view2.findViewById(R.id.colorv11);   // red
        touch(pad, MotionEvent.ACTION_DOWN, 5);
        touch(pad, MotionEvent.ACTION_UP, 5);
        // The frame sent for opaque red. The label below shows the same four channel values.
        assertArrayEquals(new byte[]{0x4E, 0x4F, 0x30, 0x04, (byte) 0xFF, 0, 0, (byte) 0xFF, 0x34},
                sent(s.getOutputStreamSink(), 9));
        // The label reads the colour back as R G B A decimal values.
        assertEquals("R:255 G:0 B:0 A:255", rgb.colortv.getText().toString());
    }

    @Test
    public void ioSwitchesSetTheWheelsPinAndPwm() throws Exception {
        BluetoothDevice d = dev("00:11:22:33:44:41", "io");
        // The controller is kept so the screen can be taken through pause, stop and destroy at the
        // end.
        ActivityController<IOActivity> ctl = Robolectric.buildActivity(IOActivity.class, spp(d).putExtra("IOmode", true)).setup();
        IOActivity io = ctl.get();
        ShadowBluetoothSocket s = TerminalTest.socket(d);
        // Drains the screen's first 5-byte request before answering with two frames. The second
        // request is answered the same way.
        sent(s.getOutputStreamSink(), 5);
        s.getInputStreamFeeder().write(new byte[]{0x4E, 0x4F, 0x52, 0x02, 0x01, 0x00, 0x51,
                0x4E, 0x4F, 0x52, 0x02, 0x02, 0x01, 0x53});
        sent(s.getOutputStreamSink(), 5);
        s.getInputStreamFeeder().write(new byte[]{0x4E, 0x4F, 0x53, 0x03, 0x07, 0x00, 0x10, 0x41,
                0x4E, 0x4F, 0x53, 0x03, 0x08, 0x00, 0x20, 0x78});
        // The first IO row becomes visible only after both answers are handled.
        until(() -> io.view3.findViewById(R.id.io0).getVisibility() == View.VISIBLE);

        // The first wheel moved to pin 2, whose switch is turned off: the command names pin 2 and
        // the device's yes is kept for pin 2, not for the pin the row started on.
        float row = 2 * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24, io.getResources().getDisplayMetrics());
        drag(io.view3.findViewById(R.id.wheelview), -row);
        SwitchButton sw = io.view3.findViewById(R.id.switchbutton0);
        // The click turns the switch off and sends the command for the pin the wheel now shows.
        sw.performClick();
        assertArrayEquals(new byte[]{0x4E, 0x4F, 0x50, 0x02, 0x02, 0x00, 0x50}, sent(s.getOutputStreamSink(), 7));
        // The device's reply to that command makes the screen toast iosetok.
        s.getInputStreamFeeder().write(new byte[]{0x4E, 0x4F, 0x50, 0x01, 0x01, 0x50});
        until(() -> io.getString(R.string.iosetok).equals(ShadowToast.getTextOfLatestToast()));
        // Dragging back down to the first pin and up again must show the stored off state, not the
        // state the row started with.
        drag(io.view3.findViewById(R.id.wheelview), 500);
        drag(io.view3.findViewById(R.id.wheelview), -row);
        assertFalse(sw.isChecked());

        // The PWM switch sends channel 7 on at the slider's value.
        SwitchButton pwm = io.view3.findViewById(R.id.mswitchbutton);
        assertEquals(View.VISIBLE, io.view3.findViewById(R.id.pwm0).getVisibility());
        pwm.performClick();
        // The expected frame, with the slider's current value carried in it.
        assertArrayEquals(new byte[]{0x4E, 0x4F, 0x51, 0x03, 0x07, 0x01, 0x10, 0x44}, sent(s.getOutputStreamSink(), 8));
        // The second slider sends nothing while its switch is off.
        io.pwmSb2.setProgress(0x40);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(0, s.getOutputStreamSink().available());

        // A shared check from TerminalTest on this screen's log view and clear button.
        TerminalTest.longAnswerReplacesAFullLog(s, io.view1.findViewById(R.id.mclear), io.msg_Text);

        // Once the screen is gone, none of its timers runs on.
        ctl.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Duration.ZERO as the next scheduled time means the main looper has nothing left queued.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    /** Whether the last write to the device was the 5-byte question cmd. */
    static boolean asks(ShadowBluetoothGatt sg, int cmd) {
        // getLatestWrittenBytes is null before the first write.
        byte[] b = sg.getLatestWrittenBytes();
        // Only 5-byte writes count as questions, and b[2] holds the command byte.
        return b != null && b.length == 5 && b[2] == cmd;
    }

    @Test
    public void thermometerAsksTemperatureThenHumidityOverBle() throws Exception {
        BluetoothDevice d = dev("00:11:22:33:44:42", "temp");
        IOActivity io = start(IOActivity.class, new Intent().putExtra(DeviceListActivity.EXTRAS_DEVICE, d)
                .putExtra(DeviceListActivity.EXTRAS_TYPE, "[BLE]").putExtra("IOmode", false)
                .putExtra(DeviceListActivity.EXTRAS_UART, DeviceListTest.FFE0)
                .putExtra(DeviceListActivity.EXTRAS_RXI, DeviceListTest.FFE1)
                .putExtra(DeviceListActivity.EXTRAS_TXO, DeviceListTest.FFE1));
        // Waits until the screen has opened a GATT connection to the device.
        until(() -> !shadowOf(d).getBluetoothGatts().isEmpty());
        BluetoothGattCharacteristic ch = TransportTest.uartChar();
        // TransportTest supplies the characteristic, a service under SpBLE.UART holding it, and
        // the gatt that the screen then talks to.
        BluetoothGatt g = TransportTest.linkUp(d, ch, TransportTest.service(SpBLE.UART, ch));
        ShadowBluetoothGatt sg = shadowOf(g);
        // Temperature is asked first. The reply's value byte 0x19 (25) shows as 25℃.
        until(() -> asks(sg, 0x60));
        ch.setValue(new byte[]{0x4E, 0x4F, 0x60, 0x01, 0x19, 0x78});
        sg.getGattCallback().onCharacteristicChanged(g, ch);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("25\u2103", ((TextView) io.view3.findViewById(R.id.tempv)).getText().toString());
        // Humidity is asked only after the temperature answer. The reply's value byte 0x37 (55)
        // shows as 55%.
        until(() -> asks(sg, 0x61));
        ch.setValue(new byte[]{0x4E, 0x4F, 0x61, 0x01, 0x37, 0x57});
        sg.getGattCallback().onCharacteristicChanged(g, ch);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("55%", ((TextView) io.view3.findViewById(R.id.humv)).getText().toString());
        // The humidity view is shown once a humidity answer has arrived.
        assertEquals(View.VISIBLE, io.view3.findViewById(R.id.humview).getVisibility());
    }

    @Test
    public void carButtonsSendTheirLetters() throws Exception {
        BluetoothDevice d = dev("00:11:22:33:44:43", "car");
        CarActivity car = start(CarActivity.class, spp(d));
        ShadowBluetoothSocket s = TerminalTest.socket(d);
        until(() -> car.connectOK);
        View up = car.view2.findViewById(R.id.up);
        // A click sends 'a'; a second one within 500 ms is a double click: 'a' then 'l'.
        for (int i = 0; i < 2; i++) {
            touch(up, MotionEvent.ACTION_DOWN, 5);
            touch(up, MotionEvent.ACTION_UP, 5);
            // Lets the click handling posted to the main looper run between the two clicks.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Three bytes in total: 'a' for each click plus 'l' for the double click.
        assertEquals("aal", new String(sent(s.getOutputStreamSink(), 3)));
        // start toggles with 'e'; the add half of the add/dec button sends 'j', the dec half 'i'.
        View start = car.view2.findViewById(R.id.start), add = car.view2.findViewById(R.id.cadd);
        touch(start, MotionEvent.ACTION_DOWN, 5);
        touch(start, MotionEvent.ACTION_UP, 5);
        shadowOf(Looper.getMainLooper()).idle();
        // y = 1 lies in the upper half and getHeight()-1 in the lower half, by addButton's y <
        // height/2 test.
        touch(add, MotionEvent.ACTION_DOWN, 1);
        touch(add, MotionEvent.ACTION_UP, 1);
        touch(add, MotionEvent.ACTION_DOWN, add.getHeight() - 1);
        touch(add, MotionEvent.ACTION_UP, add.getHeight() - 1);
        // Three letters for the three presses: start, then the add half, then the dec half.
        assertEquals("eji", new String(sent(s.getOutputStreamSink(), 3)));
        // The add/dec button is 210:150 of its height; a round button takes its smaller side.
        View dec = car.view2.findViewById(R.id.add);
        // With the height fixed at 150 and the width at most 500, the width becomes 150*210/150 =
        // 210.
        dec.measure(MeasureSpec.makeMeasureSpec(500, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(150, MeasureSpec.EXACTLY));
        assertEquals(210, dec.getMeasuredWidth());
        assertEquals(150, dec.getMeasuredHeight());
        // With cb_image "0" the button is round: height 72 gives width 72, within the 100 limit.
        View round = new CircleButton(car, Robolectric.buildAttributeSet().addAttribute(R.attr.cb_image, "0").build());
        round.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(72, MeasureSpec.EXACTLY));
        assertEquals(72, round.getMeasuredWidth());
        // With cb_image "10" the button measures 220 wide at height 150.
        View wide = new CircleButton(car, Robolectric.buildAttributeSet().addAttribute(R.attr.cb_image, "10").build());
        wide.measure(MeasureSpec.makeMeasureSpec(500, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(150, MeasureSpec.EXACTLY));
        assertEquals(220, wide.getMeasuredWidth());
        assertEquals(150, wide.getMeasuredHeight());

        // The shop page button shows the shop page, whose link opens the web page.
        View shop = car.view2.findViewById(R.id.cbtaobao);
        // This button switches the car info panel from its first page to its second.
        touch(shop, MotionEvent.ACTION_DOWN, 5);
        touch(shop, MotionEvent.ACTION_UP, 5);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, car.view2.findViewById(R.id.carinfop2).getVisibility());
        assertEquals(View.GONE, car.view2.findViewById(R.id.carinfop1).getVisibility());
        car.view2.findViewById(R.id.gowebtb).performClick();
        // The link on that page starts an ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, shadowOf(car).getNextStartedActivity().getAction());
    }

    @Test
    public void screensOpenedWithBluetoothOffWorkOnceItIsTurnedOn() throws Exception {
        // Turning the adapter off makes both screens ask the user to enable Bluetooth.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        BluetoothDevice d = dev("00:11:22:33:44:44", "car");
        CarActivity car = start(CarActivity.class, spp(d));
        RGBActivity rgb = start(RGBActivity.class, spp(dev("00:11:22:33:44:45", "rgb")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));   // their delayed connects find no link
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Each screen started an enable request. Answering RESULT_OK lets it go on connecting.
        for (Activity a : new Activity[]{car, rgb}) {
            Intent ask = shadowOf(a).getNextStartedActivity();
            assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
            shadowOf(a).receiveResult(ask, Activity.RESULT_OK, null);
        }
        // The car connects and its buttons send; the RGB screen connects on its button, and a
        // double back then asks before it disconnects.
        ShadowBluetoothSocket s = TerminalTest.socket(d);
        until(() -> car.connectOK);
        View up = car.view2.findViewById(R.id.up);
        touch(up, MotionEvent.ACTION_DOWN, 5);
        touch(up, MotionEvent.ACTION_UP, 5);
        assertEquals("a", new String(sent(s.getOutputStreamSink(), 1)));
        rgb.view1.findViewById(R.id.connect).performClick();
        until(() -> rgb.connectOK);
        // Two back presses while connected show a dialog instead of closing the screen.
        for (int i = 0; i < 2; i++) rgb.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
        assertFalse(rgb.isFinishing());
    }

    @Test
    public void menuAsksForBluetoothAndLocationAndClosesWhenRefused() {
        // With Bluetooth off, the menu asks both for runtime permissions and for the adapter to be
        // enabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        SelActivity sel = start(SelActivity.class, new Intent());
        // The runtime permission request includes fine location.
        assertTrue(Arrays.asList(shadowOf(sel).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
        Intent ask = shadowOf(sel).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        assertFalse(sel.isFinishing());
        // Refusing the enable request closes the menu.
        shadowOf(sel).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertTrue(sel.isFinishing());
    }
}
