/*
 * Tests QR quick-connect. SelActivity's scan buttons start qrscand for result 1120, and qrscand
 * decodes a code either from shadowed camera preview frames or from a picked picture. Its success
 * result then makes SelActivity open MainActivity for the scanned MAC. Frames are built as NV21
 * byte arrays and pictures as PNG files from ZXing's encoder, so decoding runs on real image data.
 * For BLE the scanned address must be seen in an LE scan, which the test lets expire once after 10
 * s before it feeds the right device.
 */
package bt.com.ssp_ble;

import static bt.com.ssp_ble.DeviceListTest.dev;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/** QR quick-connect: SelActivity's scan buttons, qrscand's camera and album, the scanned MAC. */
@RunWith(RobolectricTestRunner.class)
public class QrScanTest {
    /**
     * frame() sizes its buffer to match, so the decoder reads it as a full preview frame.
     */
    static final int W = 640, H = 480; // ShadowCamera's preview size

    @Before
    public void setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Granted before each test so the camera, the album and the LE scan start without a
        // permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_ADMIN);
    }

    static BitMatrix qr(String text, int size) throws Exception {
        // Returns a size×size module matrix in which true marks a dark pixel.
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
    }

    /** An NV21 frame: white Y plane with the QR code (if any) dark in its middle, neutral UV. */
    static byte[] frame(String text) throws Exception {
        // NV21 is a full-size Y plane followed by interleaved V/U at quarter resolution, hence
        // W*H*3/2 bytes: 460800 for 640x480.
        byte[] nv21 = new byte[W * H * 3 / 2];
        // Luma 255 is white and chroma 128 is neutral, so the picture is white except for the
        // code.
        Arrays.fill(nv21, 0, W * H, (byte) 255);
        Arrays.fill(nv21, W * H, nv21.length, (byte) 128);
        if (text != null) {
            BitMatrix m = qr(text, 300);
            // The 300-pixel code is offset by 170 columns and 90 rows, which centres it:
            // (640-300)/2 = 170 and (480-300)/2 = 90.
            for (int y = 0; y < 300; y++)
                for (int x = 0; x < 300; x++) if (m.get(x, y)) nv21[(y + 90) * W + x + 170] = 0;
        }
        return nv21;
    }

    /** Clicks a scan button of SelActivity and returns qrscand's start (request 1120). */
    static ShadowActivity.IntentForResult scan(SelActivity sel, int button) {
        // Clicks the button and takes the started-for-result intent, asserting that it targets
        // qrscand with request code 1120.
        sel.findViewById(button).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(sel).getNextStartedActivityForResult();
        assertEquals(qrscand.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(1120, scan.requestCode);
        return scan;
    }

    @Test
    public void cameraScanOfMacOpensSppTerminal() throws Exception {
        SelActivity sel = Robolectric.buildActivity(SelActivity.class).setup().get();
        ShadowActivity.IntentForResult scan = scan(sel, R.id.scandspp);
        qrscand q = Robolectric.buildActivity(qrscand.class, scan.intent).setup().get();
        Fragment capture = q.getSupportFragmentManager().findFragmentById(R.id.fl_my_container);
        // The preview SurfaceView is taken as the capture fragment's first child.
        SurfaceView preview = (SurfaceView) ((ViewGroup) capture.getView()).getChildAt(0);
        // The preview surface comes up: the camera starts showing frames.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // Robolectric creates no real surface, so the test calls surfaceCreated on each registered
        // callback, looping over a copy in case a callback changes the list.
        for (SurfaceHolder.Callback c : new ArrayList<>(holder.getCallbacks())) c.surfaceCreated(holder);
        // The fragment's private camera field is read by reflection to reach its shadow.
        ShadowCamera camera = shadowOf((Camera) ReflectionHelpers.getField(capture, "camera"));
        assertTrue(camera.isPreviewing());
        // A frame with no code must leave the scanner running.
        camera.invokePreviewCallback(frame(null));
        assertFalse(q.isFinishing());
        // The frame with the code ends the scan: the activity finishes, the camera is released and
        // the result carries the decoded text.
        camera.invokePreviewCallback(frame("AABBCCDDEEFF"));
        assertTrue(q.isFinishing());
        assertTrue(camera.isReleased());
        assertEquals(qrscand.SCAN_SUCCESS, shadowOf(q).getResultCode());
        Intent result = shadowOf(q).getResultIntent();
        assertEquals("AABBCCDDEEFF", result.getStringExtra("success_result"));

        // The result is handed back by the test. SelActivity then starts MainActivity as SPP,
        // inserting colons into the 12 hex digits.
        shadowOf(sel).receiveResult(scan.intent, shadowOf(q).getResultCode(), result);
        Intent open = shadowOf(sel).getNextStartedActivityForResult().intent;
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("[SPP]", open.getStringExtra(DeviceListActivity.EXTRAS_TYPE));
        BluetoothDevice d = open.getParcelableExtra(DeviceListActivity.EXTRAS_DEVICE);
        assertEquals("AA:BB:CC:DD:EE:FF", d.getAddress());
    }

    @Test
    public void bleScanWaitsForTheScannedAddressAndGivesUpAfter10s() {
        SelActivity sel = Robolectric.buildActivity(SelActivity.class).setup().get();
        ShadowActivity.IntentForResult scan = scan(sel, R.id.scandble);
        ShadowBluetoothAdapter bt = shadowOf(BluetoothAdapter.getDefaultAdapter());
        // "hello" is not a MAC, so no LE scan starts and nothing opens.
        shadowOf(sel).receiveResult(scan.intent, qrscand.SCAN_SUCCESS, new Intent().putExtra("success_result", "hello"));
        assertTrue(bt.getLeScanCallbacks().isEmpty());
        assertNull(shadowOf(sel).getNextStartedActivityForResult());

        // A lower-case MAC. The toast later shows it upper-cased, so the address is normalised
        // before the wait starts.
        Intent mac = new Intent().putExtra("success_result", "aa:bb:cc:dd:ee:ff");
        shadowOf(sel).receiveResult(scan.intent, qrscand.SCAN_SUCCESS, mac);
        // A result for another address does not end the wait.
        bt.getSingleLeScanCallback().onLeScan(dev("11:22:33:44:55:66", "other"), -50, new byte[0]);
        // Advancing 10 s fires the timeout: the scan is stopped, a toast ends with the address,
        // and nothing is opened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(bt.getLeScanCallbacks().isEmpty());
        assertTrue(ShadowToast.getTextOfLatestToast().toString().endsWith("\nAA:BB:CC:DD:EE:FF"));
        assertNull(shadowOf(sel).getNextStartedActivityForResult());

        shadowOf(sel).receiveResult(scan.intent, qrscand.SCAN_SUCCESS, mac);
        BluetoothDevice d = dev("AA:BB:CC:DD:EE:FF", "le");
        // On the third try the scanned address itself is seen.
        bt.getSingleLeScanCallback().onLeScan(d, -50, new byte[0]);
        // Runs the work posted by the scan callback, which starts the screen.
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(sel).getNextStartedActivityForResult().intent;
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("[BLE]", open.getStringExtra(DeviceListActivity.EXTRAS_TYPE));
        assertEquals(d, open.getParcelableExtra(DeviceListActivity.EXTRAS_DEVICE));
        assertEquals(DeviceListTest.FFE0, open.getStringExtra(DeviceListActivity.EXTRAS_UART));
        // The scan is stopped once the device is found as well as on timeout.
        assertTrue(bt.getLeScanCallbacks().isEmpty());
    }

    static Uri png(String name, BitMatrix m) throws Exception {
        // Paints the matrix as opaque black and white pixels, one pixel per module.
        Bitmap b = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < m.getHeight(); y++)
            for (int x = 0; x < m.getWidth(); x++) b.setPixel(x, y, m.get(x, y) ? 0xff000000 : 0xffffffff);
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // PNG is lossless, so the quality argument has no effect and the pixels read back
            // unchanged.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A file Uri in the app cache that the picker result can carry as its data.
        return Uri.fromFile(f);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void albumPictureIsDecodedAndOneWithoutCodeKeepsScanning() throws Exception {
        qrscand q = Robolectric.buildActivity(qrscand.class, new Intent()).setup().get();
        // The album button starts an ACTION_PICK chooser for result.
        q.findViewById(R.id.btn_album).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(q).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

        // An all-white 200-pixel square holds no code. qrscand toasts nofindpic and stays open.
        Uri blank = png("blank.png", new BitMatrix(200));
        shadowOf(q).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(blank));
        assertFalse(q.isFinishing());
        assertEquals(q.getString(R.string.nofindpic), ShadowToast.getTextOfLatestToast().toString());

        // A 400-pixel code from the album is decoded and returned with the same result code and
        // extra as a camera scan.
        Uri code = png("code.png", qr("11:22:33:44:55:66", 400));
        shadowOf(q).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(code));
        assertTrue(q.isFinishing());
        assertEquals(qrscand.SCAN_SUCCESS, shadowOf(q).getResultCode());
        assertEquals("11:22:33:44:55:66", shadowOf(q).getResultIntent().getStringExtra("success_result"));
    }
}
