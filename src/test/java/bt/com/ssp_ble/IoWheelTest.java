package bt.com.ssp_ble;

import static bt.com.ssp_ble.DeviceListTest.dev;
import static bt.com.ssp_ble.DeviceListTest.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.kyleduo.switchbutton.SwitchButton;
import com.zyyoona7.wheel.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.InputStream;
import java.time.Duration;

/** IO control: the pin wheels pick which GPIO the switch beside them shows. */
@RunWith(RobolectricTestRunner.class)
public class IoWheelTest {
    /** Runs the main looper until the app has sent n bytes to the device, and returns them. */
    static byte[] sent(InputStream sink, int n) throws Exception {
        for (int i = 0; i < 300 && sink.available() < n; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        return TerminalTest.read(sink, n);
    }

    static void drag(View v, float dy) {
        long t = 0;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 20, 100 + dy / 2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 20, 100 + dy, 0));
    }

    @Test
    public void dragOnWheelShowsTheOtherPinsState() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothDevice d = dev("00:11:22:33:44:30", "io");
        IOActivity io = start(IOActivity.class, new Intent().putExtra(DeviceListActivity.EXTRAS_DEVICE, d)
                .putExtra(DeviceListActivity.EXTRAS_TYPE, "[SPP]").putExtra("IOmode", true));
        ShadowBluetoothSocket s = TerminalTest.socket(d);
        // The device answers the GPIO read with pin 1 off and pin 2 on, the PWM read with one channel.
        assertArrayEquals(new byte[]{0x4E, 0x4F, 0x52, 0x00, 0x52}, sent(s.getOutputStreamSink(), 5));
        s.getInputStreamFeeder().write(new byte[]{0x4E, 0x4F, 0x52, 0x02, 0x01, 0x00, 0x51,
                0x4E, 0x4F, 0x52, 0x02, 0x02, 0x01, 0x53});
        assertArrayEquals(new byte[]{0x4E, 0x4F, 0x53, 0x00, 0x53}, sent(s.getOutputStreamSink(), 5));
        s.getInputStreamFeeder().write(new byte[]{0x4E, 0x4F, 0x53, 0x03, 0x01, 0x00, 0x10, 0x41});
        View row = io.view3.findViewById(R.id.io0);
        for (int i = 0; i < 300 && row.getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        WheelView<String> wheel = row.findViewById(R.id.wheelview);
        SwitchButton sw = row.findViewById(R.id.switchbutton0);
        assertEquals(0, wheel.getSelectedItemPosition());
        assertFalse(sw.isChecked());
        // Only the wheel picks the pin: the spinner beside it is not shown.
        assertEquals(View.GONE, row.findViewById(R.id.gpiosel0).getVisibility());

        // An upward drag of one row (a row is twice the 24 sp text) brings the next pin to the middle.
        drag(wheel, -2 * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24, io.getResources().getDisplayMetrics()));
        assertEquals(1, wheel.getSelectedItemPosition());
        assertTrue(sw.isChecked());
        drag(wheel, 500);
        assertEquals(0, wheel.getSelectedItemPosition());
        assertFalse(sw.isChecked());
    }
}
